package com.miriria.m.util;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a convenience class for making the calls to [invoke, close, delete, rollback]
 * simply call the underlying method if it exists and swallow any error.
 * The looked-up methods are cached.
 */
public final class SafeMethods {

    private static final Map<MethodId, Map<Class<?>, Method>> methodMap = new HashMap<>();

    private SafeMethods() {
    }

    /**
     * Invoke the method with no parameters.
     * @param object the object to call invoke on.
     * @param methodName the name of the method, i.e. invoke
     */
    public static void invoke(Object object, String methodName) {
        if (object == null) {
            return;
        }
        try {
            findMethod(object.getClass(), methodName, (Class[])null).invoke(object, (Object[])null);
        } catch (Throwable t) {
            // no op
        }
    }

    /**
     * Invoke close on the object if it exists (and is not null).
     * @param object the object to call invoke on.
     */
    public static void close(Object object) {
        if (object == null) {
            return;
        }
        try {
            findMethod(object.getClass(), "close", (Class[])null).invoke(object, (Object[])null);
        } catch (Throwable t) {
            // no op
        }
    }

    /**
     * Invoke delete on the object if it exists (and is not null).
     * @param object the object to call invoke on.
     */
    public static void delete(Object object) {
        if (object == null) {
            return;
        }
        try {
            findMethod(object.getClass(), "delete", (Class[])null).invoke(object, (Object[])null);
        } catch (Throwable t) {
            // no op
        }
    }

    /**
     * Invoke rollback on the object if it exists (and is not null).
     * @param object the object to call invoke on.
     */
    public static void rollback(Object object) {
        if (object == null) {
            return;
        }
        try {
            findMethod(object.getClass(), "rollback", (Class[])null).invoke(object, (Object[])null);
        } catch (Throwable t) {
            // no op
        }
    }

    /**
     * Get the method from this class for the given method name.
     * @param clazz the class
     * @param name the method name
     * @param args the args
     * @return the method
     */
    private static Method findMethod(Class clazz, String name, Class ... args) {
        Map<Class<?>, Method> methods;
        synchronized (methodMap) {
            MethodId mid = new MethodId(name, args);
            methods = methodMap.get(mid);
            if (methods == null) {
                methods = new HashMap<>();
                methodMap.put(mid, methods);
            }
        }
        synchronized (methods) {
            Method m = methods.get(clazz);
            if (m == null) {
                try {
                    m = clazz.getMethod(name, args);
                    methods.put(clazz, m);
                } catch (NoSuchMethodException nsme) {
                    throw new RuntimeException("Could not find method " + name + " in class " + clazz.getName(), nsme);
                }
            }
            return m;
        }
    }

    /**
     * A key class for finding the correct method.
     */
    private static class MethodId {

        private final String name;
        private final Class[] args;

        private MethodId(final String name, final Class[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public boolean equals(final Object other) {
            boolean result = false;
            if (other != null && other instanceof MethodId) {
                final MethodId otherId = (MethodId)other;
                result = name.equals(otherId.name) && Arrays.equals(args, otherId.args);
            }
            return result;
        }

        @Override
        public int hashCode() {
            int result = name.hashCode() * 7;
            if (args != null) {
                for (Class c : args) {
                    result += c.hashCode() * 17;
                }
            }
            return result;
        }
    }

}
