/*
 * Reads and changes entity, vehicle and level state by method or field name through reflection.
 * Each lookup tries a list of names in order and swallows failures, so a missing member leaves the
 * entity untouched. invoke is the core: it matches cached methods by name, arity and argument
 * types, and returns the NO_RESULT sentinel when nothing ran. Callers can therefore tell "not
 * found" from a null or void result. The health, facing, position, part-damage and particle
 * helpers build on it.
 */
package com.pedro.arphexvehicle;

import java.lang.reflect.Method;
import java.util.List;

final class AdvancedRuntime {
    private AdvancedRuntime() {}

    static boolean alive(Object entity) { return entity != null && !ReflectionBridge.isRemoved(entity); }

    /**
     * Unreadable values fall back to -1, so a missing or non-positive max yields 1.0, while a
     * missing health with a known max clamps to 0.0. Example: health 6 with max 20 gives 0.3.
     */
    static double healthFraction(Object entity) {
        double health = number(invokeNoArg(entity, "getHealth", "m_21223_"), -1.0);
        double max = number(invokeNoArg(entity, "getMaxHealth", "m_21233_"), -1.0);
        if (!Double.isFinite(health) || !Double.isFinite(max) || max <= 0.0) return 1.0;
        return Math.max(0.0, Math.min(1.0, health / max));
    }

    /**
     * Turns only horizontally: yaw is atan2(-dx, dz) in degrees, so a target due +Z gives 0 and
     * one due +X gives -90. Entity, head and body rotation all get the same yaw.
     */
    static void face(Object entity, Object target) {
        if (entity == null || target == null) return;
        double[] p = ReflectionBridge.position(entity); double[] t = ReflectionBridge.position(target);
        double yaw = Math.toDegrees(Math.atan2(-(t[0] - p[0]), t[2] - p[2]));
        invoke(entity, new String[]{"setYRot", "m_146922_"}, (float) yaw);
        invoke(entity, new String[]{"setYHeadRot", "m_5616_"}, (float) yaw);
        setField(entity, (float) yaw, "yBodyRot", "f_20883_");
    }

    /**
     * A void setPos returns null, which still differs from NO_RESULT and counts as success; the
     * fallback reports true if any one field write succeeded.
     */
    static boolean setPosition(Object entity, double x, double y, double z) {
        if (invoke(entity, new String[]{"setPos", "m_6034_"}, x, y, z) != NO_RESULT) return true;
        // Fall back to writing the position fields directly when setPos is unavailable.
        boolean ok = false;
        ok |= setField(entity, x, "xo", "f_19854_");
        ok |= setField(entity, y, "yo", "f_19855_");
        ok |= setField(entity, z, "zo", "f_19856_");
        return ok;
    }

    static void setVelocity(Object entity, double x, double y, double z) {
        ReflectionCache.setVelocity(entity, x, y, z);
    }

    static void setNoGravity(Object entity, boolean value) { invoke(entity, new String[]{"setNoGravity", "m_20242_"}, value); }
    static void setNoPhysics(Object entity, boolean value) { setField(entity, value, "noPhysics", "f_19817_"); }
    static void clearFallDistance(Object entity) { setField(entity, 0.0F, "fallDistance", "f_19789_"); }
    /**
     * Prefers the getAttackState getter, then an attackState field, and 0 when neither yields a
     * number.
     */
    static int attackState(Object entity) { Object value = invokeNoArg(entity, "getAttackState"); return value instanceof Number n ? n.intValue() : (int) number(ReflectionCache.readNumberField(entity, "attackState"), 0.0); }
    static void setAttackState(Object entity, int state) { invoke(entity, new String[]{"setAttackState"}, state); }

    /**
     * Health is zeroed and the damaged flag set before handlePartHealth, so that call sees the new
     * state; each absent method is skipped silently.
     */
    static void forceTurretBroken(Object vehicle) {
        invoke(vehicle, new String[]{"setTurretHealth"}, 0.0F);
        invoke(vehicle, new String[]{"setTurretDamaged"}, true);
        invoke(vehicle, new String[]{"handlePartHealth"});
    }

