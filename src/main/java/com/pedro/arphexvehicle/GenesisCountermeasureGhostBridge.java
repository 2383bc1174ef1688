/*
 * Keeps a pre-tick health snapshot of the vehicle each tracked Genesis shot is aimed at, so damage
 * landing in the same tick a shot is neutralized can be undone. Genesis shots and vehicles are
 * collected as they join a server level. At each non-end tick phase, each live shot's target
 * vehicle is resolved and its health stored under the shot in two identity maps. At tick end, and
 * again when a Genesis projectile impacts, a shot carrying a soft neutralization marker but not
 * the hard marker has its vehicle's health raised back to the snapshot before
 * CountermeasureGhostDamageGuard is armed.
 */
package com.pedro.arphexvehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Genesis-only countermeasure ghost-damage guard.
 *
 * Remembers the target vehicle's health before each server tick for every
 * tracked Genesis shot.  Once a shot carries a neutralization marker, that
 * baseline health is restored and CountermeasureGhostDamageGuard is armed for
 * the projectile.
 */
@Mod.EventBusSubscriber(modid = "arphex_vehicle_damage_patch")
public final class GenesisCountermeasureGhostBridge {
    /**
     * Shots are tracked in an equals-based set, while their baselines are keyed by identity.
     */
    private static final Set<Object> GENESIS = ConcurrentHashMap.newKeySet();
    private static final Set<Object> VEHICLES = ConcurrentHashMap.newKeySet();
    /**
     * BASELINE_VEHICLE and BASELINE_HEALTH are always written together in captureBaseline and
     * removed together in forget.
     */
    private static final Map<Object, Object> BASELINE_VEHICLE =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<Object, Float> BASELINE_HEALTH =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private static volatile boolean announced;
    private static volatile boolean restoredAnnounced;

    private GenesisCountermeasureGhostBridge() {
    }

    /**
     * An entity matching both checks is added to both sets. A baseline is captured at join, so a
     * shot neutralized before its first tick still has a snapshot.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event == null) {
            return;
        }

        Entity eventEntity = event.getEntity();
        Level eventLevel = event.getLevel();
        if (eventEntity == null || !ReflectionBridge.isLogicalServerLevel(eventLevel)) {
            return;
        }

        if (ReflectionBridge.isSbwVehicle(eventEntity)) {
            VEHICLES.add(eventEntity);
        }
        if (isGenesis(eventEntity)) {
            GENESIS.add(eventEntity);
            captureBaseline(eventLevel, eventEntity);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event == null) {
            return;
        }

        Object level = ReflectionBridge.eventLevel(event);
        if (!ReflectionBridge.isLogicalServerLevel(level)) {
            return;
        }

        // Every phase other than the end phase refreshes the snapshots, so the baseline is the
        // health as it stood before this tick's damage.
        if (!ReflectionBridge.isEndPhase(event)) {
            captureBaselines(level);
            return;
        }

        // activateIfNeutralized runs before forget, so a shot removed during this tick still gets
        // a restore. Shots in another level are left to that level's tick.
        for (Object shot : new ArrayList<>(GENESIS)) {
            if (shot == null || !ReflectionBridge.belongsToLevel(shot, level)) {
                continue;
            }
            activateIfNeutralized(level, shot);
            if (ReflectionBridge.isRemoved(shot)) {
                forget(shot);
            }
        }

        VEHICLES.removeIf(vehicle -> vehicle == null || ReflectionBridge.isRemoved(vehicle));
    }

    /**
     * HIGHEST priority with receiveCanceled runs this before other handlers and even after another
     * handler has cancelled the impact. The projectile's own level is used.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (event == null) {
            return;
        }

        Object projectile = ReflectionBridge.projectileFromEvent(event);
        if (!isGenesis(projectile)) {
            return;
        }

        // Recheck the neutralization markers on impact as well as at tick end.
        activateIfNeutralized(ReflectionBridge.level(projectile), projectile);
    }

    private static void captureBaselines(Object level) {
        for (Object shot : new ArrayList<>(GENESIS)) {
            if (shot == null) {
                continue;
            }
            if (ReflectionBridge.isRemoved(shot)) {
                forget(shot);
                continue;
            }
            if (ReflectionBridge.belongsToLevel(shot, level)) {
                captureBaseline(level, shot);
            }
        }
    }

    /**
     * Leaves the previous snapshot in place when no vehicle resolves or its health is non-finite
     * or zero or below, so a zero baseline is never stored.
     */
    private static void captureBaseline(Object level, Object shot) {
        if (level == null || shot == null) {
            return;
        }

        Object vehicle = resolveTargetVehicle(level, shot);
        if (vehicle == null) {
            return;
        }

        float health = ReflectionBridge.vehicleHealth(vehicle);
        if (!Float.isFinite(health) || health <= 0.0F) {
            return;
        }

        BASELINE_VEHICLE.put(shot, vehicle);
        BASELINE_HEALTH.put(shot, health);
    }

