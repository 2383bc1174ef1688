/*
 * Keeps spider moth entities on the logical server from losing health through contact with tracked
 * vehicles, while other damage still lands. Join events fill the vehicle and moth sets. At the
 * start of each level tick every moth's health is snapshotted and its allowed-damage total is
 * reset. During the tick, the attack, hurt and damage listeners cancel or zero any hit that
 * shouldCancel classifies as contact, and recordAllowedDamage adds up the damage that got through.
 * At the end of the tick, a moth near a vehicle whose health fell below its snapshot minus that
 * total is raised back to that floor, so the start phase must run before the end phase.
 */
package com.pedro.arphexvehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "arphex_vehicle_damage_patch")
public final class SpiderMothCollisionImmunityEvents {
    /**
     * Vehicles and moths seen joining a server level; dead or removed members are pruned lazily by
     * the tick handler and the loops below.
     */
    private static final Set<Object> VEHICLES = ConcurrentHashMap.newKeySet();
    private static final Set<Object> MOTHS = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by object identity, not equals; holds each moth's health from the start of the current
     * tick and is the baseline for the end-of-tick floor.
     */
    private static final Map<Object, Float> START_HEALTH = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Sum of the damage that recordAllowedDamage let through to each moth during the current tick;
     * reset to 0 whenever a start-phase snapshot is taken.
     */
    private static final Map<Object, Float> ALLOWED_DAMAGE = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * One-shot flags so each console banner prints at most once per run; volatile because the
     * event listeners may run on different threads.
     */
    private static volatile boolean announced;
    private static volatile boolean floorAnnounced;

