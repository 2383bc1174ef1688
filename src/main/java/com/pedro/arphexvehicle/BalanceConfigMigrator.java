/*
 * Rewrites the whole config file on every apply call, even when nothing changes. It forces two
 * damage keys to fixed values and adds the marker block only when the marker is absent. An absent
 * file is left alone, and I/O errors go to stderr instead of propagating.
 */
package com.pedro.arphexvehicle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Rewrites the two projectile damage values in an existing config file and appends the rebalance marker once. */
final class BalanceConfigMigrator {
    private static final Path PATH = Paths.get(
            "config",
            "arphex_vehicle_damage_patch.toml"
    );
    private static final String MARKER =
            "# --- 2.1.0 restored pounce and projectile rebalance ---";

    private BalanceConfigMigrator() {
    }

    static void apply() {
        try {
            if (!Files.exists(PATH)) {
                return;
            }
            List<String> lines = Files.readAllLines(
                    PATH,
                    StandardCharsets.UTF_8
            );
            List<String> out = new ArrayList<>(lines.size() + 8);
            boolean marked = false;
            for (String line : lines) {
                // Keys match by prefix, case-insensitively and after trimming. The whole line,
                // including any trailing comment, is replaced with the fixed text.
                String raw = line.strip().toLowerCase(Locale.ROOT);
                // The marker test uses the unmodified line, so it is case-sensitive. Finding the
                // marker anywhere in the file prevents a second appended block.
                if (line.contains(MARKER)) marked = true;
                if (raw.startsWith("arachnoid_green_projectile_vehicle_damage")) {
                    out.add("arachnoid_green_projectile_vehicle_damage = 5.0");
                    continue;
                }
                if (raw.startsWith("arachnoid_small_shot_tank_damage")) {
                    out.add("arachnoid_small_shot_tank_damage = 3.0");
                    continue;
                }
                out.add(line);
            }
            if (!marked) {
                out.add("");
                out.add(MARKER);
                out.add("# Green/chrono projectile damage to SBW vehicles: doubled from 2.5 to 5.0.");
                out.add("# Blood projectile and spacetime anchor damage to tanks: raised moderately to 3.0.");
            }
            // Each line is written followed by the platform line separator, and the file's
            // previous contents are replaced.
            Files.write(PATH, out, StandardCharsets.UTF_8);
            System.out.println(
                    "[ArPhEx Vehicle Damage Patch] 2.1.0 balance migration applied: green=5.0, tank small-shot=3.0."
            );
        } catch (IOException exception) {
            System.err.println(
                    "[ArPhEx Vehicle Damage Patch] Could not migrate 2.1.0 balance config: "
                            + exception.getMessage()
            );
        }
    }
}
