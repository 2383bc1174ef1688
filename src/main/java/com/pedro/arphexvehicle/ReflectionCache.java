/*
 * Caches reflective lookups of methods, fields and a three-double Vec3 constructor per class in
 * ClassValue tables, and offers name-list helpers built on them. Most helpers take several
 * candidate names, try them in order, and stop at the first that resolves and runs without
 * throwing. Lookup or invocation failures are swallowed and reported as null or false. Method
 * lists come first; by-name method maps are derived from them. Velocity, grab-state and map
 * helpers are layered on top of the field and method lookups.
 */
package com.pedro.arphexvehicle;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

final class ReflectionCache {
    /**
     * The list is built once per class and never refreshed. The superclass chain is walked from
     * the class itself upward. Because addMethod keeps only the first method seen for each name
     * plus parameter types, a subclass override hides the superclass version. Classes whose
     * getDeclaredMethods call throws are skipped silently.
     */
    private static final ClassValue<List<Method>> METHODS = new ClassValue<List<Method>>() {
        protected List<Method> computeValue(Class<?> type) {
            ArrayList<Method> out = new ArrayList<Method>(192);
            HashSet<String> seen = new HashSet<String>();
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                try {
                    for (Method m : c.getDeclaredMethods()) {
                        addMethod(out, seen, m);
                    }
                }
                catch (Throwable throwable) {
                }
            }
            // getMethods also returns public interface methods that the superclass walk never
            // visits. Any it repeats are dropped by the same dedup key.
            try {
                for (Method m : type.getMethods()) {
                    addMethod(out, seen, m);
                }
            }
            catch (Throwable throwable) {
            }
            return List.copyOf(out);
        }
    };
    /**
     * Grouping keeps the order of METHODS, so within each name the candidates still run from the
     * most derived class up. Within one class, the reflection API gives no fixed order.
     */
    private static final ClassValue<Map<String, List<Method>>> METHODS_BY_NAME = new ClassValue<Map<String, List<Method>>>() {
        protected Map<String, List<Method>> computeValue(Class<?> type) {
            HashMap<String, ArrayList<Method>> grouped = new HashMap<String, ArrayList<Method>>();
            for (Method m : METHODS.get(type)) {
                grouped.computeIfAbsent(m.getName(), k -> new ArrayList<>(2)).add(m);
            }
            HashMap<String, List<Method>> out = new HashMap<String, List<Method>>();
            grouped.forEach((name, methods) -> out.put(name, List.copyOf(methods)));
            return Map.copyOf(out);
        }
    };
    /**
     * A subclass field hides a superclass field of the same name. Interfaces are not walked, so
     * interface constants are not found. A field is stored even when setAccessible fails, in which
     * case later get or set calls may throw.
     */
    private static final ClassValue<Map<String, Field>> FIELDS_BY_NAME = new ClassValue<Map<String, Field>>() {
        protected Map<String, Field> computeValue(Class<?> type) {
            HashMap<String, Field> out = new HashMap<String, Field>();
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                try {
                    for (Field f : c.getDeclaredFields()) {
                        if (out.containsKey(f.getName())) continue;
                        try {
                            f.setAccessible(true);
                        }
                        catch (Throwable throwable) {
                        }
                        out.put(f.getName(), f);
                    }
                }
                catch (Throwable throwable) {}
            }
            return Map.copyOf(out);
        }
    };
    /**
     * Keyed by the owner's class only so that Vec3 is resolved through that class's loader without
     * initializing it. A failure is cached as Optional.empty, so that class never retries.
     */
    private static final ClassValue<Optional<Constructor<?>>> VEC3_CTOR = new ClassValue<Optional<Constructor<?>>>() {
        protected Optional<Constructor<?>> computeValue(Class<?> type) {
            try {
                Class<?> cls = Class.forName("net.minecraft.world.phys.Vec3", false, type.getClassLoader());
                Constructor<?> c = cls.getDeclaredConstructor(Double.TYPE, Double.TYPE, Double.TYPE);
                c.setAccessible(true);
                return Optional.of(c);
            }
            catch (ReflectiveOperationException | RuntimeException ignored) {
                return Optional.empty();
            }
        }
    };

    private ReflectionCache() {
    }

    /**
     * The dedup key ignores the return type, so for name and parameters shared by several methods
     * only the first one met is kept.
     */
    private static void addMethod(List<Method> out, Set<String> seen, Method method) {
        // Example: setAmount(float) gives the key "setAmount(float;)".
        if (!seen.add(method.getName() + TypeSignature.of(method.getParameterTypes()))) return;
        try {
            method.setAccessible(true);
        }
        catch (Throwable throwable) {
        }
        out.add(method);
    }

    /**
     * A null type yields an empty list instead of throwing.
     */
    static List<Method> methods(Class<?> type) {
        return type == null ? List.of() : METHODS.get(type);
    }

    static Method[] methodsArray(Class<?> type) {
        return methods(type).toArray(Method[]::new);
    }

    /**
     * Returns the first same-named candidate whose arity matches and whose parameter types accept
     * the arguments under compatible. A null args array is treated as no arguments.
     */
    static Method findCompatibleMethod(Class<?> type, String name, Object[] args) {
        if (type == null || name == null) return null;
        Object[] actual = args == null ? new Object[]{} : args;
        List<Method> candidates = METHODS_BY_NAME.get(type).get(name);
        if (candidates == null) {
            return null;
        }
        for (Method method : candidates) {
            if (method.getParameterCount() != actual.length || !compatible(method.getParameterTypes(), actual)) continue;
            return method;
        }
        return null;
    }

    /**
     * Only the name and the arity are matched, not the parameter types. With overloads of equal
     * arity, the first in cache order is returned.
     */
    static Method findMethodInHierarchy(Class<?> type, String name, int arity) {
        if (type == null || name == null) return null;
        List<Method> candidates = METHODS_BY_NAME.get(type).get(name);
        if (candidates == null) {
            return null;
        }
        for (Method method : candidates) {
            if (method.getParameterCount() != arity) continue;
            return method;
        }
        return null;
    }

    static Field findField(Class<?> type, String name) {
        if (type == null || name == null) return null;
        return FIELDS_BY_NAME.get(type).get(name);
    }

    static Field findFieldOrThrow(Class<?> type, String name) throws NoSuchFieldException {
        Field field = findField(type, name);
        if (field == null) {
            throw new NoSuchFieldException((type == null ? "null" : type.getName()) + "#" + name);
        }
        return field;
    }

    /**
     * Returns true at the first name whose field exists, accepts the value under compatible, and
     * sets without throwing. A numeric value that compatible accepts but Field.set cannot convert
     * throws IllegalArgumentException, which is caught, and the next name is tried.
     */
    static boolean setField(Object owner, Object value, String ... names) {
        if (owner == null || names == null) return false;
        for (String name : names) {
            Field field = findField(owner.getClass(), name);
            if (field == null || !compatible(new Class[]{field.getType()}, new Object[]{value})) continue;
            try {
                field.set(owner, value);
                return true;
            }
            catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        return false;
    }

    static boolean setBooleanField(Object owner, boolean value, String ... names) {
        return setField(owner, value, names);
    }

    static void setBooleanFieldVoid(Object owner, boolean value, String ... names) {
        setBooleanField(owner, value, names);
    }

    /**
     * Null when no field resolves or the value read is not a Number.
     */
    static Number readNumberField(Object owner, String ... names) {
        return readObjectField(owner, names) instanceof Number number ? number : null;
    }

    static Boolean readBooleanField(Object owner, String ... names) {
        return readObjectField(owner, names) instanceof Boolean b ? b : null;
    }

    /**
     * Missing field, null value or non-Boolean all read as false.
     */
    static boolean readBooleanPrimitive(Object owner, String ... names) {
        Boolean value = readBooleanField(owner, names);
        return value != null && value;
    }

    /**
     * The first readable field decides the result. If that field holds null, null is returned
     * without trying the later names.
     */
    static Object readObjectField(Object owner, String ... names) {
        if (owner == null || names == null) return null;
        for (String name : names) {
            Field field = findField(owner.getClass(), name);
            if (field == null) continue;
            try {
                return field.get(owner);
            }
            catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Compares the exact runtime class name, so subclasses of that entity class do not match.
     */
    static boolean isArachnoidFast(Object entity) {
        return entity != null && "net.arphex.entity.ArachnoidTrisectorEntity".equals(entity.getClass().getName());
    }

    /**
     * Returns null when the owner is null, when Vec3 could not be resolved for the owner's class,
     * or when construction throws.
     */
    static Object newVec3(Object owner, double x, double y, double z) {
        if (owner == null) return null;
        Constructor<?> ctor = VEC3_CTOR.get(owner.getClass()).orElse(null);
        if (ctor == null) {
            return null;
        }
        try {
            return ctor.newInstance(x, y, z);
        }
        catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * First tries the Vec3 overload under two names, then falls back to a three-double overload
     * under two names. After the first call that succeeds, it also tries to set an impulse flag
     * field to true. The result of that flag write is ignored, so true means only that the
     * velocity call succeeded.
     */
    static boolean setVelocityBoolean(Object entity, double x, double y, double z) {
        if (entity == null) return false;
        Object vec = newVec3(entity, x, y, z);
        if (vec != null) {
            String[] names = new String[]{"setDeltaMovement", "m_20256_"};
            for (String name : names) {
                Method m = findCompatibleMethod(entity.getClass(), name, new Object[]{vec});
                if (m == null) continue;
                try {
                    m.invoke(entity, vec);
                    setField(entity, Boolean.TRUE, "hasImpulse", "f_19812_");
                    return true;
                }
                catch (ReflectiveOperationException | RuntimeException exception) {}
            }
        }
        // Boxed Doubles pass compatible for double parameters, and Method.invoke unboxes them.
        Object[] args = new Object[]{x, y, z};
        String[] names = new String[]{"setDeltaMovement", "m_20334_"};
        for (String name : names) {
            Method m = findCompatibleMethod(entity.getClass(), name, args);
            if (m == null) continue;
            try {
                m.invoke(entity, args);
                setField(entity, Boolean.TRUE, "hasImpulse", "f_19812_");
                return true;
            }
            catch (ReflectiveOperationException | RuntimeException exception) {}
        }
        return false;
    }

    static void setVelocity(Object entity, double x, double y, double z) {
        setVelocityBoolean(entity, x, y, z);
    }

    /**
     * Null is returned for a missing method, a failed call, a void method or a real null result
     * alike, so callers cannot tell these apart.
     */
    static Object invokeValue(Object owner, String[] names, Object[] args) {
        if (owner == null || names == null) return null;
        Object[] actual = args == null ? new Object[]{} : args;
        for (String name : names) {
            Method method = findCompatibleMethod(owner.getClass(), name, actual);
            if (method == null) continue;
            try {
                return method.invoke(owner, actual);
            }
            catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * True once any name resolves and its invocation does not throw. Any return value is
     * discarded.
     */
    static boolean invokeAny(Object owner, String[] names, Object[] args) {
        if (owner == null || names == null) return false;
        Object[] actual = args == null ? new Object[]{} : args;
        for (String name : names) {
            Method method = findCompatibleMethod(owner.getClass(), name, actual);
            if (method == null) continue;
            try {
                method.invoke(owner, actual);
                return true;
            }
            catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        return false;
    }

    static boolean invokeOneArg(Object owner, Object value, String ... names) {
        return invokeAny(owner, names, new Object[]{value});
    }

    /**
     * Only checks that a zero-argument method with one of the names exists; nothing is invoked.
     */
    static boolean hasAnyZeroArgMethod(Object owner, String ... names) {
        if (owner == null || names == null) return false;
        for (String name : names) {
            if (findMethodInHierarchy(owner.getClass(), name, 0) == null) continue;
            return true;
        }
        return false;
    }

    static Field declaredField(Class<?> type, String name) throws ReflectiveOperationException {
        return findFieldOrThrow(type, name);
    }

    /**
     * The exception message has the form type#name/arity, for example "Foo#tick/0" for a missing
     * zero-argument tick method.
     */
    static Method declaredMethod(Class<?> type, String name, int arity) throws ReflectiveOperationException {
        Method method = findMethodInHierarchy(type, name, arity);
        if (method == null) {
            throw new NoSuchMethodException(type.getName() + "#" + name + "/" + arity);
        }
        return method;
    }

    /**
     * field.get(null) reads a static field; an instance field throws here and gives false. Any
     * value that is not a Map also gives false.
     */
    static boolean mapContains(Class<?> type, String fieldName, Object key) {
        Field field = findField(type, fieldName);
        if (field == null) {
            return false;
        }
        try {
            Object value = field.get(null);
            return value instanceof Map<?, ?> map && map.containsKey(key);
        }
        catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The class is looked up without initializing it. If the class or its STATES field cannot be
     * found, the answer is false rather than an exception.
     */
    static boolean grabStateContains(Object entity) {
        try {
            Class<?> hooks = Class.forName("com.pedro.arphexvehicle.ArachnoidHelicopterGrabHooks", false, ReflectionCache.class.getClassLoader());
            return mapContains(hooks, "STATES", entity);
        }
        catch (RuntimeException | ClassNotFoundException ignored) {
            return false;
        }
    }

    static Field findGrabStatesField() {
        try {
            Class<?> hooks = Class.forName("com.pedro.arphexvehicle.ArachnoidHelicopterGrabHooks", false, ReflectionCache.class.getClassLoader());
            return findField(hooks, "STATES");
        }
        catch (RuntimeException | ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * A null argument fits any reference parameter but no primitive one. When a boxed parameter
     * type is a Number subtype, any Number argument passes. For example, Integer 3 passes for a
     * double parameter and invoke widens it. A Double passed for an int parameter also passes
     * here, but invoke then throws, which the callers catch. Boolean and Character must match
     * exactly, since neither is a Number.
     */
    private static boolean compatible(Class<?>[] parameterTypes, Object[] args) {
        if (parameterTypes.length != args.length) {
            return false;
        }
        for (int i = 0; i < parameterTypes.length; ++i) {
            Object arg = args[i];
            if (arg == null) {
                if (!parameterTypes[i].isPrimitive()) continue;
                return false;
            }
            Class<?> box = box(parameterTypes[i]);
            if (box.isAssignableFrom(arg.getClass())) continue;
            if (Number.class.isAssignableFrom(box) && arg instanceof Number) continue;
            return false;
        }
        return true;
    }

    /**
     * Reference types come back unchanged. The final return is reached only for void.class, the
     * one primitive type not listed.
     */
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        return type;
    }

    /**
     * Builds the parameter part of the dedup key from type names, each followed by ';'. For
     * example, two doubles give "(double;double;)".
     */
    private static final class TypeSignature {
        static String of(Class<?>[] parameterTypes) {
            StringBuilder text = new StringBuilder(parameterTypes.length * 16 + 2).append('(');
            for (Class<?> type : parameterTypes) {
                text.append(type.getName()).append(';');
            }
            return text.append(')').toString();
        }
    }
}
