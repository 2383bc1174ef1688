/*
 * Reflection helpers for vehicle scenes: they detect whether a player is piloting, set sprint and
 * glow state, and spawn green particles. Each member is looked up under both a readable name and a
 * mapped name through ReflectionCache, so one call works with either naming. spawnGreenAura
 * silently skips its effect when its lookups or calls fail.
 */
package com.pedro.arphexvehicle;

import java.lang.reflect.Method;
import java.util.Collection;

final class VehicleCinematicUtil {
    private VehicleCinematicUtil() {}

    /**
     * Checks the controlling passenger, then the first passenger, then every passenger. It returns
     * true on the first player found.
     */
    static boolean hasPlayerPilot(Object vehicle) {
        if (vehicle == null) return false;
        if (isPlayer(invokeNoArg(vehicle, "getControllingPassenger", "m_6688_"))) return true;
        if (isPlayer(invokeNoArg(vehicle, "getFirstPassenger", "m_20202_"))) return true;
        Object passengers = invokeNoArg(vehicle, "getPassengers", "m_20197_");
        if (passengers instanceof Collection<?> collection) {
            for (Object passenger : collection) if (isPlayer(passenger)) return true;
        } else if (passengers instanceof Iterable<?> iterable) {
            for (Object passenger : iterable) if (isPlayer(passenger)) return true;
        }
        return false;
    }

    /**
     * Calls the setter and also writes the field directly, so the flag is set even when only one
     * of the two is found.
     */
    static void setSprinting(Object entity, boolean sprinting) {
        invoke(entity, new String[]{"setSprinting", "m_6858_"}, sprinting);
        setBooleanField(entity, sprinting, "sprinting", "f_19803_");
        if (sprinting) {
            // Mark the entity's movement state as dirty.
            setBooleanField(entity, true, "hasImpulse", "f_19812_");
            setBooleanField(entity, true, "hurtMarked", "f_19829_");
        }
    }

    static void setGlowing(Object entity, boolean glowing) {
        invoke(entity, new String[]{"setGlowingTag", "m_20282_"}, glowing);
    }

    /**
     * Uses the first level method named sendParticles or m_8767_ that takes nine parameters. The
     * arguments are particle, x, y + 1.2, z, count, x spread, y spread, z spread, speed. With
     * spread 1.0 the vertical spread is 0.65. If no such method exists, nothing is spawned.
     */
    static void spawnGreenAura(Object entity, int amount, double spread, double speed) {
        if (entity == null || amount <= 0) return;
        Object level = ReflectionBridge.level(entity);
        double[] pos = ReflectionBridge.position(entity);
        if (level == null || pos == null || pos.length < 3) return;
        try {
            Class<?> particles = Class.forName("net.minecraft.core.particles.ParticleTypes");
            Object particle;
            // Falls back to COMPOSTER if the HAPPY_VILLAGER field cannot be found.
            try { particle = particles.getField("HAPPY_VILLAGER").get(null); }
            catch (ReflectiveOperationException ignored) { particle = particles.getField("COMPOSTER").get(null); }
            for (Method method : methods(level.getClass())) {
                String name = method.getName();
                if ((name.equals("sendParticles") || name.equals("m_8767_")) && method.getParameterTypes().length == 9) {
                    method.setAccessible(true);
                    method.invoke(level, particle, pos[0], pos[1] + 1.2D, pos[2], amount, spread, spread * 0.65D, spread, speed);
                    return;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Cosmetic only.
        }
    }

    /**
     * A fixed burst: 38 particles, spread 1.0, speed 0.10.
     */
    static void spawnGreenBurst(Object entity) { spawnGreenAura(entity, 38, 1.0D, 0.10D); }

    /**
     * Walks the superclass chain comparing class names, so any subclass of Player counts without
     * the class having to be loaded.
     */
    private static boolean isPlayer(Object value) {
        if (value == null) return false;
        for (Class<?> c = value.getClass(); c != null; c = c.getSuperclass()) {
            String name = c.getName();
            if (name.equals("net.minecraft.world.entity.player.Player") || name.equals("net.minecraft.server.level.ServerPlayer")) return true;
        }
        return false;
    }

    private static Object invokeNoArg(Object target, String... names) { return invoke(target, names); }

    private static Object invoke(Object target, String[] names, Object... args) { return ReflectionCache.invokeValue(target, names, args); }

    private static boolean matches(String actual, String[] expected) {
        for (String e : expected) if (actual.equals(e)) return true;
        return false;
    }

    /**
     * A null argument matches any parameter. Both sides are boxed, so an int parameter accepts an
     * Integer. args must be at least as long as params.
     */
    private static boolean compatible(Class<?>[] params, Object[] args) {
        for (int i = 0; i < params.length; i++) if (args[i] != null && !box(params[i]).isAssignableFrom(box(args[i].getClass()))) return false;
        return true;
    }

    /**
     * Maps each primitive to its wrapper. Any other primitive, such as void, is returned
     * unchanged.
     */
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        return type;
    }

    private static void setBooleanField(Object target, boolean value, String... names) { ReflectionCache.setBooleanFieldVoid(target, value, names); }

    private static Method[] methods(Class<?> owner) { return ReflectionCache.methodsArray(owner); }
}
