/*
 * Covers the Diabolos attack states against an M1A2 tank: charge in state 1, headbutt in state 2,
 * laser barrage in state 3 and direct laser in state 4, plus the lethal-hit rule. The diabolos
 * helper writes the state into the entity's synced data and targets the tank's pilot. Expected
 * damage comes from VehiclePatchConfig. The static shielded field and shield handler cancel every
 * attack event aimed at one chosen entity; the handler is registered only in the lethal-hit test.
 */
package com.pedro.arphexvehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.M1a2Entity;
import net.arphex.entity.DiabolosDecimatorEntity;
import net.arphex.entity.EntropyConduitEntity;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.junit.jupiter.api.Test;

class DiabolosTest extends HostTest {
    /** Stands for the boss's own shield, which turns a hit away before it lands. */
    private static DiabolosDecimatorEntity shielded;

    @SubscribeEvent
    public static void shield(LivingAttackEvent event) {
        // Cancels every attack on the shielded entity, lethal ones included.
        if (event.getEntity() == shielded) event.setCanceled(true);
    }

    @Test
    void aChargeBreaksTheTankTurretAndEngineThenGivesBackTenPercentOfTheHullLost() {
        M1a2Entity tank = spawn(new M1a2Entity(level), 10, 0, 0);
        DiabolosDecimatorEntity diabolos = diabolos(1, tank);
        VehiclePatchConfig config = config();

        tick(1);
        // The first tick runs at 10 blocks; the tank then moves to 5 blocks for contact.
        tank.setPos(5, 0, 0);
        tick(1);
        assertTrue(tank.getTurretDamaged());
        // Engine health is allowed a tolerance of 0.3.
        assertEquals(tank.getEngineMaxHealth() * config.diabolosChargeEngineRemainingFraction, tank.getMainEngineHealth(), 0.3F);
        assertTrue(tank.getDeltaMovement().x > 0.0D);
        tank.onHurt(100.0F, diabolos, true);
        tick(config.diabolosChargeResolveDelayTicks);

        float lost = 100.0F * (float) config.diabolosChargeRetainedDamageFraction;
        // After the resolve delay only the retained share of the 100 damage stays: with a fraction
        // of 0.9, health ends at max − 90.
        assertEquals(tank.getMaxHealth() - lost, tank.getHealth(), 1.0E-3F);
    }

    @Test
    void theHeadbuttIsSteeredIntoTheVehicleDealsTwentyTwoKnocksItAwayOverrunsAndStops() {
        M1a2Entity tank = spawn(new M1a2Entity(level), 30, 0, 0);
        DiabolosDecimatorEntity diabolos = diabolos(2, tank);
        // A second, empty level is ticked after each tick of the real one.
        Level other = new Level(false);

        // The game ticks every dimension each server tick; the empty one must not step the headbutt.
        String log = log(() -> {
            for (int i = 0; i < 60; i++) {
                level.tick();
                other.tick();
            }
        });

        assertTrue(log.contains("DIABOLOS VEHICLE HEADBUTT CONFIRMED"));
        // Some 23 blocks past the contact at 2.35 a tick: ten ticks of its own level, not one per level.
        assertTrue(log.contains("DIABOLOS HEADBUTT OVERRUN COMPLETE: ticks=10,"));
        // The headbutt deals exactly 22.
        assertEquals(tank.getMaxHealth() - 22.0F, tank.getHealth(), 1.0E-3F);
        assertTrue(tank.getX() > 30.5D);
        assertTrue(diabolos.getX() > tank.getX());
        // The Diabolos ends past the tank and at rest horizontally, to within 1e−6.
        assertEquals(0.0D, Math.hypot(diabolos.getDeltaMovement().x, diabolos.getDeltaMovement().z), 1.0E-6D);
    }

    @Test
    void aTrulyLethalHitKillsDiabolosAtTheLevelTickEndEvenWhenTurnedAway() {
        // The handler stays registered after this test, but a null shielded makes it do nothing.
        MinecraftForge.EVENT_BUS.register(DiabolosTest.class);
        DiabolosDecimatorEntity diabolos = spawn(new DiabolosDecimatorEntity(level), 0, 0, 0);
        Player player = spawn(new Player(level), 3, 0, 0);
        shielded = diabolos;
        DamageSource source = new DamageSource("player", player, player);
        // The threshold is the larger of 1000 and 1.5 × max health: a max of 800 gives 1200, and a
        // max of 500 gives 1000.
        float threshold = (float) Math.max(1000.0D, diabolos.getMaxHealth() * 1.5D);

        // One point below the threshold the Diabolos is still alive after the tick.
        diabolos.hurt(source, threshold - 1.0F);
        tick(1);
        assertTrue(diabolos.isAlive());
        diabolos.hurt(source, threshold);
        // At the threshold the hit is turned away, so health stays full until the level tick ends,
        // when the Diabolos is killed.
        assertEquals(diabolos.getMaxHealth(), diabolos.getHealth());
        tick(1);

        assertEquals(0.0F, diabolos.getHealth());
        assertFalse(diabolos.isAlive());
        // Clears the field so later tests are not shielded.
        shielded = null;
    }

    @Test
    void theDirectLaserAimsThenFiresItsConfiguredBeamThenLeavesAResidualPulse() {
        M1a2Entity tank = spawn(new M1a2Entity(level), 20, 0, 0);
        DiabolosDecimatorEntity diabolos = diabolos(4, tank);
        // A yaw of −90 faces +x, toward the tank at x = 20.
        diabolos.setYRot(-90.0F);
        VehiclePatchConfig config = config();

        // Aiming: ticks 0 to 14 before the fire delay, a pulse every fifth tick.
        tick(config.diabolosDirectLaserFireDelayTicks);
        // With a fire delay of 15, aim pulses fall on ticks 0, 5 and 10, which makes three.
        float aimed = tank.getMaxHealth() - 3 * config.diabolosDirectLaserAimDamage;
        assertEquals(aimed, tank.getHealth(), 1.0E-3F);
        // The frozen beam: ticks 15 to 33.
        tick(config.diabolosDirectLaserBeamDurationTicks + 1);
        // Beam duration + 1 ticks land four beam hits.
        float beamed = aimed - 4 * config.diabolosDirectLaserDamage;
        assertEquals(beamed, tank.getHealth(), 1.0E-3F);
        // After the beam, one residual pulse.
        tick(20);
        // Twenty more ticks add exactly one residual pulse.
        assertEquals(beamed - config.diabolosDirectLaserResidualDamage, tank.getHealth(), 1.0E-3F);
    }

    @Test
    void theLaserBarrageHitsGroundVehiclesOnlyNearALiveEntropyConduit() {
        M1a2Entity covered = spawn(new M1a2Entity(level), 20, 0, 0);
        M1a2Entity open = spawn(new M1a2Entity(level), -20, 0, 0);
        // The conduit stands 4 blocks from the covered tank and 44 blocks from the open one.
        spawn(new EntropyConduitEntity(level), 24, 0, 0);
        DiabolosDecimatorEntity first = diabolos(3, covered);
        DiabolosDecimatorEntity second = diabolos(3, open);
        // Both bosses get flash 10; after 11 ticks the covered tank must have taken two barrage
        // hits and the open one none.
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
