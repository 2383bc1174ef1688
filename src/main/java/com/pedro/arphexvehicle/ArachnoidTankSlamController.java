/*
 * Runs a scripted attack in which an Arachnoid-type mob leaps onto a tracked ground vehicle, on
 * the logical server only. The attack has a one-second grounded windup, a straight 30-block rise,
 * and a locked diagonal dive at a point led ahead of the vehicle. It ends either in a hit (hull
 * and part damage, then a short retreat) or in a miss. Forge join and leave events fill TANKS and
 * tear down slams. onLivingTick holds the mob in check each tick, while onLevelTick, in its end
 * phase only, advances each active SlamState through update. Shared state lives in static identity
 * maps keyed by entity object and in persistent-data keys on the entities, which hold the cooldown
 * stamp, the part-lock expiry and the raid stamps.
 */
package com.pedro.arphexvehicle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "arphex_vehicle_damage_patch", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArachnoidTankSlamController {
    /**
     * Persistent long on the mob holding the tick at which its last slam started; the cooldown
     * check in tryStart reads it.
     */
    private static final String LAST_SLAM_KEY = "avdp_tank_slam_last_v268";
    /**
     * Persistent long on the vehicle holding the vehicle tickCount up to which tickPartLocks keeps
     * re-applying the part caps.
     */
    private static final String PART_LOCK_UNTIL_KEY = "avdp_tank_slam_part_lock_until";
    /**
     * The three raid keys are snapshotted into SlamState before blockGreenRaid overwrites them,
     * and written back later by tickRaidRestores.
     */
    private static final String RAID_LAST_KEY = "avdp_low_health_air_raid_last";
    private static final String RAID_IDLE_KEY = "avdp_green_raid_idle_ticks";
    private static final String RAID_STUCK_KEY = "avdp_green_raid_stuck_force_last";
    /**
     * Default for absent persistent longs; it sits far below any real tick while leaving room so
     * that arithmetic such as tick minus it stays inside long range.
     */
    private static final long MISSING_TIME = Long.MIN_VALUE / 4L;

    /**
     * Loaded by name through the entity's own class loader in setArachnoidSynced; entities that
     * are not instances of it are left untouched.
     */
    private static final String ARACHNOID_CLASS = "net.arphex.entity.ArachnoidTrisectorEntity";
    /**
     * Used both as the texture forced during a slam and as the fallback when the mob's texture
     * cannot be read.
     */
    private static final String NORMAL_TEXTURE = "arachnoid_trisector";
    /**
     * Persistent booleans forced to false and true respectively while a slam runs, then restored
     * from SlamState.
     */
    private static final String NATIVE_CHRONO_KEY = "chrono_effects";
    private static final String DISABLE_ROTATION_KEY = "disable_rotation";

    private static final int COOLDOWN_TICKS = 20 * 60 * 3;
    /**
     * Twenty ticks is one second at the standard 20 ticks per second; during it the mob is held
     * still on the ground.
     */
    private static final int WINDUP_TICKS = 20;
    private static final int ASCENT_TICKS = 20;
    /**
     * The apex is held for two ticks, so the dive begins when the ascent age reaches 22.
     */
    private static final int APEX_HOLD_TICKS = 2;
    /**
     * Bounds for the dive length; diveDurationForDistance clamps into this range.
     */
    private static final int MIN_DIVE_TICKS = 6;
    private static final int MAX_DIVE_TICKS = 16;
    /**
     * 400 ticks, which is twenty seconds of the vehicle's own tickCount.
     */
    private static final int PART_LOCK_TICKS = 20 * 20;
    /**
     * After a normal finish the raid stamps stay blocked 100 more ticks; abort uses a 20-tick hold
     * instead.
     */
    private static final int POST_ATTACK_RAID_BLOCK = 100;
    private static final int RETREAT_TICKS = 30;
    /**
     * Throttle for the wait messages: at most one per mob per 100 ticks, shared by both diagnose
     * methods.
     */
    private static final int DIAGNOSTIC_INTERVAL_TICKS = 100;

    /**
     * The start envelope is inclusive at both horizontal ends (18 to 50 blocks) and allows at most
     * 12 blocks of height difference.
     */
    private static final double MIN_START_RANGE = 18.0;
    private static final double MAX_START_RANGE = 50.0;
    private static final double MAX_VERTICAL_OFFSET = 12.0;
    private static final double ASCENT_HEIGHT = 30.0;
    /**
     * Blocks per tick along the dive line; a 42-block dive takes ceil(42 / 5.25) = 8 ticks.
     */
    private static final double DIVE_SPEED = 5.25;
    /**
     * Fraction of the vehicle's projected travel during the dive that is added to the aim point.
     */
    private static final double DIVE_LEAD_FACTOR = 0.72;
    /**
     * Per-tick velocity components of the retreat, re-forced each tick by tickRetreat.
     */
    private static final double RETREAT_SPEED = 0.82;
    private static final double RETREAT_LIFT = 0.52;
    /**
     * A hit removes 35% of max health; a 100-health hull at 60 drops to 25.
     */
    private static final float HULL_DAMAGE_FRACTION = 0.35f;
    private static final float PART_HEALTH_CAP = 25.0f;

    /**
     * Identity-based so entity equals and hashCode play no part; holds every vehicle a slam may
     * pick and whose part locks are ticked.
     */
    static final Set<Object> TANKS = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * One entry per mob with a slam in progress; presence in this map is what isActive and
     * holdsRaidBlock test.
     */
    static final Map<Object, SlamState> STATES = new IdentityHashMap<>();
    /**
     * Pending raid-stamp restores, each keeping the stamps blocked until its restoreAtTick.
     */
    private static final Map<Object, RaidRestore> RAID_RESTORES = new IdentityHashMap<>();
    /**
     * Per-mob tick of the last wait message, read by both diagnose methods.
     */
    private static final Map<Object, Integer> LAST_DIAGNOSTIC_TICK = new IdentityHashMap<>();

    static {
        // Printed once, when the class is initialised.
        System.out.println("[ArPhEx Vehicle Damage Patch] 2.7.0 triangular tank-slam controller loaded; single cosmetic lightning, ninety-second cooldown, fast dive, deterministic impact damage, and retreat.");
    }

    private ArachnoidTankSlamController() {}

    /**
     * Tracks supported ground vehicles as they join a logical server level; client copies are
     * ignored. HIGHEST priority runs this ahead of default-priority handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        Object entity = ReflectionBridge.eventEntity(event);
        Object level = ReflectionBridge.eventLevel(event);
        if (entity == null || level == null || !ReflectionBridge.isLogicalServerLevel(level)) {
            return;
        }
        if (isSupportedGroundVehicle(entity)) {
            TANKS.add(entity);
        }
    }

    /**
     * A leaving mob aborts its own slam, and every slam aimed at a leaving vehicle aborts too,
     * before all per-entity tracking for it is dropped.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        Object entity = ReflectionBridge.eventEntity(event);
        // Only entities leaving a logical server level are handled, as on join.
        if (entity == null || !ReflectionBridge.isLogicalServer(entity)) {
            return;
        }
        SlamState state = STATES.get(entity);
        if (state != null) {
            abort(entity, state, "entity-left-level");
        }
        // Iterates over a copy because abort removes entries from STATES.
        for (Map.Entry<Object, SlamState> entry : new ArrayList<Map.Entry<Object, SlamState>>(STATES.entrySet())) {
            if (entry.getValue().vehicle != entity) continue;
            abort(entry.getKey(), entry.getValue(), "target-left-level");
        }
        // These removals run after the aborts, so the raid restore that abort has just scheduled
        // for a leaving mob is discarded as well.
        TANKS.remove(entity);
        RAID_RESTORES.remove(entity);
        LAST_DIAGNOSTIC_TICK.remove(entity);
    }

    /**
     * True only while a slam for this mob sits in STATES, from tryStart until finish or abort.
     */
    static boolean isActive(Object entity) {
        return entity != null && STATES.containsKey(entity);
    }

    /**
     * True while a slam or its pending restore keeps the raid stamps pushed ahead of the clock.
     */
    static boolean holdsRaidBlock(Object entity) {
        return STATES.containsKey(entity) || RAID_RESTORES.containsKey(entity);
    }

    /**
     * Re-applies the suppression on every living tick of an active mob, so its own AI cannot pick
     * a target, path, or enter native attack states between level ticks; phase progress happens
     * only in update.
     */
    static void onLivingTick(Object event) {
        Object entity = ReflectionBridge.eventEntity(event);
        SlamState state = STATES.get(entity);
        if (state == null) {
            return;
        }

        clearTarget(entity);
        stopNavigation(entity);
        blockGreenRaid(entity, ReflectionBridge.tickCount(entity));
        maintainNativeTankSlamState(entity);
        AdvancedRuntime.setAttackState(entity, 0);

        // Once launched, update writes position and velocity directly, so they are not zeroed
        // here.
        if (!state.launched) {
            AdvancedRuntime.setVelocity(entity, 0.0, 0.0, 0.0);
        }
    }

    /**
     * The order is: drop removed entities, release due raid restores, re-apply part caps, then
     * advance each slam whose mob belongs to this level.
     */
    static void onLevelTick(Object event) {
        if (event == null || !ReflectionBridge.isEndPhase(event)) {
            return;
        }
        Object level = ReflectionBridge.eventLevel(event);
        if (level == null || !ReflectionBridge.isLogicalServerLevel(level)) {
            return;
        }

        cleanup(level);
        tickRaidRestores(level);
        tickPartLocks(level);

        // A copy is needed because update can finish or abort a slam, which removes its entry.
        for (Map.Entry<Object, SlamState> entry : new ArrayList<Map.Entry<Object, SlamState>>(STATES.entrySet())) {
            Object entity = entry.getKey();
            if (!ReflectionBridge.belongsToLevel(entity, level)) {
                continue;
            }
            update(entity, entry.getValue());
        }
    }

    /**
     * Runs a chain of gates: alive and not already slamming, a candidate vehicle, no other aerial
     * attack, on ground, within range, and off cooldown. Each failed gate after the first logs a
     * throttled wait reason; passing all of them snapshots the mob's state and starts the windup.
     */
    private static void tryStart(Object entity) {
        if (!AdvancedRuntime.alive(entity) || STATES.containsKey(entity)) {
            return;
        }

        Object target = ReflectionBridge.mobTarget(entity);
        Object vehicle = findCandidateVehicle(entity, target);
        int tick = ReflectionBridge.tickCount(entity);
        if (vehicle == null) {
            diagnoseNoCandidate(entity, target, tick);
            return;
        }
        if (isAerialBusy(entity)) {
            diagnoseBlocked(entity, vehicle, tick, "aerial-attack-active");
            return;
        }
        if (!ReflectionBridge.onGround(entity)) {
            diagnoseBlocked(entity, vehicle, tick, "not-on-ground");
            return;
        }

        // Example: 20 blocks across and 5 up passes; 15 across, or 20 across and 13 up, is
        // rejected.
        double horizontal = ReflectionBridge.horizontalDistance(entity, vehicle);
        double vertical = Math.abs(ReflectionBridge.verticalDifference(entity, vehicle));
        if (!Double.isFinite(horizontal) || !Double.isFinite(vertical)
                || horizontal < MIN_START_RANGE || horizontal > MAX_START_RANGE || vertical > MAX_VERTICAL_OFFSET) {
            diagnoseBlocked(entity, vehicle, tick, "vehicle-outside-long-range-envelope");
            return;
        }

        // Ninety-second cooldown between slams. A stamp ahead of the clock was saved before a
        // reload restarted the tick count, so it holds nothing.
        long last = ReflectionBridge.persistentLong(entity, LAST_SLAM_KEY, MISSING_TIME);
        // Example: with last = 1000, tick 2000 is blocked (1000 < 1800) and tick 2800 is allowed.
        if (last != MISSING_TIME && last <= tick && tick - last < 1800L) {
            diagnoseBlocked(entity, vehicle, tick, "cooldown");
            return;
        }

        SlamState state = new SlamState();
        state.vehicle = vehicle;
        state.originalTarget = target;
        state.startTick = tick;
        // MIN_VALUE never equals a real tick, so the first update call is never skipped.
        state.lastProcessedTick = Integer.MIN_VALUE;
        // Falls back to NORMAL_TEXTURE when the mob has no String-returning getTexture.
        state.originalTexture = readStringMethod(entity, NORMAL_TEXTURE, "getTexture");
        state.originalChronoEffects = ReflectionBridge.persistentBoolean(entity, NATIVE_CHRONO_KEY);
        state.originalDisableRotation = ReflectionBridge.persistentBoolean(entity, DISABLE_ROTATION_KEY);
        // These three reads must stay ahead of the blockGreenRaid call below, which overwrites
        // the same keys; otherwise the restore would write back the blocked values instead of
        // the originals.
        state.savedRaidLast = ReflectionBridge.persistentLong(entity, RAID_LAST_KEY, MISSING_TIME);
        state.savedRaidIdle = ReflectionBridge.persistentLong(entity, RAID_IDLE_KEY, 0L);
        state.savedRaidStuck = ReflectionBridge.persistentLong(entity, RAID_STUCK_KEY, MISSING_TIME);
        // From here the mob counts as active, so onLivingTick and onLevelTick take over driving
        // it.
        STATES.put(entity, state);
        // The vehicle is added so that cleanup and tickPartLocks see it even if the join event
        // missed it.
        TANKS.add(vehicle);
        // Clears the throttle so the first wait message after this slam prints at once.
        LAST_DIAGNOSTIC_TICK.remove(entity);

        // The cooldown stamp is written at the start, so a miss or an abort still costs the full
        // cooldown.
        ReflectionBridge.putPersistentLong(entity, LAST_SLAM_KEY, tick);
        spawnSingleCosmeticLightning(entity);
        blockGreenRaid(entity, tick);
        maintainNativeTankSlamState(entity);
        clearTarget(entity);
        stopNavigation(entity);
        AdvancedRuntime.setAttackState(entity, 0);
        // Gravity and physics stay on during the windup so the mob stays grounded until launch.
        AdvancedRuntime.setNoGravity(entity, false);
        AdvancedRuntime.setNoPhysics(entity, false);
        AdvancedRuntime.setVelocity(entity, 0.0, 0.0, 0.0);
        AdvancedRuntime.face(entity, vehicle);

        System.out.println("[ArPhEx Vehicle Damage Patch] TRIANGULAR TANK SLAM START: pursuit paused for one second; range="
                + oneDecimal(horizontal) + ".");
    }

    /**
     * Advances one slam by one step. The lastProcessedTick guard makes it act at most once per mob
     * tickCount value. It then re-applies suppression and dispatches, in priority order: retreat,
     * windup, ascent, dive.
     */
    private static void update(Object entity, SlamState state) {
        int tick = ReflectionBridge.tickCount(entity);
        if (state.lastProcessedTick == tick) {
            return;
        }
        state.lastProcessedTick = tick;
        // This aborts if the mob died, or if the vehicle is unsupported, removed, wrecked or in
        // another level.
        if (!AdvancedRuntime.alive(entity) || !validVehicle(entity, state.vehicle)) {
            abort(entity, state, "invalid-entity-or-vehicle");
            return;
        }

        blockGreenRaid(entity, tick);
        maintainNativeTankSlamState(entity);
        clearTarget(entity);
        stopNavigation(entity);
        AdvancedRuntime.setAttackState(entity, 0);
        AdvancedRuntime.face(entity, state.vehicle);

        if (state.retreating) {
            tickRetreat(entity, state, tick);
            return;
        }

        // Launch happens on the first update where 20 or more ticks have passed since startTick.
        int elapsed = tick - state.startTick;
        if (!state.launched) {
            AdvancedRuntime.setNoGravity(entity, false);
            AdvancedRuntime.setNoPhysics(entity, false);
            AdvancedRuntime.setVelocity(entity, 0.0, 0.0, 0.0);
            if (elapsed >= WINDUP_TICKS) {
                launchVertical(entity, state, tick);
            }
            return;
        }

        if (!state.diving) {
            tickVerticalAscent(entity, state, tick);
        } else {
            tickDiagonalDive(entity, state, tick);
        }
    }

    /**
     * Anchors the leap at the mob's current position and fixes the apex 30 blocks straight above
     * it; the anchor is later reused to aim the retreat.
     */
    private static void launchVertical(Object entity, SlamState state, int tick) {
        double[] start = ReflectionBridge.position(entity);
        state.anchorX = start[0];
        state.anchorY = start[1];
        state.anchorZ = start[2];
        state.apexX = start[0];
        state.apexY = start[1] + ASCENT_HEIGHT;
        state.apexZ = start[2];
        state.launched = true;
        state.launchTick = tick;

        // Gravity and physics are disabled because position is written directly each tick; fall
        // distance is cleared so the forced rise does not build it up.
        AdvancedRuntime.setNoGravity(entity, true);
        AdvancedRuntime.setNoPhysics(entity, true);
        AdvancedRuntime.clearFallDistance(entity);
        AdvancedRuntime.setVelocity(entity, 0.0, 1.5, 0.0);

        System.out.println("[ArPhEx Vehicle Damage Patch] TRIANGULAR TANK SLAM VERTICAL LEAP: 90-degree rise committed to "
                + (int) ASCENT_HEIGHT + " blocks.");
    }

    /**
     * Height grows linearly with ticks since launch. At age 10 the mob is 15 blocks up and at age
     * 20 it is 30 up. It then holds at the apex until age 22, when the dive is locked.
     */
    private static void tickVerticalAscent(Object entity, SlamState state, int tick) {
        int age = Math.max(0, tick - state.launchTick);
        double progress = clamp01(age / (double) ASCENT_TICKS);
        double y = state.anchorY + (ASCENT_HEIGHT * progress);

        AdvancedRuntime.setNoGravity(entity, true);
        AdvancedRuntime.setNoPhysics(entity, true);
        AdvancedRuntime.setPosition(entity, state.anchorX, y, state.anchorZ);
        // An upward velocity of 1.5 matches the 30 blocks over 20 ticks actually moved, and it
        // drops to zero at the apex.
        AdvancedRuntime.setVelocity(entity, 0.0, progress < 1.0 ? 1.5 : 0.0, 0.0);
        AdvancedRuntime.clearFallDistance(entity);

        if (progress >= 1.0 && age >= ASCENT_TICKS + APEX_HOLD_TICKS) {
            beginDiagonalDive(entity, state, tick);
        }
    }

    /**
     * Locks a straight dive line in two passes. The first pass times a dive to the vehicle's
     * present aim point and uses that time to lead the vehicle's motion. The second pass times the
     * dive to the led point. Example: the aim point is about 42.4 blocks away, giving ceil(8.08) =
     * 9 ticks. With the vehicle moving 0.5 blocks per tick on x, the lead is 0.5 × 9 × 0.72 = 3.24
     * blocks.
     */
    private static void beginDiagonalDive(Object entity, SlamState state, int tick) {
        double[] targetCenter = ReflectionBridge.centerPosition(state.vehicle);
        double[] targetVelocity = ReflectionBridge.velocity(state.vehicle);
        double[] targetPosition = ReflectionBridge.position(state.vehicle);
        double targetHeight = Math.max(1.0, ReflectionBridge.entityHeight(state.vehicle));

        double initialDx = targetCenter[0] - state.apexX;
        // The aim height is the vehicle's feet plus 55% of its height, never more than 2.4; the
        // height itself is floored at 1.
        double initialDy = (targetPosition[1] + Math.min(2.4, targetHeight * 0.55)) - state.apexY;
        double initialDz = targetCenter[2] - state.apexZ;
        double initialDistance = Math.sqrt((initialDx * initialDx) + (initialDy * initialDy) + (initialDz * initialDz));
        int projectedTicks = diveDurationForDistance(initialDistance);

        // Aim ahead of the vehicle by part of its projected travel during the dive.
        state.landX = targetCenter[0] + (safeVelocity(targetVelocity, 0) * (projectedTicks * DIVE_LEAD_FACTOR));
        state.landY = targetPosition[1] + Math.min(2.4, targetHeight * 0.55);
        state.landZ = targetCenter[2] + (safeVelocity(targetVelocity, 2) * (projectedTicks * DIVE_LEAD_FACTOR));
        state.diveTick = tick;
        state.diving = true;

        double dx = state.landX - state.apexX;
        double dy = state.landY - state.apexY;
        double dz = state.landZ - state.apexZ;
        double distance = Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
        // The final duration comes from the led point, so it can differ by a tick or more from the
        // projection used for the lead.
        state.diveDuration = diveDurationForDistance(distance);
        VehicleCinematicUtil.setSprinting(entity, true);

        System.out.println("[ArPhEx Vehicle Damage Patch] TRIANGULAR TANK SLAM DIVE LOCK: apex reached; straight diagonal locked for "
                + state.diveDuration + " ticks.");
    }

    /**
     * Places the mob on the apex-to-landing line by progress. On the first tick after the dive is
     * locked, diveAge is already 2, so with a 9-tick dive progress runs 2/9, 3/9 … and reaches 1
     * eight ticks after diveTick.
     */
    private static void tickDiagonalDive(Object entity, SlamState state, int tick) {
        int diveAge = Math.max(1, tick - state.diveTick + 1);
        double progress = clamp01(diveAge / (double) state.diveDuration);
        double x = lerp(state.apexX, state.landX, progress);
        double y = lerp(state.apexY, state.landY, progress);
        double z = lerp(state.apexZ, state.landZ, progress);

        // The previous position is read before moving, giving both the velocity and the swept
        // segment for this tick.
        double[] previous = ReflectionBridge.position(entity);
        AdvancedRuntime.setNoGravity(entity, true);
        AdvancedRuntime.setNoPhysics(entity, true);
        AdvancedRuntime.setPosition(entity, x, y, z);
        // Velocity is set to this tick's displacement, so the reported motion matches the forced
        // move.
        AdvancedRuntime.setVelocity(entity, x - previous[0], y - previous[1], z - previous[2]);
        AdvancedRuntime.clearFallDistance(entity);
        AdvancedRuntime.face(entity, state.vehicle);
        AdvancedRuntime.setAttackState(entity, 0);
        VehicleCinematicUtil.setSprinting(entity, true);

        boolean touching = touchingVehicle(entity, state.vehicle);
        boolean swept = sweptTouchingVehicle(previous, new double[]{x, y, z}, state.vehicle);
        // Contact on any tick resolves as a hit. When progress hits 1 without contact, the looser
        // landing tolerance decides between hit and miss.
        if (touching || swept || progress >= 1.0) {
            if (touching || swept || withinLandingTolerance(entity, state.vehicle)) {
                impact(entity, state, tick);
            } else {
                miss(entity, state, tick);
            }
        }
    }

    /**
     * Close contact test. The horizontal radius is max(3.2, 0.7 × width + 1), so a 4-wide vehicle
     * gives 3.8. The height band runs from 1.5 below the vehicle's feet to 2 above its top.
     */
    private static boolean touchingVehicle(Object entity, Object vehicle) {
        double horizontal = ReflectionBridge.horizontalDistance(entity, vehicle);
        double[] entityPosition = ReflectionBridge.position(entity);
        double[] vehiclePosition = ReflectionBridge.position(vehicle);
        double vehicleTop = vehiclePosition[1] + Math.max(1.0, ReflectionBridge.entityHeight(vehicle));
        return horizontal <= Math.max(3.2, ReflectionBridge.entityWidth(vehicle) * 0.70 + 1.0)
                && entityPosition[1] <= vehicleTop + 2.0
                && entityPosition[1] >= vehiclePosition[1] - 1.5;
    }

    /**
     * Example: a width of 4 gives max(6.5, 6.2) = 6.5, and a width of 6 gives 8.1.
     */
    private static double landingTolerance(Object vehicle) {
        return Math.max(6.5, ReflectionBridge.entityWidth(vehicle) * 0.95 + 2.4);
    }

    /**
     * Used only when the dive ends without contact; the vertical limit is max(5, height + 2.5).
     */
    private static boolean withinLandingTolerance(Object entity, Object vehicle) {
        double horizontal = ReflectionBridge.horizontalDistance(entity, vehicle);
        double vertical = Math.abs(ReflectionBridge.verticalDifference(entity, vehicle));
        return horizontal <= landingTolerance(vehicle)
                && vertical <= Math.max(5.0, ReflectionBridge.entityHeight(vehicle) + 2.5);
    }

    // Checks whether the segment travelled this tick passed close to the vehicle's center.
    private static boolean sweptTouchingVehicle(double[] start, double[] end, Object vehicle) {
        if (start == null || end == null || start.length < 3 || end.length < 3) {
            return false;
        }
        double[] vehicleCenter = ReflectionBridge.centerPosition(vehicle);
        double segmentX = end[0] - start[0];
        double segmentY = end[1] - start[1];
        double segmentZ = end[2] - start[2];
        double centerX = vehicleCenter[0] - start[0];
        double centerY = vehicleCenter[1] - start[1];
        double centerZ = vehicleCenter[2] - start[2];
        double lengthSquared = (segmentX * segmentX) + (segmentY * segmentY) + (segmentZ * segmentZ);
        // The projection is clamped to 0..1 so the nearest point stays on the segment; a
        // near-zero-length segment just uses its start point.
        double projection = lengthSquared <= 1.0e-9 ? 0.0
                : clamp01(((centerX * segmentX) + (centerY * segmentY) + (centerZ * segmentZ)) / lengthSquared);
        double nearestX = start[0] + (segmentX * projection);
        double nearestY = start[1] + (segmentY * projection);
        double nearestZ = start[2] + (segmentZ * projection);
        double dx = vehicleCenter[0] - nearestX;
        double dy = vehicleCenter[1] - nearestY;
        double dz = vehicleCenter[2] - nearestZ;
        // An upright cylinder test around the vehicle center; a 4-wide vehicle gets a radius of
        // max(4.5, 5.0) = 5.0.
        double horizontalRadius = Math.max(4.5, ReflectionBridge.entityWidth(vehicle) * 0.80 + 1.8);
        double verticalRadius = Math.max(3.5, ReflectionBridge.entityHeight(vehicle) * 0.65 + 1.5);
        return ((dx * dx) + (dz * dz)) <= (horizontalRadius * horizontalRadius)
                && Math.abs(dy) <= verticalRadius;
    }

    /**
     * Resolves a hit in this order: effects, then hull health, then part caps, then the retreat;
     * the slam stays in STATES until the retreat finishes.
     */
    private static void impact(Object entity, SlamState state, int tick) {
        Object vehicle = state.vehicle;
        spawnImpactExplosion(vehicle);

        float maxHealth = ReflectionBridge.vehicleMaxHealth(vehicle);
        // If getHealth is missing, current health is taken as max, so the full fraction is still
        // applied.
        float currentHealth = readFloat(vehicle, maxHealth, "getHealth");
        if (!Float.isFinite(currentHealth)) currentHealth = maxHealth;
        float hullDamage = Math.max(0.0f, maxHealth * HULL_DAMAGE_FRACTION);
        // Example: max 100 and current 50 give 15; current 20 gives 0, since the result is floored
        // at zero.
        float newHullHealth = hullHealthAfterSlam(currentHealth, maxHealth);
        invokeSetter(vehicle, newHullHealth, "setHealth");
        // The health is read back after the setter, so the log shows what actually changed beside
        // the nominal amount.
        float measuredHullDamage = Math.max(0.0f, currentHealth - readFloat(vehicle, newHullHealth, "getHealth"));

        applyComponentDamage(vehicle, tick);
        beginRetreat(entity, state, tick);

        System.out.println("[ArPhEx Vehicle Damage Patch] TRIANGULAR TANK SLAM IMPACT: hull="
                + oneDecimal(measuredHullDamage) + "/"
                + oneDecimal(hullDamage)
                + ", wheels and turret capped at 25, engine unchanged; retreat started.");
    }

    /**
     * A miss ends the slam at once with no retreat; the cooldown stamp from tryStart stays in
     * place.
     */
    private static void miss(Object entity, SlamState state, int tick) {
        finish(entity, state, tick, false);
        System.out.println("[ArPhEx Vehicle Damage Patch] TRIANGULAR TANK SLAM MISS: vehicle escaped; ninety-second cooldown remains active.");
    }

    /**
     * The lock expiry is counted on the vehicle's own tickCount, since tickPartLocks compares
     * against that. The mob's tick is the fallback when the vehicle's tick is zero or less.
     * Example: vehicle tick 5000 locks until 5400.
     */
    private static void applyComponentDamage(Object vehicle, int tick) {
        TANKS.add(vehicle);
        int vehicleTick = ReflectionBridge.tickCount(vehicle);
        long lockBase = vehicleTick > 0 ? vehicleTick : tick;
        ReflectionBridge.putPersistentLong(vehicle, PART_LOCK_UNTIL_KEY, lockBase + PART_LOCK_TICKS);
        enforceDamagedParts(vehicle);
    }

    /**
     * Every level tick, this re-applies the part caps to each tracked vehicle in this level whose
     * lock has not yet expired.
     */
    private static void tickPartLocks(Object level) {
        for (Object vehicle : new ArrayList<Object>(TANKS)) {
            if (!ReflectionBridge.belongsToLevel(vehicle, level) || ReflectionBridge.isRemoved(vehicle)) continue;
            long until = ReflectionBridge.persistentLong(vehicle, PART_LOCK_UNTIL_KEY, MISSING_TIME);
            // The caps are re-applied while the vehicle's tickCount is at or below the stored
            // expiry. A vehicle with no stored key is skipped, and so is a lock further ahead than
            // its own length, which was saved before a reload restarted the tick count.
            if (until == MISSING_TIME || ReflectionBridge.tickCount(vehicle) > until
                    || until - ReflectionBridge.tickCount(vehicle) > PART_LOCK_TICKS) continue;
            enforceDamagedParts(vehicle);
        }
    }

    /**
     * Turret and both wheel healths are capped at 25, never raised. The wheel damaged flags are
     * cleared, the turret flag is set, and power is lowered to 0.55 only when above it. Engine
     * health is not touched.
     */
    private static void enforceDamagedParts(Object vehicle) {
        float turret = cappedPartHealth(vehicle, "getTurretHealth");
        float leftWheel = cappedPartHealth(vehicle, "getLeftWheelHealth");
        float rightWheel = cappedPartHealth(vehicle, "getRightWheelHealth");

        invokeSetter(vehicle, leftWheel, "setLeftWheelHealth");
        invokeSetter(vehicle, rightWheel, "setRightWheelHealth");
        invokeSetter(vehicle, turret, "setTurretHealth");
        invokeSetter(vehicle, false, "setLeftWheelDamaged");
        invokeSetter(vehicle, false, "setRightWheelDamaged");
        invokeSetter(vehicle, true, "setTurretDamaged");

        float power = readFloat(vehicle, 0.0f, "getPower");
        if (Float.isFinite(power) && power > 0.55f) {
            invokeSetter(vehicle, 0.55f, "setPower");
        }
    }

    /**
     * Examples: 80 gives 25, 10 stays 10, -3 gives 0, and a non-finite or missing getter yields
     * 25.
     */
    private static float cappedPartHealth(Object vehicle, String getter) {
        float current = readFloat(vehicle, PART_HEALTH_CAP, getter);
        if (!Float.isFinite(current)) return PART_HEALTH_CAP;
        return Math.max(0.0f, Math.min(current, PART_HEALTH_CAP));
    }

    /**
     * STATES.remove(entity, state) only succeeds for the exact live state, so finish and abort act
     * at most once per slam.
     */
    private static void finish(Object entity, SlamState state, int tick, boolean hit) {
        if (!STATES.remove(entity, state)) {
            return;
        }
        restoreMovement(entity, state);
        restoreTarget(entity, state.originalTarget);
        // Hands the saved raid stamps to RAID_RESTORES, keeping them blocked for 100 more ticks.
        scheduleRaidRestore(entity, state, tick + POST_ATTACK_RAID_BLOCK);
        System.out.println("[ArPhEx Vehicle Damage Patch] TRIANGULAR TANK SLAM FINISHED: " + (hit ? "impact resolved" : "miss resolved") + ".");
    }

    /**
     * Same teardown as finish, but with a 20-tick raid hold; a null state is ignored.
     */
    private static void abort(Object entity, SlamState state, String reason) {
        if (state == null || !STATES.remove(entity, state)) {
            return;
        }
        restoreMovement(entity, state);
        restoreTarget(entity, state.originalTarget);
        scheduleRaidRestore(entity, state, ReflectionBridge.tickCount(entity) + 20);
        System.out.println("[ArPhEx Vehicle Damage Patch] TRIANGULAR TANK SLAM ABORT: " + reason + ".");
    }

    /**
     * Undoes the slam's overrides. Velocity is zeroed only on the ground, so a mob ending mid-air
     * keeps its motion and falls normally with gravity back on.
     */
    private static void restoreMovement(Object entity, SlamState state) {
        AdvancedRuntime.setNoGravity(entity, false);
        AdvancedRuntime.setNoPhysics(entity, false);
        AdvancedRuntime.setAttackState(entity, 0);
        VehicleCinematicUtil.setSprinting(entity, false);
        neutralizeNativeCombat(entity);
        restoreNativeVisualState(entity, state);
        AdvancedRuntime.clearFallDistance(entity);
        if (ReflectionBridge.onGround(entity)) {
            AdvancedRuntime.setVelocity(entity, 0.0, 0.0, 0.0);
        }
    }

    /**
     * The retreat heads horizontally from the vehicle back toward the launch anchor. If that has
     * no length, it uses the mob's own offset from the vehicle, and failing that +x. Example:
     * anchor x=0 with the vehicle at x=10 gives a direction of (-1, 0).
     */
    private static void beginRetreat(Object entity, SlamState state, int tick) {
        double[] vehiclePosition = ReflectionBridge.position(state.vehicle);
        double dx = state.anchorX - vehiclePosition[0];
        double dz = state.anchorZ - vehiclePosition[2];
        double length = Math.sqrt((dx * dx) + (dz * dz));
        if (length < 1.0e-6) {
            double[] entityPosition = ReflectionBridge.position(entity);
            dx = entityPosition[0] - vehiclePosition[0];
            dz = entityPosition[2] - vehiclePosition[2];
            length = Math.sqrt((dx * dx) + (dz * dz));
        }
        if (length < 1.0e-6) {
            dx = 1.0;
            dz = 0.0;
            length = 1.0;
        }
        state.retreatDirX = dx / length;
        state.retreatDirZ = dz / length;
        state.retreatStartTick = tick;
        state.retreating = true;
        AdvancedRuntime.setNoGravity(entity, false);
        AdvancedRuntime.setNoPhysics(entity, false);
        VehicleCinematicUtil.setSprinting(entity, true);
        AdvancedRuntime.setVelocity(entity, state.retreatDirX * RETREAT_SPEED, RETREAT_LIFT, state.retreatDirZ * RETREAT_SPEED);
        System.out.println("[ArPhEx Vehicle Damage Patch] TRIANGULAR TANK SLAM RETREAT: Arachnoid disengaging from the disabled vehicle.");
    }

    /**
     * Re-forces the horizontal retreat speed each tick while leaving vertical motion to gravity.
     * For the first three ticks vertical speed is kept at no less than 0.52 × 0.55 = 0.286. At age
     * 30 the slam finishes as a hit.
     */
    private static void tickRetreat(Object entity, SlamState state, int tick) {
        int age = Math.max(0, tick - state.retreatStartTick);
        AdvancedRuntime.setNoGravity(entity, false);
        AdvancedRuntime.setNoPhysics(entity, false);
        VehicleCinematicUtil.setSprinting(entity, true);
        double[] velocity = ReflectionBridge.velocity(entity);
        double vertical = safeVelocity(velocity, 1);
        if (age < 3 && vertical < RETREAT_LIFT * 0.55) {
            vertical = RETREAT_LIFT * 0.55;
        }
        AdvancedRuntime.setVelocity(entity, state.retreatDirX * RETREAT_SPEED, vertical, state.retreatDirZ * RETREAT_SPEED);
        if (age >= RETREAT_TICKS) {
            finish(entity, state, tick, true);
        }
    }

    /**
     * Prefers the vehicle tied to the current target. Otherwise it takes the nearest valid tracked
     * vehicle within 55 blocks horizontally, keeping the first found on a tie. A candidate between
     * 50 and 55 blocks still fails the start envelope in tryStart.
     */
    private static Object findCandidateVehicle(Object entity, Object target) {
        Object direct = targetVehicle(target);
        if (validVehicle(entity, direct)) {
            return direct;
        }
        Object best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (Object vehicle : new ArrayList<Object>(TANKS)) {
            if (!validVehicle(entity, vehicle)) continue;
            double distance = ReflectionBridge.horizontalDistance(entity, vehicle);
            if (!Double.isFinite(distance) || distance > 55.0 || distance >= bestDistance) continue;
            best = vehicle;
            bestDistance = distance;
        }
        return best;
    }

    /**
     * Checks the target's root vehicle first, so a target riding a tank selects the tank; the
     * target itself counts only if it is a supported vehicle.
     */
    private static Object targetVehicle(Object target) {
        if (target == null) return null;
        Object root = ReflectionBridge.rootVehicle(target);
        if (isSupportedGroundVehicle(root)) return root;
        return isSupportedGroundVehicle(target) ? target : null;
    }

    private static boolean validVehicle(Object entity, Object vehicle) {
        return isSupportedGroundVehicle(vehicle)
                && !ReflectionBridge.isRemoved(vehicle)
                && !isWreck(vehicle)
                && sameLevel(entity, vehicle);
    }

    /**
     * Level objects are compared by identity; a missing level on either side counts as different.
     */
    private static boolean sameLevel(Object left, Object right) {
        if (left == null || right == null) return false;
        Object leftLevel = ReflectionBridge.level(left);
        Object rightLevel = ReflectionBridge.level(right);
        return leftLevel != null && leftLevel == rightLevel;
    }

    private static boolean isSupportedGroundVehicle(Object vehicle) {
        return GroundVehicleRules.isSupportedGroundVehicle(vehicle);
    }

    /**
     * Blocks a slam while another aerial attack of this mob is active. The last two checks read
     * static maps by field name.
     */
    private static boolean isAerialBusy(Object entity) {
        return ArachnoidRunUpController.isActive(entity)
                || LowHealthAirRaidController.isActive(entity)
                || mapContains(ArachnoidHelicopterGrabHooks.class, "STATES", entity)
                || mapContains(VehicleDamageEvents.class, "ARACHNOID_AIR_LEAPS", entity);
    }

    private static boolean mapContains(Class<?> owner, String fieldName, Object key) {
        return ReflectionCache.mapContains(owner, fieldName, key);
    }

    /**
     * Only a Boolean true counts as wrecked, so a vehicle without either method is treated as
     * intact.
     */
    private static boolean isWreck(Object vehicle) {
        Object value = AdvancedRuntime.invokeNoArg(vehicle, "isWreck", "getIsWreck");
        return value instanceof Boolean wreck && wreck;
    }

    private static void clearTarget(Object entity) {
        AdvancedRuntime.invoke(entity, new String[]{"setTarget", "m_6710_"}, (Object) null);
    }

    /**
     * The original target is reinstated only if it is still alive.
     */
    private static void restoreTarget(Object entity, Object target) {
        if (target != null && AdvancedRuntime.alive(target)) {
            AdvancedRuntime.invoke(entity, new String[]{"setTarget", "m_6710_"}, target);
        }
    }

    private static void stopNavigation(Object entity) {
        Object navigation = AdvancedRuntime.invokeNoArg(entity, "getNavigation", "m_21573_");
        if (navigation != null) {
            AdvancedRuntime.invoke(navigation, new String[]{"stop", "m_26573_"});
        }
    }

    /**
     * Pushes both raid timestamps a million ticks past the given tick and zeroes the idle counter.
     * Callers repeat this every tick while held, so the stamps stay ahead of the clock.
     */
    private static void blockGreenRaid(Object entity, int tick) {
        ReflectionBridge.putPersistentLong(entity, RAID_LAST_KEY, tick + 1_000_000L);
        ReflectionBridge.putPersistentLong(entity, RAID_IDLE_KEY, 0L);
        ReflectionBridge.putPersistentLong(entity, RAID_STUCK_KEY, tick + 1_000_000L);
    }

    /**
     * Replaces any earlier pending restore for the same mob, and blocks the stamps again right
     * away.
     */
    private static void scheduleRaidRestore(Object entity, SlamState state, int restoreTick) {
        RAID_RESTORES.put(entity, new RaidRestore(state.savedRaidLast, state.savedRaidIdle, state.savedRaidStuck, restoreTick));
        blockGreenRaid(entity, ReflectionBridge.tickCount(entity));
    }

    /**
     * A dead mob's entry is dropped without writing anything back. Before restoreAtTick the stamps
     * are re-blocked; from then on the saved values, which may include MISSING_TIME, are written
     * and the entry removed.
     */
    private static void tickRaidRestores(Object level) {
        for (Map.Entry<Object, RaidRestore> entry : new ArrayList<Map.Entry<Object, RaidRestore>>(RAID_RESTORES.entrySet())) {
            Object entity = entry.getKey();
            RaidRestore restore = entry.getValue();
            if (!AdvancedRuntime.alive(entity)) {
                RAID_RESTORES.remove(entity, restore);
                continue;
            }
            if (!ReflectionBridge.belongsToLevel(entity, level)) continue;
            int tick = ReflectionBridge.tickCount(entity);
            if (tick < restore.restoreAtTick) {
                blockGreenRaid(entity, tick);
                continue;
            }
            ReflectionBridge.putPersistentLong(entity, RAID_LAST_KEY, restore.originalRaidLast);
            ReflectionBridge.putPersistentLong(entity, RAID_IDLE_KEY, restore.originalRaidIdle);
            ReflectionBridge.putPersistentLong(entity, RAID_STUCK_KEY, restore.originalRaidStuck);
            RAID_RESTORES.remove(entity, restore);
        }
    }

    /**
     * Drops removed vehicles from TANKS and aborts any slam whose mob or vehicle has been removed.
     */
    private static void cleanup(Object level) {
        TANKS.removeIf(vehicle -> ReflectionBridge.isRemoved(vehicle));
        for (Map.Entry<Object, SlamState> entry : new ArrayList<Map.Entry<Object, SlamState>>(STATES.entrySet())) {
            Object entity = entry.getKey();
            SlamState state = entry.getValue();
            if (ReflectionBridge.isRemoved(entity) || ReflectionBridge.isRemoved(state.vehicle)) {
                abort(entity, state, "cleanup-invalid");
            }
        }
    }

    /**
     * Example: after a message at tick 1000, a call at 1050 is silent and one at 1100 prints.
     */
    private static void diagnoseNoCandidate(Object entity, Object target, int tick) {
        Integer last = LAST_DIAGNOSTIC_TICK.get(entity);
        if (last != null && tick - last < DIAGNOSTIC_INTERVAL_TICKS) {
            return;
        }
        LAST_DIAGNOSTIC_TICK.put(entity, tick);
        Object root = ReflectionBridge.rootVehicle(target);
        System.out.println("[ArPhEx Vehicle Damage Patch] TRIANGULAR TANK SLAM WAIT: no-ground-vehicle-candidate; tracked="
                + TANKS.size()
                + ", target=" + ReflectionBridge.entityId(target)
                + ", root=" + ReflectionBridge.entityId(root)
                + ", rootClass=" + (root == null ? "" : root.getClass().getName()) + ".");
    }

    private static void diagnoseBlocked(Object entity, Object vehicle, int tick, String reason) {
        Integer last = LAST_DIAGNOSTIC_TICK.get(entity);
        if (last != null && tick - last < DIAGNOSTIC_INTERVAL_TICKS) {
            return;
        }
        LAST_DIAGNOSTIC_TICK.put(entity, tick);
        System.out.println("[ArPhEx Vehicle Damage Patch] TRIANGULAR TANK SLAM WAIT: " + reason
                + "; range=" + oneDecimal(ReflectionBridge.horizontalDistance(entity, vehicle))
                + ", vertical=" + oneDecimal(Math.abs(ReflectionBridge.verticalDifference(entity, vehicle)))
                + ", onGround=" + ReflectionBridge.onGround(entity) + ".");
    }

    /**
     * Examples: 42 blocks gives 8 ticks; 10 blocks gives 2, raised to 6; 100 blocks gives 20, cut
     * to 16. A non-finite or non-positive distance gives 6.
     */
    static int diveDurationForDistance(double distance) {
        if (!Double.isFinite(distance) || distance <= 0.0) {
            return MIN_DIVE_TICKS;
        }
        return clampInt((int) Math.ceil(distance / DIVE_SPEED), MIN_DIVE_TICKS, MAX_DIVE_TICKS);
    }

    /**
     * The same formula impact uses. When either value is not finite or max is not positive,
     * nothing is subtracted and current passes through, floored at zero.
     */
    static float hullHealthAfterSlam(float currentHealth, float maxHealth) {
        if (!Float.isFinite(currentHealth) || !Float.isFinite(maxHealth) || maxHealth <= 0.0f) {
            return Math.max(0.0f, currentHealth);
        }
        return Math.max(0.0f, currentHealth - (maxHealth * HULL_DAMAGE_FRACTION));
    }

    /**
     * Mirrors the height formula of tickVerticalAscent: age 5 gives 7.5, and any age of 20 or more
     * gives 30.
     */
    static double ascentHeightAtTick(int age) {
        return ASCENT_HEIGHT * clamp01(age / (double) ASCENT_TICKS);
    }

    /**
     * Mirrors the dive interpolation with progress clamped to 0..1; both arrays need at least
     * three entries.
     */
    static double[] diagonalPoint(double[] start, double[] end, double progress) {
        double t = clamp01(progress);
        return new double[]{
                lerp(start[0], end[0], t),
                lerp(start[1], end[1], t),
                lerp(start[2], end[2], t)
        };
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Resolves EntityType through the mob's class loader and tries both field names for the
     * lightning type. It creates the bolt in the mob's level, places it on the mob, flags it
     * visual-only and adds it. Any reflective or runtime failure is swallowed, so the slam goes on
     * without the effect.
     */
    private static void spawnSingleCosmeticLightning(Object entity) {
        if (entity == null) return;
        try {
            Object level = ReflectionBridge.level(entity);
            if (level == null) return;

            Class<?> entityType = Class.forName(
                    "net.minecraft.world.entity.EntityType",
                    false,
                    entity.getClass().getClassLoader());
            Object lightningType = null;
            for (String fieldName : new String[]{"LIGHTNING_BOLT", "f_20465_"}) {
                try {
                    Field field = entityType.getField(fieldName);
                    lightningType = field.get(null);
                    if (lightningType != null) break;
                } catch (ReflectiveOperationException ignored) {
                }
            }
            if (lightningType == null) return;

            Object bolt = AdvancedRuntime.invoke(
                    lightningType,
                    new String[]{"create", "m_20615_"},
                    level);
            // Guards against a created object that is not a lightning bolt before any position or
            // flag is written to it.
            if (bolt == null || !bolt.getClass().getName().contains("LightningBolt")) return;

            double[] position = ReflectionBridge.position(entity);
            AdvancedRuntime.setPosition(bolt, position[0], position[1], position[2]);
            AdvancedRuntime.invoke(bolt, new String[]{"setVisualOnly", "m_20874_"}, Boolean.TRUE);
            AdvancedRuntime.invoke(level, new String[]{"addFreshEntity", "m_7967_"}, bolt);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * Spreads seven explosion particles around the vehicle center. The sound is still attempted
     * when the level is unavailable.
     */
    private static void spawnImpactExplosion(Object entity) {
        if (entity == null) return;
        Object level = ReflectionBridge.level(entity);
        double[] center = ReflectionBridge.centerPosition(entity);
        if (level != null) {
            double[][] offsets = new double[][]{
                    {0.0, 0.0, 0.0},
                    {1.4, 0.2, 0.0},
                    {-1.4, 0.2, 0.0},
                    {0.0, 0.2, 1.4},
                    {0.0, 0.2, -1.4},
                    {0.9, 1.0, 0.9},
                    {-0.9, 1.0, -0.9}
            };
            for (double[] offset : offsets) {
                AdvancedRuntime.spawnExplosionParticle(level,
                        center[0] + offset[0],
                        center[1] + offset[1],
                        center[2] + offset[2]);
            }
        }
        playExplosionSound(entity);
    }

    /**
     * Looks up the generic explosion sound in the Forge sound registry by its string id and plays
     * it from the entity at volume 4.0 and pitch 0.78; failures are swallowed.
     */
    private static void playExplosionSound(Object entity) {
        try {
            ClassLoader loader = entity.getClass().getClassLoader();
            Class<?> registriesClass = Class.forName(
                    "net.minecraftforge.registries.ForgeRegistries",
                    false,
                    loader);
            Field field = registriesClass.getField("SOUND_EVENTS");
            Object registry = field.get(null);
            Class<?> resourceLocationClass = Class.forName(
                    "net.minecraft.resources.ResourceLocation",
                    false,
                    loader);
            Object id = resourceLocationClass
                    .getConstructor(String.class)
                    .newInstance("minecraft:entity.generic.explode");
            Object sound = AdvancedRuntime.invoke(registry, new String[]{"getValue"}, id);
            if (sound != null) {
                AdvancedRuntime.invoke(entity,
                        new String[]{"playSound", "m_5496_"},
                        sound,
                        4.0f,
                        0.78f);
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * Returns 0 for a missing array, a short array or a non-finite component, so lead and retreat
     * maths never take NaN.
     */
    private static double safeVelocity(double[] velocity, int index) {
        if (velocity == null || velocity.length <= index || !Double.isFinite(velocity[index])) {
            return 0.0;
        }
        return velocity[index];
    }

    /**
     * A NaN or infinite progress becomes 0, which keeps the mob at the segment start rather than
     * moving it to a non-finite spot.
     */
    private static double clamp01(double value) {
        if (!Double.isFinite(value)) return 0.0;
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static double lerp(double start, double end, double progress) {
        return start + ((end - start) * progress);
    }

    /**
     * Called every active tick to keep the native attack state cleared, chrono effects off,
     * rotation disabled and the texture forced.
     */
    private static void maintainNativeTankSlamState(Object entity) {
        neutralizeNativeCombat(entity);
        ReflectionBridge.putPersistentBoolean(entity, NATIVE_CHRONO_KEY, false);
        ReflectionBridge.putPersistentBoolean(entity, DISABLE_ROTATION_KEY, true);
        AdvancedRuntime.invoke(entity,
                new String[]{"setTexture"},
                NORMAL_TEXTURE);
    }

    /**
     * Zeroes the native attack timers, marks the mob primed, turns shooting off and sets an empty
     * animation; the synced writes only affect instances of the Arachnoid class.
     */
    private static void neutralizeNativeCombat(Object entity) {
        setArachnoidSynced(entity, "DATA_current_final", 0);
        setArachnoidSynced(entity, "DATA_lunge_time", 0);
        setArachnoidSynced(entity, "DATA_attack_trigger_time", 0);
        setArachnoidSynced(entity, "DATA_float_time", 0);
        setArachnoidSynced(entity, "DATA_flash", 0);
        setArachnoidSynced(entity, "DATA_primed", Boolean.TRUE);
        setArachnoidSynced(entity, "SHOOT", Boolean.FALSE);
        AdvancedRuntime.invoke(entity, new String[]{"setAnimation"}, "empty");
    }

    /**
     * Writes back the booleans saved at start; a null or empty saved texture falls back to
     * NORMAL_TEXTURE.
     */
    private static void restoreNativeVisualState(Object entity, SlamState state) {
        ReflectionBridge.putPersistentBoolean(entity, NATIVE_CHRONO_KEY,
                state.originalChronoEffects);
        ReflectionBridge.putPersistentBoolean(entity, DISABLE_ROTATION_KEY,
                state.originalDisableRotation);
        String texture = state.originalTexture == null || state.originalTexture.isEmpty()
                ? NORMAL_TEXTURE
                : state.originalTexture;
        AdvancedRuntime.invoke(entity, new String[]{"setTexture"}, texture);
    }

    /**
     * Reads the static data-key field by name and sets it on the entity's synced data; null values
     * are ignored and reflective failures are swallowed.
     */
    private static void setArachnoidSynced(Object entity, String fieldName, Object value) {
        if (entity == null || value == null) return;
        try {
            Class<?> type = Class.forName(ARACHNOID_CLASS, false,
                    entity.getClass().getClassLoader());
            if (!type.isInstance(entity)) return;
            Field field = type.getField(fieldName);
            Object key = field.get(null);
            Object data = AdvancedRuntime.invokeNoArg(entity,
                    "getEntityData", "m_20088_");
            if (data != null && key != null) {
                AdvancedRuntime.invoke(data, new String[]{"set", "m_135381_"}, key, value);
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    private static String readStringMethod(Object entity, String fallback, String... names) {
        Object value = AdvancedRuntime.invokeNoArg(entity, names);
        return value instanceof String text ? text : fallback;
    }

    /**
     * Any Number is accepted and narrowed to float; any other result, null included, yields the
     * fallback.
     */
    private static float readFloat(Object entity, float fallback, String... names) {
        Object value = AdvancedRuntime.invokeNoArg(entity, names);
        return value instanceof Number number ? number.floatValue() : fallback;
    }

    private static void invokeSetter(Object entity, Object value, String... names) {
        AdvancedRuntime.invoke(entity, names, value);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator, so 12.345 prints as "12.3" everywhere.
     */
    private static String oneDecimal(double value) {
        if (!Double.isFinite(value)) return "NaN";
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Per-slam mutable record. The phase is told by launched, diving and retreating, which are set
     * in that order and never cleared. It also holds the snapshots that finish and abort restore.
     */
    private static final class SlamState {
        Object vehicle;
        Object originalTarget;
        int startTick;
        int lastProcessedTick;
        int launchTick;
        int diveTick;
        int diveDuration;
        boolean launched;
        boolean diving;
        boolean retreating;
        int retreatStartTick;
        double retreatDirX;
        double retreatDirZ;
        String originalTexture;
        boolean originalChronoEffects;
        boolean originalDisableRotation;
        double anchorX;
        double anchorY;
        double anchorZ;
        double apexX;
        double apexY;
        double apexZ;
        double landX;
        double landY;
        double landZ;
        long savedRaidLast;
        long savedRaidIdle;
        long savedRaidStuck;
    }

    /**
     * Immutable snapshot of the three raid stamps and the mob tick from which they may be written
     * back.
     */
    private static final class RaidRestore {
        final long originalRaidLast;
        final long originalRaidIdle;
        final long originalRaidStuck;
        final int restoreAtTick;

        RaidRestore(long originalRaidLast, long originalRaidIdle, long originalRaidStuck, int restoreAtTick) {
            this.originalRaidLast = originalRaidLast;
            this.originalRaidIdle = originalRaidIdle;
            this.originalRaidStuck = originalRaidStuck;
            this.restoreAtTick = restoreAtTick;
        }
    }
}
