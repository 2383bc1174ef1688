/*
 * Tracks server-side players, vehicles and certain projectiles as they join a level. When a
 * tracked projectile is flagged as neutralized, it holds the targeted vehicle's health at a floor
 * and makes nearby players immune to damage for twelve ticks. Each server level keeps its own tick
 * counter in LEVEL_CLOCK, which advances at the end of that level's tick, and floors and safety
 * windows are stored as absolute ticks on that counter. onLevelTick drives the flow: it prunes
 * removed entities, hands newly flagged projectiles to neutralizedNow, raises vehicle health back
 * to its floor and expires old entries. The three damage handlers then read SAFE_UNTIL through
 * shouldBlock.
 */
package com.pedro.arphexvehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "arphex_vehicle_damage_patch")
public final class CountermeasureGhostDamageGuard {
    /**
     * Persistent flag key that neutralizedNow sets on a projectile; onLevelTick skips projectiles
     * that carry it, so each is handled once.
     */
    private static final String PROCESSED = "avdp_298_hard_neutralized";
    private static final int GRACE_TICKS = 4;
    /**
     * One radius serves two purposes: it bounds the fallback search for the nearest vehicle, and
     * it limits which players near the projectile get shielded.
     */
    private static final double FALLBACK_RADIUS = 42.0D;

    private static final Set<Object> YELLOW_PROJECTILES = ConcurrentHashMap.newKeySet();
    private static final Set<Object> PLAYERS = ConcurrentHashMap.newKeySet();
    private static final Set<Object> VEHICLES = ConcurrentHashMap.newKeySet();
    /**
     * Identity maps keyed by entity objects compare keys by reference. Each iteration and each
     * read-then-write runs inside an explicit synchronized block on the map, not just the
     * wrapper's per-call locking.
     */
    private static final Map<Object, Long> SAFE_UNTIL = Collections.synchronizedMap(new IdentityHashMap<Object, Long>());
    private static final Map<Object, VehicleFloor> VEHICLE_FLOORS = Collections.synchronizedMap(new IdentityHashMap<Object, VehicleFloor>());
    /**
     * Per-level tick count; a level not yet present reads as 0.
     */
    private static final Map<Object, Long> LEVEL_CLOCK = Collections.synchronizedMap(new IdentityHashMap<Object, Long>());
    /**
     * Set on the first neutralization so the console banner prints once.
     */
    private static volatile boolean announced;

