package com.pedro.arphexvehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atsuishio.superbwarfare.entity.vehicle.M1a2Entity;
import net.arphex.entity.DiabolosDecimatorEntity;
import net.arphex.entity.EntropyConduitEntity;
import org.junit.jupiter.api.Test;

class DiabolosTest extends HostTest {

    @Test
    void theDirectLaserAimsThenFiresItsConfiguredBeamThenLeavesAResidualPulse() {
        M1a2Entity tank = spawn(new M1a2Entity(level), 20, 0, 0);
        DiabolosDecimatorEntity diabolos = diabolos(4, tank);
        diabolos.setYRot(-90.0F);
        VehiclePatchConfig config = config();

        // Aiming: ticks 0 to 14 before the fire delay, a pulse every fifth tick.
        tick(config.diabolosDirectLaserFireDelayTicks);
        float aimed = tank.getMaxHealth() - 3 * config.diabolosDirectLaserAimDamage;
        assertEquals(aimed, tank.getHealth(), 1.0E-3F);
        // The frozen beam: ticks 15 to 33.
        tick(config.diabolosDirectLaserBeamDurationTicks + 1);
        float beamed = aimed - 4 * config.diabolosDirectLaserDamage;
        assertEquals(beamed, tank.getHealth(), 1.0E-3F);
        // After the beam, one residual pulse.
        tick(20);
        assertEquals(beamed - config.diabolosDirectLaserResidualDamage, tank.getHealth(), 1.0E-3F);
    }

    @Test
    void theLaserBarrageHitsGroundVehiclesOnlyNearALiveEntropyConduit() {
        M1a2Entity covered = spawn(new M1a2Entity(level), 20, 0, 0);
        M1a2Entity open = spawn(new M1a2Entity(level), -20, 0, 0);
        spawn(new EntropyConduitEntity(level), 24, 0, 0);
        DiabolosDecimatorEntity first = diabolos(3, covered);
        DiabolosDecimatorEntity second = diabolos(3, open);
        first.getEntityData().set(DiabolosDecimatorEntity.DATA_flash, 10);
        second.getEntityData().set(DiabolosDecimatorEntity.DATA_flash, 10);

        tick(11);

        assertEquals(covered.getMaxHealth() - 2 * config().diabolosLaserBarrageDamage, covered.getHealth(), 1.0E-3F);
        assertEquals(open.getMaxHealth(), open.getHealth());
    }

    private DiabolosDecimatorEntity diabolos(int state, M1a2Entity vehicle) {
        DiabolosDecimatorEntity diabolos = spawn(new DiabolosDecimatorEntity(level), 0, 0, 0);
        diabolos.getEntityData().set(DiabolosDecimatorEntity.DATA_current_final, state);
        diabolos.setTarget(rider(vehicle));
        return diabolos;
    }
}
