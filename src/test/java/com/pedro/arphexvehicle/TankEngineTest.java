/*
 * Checks that an Arachnoid in attack state 1 near a tank holds the tank's main engine at 25 of its
 * 100, and only when both are in the same level. It also checks that an idle Arachnoid at half
 * health, targeting a tank's rider, rolls into state 1 on its own.
 */
package com.pedro.arphexvehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.M1a2Entity;
import net.arphex.entity.ArachnoidTrisectorEntity;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class TankEngineTest extends HostTest {

    @Test
    void anArachnoidInAttackStateOneNearATankHoldsItsEngineAtAQuarter() {
        M1a2Entity tank = spawn(new M1a2Entity(level), 10, 0, 0);
        ArachnoidTrisectorEntity arachnoid = spawn(new ArachnoidTrisectorEntity(level), 0, 0, 0);
        arachnoid.setAttackState(1);

        tick(1);
        // The tolerance of 0.3 covers one recovery step of 0.25 added after the hold.
        assertEquals(25.0F, tank.getMainEngineHealth(), 0.3F);
        // After 200 ticks, up to four recovery steps of 0.25 can build up between holds. That is
        // 1.0, inside the 1.3 tolerance.
        tick(200);
        // Parts recover every tick, but the hold brings the engine back to 25% every fifth tick.
        assertEquals(25.0F, tank.getMainEngineHealth(), 1.3F);
    }

    @Test
    void anArachnoidInAnotherLevelDoesNotHoldTheEngine() {
        M1a2Entity tank = spawn(new M1a2Entity(level), 10, 0, 0);
        // This level is never ticked by the host. The Arachnoid is placed at the tank's own
        // coordinates, so only the level differs.
        Level other = new Level(false);
        ArachnoidTrisectorEntity elsewhere = new ArachnoidTrisectorEntity(other);
        elsewhere.setPos(10, 0, 0);
        other.addFreshEntity(elsewhere);
        elsewhere.setAttackState(1);

        tick(5);

        // An engine at its full maximum shows that no hold was applied.
        assertEquals(tank.getEngineMaxHealth(), tank.getMainEngineHealth());
        elsewhere.discard();
    }

    @Test
    void anIdleArachnoidAtHalfHealthNearItsTankTargetSometimesChoosesAHeadbutt() {
        M1a2Entity tank = spawn(new M1a2Entity(level), 10, 0, 0);
        ArachnoidTrisectorEntity arachnoid = spawn(new ArachnoidTrisectorEntity(level), 0, 0, 0);
        arachnoid.setTarget(rider(tank));
        // Sets the Arachnoid to half health: 250 of its 500.
        arachnoid.setHealth(arachnoid.getMaxHealth() * 0.5F);

        // A 4% roll each tick: 400 ticks fail to roll once with a chance below one in ten million.
        for (int i = 0; i < 400 && arachnoid.getAttackState() == 0; i++) tick(1);

        assertEquals(1, arachnoid.getAttackState());
        tick(1);
        // One tick after the switch, the engine is at most 25 plus one recovery step of 0.25.
        assertTrue(tank.getMainEngineHealth() <= 25.25F);
    }
}
