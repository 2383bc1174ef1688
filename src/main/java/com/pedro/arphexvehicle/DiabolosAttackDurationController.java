/*
 * Non-instantiable holder of a static tick method taking any entity object.
 */
package com.pedro.arphexvehicle;

final class DiabolosAttackDurationController {

    private DiabolosAttackDurationController() {
    }

    // Intentionally a no-op.
    static void tick(Object entity) {
    }
}
