/*
 * Checks starting up ArPhExVehicleDamagePatch and the config file at the path shared with
 * HostTest, without a running level. One test writes an old three-key config and checks that two
 * constructions migrate it once: raised values, an added key, and each section header written
 * once. The other test starts with no file and checks that construction leaves it absent and that
 * the first VehiclePatchConfig.get writes it with every section.
 */
package com.pedro.arphexvehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest {
    /**
     * The path is the one HostTest uses, so these tests see the file the patch reads.
     */
    private static final Path CONFIG = HostTest.CONFIG;

    @Test
    void constructionPrintsTheBannerAndMigratesAnExistingConfigOnce() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.write(CONFIG, List.of(
                "arachnoid_green_projectile_vehicle_damage = 2.5",
                "arachnoid_small_shot_tank_damage = 1.0",
                "arachnoid_anti_air_leap_cooldown_ticks = 180"), StandardCharsets.UTF_8);

        String log = HostTest.log(ArPhExVehicleDamagePatch::new);
        // A second construction must not migrate again. The header counts below show this.
        new ArPhExVehicleDamagePatch();

        assertTrue(log.contains("[ArPhEx Vehicle Damage Patch] 3.0.0 loaded"));
        String text = Files.readString(CONFIG);
        assertTrue(text.contains("arachnoid_anti_air_leap_cooldown_ticks = 1200"));
        assertTrue(text.contains("arachnoid_anti_air_horizontal_range = 36.0"));
        assertTrue(text.contains("arachnoid_green_projectile_vehicle_damage = 5.0"));
        assertTrue(text.contains("arachnoid_small_shot_tank_damage = 3.0"));
        assertEquals(1, count(text, "# --- 2.0.0 cinematic combat expansion ---"));
        assertEquals(1, count(text, "# --- 2.1.0 restored pounce and projectile rebalance ---"));
    }

    @Test
    void withoutAConfigFileConstructionCreatesNothingAndTheFirstReadCreatesIt() throws Exception {
        Files.deleteIfExists(CONFIG);

        new ArPhExVehicleDamagePatch();
        // Construction alone must not create a missing config file.
        assertFalse(Files.exists(CONFIG));

        String log = HostTest.log(VehiclePatchConfig::get);
        assertTrue(log.contains("Config active"));
        assertEachSectionOnce();
    }

    static void assertEachSectionOnce() throws Exception {
        String text = Files.readString(CONFIG);
        // Each listed version must appear as exactly one section header in the written file.
        for (String version : new String[] {"1.1.0", "1.2.0", "1.2.1", "1.3.0", "1.3.1", "1.4.0", "1.5.0"}) {
            assertEquals(1, count(text, "# --- " + version + " "), version);
        }
    }

    static int count(String text, String part) {
        // Pattern.quote makes the dots in a version match literally. The limit of -1 keeps
        // trailing empty pieces, so a match at the end still counts. For example, "a#b#" split on
        // "#" gives three pieces, which means 2 matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
