/*
 * Runs a low-health aerial rush for each Arachnoid against a nearby helicopter. tick is called per
 * level with the current Arachnoid and helicopter sets. An Arachnoid without state may start a
 * raid. An Arachnoid with state is advanced through a 14-block ascent, a hover at the apex, a
 * 40-tick dash with damage pulses, and then a 120-tick recovery. STATES is the shared record read
 * by isActive, isAttackPhase and shouldSuppressChronoShot. enforceEndOfLevelTick re-pins each
 * in-flight Arachnoid to the pose stored by the last placement.
 */
package com.pedro.arphexvehicle;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class LowHealthAirRaidController {
    /**
     * Compared with >, so a health fraction of exactly 0.50 can start a raid and 0.51 cannot.
     */
    private static final double HEALTH_TRIGGER = 0.50D;
    /**
     * Horizontal reach for target selection. The vertical window of -8 to +72 is applied
     * separately in nearestHelicopter.
     */
    private static final double RANGE = 36.0D;

    /**
     * With these lengths, elapsed 0-23 ascends, 24-33 hovers and 34-73 dashes. At elapsed 74
     * finish runs and starts the 120-tick recovery.
     */
    private static final int ASCEND_TICKS = 24;
    private static final int HOVER_TICKS = 10;
    private static final int DASH_TICKS = 40;
    private static final int RECOVERY_TICKS = 120;

    // Past this share of the dash the direction is locked into a straight line.
    private static final double DASH_TRACK_PROGRESS = 0.70D;

    /**
     * Blocks per tick, interpolated by dash progress: 1.55 on the first dash tick, about 1.69 at
     * halfway.
     */
    private static final double DASH_START_SPEED = 1.55D;
    private static final double DASH_END_SPEED = 1.82D;
    // Inside this distance the direction locks even before the track progress is reached.
    private static final double IMPACT_COMMIT_DISTANCE = 14.0D;
    // Maximum distance of the target center from this tick's dash segment for a pulse.
    private static final double IMPACT_RADIUS = 9.0D;
    // Ticks after commitment before pulses may land.
    private static final int COMMIT_GRACE_TICKS = 2;

    /**
     * Ticks between raid starts, counted from the LAST_RAID stamp. A target with a player pilot
     * gets the shorter cooldown.
     */
    private static final int NORMAL_COOLDOWN = 2400;
    private static final int PILOTED_COOLDOWN = 2000;
    /**
     * LowHealthRaidGate reads the same key, so both classes see one stamp.
     */
    private static final String LAST_RAID = "avdp_low_health_air_raid_last";

    /**
     * Keyed by the Arachnoid object. An entry lives from start until recovery ends, or until abort
     * or entity removal drops it.
     */
    private static final Map<Object, RaidState> STATES = new ConcurrentHashMap<>();

    private LowHealthAirRaidController() {
    }

    static boolean isActive(Object arachnoid) {
        return STATES.containsKey(arachnoid);
    }

    /**
     * False during recovery. isActive stays true then, which keeps blocking grounded pounces while
     * Chrono shots are allowed again.
     */
    static boolean isAttackPhase(Object arachnoid) {
        RaidState state = STATES.get(arachnoid);
        return state != null && !state.recovering;
    }

    /**
     * Only Arachnoids of this level are advanced or started. The prune afterwards removes removed
     * entities across all levels.
     */
    static void tick(Object level, Set<Object> arachnoids, Set<Object> helicopters) {
        for (Object arachnoid : arachnoids) {
            if (!ReflectionBridge.belongsToLevel(arachnoid, level)) {
                continue;
            }

            RaidState active = STATES.get(arachnoid);
            if (active != null) {
                update(arachnoid, active, level);
                continue;
            }

            tryStart(arachnoid, helicopters, level);
        }

        STATES.keySet().removeIf(ReflectionBridge::isRemoved);
    }

    private static void tryStart(Object arachnoid, Set<Object> helicopters, Object level) {
        // Raids start only at low health and never while a run-up is active.
        if (AdvancedRuntime.healthFraction(arachnoid) > HEALTH_TRIGGER
            || ArachnoidRunUpController.isActive(arachnoid)) {
            return;
        }

        Object target = nearestHelicopter(arachnoid, helicopters, level);
        if (target == null) {
            return;
        }

        int now = ReflectionBridge.tickCount(arachnoid);
        // The default sits far in the past, so a missing stamp passes any cooldown, and now - last
        // cannot overflow a long.
        long last = ReflectionBridge.persistentLong(arachnoid, LAST_RAID, Long.MIN_VALUE / 4L);
        // A stamp ahead of the clock was saved before a reload restarted the tick count, unless a
        // tank slam is holding raids off with it.
        if (last > now && !ArachnoidTankSlamController.holdsRaidBlock(arachnoid)) last = Long.MIN_VALUE / 4L;
        int cooldown = VehicleCinematicUtil.hasPlayerPilot(target)
            ? PILOTED_COOLDOWN
            : NORMAL_COOLDOWN;
        // Example: with last = 1000 and an unpiloted target, a start is allowed from tick 3400 on.
        if (now - last < cooldown) {
            return;
        }

        // A separate anti-air leap stamp also holds raids off for 90 ticks after that leap.
        if (now - ReflectionBridge.persistentLong(
            arachnoid,
            "avdp_arach_anti_air_leap",
            Long.MIN_VALUE / 4L
        ) < 90L) {
            return;
        }

        double[] start = ReflectionBridge.position(arachnoid);
        RaidState state = new RaidState(target, now, start);
        STATES.put(arachnoid, state);
        // The stamp is written at start, so a raid that later aborts still uses up the cooldown.
        ReflectionBridge.putPersistentLong(arachnoid, LAST_RAID, now);

        // Take the Arachnoid off gravity and physics before the ascent begins.
        VehicleCinematicUtil.setSprinting(arachnoid, false);
        VehicleCinematicUtil.setGlowing(arachnoid, true);
        AdvancedRuntime.setNoGravity(arachnoid, true);
        AdvancedRuntime.setNoPhysics(arachnoid, true);
        AdvancedRuntime.setVelocity(arachnoid, 0.0D, 0.0D, 0.0D);
        AdvancedRuntime.clearFallDistance(arachnoid);
        VehicleCinematicUtil.spawnGreenBurst(arachnoid);
        state.remember(start[0], start[1], start[2], 0.0D, 0.0D, 0.0D);
        System.out.println("[ArPhEx Vehicle Damage Patch] GREEN ASCENSION START: aerial-rush telegraph active; this Arachnoid alone stops firing Chrono shots until the rush ends.");
    }

    /**
     * Returns the qualifying helicopter with the lowest score, or null if none qualifies. Example:
     * a piloted helicopter 30 blocks away scores 20 and beats an unpiloted one at 25.
     */
    private static Object nearestHelicopter(Object arachnoid, Set<Object> helicopters, Object level) {
        Object best = null;
        double bestScore = Double.POSITIVE_INFINITY;

        for (Object helicopter : helicopters) {
            if (!ReflectionBridge.belongsToLevel(helicopter, level)) {
                continue;
            }

            double horizontal = ReflectionBridge.horizontalDistance(arachnoid, helicopter);
            double vertical = ReflectionBridge.verticalDifference(arachnoid, helicopter);
            if (!Double.isFinite(horizontal)
                || !Double.isFinite(vertical)
                || horizontal > RANGE
                || vertical < -8.0D
                || vertical > 72.0D) {
                continue;
            }

            // Piloted helicopters are preferred through a 10-block score bonus.
            double score = horizontal - (
                VehicleCinematicUtil.hasPlayerPilot(helicopter) ? 10.0D : 0.0D
            );
            if (score < bestScore) {
                bestScore = score;
                best = helicopter;
            }
        }

        return best;
    }

    private static void update(Object arachnoid, RaidState state, Object level) {
        int now = ReflectionBridge.tickCount(arachnoid);
        if (state.recovering) {
            // The state is kept until the recovery lockout expires.
            if (now >= state.recoveryUntilTick || ReflectionBridge.isRemoved(arachnoid)) {
                STATES.remove(arachnoid);
            }
            return;
        }

        // A lost target, or a death on either side, ends the raid through abort. Abort drops the
        // entry at once, with no recovery window.
        if (!ReflectionBridge.belongsToLevel(state.helicopter, level)
            || !AdvancedRuntime.alive(state.helicopter)
            || !AdvancedRuntime.alive(arachnoid)) {
            abort(arachnoid, state);
            return;
        }

        // Clamped so a tick count below startTick behaves like the first ascent tick.
        int elapsed = Math.max(0, now - state.startTick);
        // These flags are set again on every tick of every phase, not only at start.
        AdvancedRuntime.setNoGravity(arachnoid, true);
        AdvancedRuntime.setNoPhysics(arachnoid, true);
        AdvancedRuntime.clearFallDistance(arachnoid);

        // Face the target only until the dash direction is committed.
        if (!state.committed) {
            AdvancedRuntime.face(arachnoid, state.helicopter);
        }

        if (elapsed < ASCEND_TICKS) {
            // Ease-out rise: alpha = 1 - (1 - e/24)^2. At elapsed 12, alpha is 0.75, so the
            // Arachnoid is 10.5 of the 14 blocks up. The rise is fastest at the beginning.
            double alpha = 1.0D - Math.pow(1.0D - elapsed / (double) ASCEND_TICKS, 2.0D);
            placeAndRemember(arachnoid, state, state.start[0], state.start[1] + 14.0D * alpha,
                state.start[2], 0.0D, 0.20D, 0.0D);
            // Particles are spawned on even ticks only.
            if ((elapsed & 1) == 0) {
                VehicleCinematicUtil.spawnGreenAura(arachnoid, 12, 0.75D, 0.045D);
            }
            return;
        }

        // The apex sits straight above the start point, and both the hover and the release use it.
        double apexX = state.start[0];
        double apexY = state.start[1] + 14.0D;
        double apexZ = state.start[2];

        if (elapsed < ASCEND_TICKS + HOVER_TICKS) {
            placeAndRemember(arachnoid, state, apexX, apexY, apexZ, 0.0D, 0.0D, 0.0D);
            if ((elapsed & 1) == 0) {
                VehicleCinematicUtil.spawnGreenAura(arachnoid, 16, 0.95D, 0.055D);
            }
            return;
        }

        // The flag makes the release effects run exactly once, on the first dash tick.
        if (!state.greenPhaseEnded) {
            state.greenPhaseEnded = true;
            // Release from the apex: the glow ends and the dash starts with gravity still off.
            VehicleCinematicUtil.setGlowing(arachnoid, false);
            VehicleCinematicUtil.setSprinting(arachnoid, true);
            VehicleCinematicUtil.spawnGreenBurst(arachnoid);
            AdvancedRuntime.spawnExplosionParticle(level, apexX, apexY, apexZ);
            placeAndRemember(arachnoid, state, apexX, apexY, apexZ, 0.0D, 0.0D, 0.0D);
            System.out.println("[ArPhEx Vehicle Damage Patch] GREEN ASCENSION RELEASE: gravity remains disabled; explosive aerial headbutt is now running through the air rather than falling.");
        }

        // Dash ticks counted from 0. Reaching 40 ends the raid before any movement this tick.
        int attackElapsed = elapsed - ASCEND_TICKS - HOVER_TICKS;
        if (attackElapsed >= DASH_TICKS) {
            // Engine damage in finish requires that at least one pulse landed.
            finish(arachnoid, state, state.pulses > 0);
            return;
        }

        double progress = clamp(attackElapsed / (double) DASH_TICKS, 0.0D, 1.0D);
        double[] position = ReflectionBridge.position(arachnoid);
        double distance = ReflectionBridge.distance(arachnoid, state.helicopter);

        if (!state.committed) {
            // Only the uncommitted dash steers. It cannot rotate once locked.
            double[] aim = AdvancedRuntime.predictedCenter(
                state.helicopter,
                4.5D + 2.0D * progress
            );
            double tx = aim[0] - position[0];
            double ty = aim[1] - position[1];
            double tz = aim[2] - position[2];
            double length = Math.sqrt(tx * tx + ty * ty + tz * tz);
            if (length > 1.0e-6D) {
                tx /= length;
                ty /= length;
                tz /= length;
                // The first sample sets the direction outright; later ones blend toward the aim.
                double blend = state.hasDirection ? 0.28D : 1.0D;
                // After the first sample, each component moves 28% of the way toward the new aim,
                // then the vector is renormalised. Non-finite components become 0.
                state.dirX = normalizeComponent(lerp(state.dirX, tx, blend));
                state.dirY = normalizeComponent(lerp(state.dirY, ty, blend));
                state.dirZ = normalizeComponent(lerp(state.dirZ, tz, blend));
                normalizeDirection(state);
                state.hasDirection = true;
            }

            // Progress reaches 0.70 at attackElapsed 28. Being within 14 blocks of the target
            // commits earlier.
            if (progress >= DASH_TRACK_PROGRESS
                || (Double.isFinite(distance) && distance <= IMPACT_COMMIT_DISTANCE)) {
                state.committed = true;
                state.commitTick = now;
                String cause = progress >= DASH_TRACK_PROGRESS
                    ? "final 30%"
                    : "close-impact window";
                System.out.println("[ArPhEx Vehicle Damage Patch] EXPLOSIVE AIR HEADBUTT COMMITTED: " + cause + " locked into a straight line; a sharp expert maneuver can still evade.");
            }
        }

        // Fallback for when steering produced no direction, for example an aim within 1e-6 of the
        // position. If this aim is also zero length, the direction stays zero and the dash holds
        // its place.
        if (!state.hasDirection) {
            double[] aim = AdvancedRuntime.predictedCenter(state.helicopter, 5.0D);
            state.dirX = aim[0] - position[0];
            state.dirY = aim[1] - position[1];
            state.dirZ = aim[2] - position[2];
            normalizeDirection(state);
            state.hasDirection = true;
        }

        double speed = lerp(DASH_START_SPEED, DASH_END_SPEED, progress);
        double vx = state.dirX * speed;
        double vy = state.dirY * speed;
        double vz = state.dirZ * speed;

        // The Arachnoid is moved by explicit placement each tick. The velocity is stored alongside
        // so the end-of-tick re-pin restores both.
        double nextX = position[0] + vx;
        double nextY = position[1] + vy;
        double nextZ = position[2] + vz;
        placeAndRemember(arachnoid, state, nextX, nextY, nextZ, vx, vy, vz);
        VehicleCinematicUtil.setSprinting(arachnoid, true);

        if ((attackElapsed & 1) == 0) {
            AdvancedRuntime.spawnExplosionParticle(level, nextX, nextY, nextZ);
        }

        // Hits are tested against the segment travelled this tick.
        double[] center = AdvancedRuntime.predictedCenter(state.helicopter, 0.0D);
        double lineDistance = pointToSegmentDistance(
            center[0], center[1], center[2],
            position[0], position[1], position[2],
            nextX, nextY, nextZ
        );
        // If commitment happened at tick c, pulses may land from tick c+2 on.
        boolean commitGrace = state.committed
            && state.commitTick >= 0
            && now - state.commitTick >= COMMIT_GRACE_TICKS;
        // At most 5 pulses, at least 4 ticks apart. nextPulseTick starts at startTick, so the
        // first qualifying tick is never delayed.
        if (commitGrace && lineDistance <= IMPACT_RADIUS && state.pulses < 5 && now >= state.nextPulseTick) {
            // Each pulse requests 4% of the helicopter's max health, at least 1.
            float requested = Math.max(1.0F, ReflectionBridge.vehicleMaxHealth(state.helicopter) * 0.04F);
            float applied = ReflectionBridge.applyVehicleDamage(state.helicopter, arachnoid, requested);
            state.pulses++;
            state.nextPulseTick = now + 4;
            AdvancedRuntime.spawnExplosionParticle(level, nextX, nextY, nextZ);
            System.out.println("[ArPhEx Vehicle Damage Patch] EXPLOSIVE AIR HEADBUTT PULSE " + state.pulses + ": requested=" + oneDecimal(requested) + ", applied=" + oneDecimal(applied) + ".");
        }
    }

    /**
     * Every pose set here is also stored in the state, which enforceEndOfLevelTick re-applies.
     */
    private static void placeAndRemember(
        Object arachnoid,
        RaidState state,
        double x,
        double y,
        double z,
        double vx,
        double vy,
        double vz
    ) {
        AdvancedRuntime.setPosition(arachnoid, x, y, z);
        AdvancedRuntime.setVelocity(arachnoid, vx, vy, vz);
        AdvancedRuntime.setNoGravity(arachnoid, true);
        AdvancedRuntime.setNoPhysics(arachnoid, true);
        AdvancedRuntime.clearFallDistance(arachnoid);
        state.remember(x, y, z, vx, vy, vz);
    }

    /**
     * Restores gravity and physics, hands the Arachnoid a reduced share of its dash momentum, and
     * switches the entry to recovery instead of removing it.
     */
    private static void finish(Object arachnoid, RaidState state, boolean damageEngine) {
        VehicleCinematicUtil.setGlowing(arachnoid, false);
        VehicleCinematicUtil.setSprinting(arachnoid, false);
        AdvancedRuntime.setNoPhysics(arachnoid, false);
        AdvancedRuntime.setNoGravity(arachnoid, false);
        AdvancedRuntime.clearFallDistance(arachnoid);

        // Keep part of the dash momentum with a slight downward start.
        double vx = state.hasDirection ? state.dirX * 0.45D : 0.0D;
        double vy = state.hasDirection ? Math.max(-0.08D, state.dirY * 0.25D) : -0.08D;
        double vz = state.hasDirection ? state.dirZ * 0.45D : 0.0D;
        AdvancedRuntime.setVelocity(arachnoid, vx, vy, vz);

        if (damageEngine && AdvancedRuntime.alive(state.helicopter)) {
            // Applied only when a pulse landed and the helicopter is still alive.
            AdvancedRuntime.forceEngineFraction(state.helicopter, 0.45D);
        }

        int now = ReflectionBridge.tickCount(arachnoid);
        // The entry stays in STATES for 120 ticks, so isActive remains true while isAttackPhase
        // turns false.
        state.recovering = true;
        state.recoveryUntilTick = now + RECOVERY_TICKS;
        state.lastVX = vx;
        state.lastVY = vy;
        state.lastVZ = vz;
        System.out.println("[ArPhEx Vehicle Damage Patch] EXPLOSIVE AIR HEADBUTT FINISHED: pulses=" + state.pulses + ", engine=" + (damageEngine ? "45%" : "unchanged") + ", normal helicopter pounce blocked for 6 seconds.");
    }

    /**
     * Unlike finish, this removes the entry immediately, sets no momentum and records the abort
     * with the retry policy.
     */
    private static void abort(Object arachnoid, RaidState state) {
        STATES.remove(arachnoid);
        VehicleCinematicUtil.setGlowing(arachnoid, false);
        VehicleCinematicUtil.setSprinting(arachnoid, false);
        AdvancedRuntime.setNoPhysics(arachnoid, false);
        AdvancedRuntime.setNoGravity(arachnoid, false);
        AdvancedRuntime.clearFallDistance(arachnoid);
        AirRaidRetryPolicy.markAbort(arachnoid);
    }

    // Re-applies the remembered position and velocity of every in-flight raid at
    // the end of a level tick.
    static void enforceEndOfLevelTick(Object level) {
        for (Map.Entry<Object, RaidState> entry : STATES.entrySet()) {
            Object arachnoid = entry.getKey();
            RaidState state = entry.getValue();
            // Recovering entries are skipped so the Arachnoid falls normally after finish.
            if (state == null || state.recovering || ReflectionBridge.isRemoved(arachnoid)) continue;
            // A null level re-pins raids in every level.
            if (level != null && !ReflectionBridge.belongsToLevel(arachnoid, level)) continue;

            AdvancedRuntime.setNoGravity(arachnoid, true);
            AdvancedRuntime.setNoPhysics(arachnoid, true);
            AdvancedRuntime.clearFallDistance(arachnoid);
            AdvancedRuntime.setPosition(arachnoid, state.lastX, state.lastY, state.lastZ);
            AdvancedRuntime.setVelocity(arachnoid, state.lastVX, state.lastVY, state.lastVZ);
            // Sprinting follows whether the apex release has happened yet.
            VehicleCinematicUtil.setSprinting(arachnoid, state.greenPhaseEnded);
        }
    }

    static boolean shouldSuppressChronoShot(Object entity, Object level) {
        // Only the chrono_shot id is matched. Its owner must be in the attack phase, so shots from
        // recovering or idle Arachnoids pass.
        if (entity == null || !"arphex:chrono_shot".equals(ReflectionBridge.entityId(entity))) {
            return false;
        }

        Object owner = ReflectionBridge.projectileOwner(entity);
        if (owner == null || !isAttackPhase(owner)) {
            return false;
        }

        // When a level is known, only suppress shots in the owner's own level.
        return level == null || ReflectionBridge.belongsToLevel(owner, level);
    }

    /**
     * Projects the point onto segment A-B with t clamped to [0, 1], keeping the nearest point on
     * the segment. Example: the point (0,5,0) against (0,0,0)-(10,0,0) gives t = 0 and distance 5.
     * A near-zero or non-finite segment length falls back to the distance from A.
     */
    private static double pointToSegmentDistance(
        double px, double py, double pz,
        double ax, double ay, double az,
        double bx, double by, double bz
    ) {
        double aX = bx - ax;
        double aY = by - ay;
        double aZ = bz - az;
        double lengthSquared = aX * aX + aY * aY + aZ * aZ;
        if (lengthSquared <= 1.0e-9D || !Double.isFinite(lengthSquared)) {
            double dx = px - ax;
            double dy = py - ay;
            double dz = pz - az;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        double t = ((px - ax) * aX + (py - ay) * aY + (pz - az) * aZ) / lengthSquared;
        t = clamp(t, 0.0D, 1.0D);
        double cx = ax + aX * t;
        double cy = ay + aY * t;
        double cz = az + aZ * t;
        double dx = px - cx;
        double dy = py - cy;
        double dz = pz - cz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * A near-zero or non-finite length yields the zero vector rather than dividing by it.
     */
    private static void normalizeDirection(RaidState state) {
        double length = Math.sqrt(
            state.dirX * state.dirX + state.dirY * state.dirY + state.dirZ * state.dirZ
        );
        if (length <= 1.0e-7D || !Double.isFinite(length)) {
            state.dirX = 0.0D;
            state.dirY = 0.0D;
            state.dirZ = 0.0D;
            return;
        }
        state.dirX /= length;
        state.dirY /= length;
        state.dirZ /= length;
    }

    private static double normalizeComponent(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    private static double lerp(double a, double b, double alpha) {
        return a + (b - a) * alpha;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static String oneDecimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Mutable per-raid data held in STATES. lastX through lastVZ keep the most recent pose for the
     * end-of-tick re-pin.
     */
    private static final class RaidState {
        final Object helicopter;
        final int startTick;
        final double[] start;
        int pulses;
        int nextPulseTick;
        boolean committed;
        int commitTick = -1;
        boolean greenPhaseEnded;
        boolean recovering;
        boolean suppressionLogged;
        int recoveryUntilTick;
        boolean hasDirection;
        double dirX;
        double dirY;
        double dirZ;
        double lastX;
        double lastY;
        double lastZ;
        double lastVX;
        double lastVY;
        double lastVZ;

        RaidState(Object helicopter, int startTick, double[] start) {
            this.helicopter = helicopter;
            this.startTick = startTick;
            this.start = start;
            // Starting at startTick means the first pulse waits only for the commit grace.
            this.nextPulseTick = startTick;
            remember(start[0], start[1], start[2], 0.0D, 0.0D, 0.0D);
        }

        void remember(double x, double y, double z, double vx, double vy, double vz) {
            lastX = x;
            lastY = y;
            lastZ = z;
            lastVX = vx;
            lastVY = vy;
            lastVZ = vz;
        }
    }
}
