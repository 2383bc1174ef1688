/*
 * Moves a pouncing spider along an eased arc toward a point beside a helicopter; a caller invokes
 * it with the spider, the helicopter, a pounce state object and the current tick. The first call
 * for a given state object reads that object's launch and geometry fields by reflection into an
 * AimState, which is cached weakly under the state. Later calls on a new tick re-aim at the
 * helicopter's side anchor plus its velocity times a lead that shrinks from seven to three ticks.
 * Once flight progress passes 80%, the target freezes for the rest of the pounce. Position,
 * velocity, facing and physics flags are then written through ReflectionCache, trying alternate
 * method and field names.
 */
package com.pedro.arphexvehicle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Replaces the motion of Arachnoid Pounce with a committed, dodgeable leap.
 *
 * Until 80% of the eased flight, the floater recalculates a short interception
 * point from the helicopter's actual velocity.  After that point the spider's
 * path is committed, so a late course change can still pass beside it.
 */
final class DodgeablePounceController {
    /**
     * Fraction of flight progress up to which the target point keeps being recalculated.
     */
    private static final double AIM_LOCK_PROGRESS = 0.80D;
    /**
     * The lead is a number of ticks by which the helicopter's per-tick velocity is extrapolated.
     * It runs from MAX at launch down to MIN at the lock point.
     */
    private static final double MIN_LEAD_TICKS = 3.0D;
    private static final double MAX_LEAD_TICKS = 7.0D;

    /**
     * Keyed by the pounce state object with weak keys, so an entry goes away once its state object
     * is no longer referenced elsewhere. The map is synchronized, and update() additionally locks
     * it around computeIfAbsent.
     */
    private static final Map<Object, AimState> AIM_STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private DodgeablePounceController() {
    }

    /**
     * tick is an absolute tick compared against the state's launchTick. The method does nothing if
     * any argument is null.
     */
    static void update(Object spider, Object helicopter, Object state, int tick) {
        if (spider == null || helicopter == null || state == null) {
            return;
        }

        AimState aim;
        synchronized (AIM_STATES) {
            aim = AIM_STATES.computeIfAbsent(state, DodgeablePounceController::createAimState);
        }
        // A null AimState means the reflective read failed. computeIfAbsent does not store a null
        // result, so creation is retried on every call and the spider is left untouched meanwhile.
        if (aim == null) {
            return;
        }

        // Example: launchTick 100, duration 20, tick 110 gives progress 0.5. Math.max keeps a zero
        // or negative duration from dividing by zero, and clamping holds ticks before launch at 0.
        double elapsed = tick - aim.launchTick;
        double rawProgress = elapsed / Math.max(1, aim.flightDurationTicks);
        double clamped = clamp(rawProgress, 0.0D, 1.0D);

        // lastAimTick limits re-aiming to once per tick, and the locked flag never clears, so a
        // committed pounce stays committed.
        if (aim.lastAimTick != tick && !aim.locked) {
            if (clamped <= AIM_LOCK_PROGRESS) {
                double[] anchor = attachmentPoint(spider, helicopter, aim.sideSign);
                double[] velocity = ReflectionBridge.velocity(helicopter);

                // Rescales progress 0..0.8 to 0..1. At progress 0.4, lockProgress is 0.5, so the
                // lead is 5 ticks.
                double lockProgress = clamp(clamped / AIM_LOCK_PROGRESS, 0.0D, 1.0D);
                double lead = lerp(MAX_LEAD_TICKS, MIN_LEAD_TICKS, lockProgress);

                aim.targetX = anchor[0] + velocity[0] * lead;
                // Vertical extrapolation is capped at 4 ticks, so climbing or diving shifts the
                // aim less than horizontal motion does.
                aim.targetY = anchor[1] + velocity[1] * Math.min(lead, 4.0D);
                aim.targetZ = anchor[2] + velocity[2] * lead;
                aim.lastAimTick = tick;
            } else {
                // Locking keeps whatever target was last computed. It happens on the first new
                // tick whose progress exceeds 0.8.
                aim.locked = true;
                if (!aim.lockLogged) {
                    aim.lockLogged = true;
                    System.out.println("[ArPhEx Vehicle Damage Patch] Arachnoid pounce committed to its attack line; a sharp late maneuver can evade it.");
                }
            }
        }

        double t = clamped;
        // Smoothstep easing. t=0.25 gives 0.15625, t=0.5 gives 0.5, and the curve starts and ends
        // with zero slope.
        double eased = t * t * (3.0D - 2.0D * t);
        double x = lerp(aim.startX, aim.targetX, eased);
        // The sine term adds a hump that peaks at arcHeight when eased is 0.5 and is zero at both
        // ends of the flight.
        double y = lerp(aim.startY, aim.targetY, eased)
                + Math.sin(Math.PI * eased) * aim.arcHeight;
        double z = lerp(aim.startZ, aim.targetZ, eased);

        double[] current = ReflectionBridge.position(spider);
        // The displacement is taken before the position is set, so the velocity written below
        // equals this tick's step along the path.
        double dx = x - current[0];
        double dy = y - current[1];
        double dz = z - current[2];

        // Turning off gravity and physics stops the game's own falling and collision from shifting
        // the scripted position. Clearing fallDistance stops fall damage building up during the
        // leap.
        setNoGravity(spider, true);
        setNoPhysics(spider, true);
        setPosition(spider, x, y, z);
        setVelocity(spider, dx, dy, dz);
        faceEntity(spider, helicopter);
        setImpulse(spider);
        clearFallDistance(spider);
    }

