/*
 * Fills two concurrent sets from server-side join events and prunes removed entities after each
 * tick pass that gets past the config checks. It pulls tracked vehicles in range toward each
 * sphere in the ticking level whose black-hole flag and rarity permission are set. Both sets are
 * iterated through snapshot copies, so later additions do not disturb the loops. A status line is
 * logged at most once per 40 of a sphere's ticks.
 */
package com.pedro.arphexvehicle;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Supplemental vehicle pull toward Diabolos' black-hole sphere.
 *
 * <p>Tracks spheres and SBW vehicles that join a server level and, at LOWEST
 * priority on the end of each level tick, pulls nearby vehicles toward every
 * qualifying black-hole sphere with a force scaled by sphere size, distance and
 * vehicle type.</p>
 */
@Mod.EventBusSubscriber(modid = "arphex_vehicle_damage_patch")
public final class BlackHolePullTuningBridge {
    private static final String SPHERE_CLASS = "net.arphex.entity.SphereAnimEntity";
    /**
     * Holds entities from any server level; the level match happens at tick time in valid.
     */
    private static final Set<Object> SPHERES = ConcurrentHashMap.newKeySet();
    private static final Set<Object> VEHICLES = ConcurrentHashMap.newKeySet();

    private BlackHolePullTuningBridge() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event == null) {
            return;
        }
        Object entity = ReflectionBridge.eventEntity(event);
        Object level = ReflectionBridge.eventLevel(event);
        if (entity == null || !ReflectionBridge.isLogicalServerLevel(level)) {
            return;
        }
        if (ReflectionBridge.isSphereAnim(entity)) {
            SPHERES.add(entity);
        }
        if (ReflectionBridge.isSbwVehicle(entity)) {
            VEHICLES.add(entity);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event == null || !ReflectionBridge.isEndPhase(event)) {
            return;
        }
        Object level = ReflectionBridge.eventLevel(event);
        if (!ReflectionBridge.isLogicalServerLevel(level)) {
            return;
        }
        VehiclePatchConfig config = VehiclePatchConfig.get();
        if (!config.enabled || !config.blackHolePullEnabled) {
            return;
        }

        for (Object sphere : new ArrayList<>(SPHERES)) {
            if (!valid(sphere, level)
                    || !ReflectionBridge.syncedBoolean(
                    sphere,
                    SPHERE_CLASS,
                    "DATA_black_hole"
            )) {
                continue;
            }
            if (!ReflectionBridge.persistentBoolean(
                    sphere,
                    "avdp_black_hole_rarity_allowed"
            )) {
                continue;
            }
            applySupplement(sphere, level, config);
        }
        SPHERES.removeIf(entity -> entity == null || ReflectionBridge.isRemoved(entity));
        VEHICLES.removeIf(entity -> entity == null || ReflectionBridge.isRemoved(entity));
    }

    private static void applySupplement(
            Object sphere,
            Object level,
            VehiclePatchConfig config
    ) {
        int size = ReflectionBridge.syncedInt(sphere, SPHERE_CLASS, "DATA_sphere_size");
        int max = ReflectionBridge.syncedInt(sphere, SPHERE_CLASS, "DATA_max_size");
        // Growth fraction size/max, clamped to 0 to 1, with 0.2 when max is not positive;
        // smoothstep then eases it. For example, size 50 of 100 gives progress 0.5 and smooth 0.5.
        double progress = max > 0 ? clamp(size / (double) max, 0.0, 1.0) : 0.2;
        double smooth = progress * progress * (3.0 - 2.0 * progress);
        // Smooth 0.5 gives a 110-block radius and a base factor of 0.6, unless the configured
        // minimum strength factor is higher. A full-size sphere reaches 150 blocks and 1.0.
        double rarityRadius = 70.0 + 80.0 * smooth;
        double rarityForce = Math.max(config.blackHoleMinStrengthFactor, 0.20 + 0.80 * smooth);
        double configured = Math.max(0.0, config.blackHolePullStrength);
        // A zero or negative configured strength skips both the pull and the log for this sphere.
        if (configured <= 0.0) {
            return;
        }

        for (Object vehicle : new ArrayList<>(VEHICLES)) {
            if (!valid(vehicle, level)) {
                continue;
            }
            double distance = ReflectionBridge.distance(sphere, vehicle);
            // Vehicles within 1.5 blocks of the sphere, beyond the radius, or with an unusable
            // distance are skipped.
            if (!Double.isFinite(distance) || distance <= 1.5 || distance > rarityRadius) {
                continue;
            }
            double distanceWeight = clamp(1.0 - distance / rarityRadius, 0.0, 1.0);
            // Weight falls linearly toward 0.12 at the radius edge. For example, 55 blocks out of
            // 110 gives 0.5, which remaps to 0.56.
            distanceWeight = 0.12 + 0.88 * distanceWeight;

            double force;
            double vertical;
            // Air vehicles get the largest multiplier and vertical floor, tanks the smallest, and
            // others sit between; the configured vertical factor applies only above the floor.
            // With strength 1, mass factors 1, rarityForce 0.6 and weight 0.56, forces come to
            // about 1.85, 0.60 and 0.94.
            if (ReflectionBridge.isHelicopter(vehicle) || ReflectionBridge.isAircraft(vehicle)) {
                force = configured * 5.5 * config.blackHoleAirMassFactor
                        * rarityForce * distanceWeight;
                vertical = Math.max(0.58, config.blackHoleVerticalFactor);
            } else if (ReflectionBridge.isTank(vehicle)) {
                force = configured * 1.8 * config.blackHoleTankMassFactor
                        * rarityForce * distanceWeight;
                vertical = Math.max(0.14, config.blackHoleVerticalFactor);
            } else {
                force = configured * 2.8 * config.blackHoleGroundMassFactor
                        * rarityForce * distanceWeight;
                vertical = Math.max(0.24, config.blackHoleVerticalFactor);
            }
            ReflectionBridge.pullVehicleToward(vehicle, sphere, force, vertical);
        }

        int now = ReflectionBridge.tickCount(sphere);
        long last = ReflectionBridge.persistentLong(
                sphere,
                "avdp_2915_black_hole_log",
                -(1L << 61)
        );
        // The stored tick throttles the message to once per 40 sphere ticks. The very negative
        // default, or any negative stored value, makes the first call log.
        if (last < 0L || now - last >= 40L) {
            ReflectionBridge.putPersistentLong(sphere, "avdp_2915_black_hole_log", now);
            System.out.println(
                    "[ArPhEx Vehicle Damage Patch] DIABOLOS BLACK HOLE FORCE TUNING 2.9.15 ACTIVE: original attack timing/radius preserved; supplemental vehicle pull is aggressive but remains additive and escapable."
            );
        }
    }

    private static boolean valid(Object target, Object level) {
        // Also rejects entities from other levels, so each level tick pairs only spheres and
        // vehicles of that level.
        return target != null
                && !ReflectionBridge.isRemoved(target)
                && ReflectionBridge.belongsToLevel(target, level);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
