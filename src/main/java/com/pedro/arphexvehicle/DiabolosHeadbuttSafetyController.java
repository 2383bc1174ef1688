/*
 * Steers the Diabolos boss through its lunge phases so that a headbutt on a vehicle lands, deals a
 * set amount of damage, and then carries on past the vehicle before stopping. tick is the only
 * non-private method: it reads two synced fields from the boss and keeps a per-boss State in
 * STATES. It locks onto a vehicle and then, each tick, either guides the approach through
 * runApproach or drives the overrun through runPostImpact. A hit is detected by the current gap or
 * by a swept check in the vehicle's frame. applyImpact then tops the damage up to
 * GUARANTEED_IMPACT_DAMAGE, and prepareOverrun fixes a point beyond the vehicle. Once that point
 * is reached or passed, or time runs out, the attempt is marked completed and the boss is held
 * still until the phase ends.
 */
package com.pedro.arphexvehicle;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

final class DiabolosHeadbuttSafetyController {
    private static final String DIABOLOS_ID = "arphex:diabolos_decimator";
    private static final String ENTITY_CLASS = "net.arphex.entity.DiabolosDecimatorEntity";
    /**
     * Persistent-data key on the boss. It is written with 0.0 when a lunge phase starts or ends,
     * and with GUARANTEED_IMPACT_DAMAGE on impact.
     */
    private static final String LIMITER = "diab_lim_dam";

    /**
     * Total damage a confirmed headbutt should have dealt. applyImpact adds only the part not
     * already lost since the lock began: 22 minus an observed 10 leaves 12 to apply.
     */
    private static final float GUARANTEED_IMPACT_DAMAGE = 22.0F;

    /**
     * contactRadius is max(MIN_CONTACT_RADIUS, half the summed widths + CONTACT_PADDING). Widths 6
     * and 4 give 5 + 3.5 = 8.5, so the 10.0 floor applies; widths 12 and 8 give 13.5.
     */
    private static final double MIN_CONTACT_RADIUS = 10.00;
    private static final double CONTACT_PADDING = 3.50;
    /**
     * Largest gap allowed between the boss's Y and the aim height for a hit to count.
     */
    private static final double MAX_CONTACT_VERTICAL_ERROR = 2.25;

    /**
     * Horizontal speeds written into the velocity for the three approach bands: beyond 48 blocks,
     * beyond 24 blocks, and 24 or closer. The overrun after impact uses its own steady speed.
     */
    private static final double FAR_DASH_SPEED = 2.30;
    private static final double MID_DASH_SPEED = 2.65;
    private static final double CLOSE_DASH_SPEED = 2.90;
    private static final double POST_IMPACT_SPEED = 2.35;

    /**
     * Largest rotation of the heading per tick for each band, so a closer vehicle can be followed
     * more sharply.
     */
    private static final double FAR_TURN_RADIANS = Math.toRadians(5.0);
    private static final double MID_TURN_RADIANS = Math.toRadians(7.0);
    private static final double CLOSE_TURN_RADIANS = Math.toRadians(9.0);
    private static final double POST_IMPACT_TURN_RADIANS = Math.toRadians(3.5);

    /**
     * The aim height is the target's Y plus TARGET_Y_OFFSET. verticalSpeed scales the height error
     * by VERTICAL_GAIN, adds VERTICAL_LEAD times the target's vertical velocity, and caps the
     * result at MAX_VERTICAL_SPEED.
     */
    private static final double TARGET_Y_OFFSET = 1.0;
    private static final double MAX_VERTICAL_SPEED = 0.90;
    private static final double VERTICAL_GAIN = 0.45;
    private static final double VERTICAL_LEAD = 0.20;

    /*
     * After the impact the boss charges on to a point beyond both collision
     * hulls so the headbutt carries through the vehicle.
     */
    private static final double MIN_OVERRUN_DISTANCE = 14.0;
    /**
     * The overrun distance is max(MIN_OVERRUN_DISTANCE, half the summed widths +
     * OVERRUN_HULL_PADDING).
     */
    private static final double OVERRUN_HULL_PADDING = 7.0;
    /**
     * The overrun may end no earlier than MIN_POST_IMPACT_TICKS ticks after the hit and is forced
     * to end at MAX_POST_IMPACT_TICKS.
     */
    private static final int MIN_POST_IMPACT_TICKS = 4;
    private static final int MAX_POST_IMPACT_TICKS = 32;

