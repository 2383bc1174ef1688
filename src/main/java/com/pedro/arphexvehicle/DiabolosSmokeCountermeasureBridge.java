/*
 * Tracks Genesis shots, Graviton shots and smoke decoys as they join a server level, and on each
 * level tick bends the path of any shot that passes near a decoy. At the start phase, if the
 * config allows it and no external countermeasure engine is active, each live shot is tested
 * against the decoys. A shot already carrying the persistent "avdp_lock_broken" flag keeps its
 * broken lock and is discarded once its neutralized lifetime has passed. A fresh shot within the
 * smoke radius has its lock broken and arms CountermeasureGhostDamageGuard. At the end phase,
 * removed entities are pruned from all three sets and surviving shots have their positions
 * recorded again.
 */
package com.pedro.arphexvehicle;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Diabolos smoke compatibility path.
 *
 * Tracks Genesis and Graviton shots together with the tank's smoke decoys and,
 * when a shot comes within the configured smoke radius of a decoy, breaks its
 * lock using the configured smoke deviation and arms
 * CountermeasureGhostDamageGuard for that projectile.
 */
@Mod.EventBusSubscriber(modid = "arphex_vehicle_damage_patch")
public final class DiabolosSmokeCountermeasureBridge {
    private static final Set<Object> GENESIS = ConcurrentHashMap.newKeySet();
    private static final Set<Object> GRAVITON = ConcurrentHashMap.newKeySet();
    private static final Set<Object> SMOKE = ConcurrentHashMap.newKeySet();
    /**
     * Holds log keys of the form "smoke:<id>" or "<label>:<id>". A message prints only when its
     * key's add succeeds, so each key logs once.
     */
    private static final Set<String> ANNOUNCED = ConcurrentHashMap.newKeySet();

    private DiabolosSmokeCountermeasureBridge() {
    }

    /**
     * Classifies a joining server-side entity. The checks run in order Genesis, Graviton, smoke,
     * and the first match returns, so an entity matching more than one is stored only in the first
     * matching set.
     */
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

        if (ReflectionBridge.isGenesisShot(entity)) {
            GENESIS.add(entity);
            // Records a starting position at join, so the shot has a remembered position before
            // its first start-phase check.
            ReflectionBridge.rememberPosition(entity);
            return;
        }

        if (ReflectionBridge.isGravitonShot(entity)) {
            GRAVITON.add(entity);
            ReflectionBridge.rememberPosition(entity);
            return;
        }