    private static void activateIfNeutralized(Object level, Object shot) {
        if (shot == null || level == null) {
            return;
        }

        boolean neutralized = ReflectionBridge.persistentBoolean(shot, "avdp_lock_broken")
                || ReflectionBridge.persistentBoolean(shot, "avdp_countermeasure_neutralized")
                || ReflectionBridge.persistentBoolean(shot, "bpp_neutralized");
        boolean hardNeutralized = ReflectionBridge.persistentBoolean(shot, "avdp_298_hard_neutralized");
        // A shot with the hard marker is skipped here entirely: no restore and no guard. While a
        // soft marker stays set, this repeats on every end tick.
        if (!neutralized || hardNeutralized) {
            return;
        }

        // Restore the last pre-tick health snapshot before arming the guard.
        restorePreGuardBaseline(shot);

        CountermeasureGhostDamageGuard.neutralizedNow(level, shot);

        if (!announced) {
            announced = true;
            System.out.println("[ArPhEx Vehicle Damage Patch] GENESIS GHOST-DAMAGE GUARD 2.9.15 ACTIVE: the pre-tick target health baseline is restored before the proven 12-tick vehicle floor starts, and impact is rechecked independently.");
        }
    }

    private static void restorePreGuardBaseline(Object shot) {
        Object vehicle = BASELINE_VEHICLE.get(shot);
        Float baseline = BASELINE_HEALTH.get(shot);

        if (vehicle == null || baseline == null || !Float.isFinite(baseline) || baseline <= 0.0F) {
            return;
        }

        float current = ReflectionBridge.vehicleHealth(vehicle);
        // Health is only ever raised, never lowered, with a 0.001 tolerance. Baseline 100 with
        // current 99.9995 is left alone, while current 80 is set back to 100.
        if (!Float.isFinite(current) || current + 0.001F >= baseline) {
            return;
        }

        if (ReflectionBridge.setVehicleHealth(vehicle, baseline) && !restoredAnnounced) {
            restoredAnnounced = true;
            System.out.println("[ArPhEx Vehicle Damage Patch] GENESIS SAME-TICK GHOST DAMAGE RESTORED 2.9.15: target health was returned to its pre-projectile-tick baseline before the long guard was established.");
        }
    }

    /**
     * Prefers the root vehicle of the owner's mob target, or the target itself if it is a vehicle
     * with no root. Otherwise it picks the nearest live tracked vehicle within 42 blocks
     * inclusive; because of <=, a later candidate at an equal distance replaces an earlier one.
     */
    private static Object resolveTargetVehicle(Object level, Object shot) {
        Object target = ReflectionBridge.mobTarget(ReflectionBridge.projectileOwner(shot));
        Object vehicle = ReflectionBridge.rootVehicle(target);
        if (vehicle == null && ReflectionBridge.isSbwVehicle(target)) {
            vehicle = target;
        }
        if (validVehicle(level, vehicle)) {
            return vehicle;
        }

        Object nearest = null;
        double bestDistance = 42.0D;
        for (Object candidate : new ArrayList<>(VEHICLES)) {
            if (!validVehicle(level, candidate)) {
                continue;
            }
            double distance = ReflectionBridge.distance(shot, candidate);
            if (Double.isFinite(distance) && distance <= bestDistance) {
                bestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    private static boolean validVehicle(Object level, Object vehicle) {
        return vehicle != null
                && !ReflectionBridge.isRemoved(vehicle)
                && ReflectionBridge.isSbwVehicle(vehicle)
                && ReflectionBridge.belongsToLevel(vehicle, level);
    }

    private static void forget(Object shot) {
        GENESIS.remove(shot);
        BASELINE_VEHICLE.remove(shot);
        BASELINE_HEALTH.remove(shot);
    }

    /**
     * Falls back to a case-insensitive match of "genesis_shot" in the entity id when the direct
     * check fails.
     */
    private static boolean isGenesis(Object entity) {
        if (entity == null) {
            return false;
        }

        if (ReflectionBridge.isGenesisShot(entity)) {
            return true;
        }

        String id = ReflectionBridge.entityId(entity).toLowerCase(Locale.ROOT);
        return id.contains("genesis_shot");
    }
}