    /**
     * Attempt state per boss, keyed by object identity so that two entities that compare equal
     * never share a State.
     */
    private static final Map<Object, State> STATES =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private DiabolosHeadbuttSafetyController() {
    }

    /**
     * Runs the whole per-tick state machine for one entity. Any entity whose ID is not the
     * Diabolos returns right after the ID check, leaving no State behind.
     */
    static void tick(Object entity) {
        // A killed or unloaded boss is no longer ticked, so its entry is dropped here.
        STATES.keySet().removeIf(ReflectionBridge::isRemoved);
        if (entity == null || ReflectionBridge.isRemoved(entity)) {
            STATES.remove(entity);
            return;
        }

        if (!DIABOLOS_ID.equals(ReflectionBridge.entityId(entity))) {
            return;
        }

        // Phases 1 and 2 count as lunge phases and any other value ends the attempt. The lunge
        // timer matters only in phase 1.
        int finalType = ReflectionBridge.syncedInt(
                entity,
                ENTITY_CLASS,
                "DATA_current_final");
        int lungeTime = ReflectionBridge.syncedInt(
                entity,
                ENTITY_CLASS,
                "DATA_lunge_time");

        State state = STATES.computeIfAbsent(entity, ignored -> new State());

        boolean lungePhase = finalType == 1 || finalType == 2;
        if (!lungePhase) {
            // The limiter is cleared once, on the first non-lunge tick, because lastPhase takes
            // the new value right after.
            if (state.lastPhase == 1 || state.lastPhase == 2) {
                ReflectionBridge.putPersistentDouble(entity, LIMITER, 0.0);
            }
            state.resetAttempt();
            state.lastPhase = finalType;
            return;
        }

        // lastPhase starts at Integer.MIN_VALUE, so the first lunge tick seen for a boss always
        // counts as a new attack.
        boolean attackStarted = state.lastPhase != 1 && state.lastPhase != 2;
        if (attackStarted) {
            state.resetAttempt();
            // Clear the damage limiter when a new lunge phase begins.
            ReflectionBridge.putPersistentDouble(entity, LIMITER, 0.0);
        }
        state.lastPhase = finalType;
        state.phaseTicks++;

        Object candidateVehicle = resolveVehicleTarget(entity, state);
        // With no usable vehicle this tick, the boss's velocity is left untouched.
        if (!validVehicleTarget(entity, candidateVehicle)) {
            state.previousBossCenter = ReflectionBridge.position(entity);
            return;
        }

        // The vehicle is locked at the first valid sighting. Later ticks keep it while it stays
        // valid, even if the mob's target changes; a lock gone invalid is replaced.
        if (state.targetVehicle != candidateVehicle) {
            beginAttempt(entity, candidateVehicle, state);
        }

        Object vehicle = state.targetVehicle;
        if (!validVehicleTarget(entity, vehicle)) {
            state.previousBossCenter = ReflectionBridge.position(entity);
            return;
        }

        // Positions and the vehicle velocity are read fresh each tick. Any non-finite value skips
        // the tick without updating the stored previous positions.
        double[] bossPos = ReflectionBridge.position(entity);
        double[] bossCenter = ReflectionBridge.centerPosition(entity);
        double[] vehiclePos = ReflectionBridge.position(vehicle);
        double[] vehicleCenter = ReflectionBridge.centerPosition(vehicle);
        double[] vehicleVelocity = ReflectionBridge.velocity(vehicle);
        double targetY = resolveTargetY(entity, vehicle, vehiclePos);

        if (!validPoint(bossPos)
                || !validPoint(bossCenter)
                || !validPoint(vehiclePos)
                || !validPoint(vehicleCenter)
                || !validPoint(vehicleVelocity)
                || !Double.isFinite(targetY)) {
            return;
        }

        // Phase 2 is always active. In phase 1 only a lungeTime strictly between 0 and 570 counts,
        // so at 0 or 570 the boss keeps its own motion while its position is still recorded.
        boolean lungeActive = finalType == 2
                || (finalType == 1 && lungeTime > 0 && lungeTime < 570);
        if (!lungeActive) {
            state.previousBossCenter = bossPos;
            state.previousVehicleCenter = vehiclePos;
            return;
        }

        // After a finished overrun the boss is pinned at zero velocity on every tick until the
        // phase changes and resetAttempt runs.
        if (state.completed) {
            holdStopped(entity);
            state.previousBossCenter = bossPos;
            state.previousVehicleCenter = vehiclePos;
            return;
        }

        double bodyRadius = 0.5 * (
                ReflectionBridge.entityWidth(entity)
                        + ReflectionBridge.entityWidth(vehicle));
        double contactRadius = Math.max(
                MIN_CONTACT_RADIUS,
                bodyRadius + CONTACT_PADDING);

        // Two contact tests are used: the current gap, and the closest approach along this tick's
        // motion relative to the vehicle. The second catches a pass that jumps across the radius
        // within one tick.
        double horizontalDistance = horizontalDistance(bossPos, vehiclePos);
        double sweptHorizontalDistance = relativeSweptHorizontalDistance(
                state.previousBossCenter,
                bossPos,
                state.previousVehicleCenter,
                vehiclePos);
        double verticalError = Math.abs(bossPos[1] - targetY);

        // Only one impact per attempt: hit stays true until beginAttempt or resetAttempt clears
        // it.
        boolean impact = !state.hit
                && verticalError <= MAX_CONTACT_VERTICAL_ERROR
                && (horizontalDistance <= contactRadius
                || sweptHorizontalDistance <= contactRadius);
        // ensureHeading runs first so that prepareOverrun follows the line of approach.
        // applyImpact sets hit, so runPostImpact already drives the boss on this same tick.
        if (impact) {
            ensureHeading(state, bossPos, vehiclePos, vehicleVelocity);
            applyImpact(
                    entity,
                    vehicle,
                    state,
                    Math.min(horizontalDistance, sweptHorizontalDistance),
                    verticalError);
            prepareOverrun(entity, vehicle, state, vehiclePos, vehicleVelocity, targetY);
        }

        if (state.hit) {
            runPostImpact(entity, vehicle, state, bossPos, targetY);
        } else {
            runApproach(
                    entity,
                    state,
                    bossPos,
                    vehiclePos,
                    vehicleVelocity,
                    targetY,
                    horizontalDistance);
        }

        // These positions become the start of next tick's swept segment.
        state.previousBossCenter = bossPos;
        state.previousVehicleCenter = vehiclePos;
    }

