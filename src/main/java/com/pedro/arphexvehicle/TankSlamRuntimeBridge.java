/*
 * Links entity and level tick events to ArachnoidTankSlamController, whose fields and methods it
 * reaches only by reflection. On the first server-side arachnoid or level tick, it looks up the
 * VEHICLES, TANKS and STATES fields and the tryStart, onLivingTick, onLevelTick and abort methods.
 * Before each forwarded tick, it refills the controller's TANKS collection from
 * VehicleDamageEvents' VEHICLES plus the arachnoid's current target. The config flag gates both
 * paths; the level path also aborts every active slam when the patch is disabled. Any failure is
 * swallowed and reported once for each path.
 */
package com.pedro.arphexvehicle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Forwards living and level tick events to the triangular slam controller through reflection.
 */
final class TankSlamRuntimeBridge {
    private static final AtomicBoolean ANNOUNCED = new AtomicBoolean();
    /**
     * The two paths have separate latches, so a failure in one does not hide the first report from
     * the other.
     */
    private static final AtomicBoolean LIVING_ERROR_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean LEVEL_ERROR_LOGGED = new AtomicBoolean();

    /**
     * Volatile, and written last in initialize, so a thread that sees true also sees every
     * resolved Field and Method.
     */
    private static volatile boolean initialized;
    private static Field vehicleEventsVehicles;
    private static Field slamTrackedVehicles;
    private static Field slamStates;
    private static Method slamTryStart;
    private static Method slamLivingTick;
    private static Method slamLevelTick;
    private static Method slamAbort;

    private TankSlamRuntimeBridge() {}

    static void onLivingTick(Object event) {
        Object entity = ReflectionBridge.eventEntity(event);
        // Checked before initialize, so non-arachnoid and client entities never cause a reflection
        // lookup.
        if (!isArachnoid(entity) || !ReflectionBridge.isLogicalServer(entity)) return;
        try {
            initialize();
            if (!VehiclePatchConfig.get().enabled) return;
            synchronizeGroundVehicles(entity);
            // The existing slam advances first. STATES is read only afterwards, so a slam that
            // ends during this tick can be followed by a new tryStart on the same tick.
            invoke(slamLivingTick, event);

            // Attempt a new slam whenever this arachnoid has no active slam state.
            Map<?, ?> active = mapValue(slamStates);
            // If STATES is missing or is not a Map, tryStart is still attempted every tick.
            if (active == null || !active.containsKey(entity)) invoke(slamTryStart, entity);
            // Reached only after a pass with no exception, so the banner also confirms that the
            // reflection lookups succeeded.
            if (ANNOUNCED.compareAndSet(false, true)) System.out.println("[ArPhEx Vehicle Damage Patch] 2.7.0 TRIANGULAR TANK SLAM RUNTIME ACTIVE: single lightning, ninety-second cooldown, accelerated dive, deterministic impact, 25-health parts, and retreat.");
        } catch (Throwable t) {
            logOnce(LIVING_ERROR_LOGGED, "living-tick bridge failed", t);
        }
    }

    static void onLevelTick(Object event) {
        // Acts only in the end phase, so each server level is handled once per tick.
        if (event == null || !ReflectionBridge.isEndPhase(event)) return;
        Object level = ReflectionBridge.eventLevel(event);
        if (level == null || !ReflectionBridge.isLogicalServerLevel(level)) return;
        try {
            initialize();
            // Turning the patch off ends every running slam here, because the living path only
            // returns when disabled.
            if (!VehiclePatchConfig.get().enabled) { abortAllActive("patch-disabled"); return; }
            // With no focused arachnoid, only vehicles from VEHICLES are added.
            synchronizeGroundVehicles(null);
            invoke(slamLevelTick, event);
        } catch (Throwable t) {
            logOnce(LEVEL_ERROR_LOGGED, "level-tick bridge failed", t);
        }
    }

    /**
     * If any lookup throws, initialized stays false and the next tick tries again. The
     * synchronized modifier stops two threads from resolving at the same time.
     */
    private static synchronized void initialize() throws ReflectiveOperationException {
        if (initialized) return;
        vehicleEventsVehicles = declaredField(VehicleDamageEvents.class, "VEHICLES");
        slamTrackedVehicles = declaredField(ArachnoidTankSlamController.class, "TANKS");
        slamStates = declaredField(ArachnoidTankSlamController.class, "STATES");
        slamTryStart = declaredMethod(ArachnoidTankSlamController.class, "tryStart", 1);
        slamLivingTick = declaredMethod(ArachnoidTankSlamController.class, "onLivingTick", 1);
        slamLevelTick = declaredMethod(ArachnoidTankSlamController.class, "onLevelTick", 1);
        slamAbort = declaredMethod(ArachnoidTankSlamController.class, "abort", 3);
        initialized = true;
    }

