/*
 * Drives a two-phase cinematic run-up for an arachnoid aiming at a helicopter, then hands it to
 * the scripted pounce. intercept starts a run only after eligibility checks and stores a RunState
 * in a shared concurrent map. Both intercept and the per-level tick call update, and a per-state
 * tick stamp keeps that to one step per game tick. update holds the arachnoid still during prep,
 * steps it toward the helicopter during the run, then rechecks range and cooldown and calls the
 * grab hook with a thread-local marker set. A rejected handoff stores a retry tick that blocks new
 * runs for a fixed backoff.
 */
package com.pedro.arphexvehicle;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ArachnoidRunUpController {
    /**
     * Phase lengths in ticks: elapsed 0 to 6 is the standstill brace, 7 to 24 is the run, and the
     * handoff fires on the first update with elapsed 25 or more.
     */
    private static final int PREP_TICKS = 7;
    private static final int RUN_TICKS = 18;
    private static final int TOTAL_TICKS = PREP_TICKS + RUN_TICKS;
    /**
     * Added to the current tick when a handoff is rejected; eligible refuses new runs until that
     * tick is reached.
     */
    private static final int FAILED_HANDOFF_BACKOFF_TICKS = 40;
    private static final String POUNCE_LAST = "avdp_arach_anti_air_leap";
    /**
     * Default for a missing last-pounce value; it is so negative that tick minus it always clears
     * any int cooldown, and the long subtraction cannot overflow.
     */
    private static final long MISSING_TICK = -(1L << 61);

    private static final Map<Object, RunState> STATES = new ConcurrentHashMap<>();
    private static final Map<Object, Integer> RETRY_AFTER = new ConcurrentHashMap<>();
    /**
     * Holds the arachnoid only while the grab hook runs inside update, so isTrustedHandoff can
     * recognise calls made on this thread during that hook.
     */
    private static final ThreadLocal<Object> HANDOFF_ENTITY = new ThreadLocal<>();
    /**
     * Static map field read with a null receiver in isScriptedPounceActive; when it is null, that
     * check always reports false.
     */
    private static final Field ACTIVE_POUNCES_FIELD = findActivePouncesField();

    private ArachnoidRunUpController() {
    }

    /**
     * Returns true when the run-up takes over this arachnoid's attack and false when the caller
     * should proceed normally. An existing run whose pair became invalid is cancelled and returns
     * false. A new run starts only when eligible, and its first update runs at once, so prep
     * begins on the start tick.
     */
    static boolean intercept(
            Object arachnoid,
            Object helicopter,
            int tick,
            int attackState,
            VehiclePatchConfig config
    ) {
        // During the handoff this arachnoid is the marked entity, so any intercept call made on
        // this thread inside the grab hook returns false instead of starting another run.
        if (isTrustedHandoff(arachnoid)) {
            return false;
        }

        RunState existing = STATES.get(arachnoid);
        if (existing != null) {
            if (!validPair(arachnoid, existing.helicopter)) {
                cancel(arachnoid);
                return false;
            }
            update(arachnoid, existing, tick, config);
            return true;
        }

        if (!eligible(arachnoid, helicopter, tick, config)) {
            return false;
        }

        RunState state = new RunState(helicopter, tick, attackState);
        STATES.put(arachnoid, state);
        VehicleCinematicUtil.setSprinting(arachnoid, false);
        System.out.println(
                "[ArPhEx Vehicle Damage Patch] ARACHNOID CINEMATIC RUN-UP START: stable-ground reservation accepted; bracing before the helicopter leap."
        );
        update(arachnoid, state, tick, config);
        return true;
    }

    /**
     * Advances each stored run whose arachnoid is in this level, using the arachnoid's own tick
     * count. Runs with a dead or split pair are cancelled whatever their level. Removing entries
     * while iterating is allowed because the map is a ConcurrentHashMap.
     */
    static void tick(Object level) {
        VehiclePatchConfig config = VehiclePatchConfig.get();
        for (Map.Entry<Object, RunState> entry : STATES.entrySet()) {
            Object arachnoid = entry.getKey();
            RunState state = entry.getValue();
            if (!validPair(arachnoid, state.helicopter)) {
                cancel(arachnoid);
                continue;
            }
            if (!ReflectionBridge.belongsToLevel(arachnoid, level)) {
                continue;
            }
            update(arachnoid, state, ReflectionBridge.tickCount(arachnoid), config);
        }
        RETRY_AFTER.keySet().removeIf(
                candidate -> candidate == null || ReflectionBridge.isRemoved(candidate)
        );
    }

    /**
     * True during the run-up and also while the reflected pounce map holds this entity.
     */
    static boolean isActive(Object entity) {
        return STATES.containsKey(entity) || isScriptedPounceActive(entity);
    }

    private static boolean isScriptedPounceActive(Object entity) {
        if (entity == null || ACTIVE_POUNCES_FIELD == null) {
            return false;
        }
        try {
            Object value = ACTIVE_POUNCES_FIELD.get(null);
            // A missing or non-map value, or any reflection failure, counts as no active pounce.
            return value instanceof Map<?, ?> map && map.containsKey(entity);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return false;
        }
    }

    private static Field findActivePouncesField() {
        return ReflectionCache.findGrabStatesField();
    }

    static boolean isTrustedHandoff(Object entity) {
        return entity != null && HANDOFF_ENTITY.get() == entity;
    }

    private static boolean eligible(
            Object arachnoid,
            Object helicopter,
            int tick,
            VehiclePatchConfig config
    ) {
        // Do not enter prep/run-up if the real attack can never start.
        if (!GroundedPounceGate.canStart(arachnoid)) {
            return false;
        }
        if (arachnoid == null || helicopter == null || config == null
                || !config.enabled || !config.arachnoidAntiAirLeapEnabled
                || !ReflectionBridge.isHelicopter(helicopter) || !validPair(arachnoid, helicopter)
                || LowHealthAirRaidController.isActive(arachnoid)) {
            return false;
        }
        // An expired backoff entry is removed with the two-argument remove, so a newer value
        // stored meanwhile is kept.
        Integer retryAfter = RETRY_AFTER.get(arachnoid);
        if (retryAfter != null) {
            if (tick < retryAfter) {
                return false;
            }
            RETRY_AFTER.remove(arachnoid, retryAfter);
        }
        double horizontal = ReflectionBridge.horizontalDistance(arachnoid, helicopter);
        double altitude = ReflectionBridge.verticalDifference(arachnoid, helicopter);
        // Range window: at most 36 blocks horizontally and a vertical difference from 1 to 72. NaN
        // or infinite distances also fail.
        if (!Double.isFinite(horizontal) || !Double.isFinite(altitude)
                || horizontal > 36.0 || altitude < 1.0 || altitude > 72.0) {
            return false;
        }
        long lastPounce = ReflectionBridge.persistentLong(
                arachnoid,
                POUNCE_LAST,
                MISSING_TICK
        );
        // The cooldown is at least 20 ticks even if configured lower. With no stored last pounce,
        // the MISSING_TICK default makes this true.
        return tick - lastPounce >= Math.max(20, config.arachnoidAntiAirLeapCooldownTicks);
    }

    /**
     * intercept and tick may both call this in the same game tick, so lastUpdateTick turns the
     * second call into a no-op. The launching flag stops any further work once the handoff has
     * begun.
     */
    private static void update(
            Object arachnoid,
            RunState state,
            int tick,
            VehiclePatchConfig config
    ) {
        if (state.launching || state.lastUpdateTick == tick) {
            return;
        }
        state.lastUpdateTick = tick;
        Object helicopter = state.helicopter;
        if (!validPair(arachnoid, helicopter)) {
            cancel(arachnoid);
            return;
        }

        // Clamped at zero, so a tick value below startTick still counts as prep.
        int elapsed = Math.max(0, tick - state.startTick);
        AdvancedRuntime.face(arachnoid, helicopter);
        AdvancedRuntime.clearFallDistance(arachnoid);

        if (elapsed < PREP_TICKS) {
            VehicleCinematicUtil.setSprinting(arachnoid, false);
            AdvancedRuntime.setVelocity(arachnoid, 0.0, 0.0, 0.0);
            return;
        }

        if (elapsed < TOTAL_TICKS) {
            VehicleCinematicUtil.setSprinting(arachnoid, true);
            double[] source = ReflectionBridge.position(arachnoid);
            double[] target = ReflectionBridge.position(helicopter);
            double dx = target[0] - source[0];
            double dz = target[2] - source[2];
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // Skips movement when the two are almost vertically aligned, avoiding normalising a
            // near-zero vector.
            if (horizontal > 0.00001) {
                // progress goes from 0 at elapsed 7 to 17/18 at elapsed 24. Over that span speed
                // rises from 0.62 to about 0.828 and the per-tick step cap from 0.42 to about
                // 0.533.
                double progress = (elapsed - PREP_TICKS) / (double) RUN_TICKS;
                double speed = 0.62 + progress * 0.22;
                double unitX = dx / horizontal;
                double unitZ = dz / horizontal;
                // The step never brings the arachnoid closer than 1.25 blocks horizontally. At 1.5
                // blocks away it moves 0.25; at 1.25 or less it stays put but still gets velocity.
                double step = Math.min(0.42 + progress * 0.12, Math.max(0.0, horizontal - 1.25));
                if (step > 0.0) {
                    AdvancedRuntime.setPosition(
                            arachnoid,
                            source[0] + unitX * step,
                            source[1],
                            source[2] + unitZ * step
                    );
                }
                AdvancedRuntime.setVelocity(arachnoid, unitX * speed, 0.0, unitZ * speed);
            }
            return;
        }

        // Run-up finished: leave the state map, revalidate and hand off to the scripted pounce.
        state.launching = true;
        // The two-argument remove drops only this state, never a newer one stored for the same
        // arachnoid.
        STATES.remove(arachnoid, state);
        VehicleCinematicUtil.setSprinting(arachnoid, false);

        if (!validPair(arachnoid, helicopter) || LowHealthAirRaidController.isActive(arachnoid)) {
            rejectHandoff(arachnoid, tick, "target or attack state changed during run-up");
            return;
        }

        double horizontal = ReflectionBridge.horizontalDistance(arachnoid, helicopter);
        double altitude = ReflectionBridge.verticalDifference(arachnoid, helicopter);
        int cooldown = Math.max(20, config.arachnoidAntiAirLeapCooldownTicks);
        long lastPounce = ReflectionBridge.persistentLong(arachnoid, POUNCE_LAST, MISSING_TICK);
        // Same rules as eligible, checked again because positions and the last pounce may have
        // changed over the 25-tick run.
        if (!Double.isFinite(horizontal) || !Double.isFinite(altitude)
                || horizontal > 36.0 || altitude < 1.0 || altitude > 72.0
                || tick - lastPounce < cooldown) {
            rejectHandoff(arachnoid, tick, "range, height, or cooldown became invalid");
            return;
        }

        // Cleared in finally, so an exception from the hook cannot leave the arachnoid marked on
        // this thread.
        HANDOFF_ENTITY.set(arachnoid);
        try {
            System.out.println(
                    "[ArPhEx Vehicle Damage Patch] ARACHNOID CINEMATIC RUN-UP COMPLETE: exact-entity handoff opened for the scripted helicopter pounce."
            );
            ArachnoidHelicopterGrabHooks.tryStart(
                    arachnoid,
                    helicopter,
                    tick,
                    state.attackState,
                    config
            );
        } finally {
            HANDOFF_ENTITY.remove();
        }

        // The check above proved the stored value was at least 20 ticks old. Equality with this
        // tick therefore means the value was written during the hook call.
        if (ReflectionBridge.persistentLong(arachnoid, POUNCE_LAST, MISSING_TICK) == tick) {
            RETRY_AFTER.remove(arachnoid);
            System.out.println(
                    "[ArPhEx Vehicle Damage Patch] POUNCE HANDOFF ACCEPTED: scripted flight state armed successfully."
            );
        } else {
            rejectHandoff(arachnoid, tick, "scripted pounce refused after a validated run-up");
        }
    }

    private static void rejectHandoff(Object arachnoid, int tick, String reason) {
        // For example, a rejection at tick 1000 blocks eligible until tick 1040.
        RETRY_AFTER.put(arachnoid, tick + FAILED_HANDOFF_BACKOFF_TICKS);
        VehicleCinematicUtil.setSprinting(arachnoid, false);
        System.out.println(
                "[ArPhEx Vehicle Damage Patch] POUNCE HANDOFF REJECTED: " + reason
                        + "; retry delayed 2 seconds to prevent a run-up loop."
        );
    }

    private static boolean validPair(Object arachnoid, Object helicopter) {
        return AdvancedRuntime.alive(arachnoid)
                && AdvancedRuntime.alive(helicopter)
                && ReflectionBridge.level(arachnoid) == ReflectionBridge.level(helicopter);
    }

    /**
     * The single-argument remove drops whatever state is stored, unlike the conditional removes in
     * update.
     */
    private static void cancel(Object arachnoid) {
        STATES.remove(arachnoid);
        VehicleCinematicUtil.setSprinting(arachnoid, false);
    }

    private static final class RunState {
        final Object helicopter;
        final int startTick;
        final int attackState;
        volatile boolean launching;
        /**
         * MIN_VALUE so the first update always runs, whatever its tick.
         */
        int lastUpdateTick = Integer.MIN_VALUE;

        RunState(Object helicopter, int startTick, int attackState) {
            this.helicopter = helicopter;
            this.startTick = startTick;
            this.attackState = attackState;
        }
    }
}