    /**
     * Keeps a lock that is still valid. Otherwise it takes the vehicle the mob's target rides, or
     * the target itself when it rides nothing but passes isSbwVehicle. It may return null or a
     * non-vehicle, which tick filters out with validVehicleTarget.
     */
    private static Object resolveVehicleTarget(Object entity, State state) {
        if (validVehicleTarget(entity, state.targetVehicle)) {
            return state.targetVehicle;
        }

        Object target = ReflectionBridge.mobTarget(entity);
        Object root = ReflectionBridge.rootVehicle(target);
        if (root == null && ReflectionBridge.isSbwVehicle(target)) {
            root = target;
        }
        return root;
    }

    /**
     * Levels are compared by reference, so a vehicle in a different level never qualifies.
     */
    private static boolean validVehicleTarget(Object entity, Object vehicle) {
        return vehicle != null
                && !ReflectionBridge.isRemoved(vehicle)
                && ReflectionBridge.isSbwVehicle(vehicle)
                && ReflectionBridge.level(vehicle) == ReflectionBridge.level(entity);
    }

    /**
     * Aims at the mob target's Y plus TARGET_Y_OFFSET when that target is the locked vehicle or
     * rides it; otherwise it uses the vehicle's own Y. It returns NaN when neither point is
     * usable, and tick then skips the tick.
     */
    private static double resolveTargetY(
            Object entity,
            Object vehicle,
            double[] vehiclePos) {
        Object target = ReflectionBridge.mobTarget(entity);
        if (target != null && !ReflectionBridge.isRemoved(target)) {
            Object targetRoot = ReflectionBridge.rootVehicle(target);
            if (target == vehicle || targetRoot == vehicle) {
                double[] targetPos = ReflectionBridge.position(target);
                if (validPoint(targetPos)) {
                    return targetPos[1] + TARGET_Y_OFFSET;
                }
            }
        }

        return validPoint(vehiclePos)
                ? vehiclePos[1] + TARGET_Y_OFFSET
                : Double.NaN;
    }

