/*
 * Reduces damage that an Arachnoid Trisector deals to a supported ground vehicle, then hands the
 * request to the bridge's vehicle-damage call and returns what it reports as applied. Only
 * non-tank ground vehicles are scaled, and only when the attacker's synced DATA_current_final is
 * 1. Every other case forwards the damage unchanged.
 */
package com.pedro.arphexvehicle;

import java.util.Locale;

final class InfantryHeadbuttDamageRules {
    /**
     * Five sixths, so a request of 12 becomes about 10.
     */
    static final float INFANTRY_HEADBUTT_SCALE = 0.8333333F;
    private static final String ARACHNOID_CLASS =
        "net.arphex.entity.ArachnoidTrisectorEntity";

    private InfantryHeadbuttDamageRules() {
    }

    static float applyVehicleDamage(Object vehicle, Object instigator, float damage) {
        float requested = damage;
        // Non-positive requests skip all checks and are forwarded as given.
        if (requested > 0.0F && isArachnoid(instigator)
            && GroundVehicleRules.isSupportedGroundVehicle(vehicle)) {
            // Tanks are left untouched; other supported ground vehicles take the
            // reduced headbutt while the Arachnoid's current final is 1.
            if (!ReflectionBridge.isTank(vehicle)) {
                int currentFinal = ReflectionBridge.syncedInt(
                    instigator,
                    ARACHNOID_CLASS,
                    "DATA_current_final"
                );

                if (currentFinal == 1) {
                    requested *= INFANTRY_HEADBUTT_SCALE;
                }
            }
        }

        return ReflectionBridge.applyVehicleDamage(vehicle, instigator, requested);
    }

    private static boolean isArachnoid(Object entity) {
        if (entity == null) {
            return false;
        }

        // The registry id is tried first. The class-name walk still recognises subclasses, or
        // entities whose id lookup yields something else.
        if ("arphex:arachnoid_trisector".equals(ReflectionBridge.entityId(entity))) {
            return true;
        }

        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().toLowerCase(Locale.ROOT)
                .contains("arachnoidtrisectorentity")) {
                return true;
            }
        }

        return false;
    }
}