    private CountermeasureGhostDamageGuard() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event == null) {
            return;
        }
        Object entity = ReflectionBridge.eventEntity(event);
        Object level = ReflectionBridge.eventLevel(event);
        // Only entities joining a logical server level are tracked.
        if (entity == null || !ReflectionBridge.isLogicalServerLevel(level)) {
            return;
        }
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        String entityId = ReflectionBridge.entityId(entity).toLowerCase(Locale.ROOT);
        // Players are recognised by lower-cased class name: a class named ServerPlayer matches
        // both tests, and any name ending in "player" matches the second.
        if (className.contains("serverplayer") || className.endsWith("player")) {
            PLAYERS.add(entity);
        }
        if (ReflectionBridge.isSbwVehicle(entity)) {
            VEHICLES.add(entity);
        }
        // A projectile qualifies by the bridge's type check or by its lower-cased id containing
        // either substring.
        if (ReflectionBridge.isGravitonShot(entity) || entityId.contains("graviton_shot") || entityId.contains("homing_spark")) {
            YELLOW_PROJECTILES.add(entity);
        }
    }

    /**
     * Marks a neutralized yellow projectile as processed, installs a 12-tick health floor on the
     * vehicle it targets and shields nearby players for the same window.
     */
    public static void neutralizedNow(Object level, Object entity) {
        if (entity == null) {
            return;
        }
        if (level == null) {
            level = ReflectionBridge.level(entity);
        }
        if (level == null) {
            return;
        }
        // Reads this level's current clock without advancing it. With clock 100 the window end is
        // 112, and because onLevelTick drops entries only when untilTick < tick, the floor is
        // still enforced at tick 112 and removed at tick 113.
        long clock;
        synchronized (LEVEL_CLOCK) {
            clock = LEVEL_CLOCK.getOrDefault(level, Long.valueOf(0L)).longValue();
        }
        // Marks the projectile processed and clears two of the source flags; "avdp_lock_broken" is
        // left as is, and PROCESSED alone stops re-processing.
        ReflectionBridge.putPersistentBoolean(entity, PROCESSED, true);
        ReflectionBridge.putPersistentBoolean(entity, "avdp_countermeasure_neutralized", false);
        ReflectionBridge.putPersistentBoolean(entity, "bpp_neutralized", false);
        Object vehicle = resolveTargetVehicle(level, entity);
        if (vehicle != null) {
            float vehicleHealth = ReflectionBridge.vehicleHealth(vehicle);
            // Only finite, positive health becomes a floor.
            if (Float.isFinite(vehicleHealth) && vehicleHealth > 0.0F) {
                synchronized (VEHICLE_FLOORS) {
                    VehicleFloor floor = VEHICLE_FLOORS.get(vehicle);
                    // Merges with any existing floor, keeping the higher health and the later end.
                    // Example: old floor 30 until 110, current health 25 at clock 100, giving
                    // floor 30 until 112.
                    float floorHealth = floor == null ? vehicleHealth : Math.max(floor.floorHealth, vehicleHealth);
                    long untilTick = Math.max(floor == null ? 0L : floor.untilTick, clock + 12L);
                    VEHICLE_FLOORS.put(vehicle, new VehicleFloor(floorHealth, untilTick));
                }
            }
        }
        // Runs even when no vehicle was found; players are then chosen by distance to the
        // projectile alone.
        protectNearbyPlayers(level, entity, vehicle, clock + 12L);
        YELLOW_PROJECTILES.remove(entity);
        if (!announced) {
            announced = true;
            System.out.println("[ArPhEx Vehicle Damage Patch] YELLOW-PROJECTILE DIVERSION GUARD 2.9.13 ACTIVE: visible "
                + "flare/smoke deflection preserved plus a 12-tick target-vehicle health floor; "
                + "Genesis is connected by the 2.9.13 ghost-damage bridge.");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Acting only in the end phase advances each level's counter once per tick.
        if (event == null || !ReflectionBridge.isEndPhase(event)) {
            return;
        }
        Object level = ReflectionBridge.eventLevel(event);
        if (!ReflectionBridge.isLogicalServerLevel(level)) {
            return;
        }
        long tick;
        synchronized (LEVEL_CLOCK) {
            // The first counted tick for a level is 1.
            tick = LEVEL_CLOCK.getOrDefault(level, Long.valueOf(0L)).longValue() + 1L;
            LEVEL_CLOCK.put(level, Long.valueOf(tick));
        }

        PLAYERS.removeIf(player -> player == null || ReflectionBridge.isRemoved(player));
        VEHICLES.removeIf(vehicle -> vehicle == null || ReflectionBridge.isRemoved(vehicle));

        // Process tracked projectiles that another handler has flagged as neutralized, each when
        // its own level ticks.
        for (Object projectile : new ArrayList<Object>(YELLOW_PROJECTILES)) {
            if (projectile == null) {
                YELLOW_PROJECTILES.remove(projectile);
                continue;
            }
            boolean neutralized = ReflectionBridge.persistentBoolean(projectile, "avdp_countermeasure_neutralized")
                || ReflectionBridge.persistentBoolean(projectile, "bpp_neutralized")
                || ReflectionBridge.persistentBoolean(projectile, "avdp_lock_broken");
            // The set is shared across levels while this event fires per level, so a projectile is
            // processed only when its own level ticks and therefore uses that level's clock.
            if (neutralized && !ReflectionBridge.persistentBoolean(projectile, PROCESSED)
                && ReflectionBridge.belongsToLevel(projectile, level)) {
                neutralizedNow(level, projectile);
            }
            if (ReflectionBridge.isRemoved(projectile)) {
                YELLOW_PROJECTILES.remove(projectile);
            }
        }

        synchronized (VEHICLE_FLOORS) {
            Iterator<Map.Entry<Object, VehicleFloor>> iterator = VEHICLE_FLOORS.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Object, VehicleFloor> entry = iterator.next();
                Object key = entry.getKey();
                VehicleFloor value = entry.getValue();
                // Expired or removed entries are dropped whichever level is ticking, but health is
                // restored only for vehicles in this level.
                if (key == null || ReflectionBridge.isRemoved(key) || value.untilTick < tick) {
                    iterator.remove();
                    continue;
                }
                if (!ReflectionBridge.belongsToLevel(key, level)) {
                    continue;
                }
                float vehicleHealth = ReflectionBridge.vehicleHealth(key);
                // The 0.001 margin skips rewrites for tiny float differences, and health at 0 or
                // non-finite is never restored. Floor 30 with health 29.9995 is left alone; with
                // health 29 it is set back to 30.
                if (Float.isFinite(vehicleHealth) && vehicleHealth > 0.0F && vehicleHealth + 0.001F < value.floorHealth) {
                    ReflectionBridge.setVehicleHealth(key, value.floorHealth);
                }
            }
        }

        // Safety windows ending before the current tick are discarded, matching the inclusive test
        // in shouldBlock.
        synchronized (SAFE_UNTIL) {
            SAFE_UNTIL.entrySet().removeIf(mapEntry ->
                mapEntry.getKey() == null
                    || ReflectionBridge.isRemoved(mapEntry.getKey())
                    || mapEntry.getValue().longValue() < tick
            );
        }
    }

    /**
     * receiveCanceled lets this run even when an earlier handler cancelled the event; a shielded
     * entity's attack event is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event != null && shouldBlock(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event != null && shouldBlock(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Here the amount is set to zero rather than the event being cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event != null && shouldBlock(event.getEntity())) {
            event.setAmount(0.0F);
        }
    }

    /**
     * Follows projectile owner, then the owner's mob target, then that target's root vehicle. If
     * the target has no root vehicle but is itself a vehicle, the target is used.
     */
    private static Object resolveTargetVehicle(Object level, Object entity) {
        Object owner = ReflectionBridge.projectileOwner(entity);
        Object target = ReflectionBridge.mobTarget(owner);
        Object targetVehicle = ReflectionBridge.rootVehicle(target);
        if (targetVehicle == null && ReflectionBridge.isSbwVehicle(target)) {
            targetVehicle = target;
        }
        if (validVehicle(level, targetVehicle)) {
            return targetVehicle;
        }

        // Without a usable owner target, fall back to the nearest tracked vehicle within range.
        Object nearest = null;
        // Starting at the radius means only vehicles within 42 qualify. Because the test is <=, a
        // later vehicle at an equal distance replaces an earlier one.
        double nearestDistance = FALLBACK_RADIUS;
        for (Object vehicle : new ArrayList<Object>(VEHICLES)) {
            if (!validVehicle(level, vehicle)) {
                continue;
            }
            double distance = ReflectionBridge.distance(entity, vehicle);
            if (Double.isFinite(distance) && distance <= nearestDistance) {
                nearest = vehicle;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * A vehicle counts only if it is non-null, not removed, passes the vehicle type check and is
     * in the given level.
     */
    private static boolean validVehicle(Object level, Object vehicle) {
        return vehicle != null
            && !ReflectionBridge.isRemoved(vehicle)
            && ReflectionBridge.isSbwVehicle(vehicle)
            && ReflectionBridge.belongsToLevel(vehicle, level);
    }

    /**
     * A player whose root vehicle is the chosen vehicle is shielded at any distance. Other players
     * must be within the radius of the projectile. An existing window is only ever extended, never
     * shortened.
     */
    private static void protectNearbyPlayers(Object level, Object entity, Object vehicle, long untilTick) {
        for (Object player : new ArrayList<Object>(PLAYERS)) {
            if (!ReflectionBridge.belongsToLevel(player, level)) {
                continue;
            }
            Object root = ReflectionBridge.rootVehicle(player);
            boolean sameVehicle = vehicle != null && root == vehicle;
            double distance = ReflectionBridge.distance(entity, player);
            if (!sameVehicle && (!Double.isFinite(distance) || distance > FALLBACK_RADIUS)) {
                continue;
            }
            synchronized (SAFE_UNTIL) {
                SAFE_UNTIL.put(player, Long.valueOf(Math.max(SAFE_UNTIL.getOrDefault(player, Long.valueOf(0L)).longValue(), untilTick)));
            }
        }
    }

    /**
     * Compares against the clock of the entity's own level, inclusively: with a window ending at
     * 112, damage is blocked through clock 112. An entity absent from SAFE_UNTIL is never blocked.
     */
    private static boolean shouldBlock(Object entity) {
        if (entity == null) {
            return false;
        }
        Object level = ReflectionBridge.level(entity);
        long clock;
        synchronized (LEVEL_CLOCK) {
            clock = LEVEL_CLOCK.getOrDefault(level, Long.valueOf(0L)).longValue();
        }
        synchronized (SAFE_UNTIL) {
            Long until = SAFE_UNTIL.get(entity);
            return until != null && until.longValue() >= clock;
        }
    }

    /**
     * Immutable pair of floor health and last enforced tick; neutralizedNow replaces the entry
     * rather than mutating it.
     */
    private static final class VehicleFloor {
        final float floorHealth;
        final long untilTick;

        VehicleFloor(float floorHealth, long untilTick) {
            this.floorHealth = floorHealth;
            this.untilTick = untilTick;
        }
    }
}
