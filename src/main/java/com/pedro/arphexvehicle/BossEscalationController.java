/*
 * Runs per-tick boss escalation rules over sets of untyped entities, reaching every game object
 * through reflection helpers. prepareArachnoidAirRaids gates low-health arachnoid air raids
 * against piloted helicopters by rewriting tick stamps kept in each arachnoid's persistent data.
 * tickRareBlackHoles decides once per black-hole sphere whether the nearest Diabolos's cooldown
 * allows it, discards refused spheres and pulls vehicles toward allowed ones.
 * tickDiabolosHeadbutts hands each valid Diabolos to two other controllers. The only state held
 * here is the static log-throttle map; everything else lives on the entities, so it survives
 * reloads.
 */
package com.pedro.arphexvehicle;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class BossEscalationController {
    /**
     * Persistent-data keys; raid and headbutt stamps are stored on the boss, black-hole check
     * results on the sphere, and the last black-hole cast on the Diabolos.
     */
    private static final String RAID_LAST = "avdp_low_health_air_raid_last";
    private static final String RAID_IDLE = "avdp_green_raid_idle_ticks";
    private static final String RAID_STUCK_FORCE = "avdp_green_raid_stuck_force_last";
    private static final String DIABOLOS_HEADBUTT_LAST = "avdp_diabolos_desperate_headbutt_last";
    private static final String BLACK_HOLE_LAST = "avdp_diabolos_black_hole_last_allowed";
    private static final String BLACK_HOLE_CHECKED = "avdp_black_hole_rarity_checked";
    private static final String BLACK_HOLE_ALLOWED = "avdp_black_hole_rarity_allowed";
    /**
     * Writing RAID_LAST as now minus this value backdates the last raid by 2,000 ticks.
     */
    private static final int BUILTIN_PILOTED_RAID_COOLDOWN = 2_000;

    private static final int BLACK_HOLE_COOLDOWN = 3_600;
    /**
     * A second sphere appearing within 80 ticks of a recorded cast counts as the same cast and is
     * allowed without refreshing the stamp.
     */
    private static final int SAME_BLACK_HOLE_CAST_WINDOW = 80;
    /**
     * Maps a sphere to the tick of its last status line; removed spheres are pruned at the start
     * of each tickRareBlackHoles pass.
     */
    private static final Map<Object, Integer> LAST_BLACK_HOLE_LOG = new ConcurrentHashMap<>();

    private BossEscalationController() {}

    /**
     * Every ineligible case resets the idle counter, so RAID_IDLE always counts consecutive
     * qualifying ticks. Arachnoids above half health, with no piloted helicopter within 40 blocks,
     * or busy grabbing, running up or raiding are skipped.
     */
    static void prepareArachnoidAirRaids(Object level, Set<Object> arachnoids, Set<Object> helicopters) {
        for (Object arachnoid : arachnoids) {
            if (!validInLevel(arachnoid, level) || !AdvancedRuntime.alive(arachnoid)) continue;
            double fraction = AdvancedRuntime.healthFraction(arachnoid);
            if (!Double.isFinite(fraction) || fraction > 0.50D) {
                ReflectionBridge.putPersistentLong(arachnoid, RAID_IDLE, 0L);
                continue;
            }
            Object target = nearestPilotedHelicopter(arachnoid, helicopters, level, 40.0D);
            if (target == null) {
                ReflectionBridge.putPersistentLong(arachnoid, RAID_IDLE, 0L);
                continue;
            }

            int now = ReflectionBridge.tickCount(arachnoid);
            // The "never" default is Long.MIN_VALUE / 4, so that an int tick minus it still fits
            // in a long instead of overflowing.
            long last = ReflectionBridge.persistentLong(arachnoid, RAID_LAST, Long.MIN_VALUE / 4L);
            if (isGrabActive(arachnoid) || ArachnoidRunUpController.isActive(arachnoid)) {
                ReflectionBridge.putPersistentLong(arachnoid, RAID_IDLE, 0L);
                continue;
            }
            if (LowHealthAirRaidController.isActive(arachnoid)) {
                ReflectionBridge.putPersistentLong(arachnoid, RAID_IDLE, 0L);
                continue;
            }

            // Example: at 20% health the cooldown is 700; with now = 5000 and last = 4200 the gap
            // of 800 passes and RAID_LAST becomes 3000. The stamp then stays 2,000 behind, which
            // exceeds every tier, so it is rewritten each eligible tick.
            int cooldown = raidCooldownForHealth(fraction);
            if (now - last >= cooldown) {
                ReflectionBridge.putPersistentLong(arachnoid, RAID_LAST, now - BUILTIN_PILOTED_RAID_COOLDOWN);
            }

            double horizontal = ReflectionBridge.horizontalDistance(arachnoid, target);
            double vertical = ReflectionBridge.verticalDifference(arachnoid, target);
            boolean idleGrounded =
                    Double.isFinite(horizontal) && Double.isFinite(vertical)
                            && horizontal <= 14.0D
                            && vertical >= 4.0D;
            // Qualifies only while the helicopter is within 14 blocks horizontally with a vertical
            // difference of at least 4. A non-finite distance resets the counter.
            long idle = idleGrounded ? ReflectionBridge.persistentLong(arachnoid, RAID_IDLE, 0L) + 1L : 0L;
            ReflectionBridge.putPersistentLong(arachnoid, RAID_IDLE, idle);

            long lastForce = ReflectionBridge.persistentLong(arachnoid, RAID_STUCK_FORCE, Long.MIN_VALUE / 4L);
            // As for the raid stamp, one ahead of the clock predates a reload unless a slam holds it.
            if (lastForce > now && !ArachnoidTankSlamController.holdsRaidBlock(arachnoid)) lastForce = Long.MIN_VALUE / 4L;
            // Forces a raid after 100 consecutive qualifying ticks, at most once per 600 ticks,
            // and clears the counter so the next force needs another full 100 ticks.
            if (idle >= 100L && now - lastForce >= 600L) {
                ReflectionBridge.putPersistentLong(arachnoid, RAID_LAST, now - BUILTIN_PILOTED_RAID_COOLDOWN);
                ReflectionBridge.putPersistentLong(arachnoid, RAID_STUCK_FORCE, now);
                ReflectionBridge.putPersistentLong(arachnoid, RAID_IDLE, 0L);
                System.out.println("[ArPhEx Vehicle Damage Patch] GREEN AIR-RAID ANTI-STALL: Arachnoid spent too long below a piloted helicopter; explosive ascension reserved.");
            }
        }
    }

    /**
     * Only finite fractions of at most 0.50 reach this. For example, 0.30 falls in the third tier
     * (1,100 ticks) and 0.40 in the last (1,600).
     */
    private static int raidCooldownForHealth(double fraction) {
        if (fraction <= 0.15D) return 500;
        if (fraction <= 0.25D) return 700;
        if (fraction <= 0.35D) return 1_100;
        return 1_600;
    }

    /**
     * Lower health gives a shorter cooldown: 360 ticks at or below 15%, 600 at or below 30%,
     * otherwise 900.
     */
    private static int diabolosHeadbuttCooldown(double fraction) {
        if (fraction <= 0.15D) return 360;
        if (fraction <= 0.30D) return 600;
        return 900;
    }

    static void tickRareBlackHoles(Object level, Set<Object> casters, Set<Object> vehicles, Set<Object> blackHoles) {
        LAST_BLACK_HOLE_LOG.keySet().removeIf(ReflectionBridge::isRemoved);

        for (Object hole : blackHoles) {
            if (!validInLevel(hole, level) || ReflectionBridge.isRemoved(hole)) continue;
            // Only spheres whose synced DATA_black_hole flag is set are treated as black holes.
            if (!ReflectionBridge.syncedBoolean(hole, "net.arphex.entity.SphereAnimEntity", "DATA_black_hole")) {
                continue;
            }

            // The verdict is stored on the sphere, so the cooldown check runs once per sphere and
            // a reloaded sphere keeps its verdict.
            boolean checked = ReflectionBridge.persistentBoolean(hole, BLACK_HOLE_CHECKED);
            boolean allowed = ReflectionBridge.persistentBoolean(hole, BLACK_HOLE_ALLOWED);
            // The nearest Diabolos within 96 blocks supplies both the cooldown stamp and the
            // clock. Without one, the sphere's own tick count is used and no cast is on record.
            Object diabolos = nearestDiabolos(hole, casters, level, 96.0D);
            int now = diabolos != null
                    ? ReflectionBridge.tickCount(diabolos)
                    : ReflectionBridge.tickCount(hole);

            if (!checked) {
                long last = diabolos != null
                        ? ReflectionBridge.persistentLong(diabolos, BLACK_HOLE_LAST, Long.MIN_VALUE / 4L)
                        : Long.MIN_VALUE / 4L;
                // A stamp ahead of the Diabolos clock was saved before a reload restarted its tick
                // count, so no cast is on record.
                if (last > now) last = Long.MIN_VALUE / 4L;
                // Example with last = 1000: now = 1050 gives delta 50 and is allowed; now = 2000
                // gives 1000 and is refused; now = 4700 gives 3700, is allowed and restamps.
                long delta = now - last;
                allowed = last <= Long.MIN_VALUE / 8L
                        || delta <= SAME_BLACK_HOLE_CAST_WINDOW
                        || delta >= BLACK_HOLE_COOLDOWN;
                ReflectionBridge.putPersistentBoolean(hole, BLACK_HOLE_CHECKED, true);
                ReflectionBridge.putPersistentBoolean(hole, BLACK_HOLE_ALLOWED, allowed);
                // The stamp is only refreshed outside the same-cast window, so extra spheres from
                // one cast do not push the 3,600-tick cooldown forward.
                if (allowed && diabolos != null && delta > SAME_BLACK_HOLE_CAST_WINDOW) {
                    ReflectionBridge.putPersistentLong(diabolos, BLACK_HOLE_LAST, now);
                } else if (allowed && diabolos != null && last <= Long.MIN_VALUE / 8L) {
                    ReflectionBridge.putPersistentLong(diabolos, BLACK_HOLE_LAST, now);
                }
                // Refused spheres are removed from the world on their first check and never pull
                // anything.
                if (!allowed) {
                    ReflectionBridge.discard(hole);
                    System.out.println("[ArPhEx Vehicle Damage Patch] DIABOLOS BLACK HOLE SUPPRESSED: rare-attack cooldown is still active.");
                    continue;
                }
            }

            if (!allowed) continue;
            applyPowerfulBlackHolePull(hole, vehicles, level, now);
        }
    }

    /**
     * The pull scales with how far the sphere has grown toward its maximum size. Each vehicle's
     * force also scales with how close it is, and the strength depends on whether it is a tank, an
     * aircraft or another vehicle.
     */
    private static void applyPowerfulBlackHolePull(Object hole, Set<Object> vehicles, Object level, int now) {
        int size = ReflectionBridge.syncedInt(hole, "net.arphex.entity.SphereAnimEntity", "DATA_sphere_size");
        int maxSize = ReflectionBridge.syncedInt(hole, "net.arphex.entity.SphereAnimEntity", "DATA_max_size");
        // A non-positive maximum size falls back to 20% growth.
        double progress = maxSize > 0
                ? clamp(size / (double) maxSize, 0.0D, 1.0D)
                : 0.20D;
        // Smoothstep easing. Growth 0 gives radius 70 and pull 0.2, growth 0.5 gives 110 and 0.6,
        // and full growth gives 150 and 1.0.
        double eased = progress * progress * (3.0D - 2.0D * progress);
        double radius = 70.0D + 80.0D * eased;
        double pull = 0.20D + 0.80D * eased;

        for (Object vehicle : vehicles) {
            if (!validInLevel(vehicle, level)) continue;
            double distance = ReflectionBridge.distance(hole, vehicle);
            // Vehicles within 1.5 blocks of the centre are skipped, as are those outside the
            // current radius.
            if (!Double.isFinite(distance) || distance <= 1.5D || distance > radius) continue;

            // Proximity is 1 at the centre and 0 at the edge. For example, an aircraft 55 blocks
            // from a half-grown hole has proximity 0.5, so its strength is 0.075 × 0.6 × 0.51 ≈
            // 0.023.
            double proximity = clamp(1.0D - distance / radius, 0.0D, 1.0D);
            if (ReflectionBridge.isTank(vehicle)) {
                ReflectionBridge.pullVehicleToward(vehicle, hole, 0.025D * pull * (0.05D + 0.95D * proximity), 0.12D);
                double[] velocity = ReflectionBridge.velocity(vehicle);
                if (velocity != null && velocity.length >= 3) {
                    // Horizontal speed is multiplied by 0.955 at the edge, falling to 0.92 at the
                    // centre; vertical speed is left untouched.
                    double slow = 0.955D - 0.035D * proximity;
                    AdvancedRuntime.setVelocity(vehicle, velocity[0] * slow, velocity[1], velocity[2] * slow);
                }
            } else if (ReflectionBridge.isHelicopter(vehicle) || ReflectionBridge.isAircraft(vehicle)) {
                ReflectionBridge.pullVehicleToward(vehicle, hole, 0.075D * pull * (0.02D + 0.98D * proximity), 0.58D);
            } else {
                ReflectionBridge.pullVehicleToward(vehicle, hole, 0.040D * pull * (0.03D + 0.97D * proximity), 0.22D);
            }
        }

        // Logs at most once per 40 ticks per sphere, measured on the same clock that was passed in
        // as now.
        Integer lastLog = LAST_BLACK_HOLE_LOG.get(hole);
        if (lastLog == null || now - lastLog >= 40) {
            LAST_BLACK_HOLE_LOG.put(hole, now);
            System.out.println("[ArPhEx Vehicle Damage Patch] RARE DIABOLOS BLACK HOLE ACTIVE: tanks are heavily slowed; aircraft receive high-force pull. growth="
                    + oneDecimal(progress * 100.0D) + "%, radius=" + oneDecimal(radius) + ".");
        }
    }

    /**
     * Accepts only a non-removed vehicle recognised by isSbwVehicle that is in the given level and
     * at a finite distance within range.
     */
    private static boolean validVehicleTarget(Object source, Object target, Object level, double range) {
        if (target == null || !validInLevel(target, level) || !ReflectionBridge.isSbwVehicle(target)) return false;
        double distance = ReflectionBridge.distance(source, target);
        return Double.isFinite(distance) && distance <= range;
    }

    /**
     * Prefers the controlling passenger, then the first player among the passengers. Each accessor
     * is tried under either of its method names.
     */
    private static Object playerOccupant(Object vehicle) {
        Object driver = AdvancedRuntime.invokeNoArg(vehicle, "getControllingPassenger", "m_6688_");
        if (isPlayer(driver)) return driver;
        Object passengers = AdvancedRuntime.invokeNoArg(vehicle, "getPassengers", "m_20197_");
        if (passengers instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                if (isPlayer(value)) return value;
            }
        }
        return null;
    }

    /**
     * Compares class names up the superclass chain, so subclasses of Player match without loading
     * the Player class.
     */
    private static boolean isPlayer(Object value) {
        if (value == null) return false;
        Class<?> type = value.getClass();
        while (type != null) {
            if ("net.minecraft.world.entity.player.Player".equals(type.getName())) return true;
            type = type.getSuperclass();
        }
        return false;
    }

    /**
     * Only helicopters with a player pilot count. Because the comparison is strict, the first of
     * two equally near candidates wins.
     */
    private static Object nearestPilotedHelicopter(Object source, Set<Object> helicopters, Object level, double range) {
        Object best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (Object vehicle : helicopters) {
            if (!validInLevel(vehicle, level) || !VehicleCinematicUtil.hasPlayerPilot(vehicle)) continue;
            double distance = ReflectionBridge.distance(source, vehicle);
            if (Double.isFinite(distance) && distance <= range && distance < bestDistance) {
                best = vehicle;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static Object nearestVehicle(Object source, Set<Object> vehicles, Object level, double range) {
        Object best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (Object vehicle : vehicles) {
            if (!validInLevel(vehicle, level)) continue;
            double distance = ReflectionBridge.distance(source, vehicle);
            if (Double.isFinite(distance) && distance <= range && distance < bestDistance) {
                best = vehicle;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static Object nearestDiabolos(Object source, Set<Object> diabolos, Object level, double range) {
        Object best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (Object candidate : diabolos) {
            if (!validInLevel(candidate, level)) continue;
            double distance = ReflectionBridge.distance(source, candidate);
            if (Double.isFinite(distance) && distance <= range && distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Null, removed or other-level entities are rejected before any distance is measured.
     */
    private static boolean validInLevel(Object entity, Object level) {
        return entity != null && !ReflectionBridge.isRemoved(entity)
                && ReflectionBridge.belongsToLevel(entity, level);
    }

    private static boolean isGrabActive(Object entity) {
        return ReflectionCache.grabStateContains(entity);
    }

    /**
     * The data key is read from a static field of DiabolosDecimatorEntity named by fieldName. Any
     * public two-argument instance method whose first parameter accepts the key is tried in turn,
     * and the first call that succeeds returns true. Every failure path returns false.
     */
    private static boolean setSynced(Object entity, String fieldName, Object value) {
        if (entity == null) return false;
        try {
            Class<?> type = Class.forName("net.arphex.entity.DiabolosDecimatorEntity");
            Object key = type.getField(fieldName).get(null);
            Object data = findEntityData(entity);
            if (data == null || key == null) return false;
            for (Method method : data.getClass().getMethods()) {
                if (method.getParameterCount() != 2 || Modifier.isStatic(method.getModifiers())) continue;
                if (!method.getParameterTypes()[0].isInstance(key)) continue;
                try {
                    method.setAccessible(true);
                    method.invoke(data, key, value);
                    return true;
                } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                    // Try another SynchedEntityData.set(...) overload.
                }
            }
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
        return false;
    }

    private static Object findEntityData(Object entity) {
        // The named accessors are tried first; if neither works, any public no-argument method
        // whose return type name contains SynchedEntityData is used.
        for (String name : new String[]{"getEntityData", "m_20088_"}) {
            try {
                Method method = entity.getClass().getMethod(name);
                method.setAccessible(true);
                return method.invoke(entity);
            } catch (ReflectiveOperationException ignored) {
                // Try the next accessor.
            }
        }
        for (Method method : entity.getClass().getMethods()) {
            if (method.getParameterCount() == 0
                    && method.getReturnType().getName().contains("SynchedEntityData")) {
                try {
                    method.setAccessible(true);
                    return method.invoke(entity);
                } catch (ReflectiveOperationException ignored) {
                    // Keep searching.
                }
            }
        }
        return null;
    }

    /**
     * If no public setAnimation(String) exists, falls back to AdvancedRuntime.setField with the
     * animation and the "animationprocedure" name.
     */
    private static void invokeAnimation(Object entity, String animation) {
        try {
            entity.getClass().getMethod("setAnimation", String.class).invoke(entity, animation);
        } catch (ReflectiveOperationException ignored) {
            AdvancedRuntime.setField(entity, animation, "animationprocedure");
        }
    }

    /**
     * A NaN value passes through as NaN, because both Math.min and Math.max return NaN.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String oneDecimal(double value) {
        // Locale.ROOT keeps a dot as the decimal separator in log lines whatever the system
        // locale.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Each valid Diabolos in the level is ticked by the headbutt safety controller before the
     * attack duration controller.
     */
    static void tickDiabolosHeadbutts(Object level, Set<Object> diabolos, Set<Object> vehicles) {
        for (Object source : diabolos) {
            if (!validInLevel(source, level)) continue;
            DiabolosHeadbuttSafetyController.tick(source);
            DiabolosAttackDurationController.tick(source);
        }
    }
}