    /**
     * Locks a new vehicle and restarts the attempt. It records the vehicle's health as the
     * baseline that applyImpact uses to count damage dealt by other means.
     */
    private static void beginAttempt(
            Object entity,
            Object vehicle,
            State state) {
        state.targetVehicle = vehicle;
        state.startVehicleHealth = ReflectionBridge.vehicleHealth(vehicle);
        state.previousBossCenter = ReflectionBridge.position(entity);
        state.previousVehicleCenter = ReflectionBridge.centerPosition(vehicle);
        state.hit = false;
        state.completed = false;
        state.guidanceTicks = 0;
        state.postImpactTicks = 0;
        state.heading = null;
        state.overrunPoint = null;
        state.overrunDirection = null;
    }

    /**
     * Steers toward where the vehicle will be after lead ticks at its current velocity. The
     * heading is turned by a limited angle each tick, not snapped.
     */
    private static void runApproach(
            Object entity,
            State state,
            double[] bossPos,
            double[] vehiclePos,
            double[] vehicleVelocity,
            double targetY,
            double horizontalDistance) {
        state.guidanceTicks++;

        double desiredSpeed;
        double maxTurn;
        double lead;
        if (horizontalDistance > 48.0) {
            desiredSpeed = FAR_DASH_SPEED;
            maxTurn = FAR_TURN_RADIANS;
            // lead is the time to cover the gap at the band's speed, then clamped: 60 blocks at
            // 2.30 is about 26.1, clamped to 7.0. The 0.01 floor only guards the division.
            lead = clamp(
                    horizontalDistance / Math.max(desiredSpeed, 0.01),
                    2.0,
                    7.0);
        } else if (horizontalDistance > 24.0) {
            desiredSpeed = MID_DASH_SPEED;
            maxTurn = MID_TURN_RADIANS;
            // 30 blocks at 2.65 is about 11.3, clamped to 5.0.
            lead = clamp(
                    horizontalDistance / Math.max(desiredSpeed, 0.01),
                    1.5,
                    5.0);
        } else {
            desiredSpeed = CLOSE_DASH_SPEED;
            maxTurn = CLOSE_TURN_RADIANS;
            // 1.5 blocks at 2.90 is about 0.52, raised to the 0.75 floor.
            lead = clamp(
                    horizontalDistance / Math.max(desiredSpeed, 0.01),
                    0.75,
                    3.0);
        }

        double futureX = vehiclePos[0] + vehicleVelocity[0] * lead;
        double futureZ = vehiclePos[2] + vehicleVelocity[2] * lead;
        state.heading = limitedHeading(
                state.heading,
                futureX - bossPos[0],
                futureZ - bossPos[2],
                maxTurn);
        // With no usable heading, for example the vehicle straight above or below and no earlier
        // heading, the velocity is left as it is.
        if (!validHorizontalDirection(state.heading)) {
            return;
        }

        double yError = Math.abs(targetY - bossPos[1]);
        // A large height gap slows the horizontal dash: above 8 blocks to 65% of the band speed,
        // above 4 blocks to 82%.
        double horizontalScale = yError > 8.0 ? 0.65 : yError > 4.0 ? 0.82 : 1.0;
        double verticalSpeed = verticalSpeed(bossPos[1], targetY, vehicleVelocity[1]);

        setChargeVelocity(
                entity,
                state.heading,
                desiredSpeed * horizontalScale,
                verticalSpeed);
    }

