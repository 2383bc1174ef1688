/*
 * Runs first on every entity join, even a join another handler already cancelled. When the raid
 * controller reports a Chrono shot from an Arachnoid in its attack phase, it cancels the join and
 * discards the projectile.
 */
package com.pedro.arphexvehicle;

import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "arphex_vehicle_damage_patch")
public final class GreenRaidProjectileSuppressionEvents {
    private GreenRaidProjectileSuppressionEvents() {}

    /**
     * receiveCanceled means a join cancelled elsewhere still gets its projectile discarded here.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        Object entity = ReflectionBridge.eventEntity(event);
        if (!LowHealthAirRaidController.shouldSuppressChronoShot(
                entity, ReflectionBridge.eventLevel(event))) {
            return;
        }

        // Cancel the join and also discard the projectile itself.
        ReflectionBridge.cancelEvent(event);
        ReflectionBridge.discard(entity);
    }
}