    /**
     * Vehicles already in TANKS stay there while they remain supported, even after they leave
     * VEHICLES. Only removed or unsupported entries are dropped. For the focused arachnoid, the
     * root vehicle returned for its target is preferred, and the target itself is the fallback.
     */
    private static void synchronizeGroundVehicles(Object focusedArachnoid) throws IllegalAccessException {
        Collection<?> live = collectionValue(vehicleEventsVehicles);
        Collection<Object> tracked = mutableCollectionValue(slamTrackedVehicles);
        // Without a writable TANKS collection there is nothing to fill, so VEHICLES is not even
        // scanned.
        if (tracked == null) return;

        ArrayList<Object> desired = new ArrayList<>();
        if (live != null) {
            for (Object vehicle : live) if (isSupportedGroundVehicle(vehicle)) desired.add(vehicle);
        }
        if (focusedArachnoid != null) {
            Object liveTarget = ReflectionBridge.mobTarget(focusedArachnoid);
            Object rootTarget = ReflectionBridge.rootVehicle(liveTarget);
            Object vehicle = isSupportedGroundVehicle(rootTarget) ? rootTarget : (isSupportedGroundVehicle(liveTarget) ? liveTarget : null);
            if (vehicle != null && !desired.contains(vehicle)) desired.add(vehicle);
        }

        // Drop unsupported or removed vehicles, then add the current supported ones.
        tracked.removeIf(vehicle -> !isSupportedGroundVehicle(vehicle));
        tracked.addAll(desired);
    }

    /**
     * Supported means not null, not removed, and either a tank or accepted by GroundVehicleRules.
     */
    private static boolean isSupportedGroundVehicle(Object vehicle) {
        if (vehicle == null || ReflectionBridge.isRemoved(vehicle)) return false;
        if (ReflectionBridge.isTank(vehicle)) return true;
        return GroundVehicleRules.isSupportedGroundVehicle(vehicle);
    }

    private static boolean isArachnoid(Object entity) { return ReflectionCache.isArachnoidFast(entity); }

    private static Field declaredField(Class<?> type, String name) throws ReflectiveOperationException { return ReflectionCache.declaredField(type, name); }

    private static Method declaredMethod(Class<?> type, String name, int arity) throws ReflectiveOperationException { return ReflectionCache.declaredMethod(type, name, arity); }

    /**
     * Every resolved method is called as static, with a null receiver.
     */
    private static void invoke(Method method, Object... args) throws ReflectiveOperationException { method.invoke(null, args); }

    private static void abortAllActive(String reason) throws ReflectiveOperationException, IllegalAccessException {
        Map<?, ?> active = mapValue(slamStates);
        if (active == null || active.isEmpty()) return;
        // Loops over a copy of the entries so that abort can change STATES during the loop.
        // Entries with a null key or value are skipped.
        for (Map.Entry<?, ?> entry : new ArrayList<>(active.entrySet())) {
            if (entry.getKey() != null && entry.getValue() != null) invoke(slamAbort, entry.getKey(), entry.getValue(), reason);
        }
    }

    @SuppressWarnings("unchecked")
    private static Collection<Object> mutableCollectionValue(Field field) throws IllegalAccessException {
        Object value = field.get(null); return value instanceof Collection<?> ? (Collection<Object>) value : null;
    }

    private static Collection<?> collectionValue(Field field) throws IllegalAccessException {
        Object value = field.get(null); return value instanceof Collection<?> collection ? collection : null;
    }

    private static Map<?, ?> mapValue(Field field) throws IllegalAccessException {
        Object value = field.get(null); return value instanceof Map<?, ?> map ? map : null;
    }

    /**
     * Unwraps to the deepest cause, so an InvocationTargetException shows the controller's own
     * exception type and message.
     */
    private static void logOnce(AtomicBoolean latch, String message, Throwable t) {
        if (!latch.compareAndSet(false, true)) return;
        Throwable cause = t; while (cause.getCause() != null) cause = cause.getCause();
        System.out.println("[ArPhEx Vehicle Damage Patch] TANK SLAM BRIDGE ERROR: " + message + "; " + cause.getClass().getName() + ": " + cause.getMessage());
    }
}