    /**
     * Supplies a heading only when none exists, as when an impact is detected on the first active
     * tick before runApproach has run. It then aims at the vehicle 1.5 ticks ahead.
     */
    private static void ensureHeading(
            State state,
            double[] bossPos,
            double[] vehiclePos,
            double[] vehicleVelocity) {
        if (validHorizontalDirection(state.heading)) {
            return;
        }
        state.heading = normalizedHorizontal(
                vehiclePos[0] + vehicleVelocity[0] * 1.5 - bossPos[0],
                vehiclePos[2] + vehicleVelocity[2] * 1.5 - bossPos[2]);
    }

    /**
     * Fixes the overrun target: the vehicle's position 1.5 ticks ahead, pushed a further distance
     * along the impact direction, at the aim height.
     */
    private static void prepareOverrun(
            Object entity,
            Object vehicle,
            State state,
            double[] vehiclePos,
            double[] vehicleVelocity,
            double targetY) {
        double[] direction;
        // The direction falls back from the current heading to the vehicle's horizontal velocity
        // and then to +X, so an overrun point always exists.
        if (validHorizontalDirection(state.heading)) {
            direction = new double[] {
                    state.heading[0],
                    0.0,
                    state.heading[2]
            };
        } else {
            direction = normalizedHorizontal(
                    vehicleVelocity[0],
                    vehicleVelocity[2]);
        }
        if (!validHorizontalDirection(direction)) {
            direction = new double[] {1.0, 0.0, 0.0};
        }

        double bodyRadius = 0.5 * (
                ReflectionBridge.entityWidth(entity)
                        + ReflectionBridge.entityWidth(vehicle));
        // Widths 6 and 4 give 5 + 7 = 12, so the 14.0 minimum applies.
        double distance = Math.max(
                MIN_OVERRUN_DISTANCE,
                bodyRadius + OVERRUN_HULL_PADDING);
        double predictionSeconds = 1.5;

        state.overrunDirection = direction;
        state.overrunPoint = new double[] {
                vehiclePos[0]
                        + vehicleVelocity[0] * predictionSeconds
                        + direction[0] * distance,
                targetY,
                vehiclePos[2]
                        + vehicleVelocity[2] * predictionSeconds
                        + direction[2] * distance
        };
        // Resetting here makes the minimum and maximum tick counts in runPostImpact start from the
        // impact.
        state.postImpactTicks = 0;
    }

    /**
     * Drives the boss toward the overrun point and ends the attempt once the point is reached or
     * passed, or the tick limit is hit.
     */
    private static void runPostImpact(
            Object entity,
            Object vehicle,
            State state,
            double[] bossPos,
            double targetY) {
        state.postImpactTicks++;
        if (!validPoint(state.overrunPoint) || !validHorizontalDirection(state.overrunDirection)) {
            state.completed = true;
            holdStopped(entity);
            return;
        }
        // The point's height follows the target each tick, while X and Z stay fixed from the
        // impact.
        state.overrunPoint[1] = targetY;

        // Signed distance past the plane through the overrun point, measured along the overrun
        // direction. It is negative before the point and zero or more once the boss crosses, even
        // if it has drifted sideways.
        double passedDistance = (bossPos[0] - state.overrunPoint[0]) * state.overrunDirection[0]
                + (bossPos[2] - state.overrunPoint[2]) * state.overrunDirection[2];
        double remaining = horizontalDistance(bossPos, state.overrunPoint);
        // At least MIN_POST_IMPACT_TICKS ticks are required: a boss already past the point on tick
        // 2 keeps charging until tick 4.
        boolean pointHandled =
                state.postImpactTicks >= MIN_POST_IMPACT_TICKS
                        && (passedDistance >= 0.0 || remaining <= 1.75);
        boolean timedOut = state.postImpactTicks >= MAX_POST_IMPACT_TICKS;

        if (pointHandled || timedOut) {
            state.completed = true;
            holdStopped(entity);
            System.out.println("[ArPhEx Vehicle Damage Patch] "
                    + "DIABOLOS HEADBUTT OVERRUN COMPLETE: ticks="
                    + state.postImpactTicks
                    + ", remaining=" + fmt(remaining)
                    + ".");
            return;
        }

        double directionX = state.overrunPoint[0] - bossPos[0];
        double directionZ = state.overrunPoint[2] - bossPos[2];
        // Turning is capped at 3.5 degrees per tick, which keeps the overrun close to the impact
        // line instead of swinging back toward the vehicle.
        state.heading = limitedHeading(
                validHorizontalDirection(state.heading)
                        ? state.heading
                        : state.overrunDirection,
                directionX,
                directionZ,
                POST_IMPACT_TURN_RADIANS);

        // The target's vertical velocity is not added here, since the overrun point only changes
        // height when targetY does.
        double verticalSpeed = verticalSpeed(
                bossPos[1],
                state.overrunPoint[1],
                0.0);
        setChargeVelocity(
                entity,
                state.heading,
                POST_IMPACT_SPEED,
                verticalSpeed);
    }