        if (ReflectionBridge.isSmokeDecoy(entity)) {
            SMOKE.add(entity);
            String id = ReflectionBridge.entityId(entity);
            if (ANNOUNCED.add("smoke:" + id)) {
                System.out.println("[ArPhEx Vehicle Damage Patch] TANK SMOKE REGISTERED 2.9.15: "
                        + id + "; the original smoke radius and deviation values will be reused for Diabolos projectiles.");
            }
        }
    }

    /**
     * LOWEST priority runs this after other subscribers. Both tick phases arrive here: the start
     * phase does the detection, and the end phase does the bookkeeping.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event == null) {
            return;
        }

        Object level = ReflectionBridge.eventLevel(event);
        if (!ReflectionBridge.isLogicalServerLevel(level)) {
            return;
        }

        if (ReflectionBridge.isStartPhase(event)) {
            VehiclePatchConfig config = VehiclePatchConfig.get();
            // This early return covers only the start-phase work. The end-phase pruning below
            // still runs when the feature is off.
            if (!config.enabled
                    || !config.smokeBreaksChronoHoming
                    || ReflectionBridge.externalCountermeasureEngineActive()) {
                return;
            }

            // Genesis shots are handled before Graviton shots, and both are tested against the
            // same SMOKE set.
            process(GENESIS, level, config, "SMOKE COUNTERMEASURE / GENESIS SHOT");
            process(GRAVITON, level, config, "SMOKE COUNTERMEASURE / GRAVITON SHOT");
            return;
        }

        if (ReflectionBridge.isEndPhase(event)) {
            // Pruning comes before remember(), so positions are recorded only for entities still
            // present.
            cleanup(GENESIS);
            cleanup(GRAVITON);
            cleanup(SMOKE);
            remember(GENESIS, level);
            remember(GRAVITON, level);
        }
    }

    /**
     * Returns at once when there are no shots or no decoys. In that case even already-broken shots
     * are neither maintained nor discarded this tick. It iterates over a copy, so join events that
     * add to the set do not disturb the loop.
     */
    private static void process(Set<Object> projectiles,
                                Object level,
                                VehiclePatchConfig config,
                                String label) {
        if (projectiles.isEmpty() || SMOKE.isEmpty()) {
            return;
        }

        for (Object projectile : new ArrayList<>(projectiles)) {
            if (projectile == null
                    || ReflectionBridge.isRemoved(projectile)
                    || !ReflectionBridge.belongsToLevel(projectile, level)) {
                continue;
            }

            if (ReflectionBridge.persistentBoolean(projectile, "avdp_lock_broken")) {
                // Keep the broken lock applied every tick and discard the projectile
                // once its neutralized lifetime has run out.
                ReflectionBridge.maintainBrokenProjectileLock(projectile);
                // A missing tick reads as Long.MIN_VALUE/4. The check against Long.MIN_VALUE/8
                // rejects that default, so a shot with no stored tick is never discarded here.
                // Example: neutralized at tick 100 with a lifetime of 40, the shot is discarded
                // when tickCount reaches 140.
                long neutralizedTick = ReflectionBridge.persistentLong(projectile, "avdp_neutralized_tick", Long.MIN_VALUE / 4L);
                long ticksSince = ReflectionBridge.tickCount(projectile) - neutralizedTick;
                if (neutralizedTick > Long.MIN_VALUE / 8L
                        && ticksSince >= config.neutralizedProjectileLifetimeTicks) {
                    ReflectionBridge.discard(projectile);
                }
                continue;
            }

            // The shot reacts to the first decoy found in range, not necessarily the nearest one.
            Object decoy = findNearbySmoke(projectile, level, config.smokeCountermeasureRadius);
            if (decoy == null) {
                continue;
            }

            // If the lock cannot be broken, no guard is armed and nothing is logged. The shot is
            // tested again on the next tick.
            if (!ReflectionBridge.breakProjectileLock(projectile, config.smokeDeviationDegrees)) {
                continue;
            }

            // Arm the ghost-impact guard for this projectile.
            CountermeasureGhostDamageGuard.neutralizedNow(level, projectile);

            String projectileId = ReflectionBridge.entityId(projectile);
            String announceKey = label + ":" + projectileId;
            // Prints the first time each label and projectile pair activates, or on every
            // activation when debugLogging is set.
            if (ANNOUNCED.add(announceKey) || config.debugLogging) {
                System.out.println("[ArPhEx Vehicle Damage Patch] " + label + " ACTIVE: projectile="
                        + projectileId
                        + ", decoy=" + ReflectionBridge.entityId(decoy)
                        + ", proximityRadius=" + twoDecimals(config.smokeCountermeasureRadius)
                        + ", deflection=" + twoDecimals(config.smokeDeviationDegrees) + "deg; copied from the working ChronoShot smoke route.");
            }
        }
    }

    /**
     * Scans decoys in set iteration order and returns the first live decoy in this level whose
     * swept distance is within the radius, inclusive. Non-finite distances are skipped, so NaN or
     * infinity never counts as in range.
     */
    private static Object findNearbySmoke(Object projectile, Object level, double radius) {
        for (Object decoy : new ArrayList<>(SMOKE)) {
            if (decoy == null
                    || ReflectionBridge.isRemoved(decoy)
                    || !ReflectionBridge.belongsToLevel(decoy, level)) {
                continue;
            }

            double distance = ReflectionBridge.sweptDistanceTo(projectile, decoy, true);
            if (!Double.isFinite(distance)) {
                continue;
            }
            if (distance <= radius) {
                return decoy;
            }
        }
        return null;
    }

    private static void remember(Set<Object> projectiles, Object level) {
        for (Object projectile : new ArrayList<>(projectiles)) {
            if (projectile != null
                    && !ReflectionBridge.isRemoved(projectile)
                    && ReflectionBridge.belongsToLevel(projectile, level)) {
                ReflectionBridge.rememberPosition(projectile);
            }
        }
    }

    private static void cleanup(Set<Object> items) {
        // Null entries and entities reported as removed are dropped.
        items.removeIf(item -> item == null || ReflectionBridge.isRemoved(item));
    }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the server locale is; for example, 2.5
     * becomes "2.50".
     */
    private static String twoDecimals(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