    /**
     * Fields are read by exact name. Any missing field aborts, logs to stderr and returns null.
     * The first target uses the full 7-tick lead, vertical capped at 4.
     */
    private static AimState createAimState(Object state) {
        try {
            int launchTick = intField(state, "launchTick");
            int duration = intField(state, "flightDurationTicks");
            double startX = doubleField(state, "startX");
            double startY = doubleField(state, "startY");
            double startZ = doubleField(state, "startZ");
            double arcHeight = doubleField(state, "arcHeight");
            double sideSign = doubleField(state, "sideSign");
            Object helicopter = objectField(state, "helicopter");

            // No spider is passed here, so attachmentPoint uses its default spider height of 4.
            double[] anchor = attachmentPoint(null, helicopter, sideSign);
            double[] velocity = ReflectionBridge.velocity(helicopter);

            return new AimState(launchTick, duration, startX, startY, startZ, arcHeight, sideSign,
                    anchor[0] + velocity[0] * MAX_LEAD_TICKS,
                    anchor[1] + velocity[1] * Math.min(MAX_LEAD_TICKS, 4.0D),
                    anchor[2] + velocity[2] * MAX_LEAD_TICKS);
        } catch (ReflectiveOperationException e) {
            System.err.println("[ArPhEx Vehicle Damage Patch] Could not initialize dodgeable pounce aim: "
                    + e.getMessage());
            return null;
        }
    }

    /**
     * Builds a right vector (cos yaw, sin yaw) from the helicopter's yaw and offsets sideways by
     * sideSign times the side distance. With width 4 the side distance is 4*0.65+1.75 = 4.35,
     * never below 3.25. The point sits 46% of the spider's height below the helicopter's centre,
     * so 1.84 with the default height of 4.
     */
    private static double[] attachmentPoint(Object spider, Object helicopter, double sideSign) {
        double[] center = ReflectionBridge.centerPosition(helicopter);
        double yaw = entityYaw(helicopter);
        double radians = Math.toRadians(yaw);
        double rightX = Math.cos(radians);
        double rightZ = Math.sin(radians);

        double helicopterWidth = Math.max(1.0D, ReflectionBridge.entityWidth(helicopter));
        double spiderHeight = spider == null ? 4.0D : Math.max(1.0D, ReflectionBridge.entityHeight(spider));
        double side = Math.max(3.25D, helicopterWidth * 0.65D + 1.75D);
        double y = center[1] - spiderHeight * 0.46D;

        return new double[]{
                center[0] + rightX * sideSign * side,
                y,
                center[2] + rightZ * sideSign * side
        };
    }

    /**
     * Tries the getter first and falls back to the field. It returns 0 when neither can be read.
     */
    private static double entityYaw(Object entity) {
        Object yaw = invokeValue(entity, new String[]{"getYRot", "m_146908_"});
        if (yaw instanceof Number number) {
            return number.doubleValue();
        }

        Number field = readNumberField(entity, "yRot", "f_19857_");
        return field == null ? 0.0D : field.doubleValue();
    }

    private static int intField(Object source, String name) throws ReflectiveOperationException {
        return findField(source.getClass(), name).getInt(source);
    }

    private static double doubleField(Object source, String name) throws ReflectiveOperationException {
        return findField(source.getClass(), name).getDouble(source);
    }

    private static Object objectField(Object source, String name) throws ReflectiveOperationException {
        return findField(source.getClass(), name).get(source);
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        return ReflectionCache.findFieldOrThrow(type, name);
    }

