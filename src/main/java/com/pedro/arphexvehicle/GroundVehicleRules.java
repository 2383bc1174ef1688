/*
 * Decides from an entity's id and class hierarchy whether it counts as a supported ground vehicle.
 * A lowercase signature is built from the id and every class name up to Object. Air and water
 * substring tokens reject first. After that, tanks, classes under the SBW vehicle package and
 * entities with any SBW-style engine, turret or wheel health getter are accepted.
 */
package com.pedro.arphexvehicle;

import java.util.Locale;

final class GroundVehicleRules {
    private static final String SBW_VEHICLE_PACKAGE = "com.atsuishio.superbwarfare.entity.vehicle.";

    /**
     * Matched as plain substrings anywhere in the signature, so short tokens such as "mig" or
     * "ah_" hit any id or class name that contains them, and a hit rejects even a tank.
     */
    private static final String[] AIR_TOKENS = {
        "helicopter", "aircraft", "airplane", "planeentity", "fighter", "bomber",
        "jetentity", "ah6", "ah_", "mi28", "mi_", "ka52", "ka_", "uh60", "uh_",
        "f14", "f_14", "f16", "f_16", "f18", "f_18", "f22", "f_22", "f35",
        "f_35", "su25", "mig", "c130", "ac130"
    };

    private static final String[] WATER_TOKENS = {
        "shipentity", "boatentity", "submarine", "destroyer", "carrier",
        "frigate", "cruiser", "corvette", "patrolboat"
    };

    private GroundVehicleRules() {
    }

    static boolean isSupportedGroundVehicle(Object vehicle) {
        if (vehicle == null || ReflectionBridge.isRemoved(vehicle)) {
            return false;
        }

        String signature = signature(vehicle);
        if (containsAny(signature, AIR_TOKENS)
            || containsAny(signature, WATER_TOKENS)) {
            return false;
        }

        // Tanks are accepted only after the air and water vetoes have passed.
        if (ReflectionBridge.isTank(vehicle)) {
            return true;
        }

        if (signature.contains(SBW_VEHICLE_PACKAGE)) {
            return true;
        }

        // Fall back to SBW-style engine/turret/wheel health accessors.
        return hasAnyMethod(
            vehicle,
            "getMainEngineHealth",
            "getEngineMaxHealth",
            "getTurretHealth",
            "getLeftWheelHealth",
            "getRightWheelHealth"
        );
    }

    private static String signature(Object entity) {
        if (entity == null) {
            return "";
        }

        StringBuilder out = new StringBuilder();
        String id = ReflectionBridge.entityId(entity);
        if (id != null) {
            out.append(id).append(' ');
        }

        // Including superclasses lets a subclass match through its parents. For example, id
        // "x:car" on class a.B extending c.D gives "x:car a.b c.d java.lang.object ".
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            out.append(type.getName()).append(' ');
        }

        // Locale.ROOT keeps the lowercasing independent of the default locale. The package
        // constant and all tokens are already lowercase, so they compare directly.
        return out.toString().toLowerCase(Locale.ROOT);
    }

    private static boolean containsAny(String value, String[] tokens) {
        for (String token : tokens) {
            if (value.contains(token)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAnyMethod(Object entity, String... methods) {
        return ReflectionCache.hasAnyZeroArgMethod(entity, methods);
    }
}
