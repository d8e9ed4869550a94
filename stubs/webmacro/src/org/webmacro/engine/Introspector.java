// Stand-in for WebMacro (stubs/webmacro), written from the project's callers: property and method
// access on the objects templates see.
package org.webmacro.engine;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import org.webmacro.PropertyException;

/**
 * Resolves $o.name and $o.name(args) by reflection; a StaticClassWrapper stands for its class, so
 * only static members are found. find() scans public methods by name and argument count, first
 * needing exact argument types and then allowing numeric conversion through convert(), and call()
 * converts the arguments the same loose way before invoking. accessible() swaps in the same method
 * as declared by the nearest public, exported superclass or interface, so that it can be invoked
 * on a non-public class. An exception thrown by the called method comes back as InvocationFailure.
 */
final class Introspector {
    private static final Object NO = new Object();

    /** Thrown when the called method itself threw. */
    static class InvocationFailure extends PropertyException {
        InvocationFailure(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /** $o.name: a Map key, a getter (getName/isName), a public field, then get("name"). */
    static Object getProperty(Object o, String name) throws PropertyException {
        Class c = o instanceof StaticClassWrapper ? ((StaticClassWrapper) o)._class : o.getClass();
        Object target = o instanceof StaticClassWrapper ? null : o;
        if (target instanceof Map && ((Map) target).containsKey(name))
            return ((Map) target).get(name);
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Object[] none = new Object[0];
        Method m = find(c, target, "get" + cap, none);
        if (m == null)
            m = find(c, target, "is" + cap, none);
        if (m != null)
            return call(m, target, none);
        try {
            Field f = c.getField(name);
            if (target != null || Modifier.isStatic(f.getModifiers()))
                return f.get(target);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
            throw new PropertyException("Cannot read field " + name + " of " + c.getName() + ": " + e, e);
        }
        Object[] key = new Object[] {name};
        m = find(c, target, "get", key);
        if (m != null)
            return call(m, target, key);
        throw new PropertyException("No property \"" + name + "\" on " + c.getName());
    }

    /** $o.name(args); a void method gives null. */
    static Object invoke(Object o, String name, Object[] args) throws PropertyException {
        Class c = o instanceof StaticClassWrapper ? ((StaticClassWrapper) o)._class : o.getClass();
        Object target = o instanceof StaticClassWrapper ? null : o;
        Method m = find(c, target, name, args);
        if (m == null)
            throw new PropertyException("No method " + name + " taking " + args.length + " such argument(s) on " + c.getName());
        return call(m, target, args);
    }

    /** By name and argument count; exact argument types first, then with number conversion. */
    private static Method find(Class c, Object target, String name, Object[] args) {
        Method[] ms = c.getMethods();
        for (int loose = 0; loose < 2; loose++) {
            for (int i = 0; i < ms.length; i++) {
                Class[] p = ms[i].getParameterTypes();
                if (!ms[i].getName().equals(name) || p.length != args.length
                    || (target == null && !Modifier.isStatic(ms[i].getModifiers())))
                    continue;
                boolean ok = true;
                for (int j = 0; ok && j < p.length; j++)
                    ok = convert(args[j], p[j], loose == 1) != NO;
                if (ok)
                    return accessible(ms[i]);
            }
        }
        return null;
    }

    /** The same method as declared by a public, exported class or interface (e.g. Iterator for a HashMap iterator). */
    private static Method accessible(Method m) {
        ArrayList types = new ArrayList();
        types.add(m.getDeclaringClass());
        for (int i = 0; i < types.size(); i++) {
            Class t = (Class) types.get(i);
            if (Modifier.isPublic(t.getModifiers()) && t.getModule().isExported(t.getPackageName())) {
                try {
                    return t.getMethod(m.getName(), m.getParameterTypes());
                } catch (NoSuchMethodException e) {
                }
            }
            if (t.getSuperclass() != null)
                types.add(t.getSuperclass());
            types.addAll(java.util.Arrays.asList(t.getInterfaces()));
        }
        return m;
    }

    private static Object call(Method m, Object target, Object[] args) throws PropertyException {
        Class[] p = m.getParameterTypes();
        Object[] a = new Object[args.length];
        for (int i = 0; i < a.length; i++)
            a[i] = convert(args[i], p[i], true);
        try {
            return m.invoke(target, a);
        } catch (InvocationTargetException e) {
            throw new InvocationFailure(m.getName() + " threw " + e.getCause(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new PropertyException("Cannot call " + m + ": " + e, e);
        }
    }

    private static Object convert(Object v, Class t, boolean loose) {
        if (t.isPrimitive()) {
            if (v == null)
                return NO;
            t = t == int.class ? Integer.class : t == long.class ? Long.class : t == boolean.class ? Boolean.class
                : t == double.class ? Double.class : t == float.class ? Float.class : t == short.class ? Short.class
                : t == byte.class ? Byte.class : Character.class;
        }
        if (v == null || t.isInstance(v))
            return v;
        if (loose && v instanceof Number) {
            Number n = (Number) v;
            if (t == Integer.class) return Integer.valueOf(n.intValue());
            if (t == Long.class) return Long.valueOf(n.longValue());
            if (t == Double.class) return Double.valueOf(n.doubleValue());
            if (t == Float.class) return Float.valueOf(n.floatValue());
            if (t == Short.class) return Short.valueOf(n.shortValue());
            if (t == Byte.class) return Byte.valueOf(n.byteValue());
            if (t == BigDecimal.class) return new BigDecimal(n.toString());
        }
        return NO;
    }
}