    /**
     * Writes the horizontal direction times the speed, plus the vertical component. hasImpulse is
     * set, under either of its two listed names, only when the velocity write reports success.
     */
    private static void setChargeVelocity(
            Object entity,
            double[] direction,
            double horizontalSpeed,
            double verticalSpeed) {
        if (!validHorizontalDirection(direction)) {
            return;
        }

        boolean set = ReflectionCache.setVelocityBoolean(
                entity,
                direction[0] * horizontalSpeed,
                verticalSpeed,
                direction[2] * horizontalSpeed);
        if (set) {
            ReflectionCache.setBooleanField(
                    entity,
                    true,
                    "hasImpulse",
                    "f_19812_");
        }
    }

    /**
     * Zeroes the velocity and sets hasImpulse in the same way as setChargeVelocity.
     */
    private static void holdStopped(Object entity) {
        boolean set = ReflectionCache.setVelocityBoolean(entity, 0.0, 0.0, 0.0);
        if (set) {
            ReflectionCache.setBooleanField(
                    entity,
                    true,
                    "hasImpulse",
                    "f_19812_");
        }
    }

    /**
     * Climbs or dives in proportion to the height error, plus a share of the target's vertical
     * motion. With a still target, an error of 1.0 gives 0.45, and an error of 3.0 gives 1.35,
     * which is capped at 0.90. Within 0.10 of the aim height only the lead term is used, capped at
     * ±0.10.
     */
    private static double verticalSpeed(
            double currentY,
            double targetY,
            double targetVY) {
        double error = targetY - currentY;
        if (Math.abs(error) < 0.10) {
            return clamp(targetVY * VERTICAL_LEAD, -0.10, 0.10);
        }
        return clamp(
                error * VERTICAL_GAIN + targetVY * VERTICAL_LEAD,
                -MAX_VERTICAL_SPEED,
                MAX_VERTICAL_SPEED);
    }

    /**
     * Rotates current toward the desired direction by at most maxTurn radians: facing 0° with 90°
     * desired and a 9° limit yields 9°. Without a usable desired direction the current one is
     * kept, or null is returned; without a current one the desired direction is returned as is.
     */
    private static double[] limitedHeading(
            double[] current,
            double desiredX,
            double desiredZ,
            double maxTurn) {
        double[] desired = normalizedHorizontal(desiredX, desiredZ);
        if (!validHorizontalDirection(desired)) {
            return validHorizontalDirection(current) ? current : null;
        }
        if (!validHorizontalDirection(current)) {
            return desired;
        }

        double currentAngle = Math.atan2(current[2], current[0]);
        double desiredAngle = Math.atan2(desired[2], desired[0]);
        // Wrapping picks the shorter way round: a raw delta of 350° becomes -10°.
        double delta = wrapRadians(desiredAngle - currentAngle);
        double newAngle = currentAngle + clamp(delta, -maxTurn, maxTurn);
        return new double[] {Math.cos(newAngle), 0.0, Math.sin(newAngle)};
    }

    /**
     * Brings an angle into the range -π to π by adding or removing whole turns.
     */
    private static double wrapRadians(double angle) {
        while (angle > Math.PI) {
            angle -= Math.PI * 2.0;
        }
        while (angle < -Math.PI) {
            angle += Math.PI * 2.0;
        }
        return angle;
    }

    /**
     * Returns a unit vector in the XZ plane with Y set to 0, or null for an input of zero length
     * or a non-finite one.
     */
    private static double[] normalizedHorizontal(
            double x,
            double z) {
        double horizontalLength = Math.sqrt(x * x + z * z);
        if (!Double.isFinite(horizontalLength) || horizontalLength < 1.0E-7) {
            return null;
        }
        return new double[] {
                x / horizontalLength,
                0.0,
                z / horizontalLength
        };
    }