    /**
     * An unreadable or non-positive engine max hands off to ReflectionBridge. Otherwise the
     * fraction is clamped to 0..1 and scaled: max 200 with fraction 0.4 sets 80.0, and fraction
     * 1.5 sets 200.0.
     */
    static void forceEngineFraction(Object vehicle, double fraction) {
        double max = number(invokeNoArg(vehicle, "getEngineMaxHealth"), -1.0);
        if (max <= 0.0) {
            ReflectionBridge.damageMainEngineToFraction(vehicle, fraction);
            return;
        }
        float health = (float) Math.max(0.0, max * Math.max(0.0, Math.min(1.0, fraction)));
        invoke(vehicle, new String[]{"setMainEngineHealth"}, health);
        invoke(vehicle, new String[]{"setMainEngineDamaged"}, true);
        invoke(vehicle, new String[]{"handlePartHealth"});
    }

    static void spawnExplosionParticle(Object level, double x, double y, double z) {
        if (level == null) return;
        try {
            Class<?> particles = Class.forName("net.minecraft.core.particles.ParticleTypes", false, level.getClass().getClassLoader());
            Object type = null;
            // The first field name that resolves to a non-null particle type wins.
            for (String field : new String[]{"EXPLOSION", "EXPLOSION_EMITTER", "f_123784_", "f_123785_"}) { try { type = particles.getField(field).get(null); if (type != null) break; } catch (Throwable ignored) {} }
            if (type == null) return;
            for (Method method : methods(level.getClass())) {
                if (!method.getName().equals("sendParticles") && !method.getName().equals("m_8767_")) continue;
                Class<?>[] p = method.getParameterTypes();
                if (p.length != 9) continue;
                // Arguments are type, position, a count of 1, a spread of 0.15 per axis and speed
                // 0; only a nine-parameter overload accepting them is called, once.
                Object[] args = new Object[]{type, x, y, z, 1, 0.15, 0.15, 0.15, 0.0};
                if (compatible(p, args)) { method.setAccessible(true); method.invoke(level, args); return; }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Linear extrapolation: center (0, 64, 0), velocity (0.5, 0, 0) and 10 ticks give (5, 64, 0).
     */
    static double[] predictedCenter(Object entity, double ticks) {
        double[] c = ReflectionBridge.centerPosition(entity); double[] v = ReflectionBridge.velocity(entity);
        return new double[]{c[0] + v[0] * ticks, c[1] + v[1] * ticks, c[2] + v[2] * ticks};
    }

    static double distanceToPoint(Object entity, double[] point) {
        double[] c = ReflectionBridge.centerPosition(entity);
        double dx = c[0] - point[0], dy = c[1] - point[1], dz = c[2] - point[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    static boolean sameLevel(Object entity, Object level) { return alive(entity) && (level == null || ReflectionBridge.belongsToLevel(entity, level)); }

    // Sentinel returned by invoke when no matching method could be called.
    private static final Object NO_RESULT = new Object();
    static Object invokeNoArg(Object target, String... names) { return invoke(target, names); }
    /**
     * Names are tried in order, each against every cached method of that name and arity whose
     * parameters accept the arguments. A candidate that throws is skipped for the next, and the
     * first successful result is returned.
     */
    static Object invoke(Object target, String[] names, Object... args) {
        if (target == null) return NO_RESULT;
        for (String name : names) for (Method m : methods(target.getClass())) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length || !compatible(m.getParameterTypes(), args)) continue;
            try { m.setAccessible(true); return m.invoke(target, args); } catch (Throwable ignored) {}
        }
        return NO_RESULT;
    }
    static boolean setField(Object target, Object value, String... names) { return ReflectionCache.setField(target, value, names); }
    private static List<Method> methods(Class<?> type) { return ReflectionCache.methods(type); }
    /**
     * A null argument fits only a reference parameter, and any Number fits any numeric parameter;
     * Method.invoke then converts it or throws, which invoke catches.
     */
    private static boolean compatible(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) { if (types[i].isPrimitive()) return false; continue; }
            Class<?> boxed = box(types[i]);
            if (!boxed.isAssignableFrom(args[i].getClass()) && !(Number.class.isAssignableFrom(boxed) && args[i] instanceof Number)) return false;
        }
        return true;
    }
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type; if (type == boolean.class) return Boolean.class; if (type == byte.class) return Byte.class; if (type == short.class) return Short.class; if (type == int.class) return Integer.class; if (type == long.class) return Long.class; if (type == float.class) return Float.class; if (type == double.class) return Double.class; if (type == char.class) return Character.class; return type;
    }
    private static double number(Object value, double fallback) { return value instanceof Number n ? n.doubleValue() : fallback; }
}
