package com.miriria.m.model;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Mutable tree node in the manner of javax.swing.tree.DefaultMutableTreeNode, which Android lacks.
 * parent and children are Java-serialized with the node, so a saved job keeps its whole tree.
 * They carry no JsonProperty because the tree is cyclic; subclasses export their own child lists.
 * Children are looked up by identity, not by the uuid-based equals.
 */
public class WNodeBase extends AbstractUuidEntity implements Serializable {

    private static final long serialVersionUID = -2645917386412773501L;

    private WNodeBase parent;

    /** never null */
    private ArrayList<WNodeBase> children = new ArrayList<>();

    private Object userObject;

    private boolean allowsChildren = true;

    public WNodeBase() {
    }

    public WNodeBase(Object userObject, boolean allowsChildren) {
        this.userObject = userObject;
        this.allowsChildren = allowsChildren;
    }

    /**
     * Appends the child; it is first removed from its old parent. A child of this node is moved to
     * the end.
     */
    public void add(WNodeBase child) {
        if (child != null && child.parent == this) {
            insert(child, getChildCount() - 1);
        } else {
            insert(child, getChildCount());
        }
    }

    /**
     * Inserts the child at index; it is first removed from its old parent.
     * @throws IllegalArgumentException if child is null or an ancestor of this node
     * @throws IllegalStateException if this node does not allow children
     */
    public void insert(WNodeBase child, int index) {
        if (!allowsChildren) {
            throw new IllegalStateException("node does not allow children");
        } else if (child == null) {
            throw new IllegalArgumentException("new child is null");
        } else if (isNodeAncestor(child)) {
            throw new IllegalArgumentException("new child is an ancestor");
        }

        WNodeBase oldParent = child.parent;
        if (oldParent != null) {
            oldParent.remove(child);
        }
        child.parent = this;
        children.add(index, child);
    }

    /**
     * Removes the child at index and clears its parent.
     */
    public void remove(int index) {
        WNodeBase child = children.remove(index);
        child.parent = null;
    }

    /**
     * @throws IllegalArgumentException if child is not a child of this node
     */
    public void remove(WNodeBase child) {
        if (child == null) {
            throw new IllegalArgumentException("argument is null");
        }
        int index = getIndex(child);
        if (index < 0) {
            throw new IllegalArgumentException("argument is not a child");
        }
        remove(index);
    }

    public void removeAllChildren() {
        for (int i = children.size() - 1; i >= 0; i--) {
            remove(i);
        }
    }

    /**
     * Does nothing when there is no parent.
     */
    public void removeFromParent() {
        if (parent != null) {
            parent.remove(this);
        }
    }

    public WNodeBase getParent() {
        return parent;
    }

    public int getChildCount() {
        return children.size();
    }

    public WNodeBase getChildAt(int index) {
        return children.get(index);
    }

    /**
     * @return the index of child (compared by identity), or -1 if it is not a child of this node
     */
    public int getIndex(WNodeBase child) {
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) == child) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The live child list; changes made through it do not update the children's parent.
     */
    @SuppressWarnings("rawtypes")
    public List getChildren() {
        return children;
    }

    /**
     * @throws NoSuchElementException if there are no children
     */
    public WNodeBase getFirstChild() {
        if (children.isEmpty()) {
            throw new NoSuchElementException("node has no children");
        }
        return children.get(0);
    }

    /**
     * @throws NoSuchElementException if there are no children
     */
    public WNodeBase getLastChild() {
        if (children.isEmpty()) {
            throw new NoSuchElementException("node has no children");
        }
        return children.get(children.size() - 1);
    }

    /**
     * @return the next child of the parent, or null at the end or without a parent
     */
    public WNodeBase getNextSibling() {
        if (parent == null) {
            return null;
        }
        int index = parent.getIndex(this);
        return (index >= 0 && index + 1 < parent.getChildCount()) ? parent.getChildAt(index + 1) : null;
    }

    /**
     * @return the previous child of the parent, or null at the start or without a parent
     */
    public WNodeBase getPreviousSibling() {
        if (parent == null) {
            return null;
        }
        int index = parent.getIndex(this);
        return (index > 0) ? parent.getChildAt(index - 1) : null;
    }

    /**
     * Level order, starting with this node. The order is taken when called, so later changes to
     * the tree do not affect the enumeration.
     */
    public Enumeration<WNodeBase> breadthFirstEnumeration() {
        List<WNodeBase> result = new ArrayList<>();
        Deque<WNodeBase> queue = new ArrayDeque<>();
        queue.add(this);
        while (!queue.isEmpty()) {
            WNodeBase node = queue.poll();
            result.add(node);
            queue.addAll(node.children);
        }
        return Collections.enumeration(result);
    }

    /**
     * Post-order: the children before their parent, ending with this node. The order is taken when
     * called.
     */
    public Enumeration<WNodeBase> depthFirstEnumeration() {
        List<WNodeBase> result = new ArrayList<>();
        addPostOrder(this, result);
        return Collections.enumeration(result);
    }

    private static void addPostOrder(WNodeBase node, List<WNodeBase> result) {
        for (WNodeBase child : node.children) {
            addPostOrder(child, result);
        }
        result.add(node);
    }

    private boolean isNodeAncestor(WNodeBase node) {
        for (WNodeBase n = this; n != null; n = n.parent) {
            if (n == node) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copy with a new uuid and id 0, detached: no parent and no children.
     */
    @Override
    public WNodeBase clone() {
        WNodeBase that = (WNodeBase) super.clone();
        that.parent = null;
        that.children = new ArrayList<>();
        return that;
    }

    /**
     * Copy that keeps uuid and id, detached like clone.
     */
    @Override
    public WNodeBase backup() {
        WNodeBase that = (WNodeBase) super.backup();
        that.parent = null;
        that.children = new ArrayList<>();
        return that;
    }
}