    private static boolean validHorizontalDirection(double[] direction) {
        return validPoint(direction)
                && Math.sqrt(direction[0] * direction[0] + direction[2] * direction[2]) > 1.0E-7;
    }

    /**
     * Tops the vehicle's damage up to GUARANTEED_IMPACT_DAMAGE, knocks the vehicle away, spawns
     * three explosion particles, stamps the limiter and marks the hit.
     */
    private static void applyImpact(
            Object entity,
            Object vehicle,
            State state,
            double contactDistance,
            double yError) {
        float healthBeforeBridge = ReflectionBridge.vehicleHealth(vehicle);
        // Damage already dealt by other means is the health drop since the lock: 100 then 90 gives
        // 10, leaving 12 to apply. A rise in health counts as 0. An unknown baseline also counts
        // as 0, so the full 22 is applied.
        float observedNativeDamage = Float.isFinite(state.startVehicleHealth)
                && Float.isFinite(healthBeforeBridge)
                ? Math.max(0.0F, state.startVehicleHealth - healthBeforeBridge)
                : 0.0F;
        float missingNativeDamage = Math.max(
                0.0F,
                GUARANTEED_IMPACT_DAMAGE - observedNativeDamage);
        float bridgeDamage = 0.0F;

        if (missingNativeDamage > 0.0F) {
            bridgeDamage = ReflectionBridge.applyVehicleDamage(
                    vehicle,
                    entity,
                    missingNativeDamage);

            // If the damage call reports nothing dealt, health is lowered directly, never below 0,
            // and the actual drop is read back. If health cannot be read afterwards, the intended
            // amount is logged as dealt.
            if (bridgeDamage <= 0.0F
                    && Float.isFinite(healthBeforeBridge)
                    && ReflectionBridge.setVehicleHealth(
                    vehicle,
                    Math.max(0.0F, healthBeforeBridge - missingNativeDamage))) {
                float healthAfter = ReflectionBridge.vehicleHealth(vehicle);
                if (Float.isFinite(healthAfter)) {
                    bridgeDamage = Math.max(
                            0.0F,
                            healthBeforeBridge - healthAfter);
                } else {
                    bridgeDamage = missingNativeDamage;
                }
            }
        }

        ReflectionBridge.throwVehicleAway(
                vehicle,
                entity,
                0.55,
                0.10);

        // Particles sit at the vehicle's center and 1.5 blocks to either side along X.
        double[] center = ReflectionBridge.centerPosition(vehicle);
        if (validPoint(center)) {
            Object level = ReflectionBridge.level(vehicle);
            AdvancedRuntime.spawnExplosionParticle(
                    level,
                    center[0],
                    center[1],
                    center[2]);
            AdvancedRuntime.spawnExplosionParticle(
                    level,
                    center[0] + 1.5,
                    center[1],
                    center[2]);
            AdvancedRuntime.spawnExplosionParticle(
                    level,
                    center[0] - 1.5,
                    center[1],
                    center[2]);
        }

        ReflectionBridge.putPersistentDouble(
                entity,
                LIMITER,
                GUARANTEED_IMPACT_DAMAGE);
        state.hit = true;

        System.out.println("[ArPhEx Vehicle Damage Patch] "
                + "DIABOLOS VEHICLE HEADBUTT CONFIRMED: native="
                + fmt(observedNativeDamage)
                + ", bridge=" + fmt(bridgeDamage)
                + ", totalTarget=" + fmt(GUARANTEED_IMPACT_DAMAGE)
                + ", horizontalContact=" + fmt(contactDistance)
                + ", verticalError=" + fmt(yError)
                + ".");
    }

    /**
     * Needs at least three elements, all of the first three finite; null, short or NaN-holding
     * arrays fail.
     */
    private static boolean validPoint(double[] value) {
        return value != null
                && value.length >= 3
                && Double.isFinite(value[0])
                && Double.isFinite(value[1])
                && Double.isFinite(value[2]);
    }