    private SpiderMothCollisionImmunityEvents() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event == null) {
            return;
        }
        Entity entity = event.getEntity();
        Level level = event.getLevel();
        // Client-side joins are ignored, so the sets only ever hold server-side entities.
        if (entity == null || !ReflectionBridge.isLogicalServerLevel(level)) {
            return;
        }
        if (ReflectionBridge.isSbwVehicle(entity)) {
            VEHICLES.add(entity);
        }
        if (isSpiderMoth(entity)) {
            MOTHS.add(entity);
        }
    }

    /**
     * LOWEST priority lets other tick listeners run first; the start phase takes the snapshot and
     * the end phase checks it, so the floor covers only damage taken within this one tick.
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
        if (ReflectionBridge.isEndPhase(event)) {
            enforceContactFloors(level);
            // Pruning runs after the floor check, so a moth removed during the tick is skipped
            // there by its own isRemoved test.
            VEHICLES.removeIf(entity -> entity == null || ReflectionBridge.isRemoved(entity));
            MOTHS.removeIf(entity -> entity == null || ReflectionBridge.isRemoved(entity));
        } else {
            captureStartHealth(level);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event == null) {
            return;
        }
        // The same test runs at attack, hurt and damage stages, so a contact hit is stopped even
        // if a later listener un-cancels an earlier stage.
        if (shouldCancel(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            announce();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event == null) {
            return;
        }
        if (shouldCancel(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            announce();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event == null) {
            return;
        }
        // The amount is set to 0 rather than canceled, so lower-priority listeners still receive
        // the event; recordAllowedDamage then drops it through its amount <= 0 check.
        if (shouldCancel(event.getEntity(), event.getSource())) {
            event.setAmount(0.0F);
            announce();
        }
    }

    /**
     * LOWEST priority sees the final amount after other listeners have changed it. This listener
     * records only damage that shouldCancel lets through, so it lowers the floor the end-of-tick
     * check enforces. Canceled damage never lands and is not received.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void recordAllowedDamage(LivingDamageEvent event) {
        if (event == null || !isSpiderMoth(event.getEntity())) {
            return;
        }
        float amount;
        try {
            amount = event.getAmount();
        } catch (Throwable ignored) {
            return;
        }
        if (!Float.isFinite(amount) || amount <= 0.0F) {
            return;
        }
        // Rechecked here because another listener may have raised a zeroed amount again; such
        // damage still counts as contact and must not lower the floor.
        if (shouldCancel(event.getEntity(), event.getSource())) {
            return;
        }
        synchronized (ALLOWED_DAMAGE) {
            // Merging under the map's lock keeps concurrent additions from losing each other, e.g.
            // hits of 2 and 1.5 in one tick give 3.5.
            ALLOWED_DAMAGE.merge(event.getEntity(), amount, Float::sum);
        }
    }

    private static void captureStartHealth(Object level) {
        // Iterating over a copy lets entries be removed from the concurrent set inside the loop.
        for (Object moth : new ArrayList<>(MOTHS)) {
            if (moth == null || ReflectionBridge.isRemoved(moth)) {
                MOTHS.remove(moth);
                START_HEALTH.remove(moth);
                ALLOWED_DAMAGE.remove(moth);
                continue;
            }
            if (!ReflectionBridge.belongsToLevel(moth, level)) {
                continue;
            }
            float health = ReflectionBridge.vehicleHealth(moth);
            // A moth with zero, negative or non-finite health gets no fresh snapshot, so any
            // earlier values for it stay in the maps.
            if (Float.isFinite(health) && health > 0.0F) {
                START_HEALTH.put(moth, health);
                ALLOWED_DAMAGE.put(moth, 0.0F);
            }
        }
    }

    private static void enforceContactFloors(Object level) {
        for (Object moth : new ArrayList<>(MOTHS)) {
            if (moth == null || ReflectionBridge.isRemoved(moth)) {
                MOTHS.remove(moth);
                START_HEALTH.remove(moth);
                ALLOWED_DAMAGE.remove(moth);
                continue;
            }
            if (!ReflectionBridge.belongsToLevel(moth, level)) {
                continue;
            }
            Float startHealth = START_HEALTH.get(moth);
            // Without a snapshot, or away from every vehicle, health loss is left alone; the floor
            // applies only while in contact.
            if (startHealth == null || !Float.isFinite(startHealth) || !touchingVehicle(moth)) {
                continue;
            }
            float allowed = Math.max(0.0F, ALLOWED_DAMAGE.getOrDefault(moth, 0.0F));
            // Example: start health 20 with 3 allowed gives a floor of 17; if health reads 12 it
            // is set back to 17.
            float floor = Math.max(0.0F, startHealth - allowed);
            float health = ReflectionBridge.vehicleHealth(moth);
            // The 0.001 tolerance ignores rounding, so a health of 16.9995 against a floor of 17
            // is not touched.
            if (Float.isFinite(health) && health >= 0.0F && health + 0.001F < floor) {
                if (ReflectionBridge.setVehicleHealth(moth, floor) && !floorAnnounced) {
                    floorAnnounced = true;
                    System.out.println("[ArPhEx Vehicle Damage Patch] SPIDER MOTH CONTACT HEALTH FLOOR 2.9.13 ACTIVE: unclassified health loss during real SBW vehicle/rotor contact was restored while legitimate final damage was preserved.");
                }
            }
        }
    }

    /**
     * Rules are checked in order, and the first match decides: named non-contact damage or a
     * projectile-like direct entity always passes, a vehicle as direct or causing entity is always
     * blocked, and the rest is blocked only while touching a vehicle.
     */
    private static boolean shouldCancel(Object entity, DamageSource source) {
        if (!isSpiderMoth(entity) || source == null) {
            return false;
        }
        Object direct = safeDirect(source);
        Object causing = safeCausing(source);
        String id = sourceId(source);

        // Keep combat and hazards fully useful: a player fighting the moth must still hurt it.
        if (isExplicitNonContactDamage(id) || isProjectileLike(direct)) {
            return false;
        }

        if (ReflectionBridge.isSbwVehicle(direct) || ReflectionBridge.isSbwVehicle(causing)) {
            return true;
        }

        // Damage from an entity riding an SBW vehicle counts as contact only while touching a vehicle.
        if (!isExplicitNonContactDamage(id)) {
            // Climbs from the attacker to the entity at the bottom of its riding stack, so a
            // passenger's hit is tested against the vehicle it rides.
            Object rootDirect = ReflectionBridge.rootVehicle(direct);
            Object rootCausing = ReflectionBridge.rootVehicle(causing);
            if (ReflectionBridge.isSbwVehicle(rootDirect) || ReflectionBridge.isSbwVehicle(rootCausing)) {
                return touchingVehicle(entity);
            }
        }
        // Reached only when no non-contact keyword matched, so an id such as "vehicle_explosion"
        // was already let through above.
        if (isContactLike(id)) {
            return touchingVehicle(entity);
        }
        if (direct == null && causing == null) {
            // Unattributed damage is blocked only while the moth touches a tracked vehicle.
            return touchingVehicle(entity);
        }
        return false;
    }

    private static boolean touchingVehicle(Object entity) {
        Object level = ReflectionBridge.level(entity);
        if (level == null) {
            return false;
        }
        // Returns true for the first vehicle in the same level that is within range; vehicles with
        // non-finite distances are skipped, not treated as touching.
        for (Object vehicle : new ArrayList<>(VEHICLES)) {
            if (vehicle == null || ReflectionBridge.isRemoved(vehicle)) {
                VEHICLES.remove(vehicle);
                continue;
            }
            if (!ReflectionBridge.belongsToLevel(vehicle, level)) {
                continue;
            }
            double horizontal = ReflectionBridge.horizontalDistance(entity, vehicle);
            double vertical = Math.abs(ReflectionBridge.verticalDifference(entity, vehicle));
            if (!Double.isFinite(horizontal) || !Double.isFinite(vertical)) {
                continue;
            }
            // Half-widths act as radii, with minimums so very small or zero-width entities still
            // get a usable contact zone.
            double mothRadius = Math.max(0.35, ReflectionBridge.entityWidth(entity) * 0.5);
            double vehicleRadius = Math.max(1.0, ReflectionBridge.entityWidth(vehicle) * 0.5);
            double vehicleHeight = Math.max(1.0, ReflectionBridge.entityHeight(vehicle));
            if (ReflectionBridge.isHelicopter(vehicle)) {
                // Helicopters get a larger zone to cover rotor reach: a vehicle 6 wide and 4 tall
                // gives a horizontal limit of max(7, 3 + 5) = 8 and a vertical limit of max(4.5, 3
                // + 2) = 5.
                double horizontalLimit = Math.max(7.0D, vehicleRadius + 5.0D);
                double verticalLimit = Math.max(4.5D, vehicleHeight * 0.75D + 2.0D);
                if (horizontal <= horizontalLimit && vertical <= verticalLimit) {
                    return true;
                }
                continue;
            }
            // Non-helicopter vehicles: the hull box plus a small margin.
            double horizontalLimit = Math.max(2.75D, mothRadius + vehicleRadius + 0.85D);
            // Example: a moth 1 wide and 1 tall beside a vehicle 3 wide and 2 tall gives a
            // horizontal limit of max(2.75, 0.5 + 1.5 + 0.85) = 2.85 and a vertical limit of
            // max(2.5, 1 + 0.5 + 0.75) = 2.5.
            double verticalLimit = Math.max(2.5D, vehicleHeight * 0.50D + ReflectionBridge.entityHeight(entity) * 0.50D + 0.75D);
            if (horizontal <= horizontalLimit && vertical <= verticalLimit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any throwable from the accessor becomes null, which sends the hit down the unattributed path
     * in shouldCancel.
     */
    private static Object safeDirect(DamageSource source) {
        try {
            return source.getDirectEntity();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object safeCausing(DamageSource source) {
        try {
            return source.getEntity();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds one lowercase text from the message id and the source's toString, so keywords can
     * match in either part.
     */
    private static String sourceId(DamageSource source) {
        StringBuilder builder = new StringBuilder();
        try {
            String msg = source.getMsgId();
            if (msg != null) {
                builder.append(msg).append(' ');
            }
        } catch (Throwable ignored) {
        }
        builder.append(String.valueOf(source));
        return builder.toString().toLowerCase(Locale.ROOT);
    }

    private static boolean isExplicitNonContactDamage(String id) {
        if (id == null) {
            return false;
        }
        // The first group names projectile, explosion, environmental and status damage; any match
        // lets the hit through.
        return containsAny(id,
                "projectile", "arrow", "bullet", "missile", "rocket", "shell", "grenade",
                "explosion", "explosive", "fire", "burn", "lava", "hot_floor", "lightning",
                "magic", "indirectmagic", "laser", "beam", "sonic", "wither", "poison",
                "fall", "drown", "freeze", "starve", "cactus", "sweet_berry", "stalagmite",
                "falling_block", "anvil", "dragon_breath", "out_of_world", "generic_kill", "void",
                // Keep intentional combat meaningful.
                "player", "mob", "melee", "thorns", "sting", "bite");
    }

    private static boolean isContactLike(String id) {
        return id != null && containsAny(id,
                "collision", "run_over", "runover", "crush", "rotor", "propeller", "vehicle",
                "ram", "impact", "cramming", "in_wall", "fly_into_wall");
    }

    private static boolean isProjectileLike(Object direct) {
        if (direct == null) {
            return false;
        }
        // Tests both the entity id and the class name, so a projectile is recognised even when its
        // damage id is generic.
        String text = (ReflectionBridge.entityId(direct) + ' ' + direct.getClass().getName()).toLowerCase(Locale.ROOT);
        return containsAny(text, "projectile", "bullet", "missile", "rocket", "shell", "grenade", "bomb", "arrow", "shot", "laser", "beam");
    }

    private static boolean containsAny(String text, String... values) {
        for (String value : values) {
            if (text.contains(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSpiderMoth(Object entity) {
        if (entity == null) {
            return false;
        }
        // Matches the registry id first and falls back to the class name, case-insensitively.
        if ("arphex:spider_moth".equals(ReflectionBridge.entityId(entity))) {
            return true;
        }
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return className.equals("net.arphex.entity.spidermothentity") || className.endsWith(".spidermothentity");
    }

    private static void announce() {
        // The flag is checked and set without a lock, so two threads racing here could each print
        // once.
        if (!announced) {
            announced = true;
            System.out.println("[ArPhEx Vehicle Damage Patch] SPIDER MOTH CONTACT IMMUNITY 2.9.13 ACTIVE: real SBW hull/rotor contact canceled; projectile, explosion, melee and environmental damage remain enabled.");
        }
    }
}
