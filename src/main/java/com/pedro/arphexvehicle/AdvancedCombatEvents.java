/*
 * Sorts server-side entities into static concurrent sets by kind as they join any level. At the
 * end of each server level tick, it prunes removed entries and passes the sets to the combat
 * controllers in a fixed order. The sets are shared by every level, so each controller also
 * receives the ticking level. Both handlers run at lowest priority, after other listeners of the
 * same events.
 */
package com.pedro.arphexvehicle;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = ArPhExVehicleDamagePatch.MOD_ID)
public final class AdvancedCombatEvents {
    /**
     * Concurrent key sets let cleanup call removeIf while other code may be reading them; an
     * entity stays until it reports itself removed.
     */
    private static final Set<Object> ARACHNOIDS = ConcurrentHashMap.newKeySet();
    private static final Set<Object> DIABOLOS = ConcurrentHashMap.newKeySet();
    private static final Set<Object> HELICOPTERS = ConcurrentHashMap.newKeySet();
    private static final Set<Object> TANKS = ConcurrentHashMap.newKeySet();
    private static final Set<Object> VEHICLES = ConcurrentHashMap.newKeySet();
    private static final Set<Object> BLACK_HOLES = ConcurrentHashMap.newKeySet();
    private static final Set<Object> SMOKE_DECOYS = ConcurrentHashMap.newKeySet();
    private static final Set<Object> GRAVITON_SHOTS = ConcurrentHashMap.newKeySet();
    private AdvancedCombatEvents() {}
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        Object entity = ReflectionBridge.eventEntity(event);
        Object level = ReflectionBridge.eventLevel(event);
        // Null entities and client-side joins are ignored, so the sets only receive server
        // entities.
        if (entity == null || !ReflectionBridge.isLogicalServerLevel(level)) return;
        String id = ReflectionBridge.entityId(entity);
        // The checks are independent, so one entity can sit in several sets, such as a vehicle
        // that is also a helicopter or tank.
        if ("arphex:arachnoid_trisector".equals(id)) ARACHNOIDS.add(entity);
        if ("arphex:diabolos_decimator".equals(id)) DIABOLOS.add(entity);
        if (ReflectionBridge.isSbwVehicle(entity)) VEHICLES.add(entity);
        if (ReflectionBridge.isHelicopter(entity)) HELICOPTERS.add(entity);
        if (ReflectionBridge.isTank(entity)) TANKS.add(entity);
        if ("arphex:sphere_anim".equals(id)) BLACK_HOLES.add(entity);
        if (ReflectionBridge.isSmokeDecoy(entity)) SMOKE_DECOYS.add(entity);
        if (ReflectionBridge.isGravitonShot(entity)) GRAVITON_SHOTS.add(entity);
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Level ticks fire at both start and end phases; only the end phase is handled, so the
        // work runs once per tick.
        if (event == null || !ReflectionBridge.isEndPhase(event)) return;
        Object level = ReflectionBridge.eventLevel(event);
        if (!ReflectionBridge.isLogicalServerLevel(level)) return;
        // Pruning runs before any controller, so none sees a removed entity; every server level's
        // tick prunes entries from all levels.
        cleanup(ARACHNOIDS, level); cleanup(DIABOLOS, level); cleanup(HELICOPTERS, level); cleanup(TANKS, level); cleanup(VEHICLES, level); cleanup(BLACK_HOLES, level); cleanup(SMOKE_DECOYS, level); cleanup(GRAVITON_SHOTS, level);
        BossEscalationController.prepareArachnoidAirRaids(level, ARACHNOIDS, HELICOPTERS);
        LowHealthAirRaidController.tick(level, ARACHNOIDS, HELICOPTERS);
        ArachnoidRunUpController.tick(level);
        BossEscalationController.tickDiabolosHeadbutts(level, DIABOLOS, VEHICLES);
        BossEscalationController.tickRareBlackHoles(level, DIABOLOS, VEHICLES, BLACK_HOLES);
        TankDamagePersistenceController.tick(level, TANKS, ARACHNOIDS);
        SmokeGravitonController.tick(level, GRAVITON_SHOTS, SMOKE_DECOYS);
    }
    private static void cleanup(Set<Object> set, Object level) { set.removeIf(ReflectionBridge::isRemoved); }
}