    /**
     * The fields are written only when no setPos method could be invoked.
     */
    private static void setPosition(Object entity, double x, double y, double z) {
        if (!invokeAny(entity, new String[]{"setPos", "m_6034_"}, x, y, z)) {
            setField(entity, x, "x", "f_19854_");
            setField(entity, y, "y", "f_19855_");
            setField(entity, z, "z", "f_19856_");
        }
    }

    private static void setVelocity(Object entity, double x, double y, double z) {
        ReflectionCache.setVelocity(entity, x, y, z);
    }

    private static void setNoGravity(Object entity, boolean value) {
        if (!invokeAny(entity, new String[]{"setNoGravity", "m_20242_"}, value)) {
            setField(entity, value, "noGravity", "f_19794_");
        }
    }

    private static void setNoPhysics(Object entity, boolean value) {
        setField(entity, value, "noPhysics", "f_19861_");
    }

    private static void setImpulse(Object entity) {
        setField(entity, true, "hasImpulse", "f_19812_");
    }

    private static void clearFallDistance(Object entity) {
        setField(entity, 0.0F, "fallDistance", "f_19789_");
    }

    /**
     * Subtracting 90 from the atan2 angle turns it into the game's yaw, where 0 faces +Z. A target
     * straight along +Z gives dx=0, dz=1, atan2=90, so yaw is 0.
     */
    private static void faceEntity(Object entity, Object target) {
        double[] from = ReflectionBridge.centerPosition(entity);
        double[] to = ReflectionBridge.centerPosition(target);
        double dx = to[0] - from[0];
        double dz = to[2] - from[2];
        double yaw = Math.toDegrees(Math.atan2(dz, dx)) - 90.0D;

        invokeAny(entity, new String[]{"setYRot", "m_146922_"}, (float) yaw);
        invokeAny(entity, new String[]{"setYHeadRot", "m_5616_"}, (float) yaw);
        setField(entity, (float) yaw, "yBodyRot", "f_20884_");
    }

    /**
     * Tries each name in order and returns the first successful call's result. Failures are
     * swallowed, and it returns null if no name works, which is indistinguishable from a method
     * that returned null.
     */
    private static Object invokeValue(Object target, String[] names, Object... args) {
        if (target == null) {
            return null;
        }
        for (String name : names) {
            Method method = findCompatibleMethod(target.getClass(), name, args);
            if (method == null) {
                continue;
            }
            try {
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Returns true as soon as one name is invoked without throwing, and false for a null target or
     * when every attempt fails.
     */
    private static boolean invokeAny(Object target, String[] names, Object... args) {
        if (target == null) {
            return false;
        }
        for (String name : names) {
            Method method = findCompatibleMethod(target.getClass(), name, args);
            if (method == null) {
                continue;
            }
            try {
                method.setAccessible(true);
                method.invoke(target, args);
                return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return false;
    }

    private static Method findCompatibleMethod(Class<?> type, String name, Object[] args) {
        return ReflectionCache.findCompatibleMethod(type, name, args);
    }

    private static boolean setField(Object target, Object value, String... names) {
        return ReflectionCache.setField(target, value, names);
    }

    private static Number readNumberField(Object target, String... names) {
        return ReflectionCache.readNumberField(target, names);
    }

    /**
     * Maps a primitive class to its wrapper, such as int.class to Integer.class, and returns any
     * other class unchanged.
     */
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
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

    /**
     * At t=0 this gives start, at t=1 end, and values outside that range extrapolate.
     */
    private static double lerp(double start, double end, double t) {
        return start + (end - start) * t;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The launch geometry is fixed, while the target and lock fields change as update() runs.
     * lastAimTick starts at Integer.MIN_VALUE, so the first call on any real tick re-aims.
     */
    private static final class AimState {
        final int launchTick;
        final int flightDurationTicks;
        final double startX;
        final double startY;
        final double startZ;
        final double arcHeight;
        final double sideSign;
        double targetX;
        double targetY;
        double targetZ;
        int lastAimTick = Integer.MIN_VALUE;
        boolean locked;
        boolean lockLogged;

        AimState(int launchTick,
                 int flightDurationTicks,
                 double startX,
                 double startY,
                 double startZ,
                 double arcHeight,
                 double sideSign,
                 double targetX,
                 double targetY,
                 double targetZ) {
            this.launchTick = launchTick;
            this.flightDurationTicks = flightDurationTicks;
            this.startX = startX;
            this.startY = startY;
            this.startZ = startZ;
            this.arcHeight = arcHeight;
            this.sideSign = sideSign;
            this.targetX = targetX;
            this.targetY = targetY;
            this.targetZ = targetZ;
        }
    }
}