    private static double distance(double[] left, double[] right) {
        if (!validPoint(left) || !validPoint(right)) {
            return Double.POSITIVE_INFINITY;
        }
        double dx = left[0] - right[0];
        double dy = left[1] - right[1];
        double dz = left[2] - right[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Returns infinity for unusable points, so any contact check against the result fails.
     */
    private static double horizontalDistance(double[] left, double[] right) {
        if (!validPoint(left) || !validPoint(right)) {
            return Double.POSITIVE_INFINITY;
        }
        double dx = left[0] - right[0];
        double dz = left[2] - right[2];
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Closest horizontal distance between the two bodies over the tick, treating both motions as
     * straight lines. Without a previous sample it falls back to the current gap.
     */
    private static double relativeSweptHorizontalDistance(
            double[] previousBoss,
            double[] bossCenter,
            double[] previousVehicle,
            double[] vehicleCenter) {
        if (!validPoint(previousBoss)
                || !validPoint(bossCenter)
                || !validPoint(previousVehicle)
                || !validPoint(vehicleCenter)) {
            return horizontalDistance(bossCenter, vehicleCenter);
        }

        /*
         * Evaluate the boss against the vehicle in the vehicle-centred frame.
         * This catches a fast pass that starts and ends outside the contact radius.
         */
        double[] previousRelative = new double[] {
                previousBoss[0] - previousVehicle[0],
                0.0,
                previousBoss[2] - previousVehicle[2]
        };
        double[] currentRelative = new double[] {
                bossCenter[0] - vehicleCenter[0],
                0.0,
                bossCenter[2] - vehicleCenter[2]
        };

        // Relative offsets (-12, 0) then (12, 0) both lie outside a radius of 10, but the segment
        // passes through the vehicle, so the result is 0.
        return pointToSegmentDistance(
                new double[] {0.0, 0.0, 0.0},
                previousRelative,
                currentRelative);
    }

    /**
     * Projects the point onto the segment and clamps the fraction to [0, 1], so past either end
     * the nearest endpoint is used. A segment shorter than about 1e-5 is treated as its start
     * point.
     */
    private static double pointToSegmentDistance(
            double[] point,
            double[] start,
            double[] end) {
        double ex = end[0] - start[0];
        double ey = end[1] - start[1];
        double ez = end[2] - start[2];
        double px = point[0] - start[0];
        double py = point[1] - start[1];
        double pz = point[2] - start[2];

        double lengthSquared = ex * ex + ey * ey + ez * ez;
        double fraction = lengthSquared < 1.0E-10
                ? 0.0
                : (px * ex + py * ey + pz * ez) / lengthSquared;
        fraction = clamp(fraction, 0.0, 1.0);

        double cx = point[0] - (start[0] + ex * fraction);
        double cy = point[1] - (start[1] + ey * fraction);
        double cz = point[2] - (start[2] + ez * fraction);
        return Math.sqrt(cx * cx + cy * cy + cz * cz);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator in log lines, whatever the default locale
     * is.
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Attempt state for one boss, read and changed only by tick and its helpers.
     */
    private static final class State {
        int lastPhase = Integer.MIN_VALUE;
        int phaseTicks;
        int guidanceTicks;
        int postImpactTicks;
        boolean hit;
        boolean completed;
        Object targetVehicle;
        /**
         * NaN until a vehicle is locked. A NaN baseline makes applyImpact treat damage from other
         * sources as zero.
         */
        float startVehicleHealth = Float.NaN;
        double[] previousBossCenter;
        double[] previousVehicleCenter;
        double[] heading;
        double[] overrunDirection;
        double[] overrunPoint;

        /**
         * Clears everything except lastPhase, which tick sets right after each call.
         */
        void resetAttempt() {
            this.phaseTicks = 0;
            this.guidanceTicks = 0;
            this.postImpactTicks = 0;
            this.hit = false;
            this.completed = false;
            this.targetVehicle = null;
            this.startVehicleHealth = Float.NaN;
            this.previousBossCenter = null;
            this.previousVehicleCenter = null;
            this.heading = null;
            this.overrunDirection = null;
            this.overrunPoint = null;
        }
    }
}
