/*
 * Checks how VehiclePatchConfig reads its file across a restart, an edit and the enabled switch.
 * The tests run in a fixed order because each rewrites the shared config file that the next one,
 * and later test classes, read. rewrite writes new lines and then sleeps past the re-read window,
 * so the following config() call sees them.
 */
package com.pedro.arphexvehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import com.atsuishio.superbwarfare.entity.vehicle.Lav150Entity;
import net.arphex.entity.ChronoShotEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigTest extends HostTest {

    @Test
    @Order(1)
    void aRestartKeepsTheMigratedAntiAirValuesAndAppendsNoSectionTwice() throws Exception {
        // The file as an earlier start left it: the 1.5.0 section is there, migrated to 1200 ticks.
        Files.createDirectories(CONFIG.getParent());
        // Writes the file as a later start would find it, before the next config() read.
        Files.write(CONFIG, List.of(
                "enabled = true",
                "# --- 1.5.0 Arachnoid anti-air leap ---",
                "arachnoid_anti_air_leap_cooldown_ticks = 1200"), StandardCharsets.UTF_8);

        // The migrated 1200 must survive the read instead of being reset.
        assertEquals(1200, config().arachnoidAntiAirLeapCooldownTicks);
        StartTest.assertEachSectionOnce();
    }

    @Test
    @Order(2)
    void anEditedFileIsReReadWithLastKeyWinningCommentsAndQuotesDroppedAndValuesClampedOrDefaulted() throws Exception {
        // Each line tests one parse rule: range 50 clamps to 30, 70.5 truncates to 70, −3 clamps
        // to 0, a quoted value with a trailing comment reads as 7.5, a repeated key keeps its last
        // value 5, NaN falls back to 15, and "yes" is not true.
        rewrite("arachnoid_charge_range = 50",
                "arachnoid_charge_cooldown_ticks = 70.5",
                "arachnoid_grab_hull_damage = -3",
                "arachnoid_green_projectile_vehicle_damage = \"7.5\" # tuned",
                "tank_smoke_proximity_radius = 3",
                "tank_smoke_proximity_radius = 5",
                "helicopter_flare_proximity_radius = NaN",
                "debug_logging = yes");

        // The first get after the window re-reads the file and prints Config active.
        String log = log(VehiclePatchConfig::get);

        assertTrue(log.contains("Config active"));
        VehiclePatchConfig config = config();
        assertEquals(30.0D, config.chargeRange);
        assertEquals(70, config.chargeCooldownTicks);
        assertEquals(0.0F, config.grabHullDamage);
        assertEquals(7.5F, config.greenProjectileDamage);
        assertEquals(5.0D, config.smokeCountermeasureRadius);
        assertEquals(15.0D, config.flareCountermeasureRadius);
        assertFalse(config.debugLogging);
    }

    @Test
    @Order(3)
    void disablingThePatchTurnsTheHandlersOff() throws Exception {
        rewrite("enabled = false");
        assertFalse(config().enabled);
        Lav150Entity vehicle = spawn(new Lav150Entity(level), 0, 0, 0);
        ChronoShotEntity shot = spawn(new ChronoShotEntity(level), -2, 1, 0);

        // post returns whether the event was canceled; with the patch disabled it must stay
        // uncanceled, the shot alive and the vehicle unhurt.
        boolean canceled = MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(shot, new EntityHitResult(vehicle)));

        assertFalse(canceled);
        assertFalse(shot.isRemoved());
        assertEquals(vehicle.getMaxHealth(), vehicle.getHealth());
        // Turns the patch back on so tests that run afterwards find their handlers active.
        rewrite("enabled = true");
        assertTrue(config().enabled);
    }

    /** Replaces the file and waits out the two-second re-read window. */
    private static void rewrite(String... lines) throws Exception {
        config();
        Files.write(CONFIG, List.of(lines), StandardCharsets.UTF_8);
        // 2100 ms is 100 ms longer than the two-second window.
        Thread.sleep(2100L);
    }
}
