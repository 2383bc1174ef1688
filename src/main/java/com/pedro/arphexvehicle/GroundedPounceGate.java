package com.pedro.arphexvehicle;

final class GroundedPounceGate {
    private GroundedPounceGate() {
    }

    static boolean canStart(Object arachnoid) {
        if (arachnoid == null || ReflectionBridge.isRemoved(arachnoid)) {
            return false;
        }

        // Trusted handoffs may start while airborne. A fresh grounded pounce may not.
        if (ArachnoidRunUpController.isTrustedHandoff(arachnoid)) {
            return true;
        }

        // No pounce while a low-health air raid is active or recovering.
        if (LowHealthAirRaidController.isActive(arachnoid)) {
            return false;
        }

        if (!ReflectionBridge.onGround(arachnoid)) {
            return false;
        }

        // A vertical speed within plus or minus 0.18 counts as settled. Missing or too short
        // velocity data does not block the start.
        double[] velocity = ReflectionBridge.velocity(arachnoid);
        return velocity == null
            || velocity.length < 2
            || Math.abs(velocity[1]) <= 0.18D;
    }
}
