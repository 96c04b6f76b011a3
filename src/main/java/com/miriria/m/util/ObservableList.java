package com.miriria.m.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ArrayList that tells its listeners after every change. It is changed from worker threads while
 * the UI thread reads it, so the mutators and readers below synchronize on the list itself (the
 * same monitor UploadManager waits on), and iterator() runs over a snapshot copy. Listeners are
 * called after the change, outside the list's own lock, on the thread that made the change.
 */
public class ObservableList<E> extends ArrayList<E> {

    private static final long serialVersionUID = -4420185837146513370L;

    /**
     * Told after each change of the list.
     */
    public interface ObservableListDataListener {
        void listUpdated();
    }

    /**
     * Listener with an empty listUpdated, for anonymous subclasses.
     */
    public static class ObservableListDataAdapter implements ObservableListDataListener {

        public ObservableListDataAdapter() {
        }

        @Override
        public void listUpdated() {
        }
    }

    private transient CopyOnWriteArrayList<ObservableListDataListener> listeners =
            new CopyOnWriteArrayList<>();

    public ObservableList() {
    }

    private synchronized CopyOnWriteArrayList<ObservableListDataListener> getListeners() {
        // null after Java deserialization, since the field is transient
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        return listeners;
    }

    /**
     * A listener already registered is not added twice.
     */
    public void addObservableListDataListener(ObservableListDataListener listener) {
        if (listener != null) {
            getListeners().addIfAbsent(listener);
        }
    }

    public void removeObservableListDataListener(ObservableListDataListener listener) {
        getListeners().remove(listener);
    }

    protected void fireListUpdated() {
        for (ObservableListDataListener listener : getListeners()) {
            listener.listUpdated();
        }
    }

    // ---- mutators: change under the lock, then notify

    @Override
    public boolean add(E e) {
        boolean result;
        synchronized (this) {
            result = super.add(e);
        }
        fireListUpdated();
        return result;
    }

    @Override
    public void add(int index, E element) {
        synchronized (this) {
            super.add(index, element);
        }
        fireListUpdated();
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean result;
        synchronized (this) {
            result = super.addAll(c);
        }
        fireListUpdated();
        return result;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        boolean result;
        synchronized (this) {
            result = super.addAll(index, c);
        }
        fireListUpdated();
        return result;
    }

    @Override
    public E set(int index, E element) {
        E result;
        synchronized (this) {
            result = super.set(index, element);
        }
        fireListUpdated();
        return result;
    }

    @Override
    public boolean remove(Object o) {
        boolean result;
        synchronized (this) {
            result = super.remove(o);
        }
        fireListUpdated();
        return result;
    }

    @Override
    public E remove(int index) {
        E result;
        synchronized (this) {
            result = super.remove(index);
        }
        fireListUpdated();
        return result;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean result;
        synchronized (this) {
            result = super.removeAll(c);
        }
        fireListUpdated();
        return result;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        boolean result;
        synchronized (this) {
            result = super.retainAll(c);
        }
        fireListUpdated();
        return result;
    }

    @Override
    public void clear() {
        synchronized (this) {
            super.clear();
        }
        fireListUpdated();
    }

    // ---- readers

    /**
     * Iterates over a copy taken under the lock, so concurrent changes cannot break the iteration.
     * The iterator does not support remove.
     */
    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(this)).iterator();
    }

    @Override
    public synchronized Object[] toArray() {
        return super.toArray();
    }

    @Override
    public synchronized <T> T[] toArray(T[] a) {
        return super.toArray(a);
    }

    @Override
    public synchronized int size() {
        return super.size();
    }

    @Override
    public synchronized boolean isEmpty() {
        return super.isEmpty();
    }

    @Override
    public synchronized boolean contains(Object o) {
        return super.contains(o);
    }

    @Override
    public synchronized int indexOf(Object o) {
        return super.indexOf(o);
    }

    @Override
    public synchronized E get(int index) {
        return super.get(index);
    }
}
