/*
 * Forge hooks that, at the end phase of each level tick and each server tick, re-apply the
 * scripted pounce or latch and the low-health air raid, with level ticks scoped to their own
 * level.
 */
package com.pedro.arphexvehicle;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "arphex_vehicle_damage_patch")
public final class ArachnoidLatchEndTickEvents {
    private ArachnoidLatchEndTickEvents() {}

    /**
     * LOWEST priority runs this after other subscribers to the same event; the start phase is
     * ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event == null || !ReflectionBridge.isEndPhase(event)) return;
        Object level = ReflectionBridge.eventLevel(event);
        ArachnoidHelicopterGrabHooks.enforceEndOfLevelTick(level);
        LowHealthAirRaidController.enforceEndOfLevelTick(level);
    }

    /**
     * The server tick has no level, so every entry is processed regardless of where it is.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event == null || !ReflectionBridge.isEndPhase(event)) return;
        ArachnoidHelicopterGrabHooks.enforceEndOfLevelTick(null);
        LowHealthAirRaidController.enforceEndOfLevelTick(null);
    }
}
