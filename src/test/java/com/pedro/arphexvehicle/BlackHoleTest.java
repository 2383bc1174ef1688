/*
 * Exercises black holes, SphereAnimEntity instances flagged as such, and how they pull nearby
 * vehicles. The tests cover the pull's ordering by vehicle type, its cut-off at the configured
 * radius, and the suppression of a second hole cast too soon after the first. hole builds a fully
 * grown sphere whose size equals its max size of 10. inward measures each vehicle's horizontal
 * speed toward the hole after a tick.
 */
package com.pedro.arphexvehicle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.Ah6Entity;
import com.atsuishio.superbwarfare.entity.vehicle.Lav150Entity;
import com.atsuishio.superbwarfare.entity.vehicle.M1a2Entity;
import net.arphex.entity.DiabolosDecimatorEntity;
import net.arphex.entity.SphereAnimEntity;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

class BlackHoleTest extends HostTest {

    @Test
    void aHoleTooSoonAfterTheLastIsSuppressedAndVehiclesArePulledByType() {
        // The Diabolos sits 60 blocks away on z and carries the last-allowed stamp.
        DiabolosDecimatorEntity diabolos = spawn(new DiabolosDecimatorEntity(level), 0, 0, 60);
        // A cast stamped at tick 50000 before a reload; the reloaded Diabolos counts from 0 again.
        diabolos.getPersistentData().putLong("avdp_diabolos_black_hole_last_allowed", 50_000L);
        M1a2Entity tank = spawn(new M1a2Entity(level), 20, 0, 0);
        Lav150Entity ground = spawn(new Lav150Entity(level), -20, 0, 0);
        Ah6Entity helicopter = spawn(new Ah6Entity(level), 0, 0, 20);
        SphereAnimEntity first = hole(0, 0, 0);

        tick(1);

        // Because the stamp lies above the fresh tickCount, the first hole is allowed to stay.
        assertFalse(first.isRemoved());
        double tankPull = inward(tank, first);
        double groundPull = inward(ground, first);
        double airPull = inward(helicopter, first);
        // Every vehicle moves toward the hole: the tank least, the ground vehicle more, and the
        // helicopter most.
        assertTrue(tankPull > 0.0D && tankPull < groundPull && groundPull < airPull);

        // After 100 more ticks a second hole at the same spot falls inside the suppression window,
        // is removed within one tick and logs SUPPRESSED.
        tick(100);
        String log = log(() -> {
            SphereAnimEntity second = hole(0, 0, 0);
            tick(1);
            assertTrue(second.isRemoved());
        });
        assertTrue(log.contains("DIABOLOS BLACK HOLE SUPPRESSED"));
    }

    @Test
    void theConfiguredPullReachesOnlyWithinTheConfiguredRadiusOfAFullyGrownHole() {
        SphereAnimEntity hole = hole(0, 10, 0);
        double radius = config().blackHoleRadius;
        Ah6Entity inside = spawn(new Ah6Entity(level), radius - 1.0D, 10, 0);
        // One helicopter sits a block inside the radius and one a block outside it, on the
        // opposite side at the hole's height.
        Ah6Entity outside = spawn(new Ah6Entity(level), -(radius + 1.0D), 10, 0);

        tick(1);

        // The other pulls fade smoothly with distance; the configured pull adds its full strength.
        double step = inward(inside, hole) - inward(outside, hole);
        // The gap must exceed 90% of pull strength times the air mass factor, leaving room for the
        // smoothly fading pulls.
        assertTrue(step > config().blackHolePullStrength * config().blackHoleAirMassFactor * 0.9D, "step " + step);
    }

    private SphereAnimEntity hole(double x, double y, double z) {
        SphereAnimEntity sphere = new SphereAnimEntity(level);
        sphere.getEntityData().set(SphereAnimEntity.DATA_black_hole, true);
        sphere.getEntityData().set(SphereAnimEntity.DATA_max_size, 10);
        sphere.getEntityData().set(SphereAnimEntity.DATA_sphere_size, 10);
        return spawn(sphere, x, y, z);
    }

    /** Speed toward the hole. */
    private static double inward(Entity vehicle, Entity hole) {
        double dx = hole.getX() - vehicle.getX();
        double dz = hole.getZ() - vehicle.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        // Dot product of the horizontal velocity with the unit vector toward the hole. A vehicle
        // at x = 20 moving at −0.2 along x gives dx = −20, length 20, and a result of 0.2;
        // negative values mean moving away.
        return (vehicle.getDeltaMovement().x * dx + vehicle.getDeltaMovement().z * dz) / length;
    }
}
