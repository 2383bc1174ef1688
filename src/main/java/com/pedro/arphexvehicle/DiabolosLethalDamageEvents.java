/*
 * Makes a hit of extreme size on the Diabolos boss kill it outright. Two highest-priority handlers
 * flag such a hit in the boss's persistent data and queue the boss with its damage source in
 * PENDING. A lowest-priority hurt handler then raises the amount of any flagged hit. At the end of
 * each server level tick, the queued bosses in that level are set to zero health and killed, and
 * their flag and queue entry are cleared.
 */
package com.pedro.arphexvehicle;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "arphex_vehicle_damage_patch")
public final class DiabolosLethalDamageEvents {
    private static final String MARKER = "avdp_pending_true_lethal_hit";
    private static final Map<Object, Object> PENDING = new ConcurrentHashMap<>();

    private DiabolosLethalDamageEvents() {
    }

    /**
     * Both detection handlers also receive events cancelled earlier, so a hit that another handler
     * cancelled is still flagged.
     */
    @SubscribeEvent(
            priority = EventPriority.HIGHEST,
            receiveCanceled = true
    )
    public static void detectOriginalAttack(LivingAttackEvent event) {
        if (event != null) {
            markIfTrulyLethal(
                    event.getEntity(),
                    event.getAmount(),
                    event.getSource()
            );
        }
    }

    @SubscribeEvent(
            priority = EventPriority.HIGHEST,
            receiveCanceled = true
    )
    public static void detectLethalHurt(LivingHurtEvent event) {
        if (event != null) {
            markIfTrulyLethal(
                    event.getEntity(),
                    event.getAmount(),
                    event.getSource()
            );
        }
    }

    /**
     * Running last, this replaces whatever amount earlier handlers left with max(4096, 8 × max
     * health), capped at Float.MAX_VALUE / 4. A max health of 750 gives 6000.
     */
    @SubscribeEvent(
            priority = EventPriority.LOWEST,
            receiveCanceled = true
    )
    public static void preserveLethalAmount(LivingHurtEvent event) {
        LivingEntity entity = event == null ? null : event.getEntity();
        if (entity == null
                || !ReflectionBridge.persistentBoolean(entity, MARKER)) {
            return;
        }

        double maxHealth = maxHealth(entity);
        event.setAmount((float) Math.min(
                Float.MAX_VALUE / 4.0,
                Math.max(4096.0, maxHealth * 8.0)
        ));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finishLethalHit(TickEvent.LevelTickEvent event) {
        if (event == null || !ReflectionBridge.isEndPhase(event)) {
            return;
        }

        Object level = ReflectionBridge.eventLevel(event);
        if (!ReflectionBridge.isLogicalServerLevel(level)) {
            return;
        }

        // Iterates over a copy so entries can be removed inside the loop. Bosses in other levels
        // stay queued for their own level's tick.
        for (Map.Entry<Object, Object> entry : new ArrayList<>(PENDING.entrySet())) {
            Object entity = entry.getKey();
            if (entity == null
                    || ReflectionBridge.isRemoved(entity)) {
                PENDING.remove(entity);
                continue;
            }
            if (!ReflectionBridge.belongsToLevel(entity, level)) {
                continue;
            }
            if (!ReflectionBridge.persistentBoolean(entity, MARKER)) {
                // The marker was cleared meanwhile; drop the pending entry.
                PENDING.remove(entity);
                continue;
            }

            forceDeath(entity, entry.getValue());
            ReflectionBridge.putPersistentBoolean(
                    entity,
                    MARKER,
                    false
            );
            PENDING.remove(entity);
            System.out.println("[ArPhEx Vehicle Damage Patch] "
                    + "DIABOLOS TRUE-LETHAL BYPASS: Infinity-tier hit "
                    + "accepted; health checkpoint and temporary attack "
                    + "state cleared.");
        }
    }

    /**
     * Flags any amount at or above max(1000, 1.5 × max health), and any non-finite amount: a max
     * health of 750 gives a threshold of 1125. A null source is stored as the entity itself, which
     * forceDeath reads as having no source.
     */
    private static void markIfTrulyLethal(
            Object entity,
            float amount,
            Object source
    ) {
        if (entity == null
                || !"arphex:diabolos_decimator".equals(
                ReflectionBridge.entityId(entity)
        )) {
            return;
        }

        double maxHealth = maxHealth(entity);
        double threshold = Math.max(1000.0, maxHealth * 1.5);
        if (Float.isFinite(amount) && amount < threshold) {
            return;
        }

        ReflectionBridge.putPersistentBoolean(entity, MARKER, true);
        PENDING.put(entity, source == null ? entity : source);
    }

    /**
     * Reads max health by reflection, never below 1.0, and falls back to 750.0 when the call
     * returns no number.
     */
    private static double maxHealth(Object entity) {
        Object value = AdvancedRuntime.invokeNoArg(
                entity,
                "getMaxHealth",
                "m_21233_"
        );
        return value instanceof Number number
                ? Math.max(1.0, number.doubleValue())
                : 750.0;
    }

    /**
     * Zeroes both limit values, clears invulnerability both in the data and through
     * setInvulnerable, and sets health to 0. It calls die only when a real source was recorded.
     */
    private static void forceDeath(Object entity, Object source) {
        ReflectionBridge.putPersistentDouble(
                entity,
                "health_loss_limit",
                0.0
        );
        ReflectionBridge.putPersistentDouble(entity, "diab_lim_dam", 0.0);
        ReflectionBridge.putPersistentBoolean(
                entity,
                "Invulnerable",
                false
        );
        AdvancedRuntime.invoke(
                entity,
                new String[] {"setInvulnerable", "m_20331_"},
                Boolean.FALSE
        );
        AdvancedRuntime.invoke(
                entity,
                new String[] {"setHealth", "m_21153_"},
                0.0F
        );
        if (source != null && source != entity) {
            AdvancedRuntime.invoke(
                    entity,
                    new String[] {"die", "m_6667_"},
                    source
            );
        }
    }
}
