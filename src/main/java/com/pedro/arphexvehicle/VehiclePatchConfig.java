/*
 * Loads a flat key/value settings file under the config directory into an immutable snapshot of
 * tuning values, and creates and extends that file on first use. get() is the single entry point.
 * It hands out the cached snapshot and, at most once every two seconds, re-checks the file's
 * modification time and rebuilds the snapshot through load() and the constructor when that time
 * changed. On the first checked call, ensureFile() writes a base file if none exists, and the
 * ensure*Section methods then append each marked block that is missing, in a fixed order. Because
 * load() keeps the last value seen for a key, settings appended later override earlier copies of
 * the same key, and every value is parsed with a default and clamped to a range.
 */
package com.pedro.arphexvehicle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each instance is one parsed snapshot with only final fields. A reload builds a new instance and
 * swaps it into current, so a caller holding one reference sees a consistent set of values.
 */
final class VehiclePatchConfig {
    /**
     * The path is relative, so it resolves against the process working directory; ensureFile
     * creates the config directory there when needed.
     */
    private static final Path PATH = Paths.get("config", "arphex_vehicle_damage_patch.toml");
    /**
     * Each marker is both the header line written at the top of its appended block and the text
     * searched for to decide whether that block is already present, so the constant and the
     * written header must stay identical. The base text from ensureFile already contains the 1.1.0
     * and 1.2.0 marker lines, so those two blocks are appended only to an existing file that lacks
     * them.
     */
    private static final String V110_MARKER = "# --- 1.1.0 cannon break and countermeasures ---";
    private static final String V120_MARKER = "# --- 1.2.0 engine damage, reliable countermeasures and Diabolos mechanics ---";
    private static final String V121_MARKER = "# --- 1.2.1 laser area and phantom-damage fix ---";
    private static final String V130_MARKER = "# --- 1.3.0 projectile speed, countermeasure range and damage tuning ---";
    private static final String V131_MARKER = "# --- 1.3.1 performance optimization and flare range ---";
    private static final String V140_MARKER = "# --- 1.4.0 flare compatibility and growing black hole ---";
    private static final String V150_MARKER = "# --- 1.5.0 Arachnoid anti-air leap ---";
    /**
     * Two seconds in nanoseconds: the minimum gap between checks of the file's modification time.
     */
    private static final long RELOAD_CHECK_NANOS = 2_000_000_000L;
    /**
     * Published snapshot, null until the first successful load or the defaults fallback. It is
     * volatile so that the lock-free fast path in get() sees a fully built instance.
     */
    private static volatile VehiclePatchConfig current;
    /**
     * Modification time, in milliseconds, of the file as last loaded.
     */
    private static volatile long lastModified = Long.MIN_VALUE;
    /**
     * System.nanoTime() deadline before which get() skips the file check. No nanoTime value is
     * below the MIN_VALUE start, so the first call takes the locked path.
     */
    private static volatile long nextReloadCheckNanos = Long.MIN_VALUE;
    /**
     * Set once the file has been created and all marked blocks appended. It stays false if any of
     * those steps throws, so the whole setup is retried at a later check.
     */
    private static volatile boolean initialized;

    /**
     * Each field below is filled in the constructor from its own key, taking a default when the
     * key is absent or unparsable and a clamp to a fixed range otherwise.
     */
    final boolean enabled;
    final boolean debugLogging;
    final boolean performanceMode;
    final float greenProjectileDamage;
    final float smallShotTankDamage;
    final float chargeTankDamage;
    final int chargeCooldownTicks;
    final double chargeRange;
    final float grabHullDamage;
    final int turretBreakCooldownTicks;
    final double turretBreakRange;
    final double turretBreakContactFallbackRange;
    final double grabThrowHorizontal;
    final double grabThrowVertical;

    final double arachnoidEngineRemainingFraction;
    final boolean smokeBreaksChronoHoming;
    final double smokeCountermeasureRadius;
    final double smokeDeviationDegrees;
    final boolean flaresBreakDiabolosHoming;
    final boolean flaresBreakChronoHoming;
    final double flareCountermeasureRadius;
    final double flareDeviationDegrees;
    final int neutralizedProjectileLifetimeTicks;

    final double chronoShotSpeedMultiplier;
    final double gravitonShotSpeedMultiplier;

    final float diabolosDirectLaserAimDamage;
    final float diabolosDirectLaserDamage;
    final int diabolosDirectLaserInterval;
    final int diabolosDirectLaserFireDelayTicks;
    final int diabolosDirectLaserBeamDurationTicks;
    final int diabolosDirectLaserFlashResetThreshold;
    final double diabolosDirectLaserAimRadius;
    final double diabolosDirectLaserBeamRadius;
    final float diabolosDirectLaserResidualDamage;
    final int diabolosDirectLaserResidualTicks;
    final int diabolosDirectLaserResidualInterval;
    final float diabolosLaserBarrageDamage;
    final int diabolosLaserBarrageInterval;
    final double diabolosLaserBarrageConduitRadius;
    final double diabolosRange;

    final double diabolosChargeSnapshotRange;
    final double diabolosChargeContactRange;
    final int diabolosChargeCooldownTicks;
    final int diabolosChargeResolveDelayTicks;
    final double diabolosChargeRetainedDamageFraction;
    final double diabolosChargeEngineRemainingFraction;
    final double diabolosChargeThrowHorizontal;
    final double diabolosChargeThrowVertical;

    final boolean blackHolePullEnabled;
    final double blackHoleRadius;
    final double blackHoleMinRadius;
    final double blackHoleMinStrengthFactor;
    final double blackHolePullStrength;
    final double blackHoleVerticalFactor;
    final double blackHoleTankMassFactor;
    final double blackHoleGroundMassFactor;
    final double blackHoleAirMassFactor;

    final boolean arachnoidAntiAirLeapEnabled;
    final int arachnoidAntiAirLeapCooldownTicks;
    final int arachnoidAntiAirLeapLifetimeTicks;
    final double arachnoidAntiAirHorizontalRange;
    final double arachnoidAntiAirMinimumHeight;
    final double arachnoidAntiAirMaximumHeight;
    final double arachnoidAntiAirHorizontalSpeed;
    final double arachnoidAntiAirVerticalSpeed;
    final double arachnoidAntiAirSteering;
    final double arachnoidAntiAirContactRange;
    final double arachnoidAntiAirDamageFraction;
    final float arachnoidAntiAirMinimumDamage;
    final float arachnoidAntiAirMaximumDamage;
    final double arachnoidAntiAirEngineRemainingFraction;
    final double arachnoidAntiAirKnockbackHorizontal;
    final double arachnoidAntiAirKnockbackVertical;

    /**
     * Builds a snapshot from raw key/value strings; an empty map yields every default. Map keys
     * must already be lower-case, as load() produces them, because each lookup uses an exact
     * lower-case name.
     */
    private VehiclePatchConfig(Map<String, String> v) {
        enabled = bool(v, "enabled", true);
        debugLogging = bool(v, "debug_logging", true);
        performanceMode = bool(v, "performance_mode", true);
        // The default here is 2.5 while the base file writes 1.5. A fresh file still ends at 2.5,
        // because the 1.3.0 block appended later repeats the key with 2.5 and load() keeps the
        // last occurrence.
        greenProjectileDamage = decimal(v, "arachnoid_green_projectile_vehicle_damage", 2.5F, 0F, 100F);
        smallShotTankDamage = decimal(v, "arachnoid_small_shot_tank_damage", 1.0F, 0F, 100F);
        chargeTankDamage = decimal(v, "arachnoid_charge_tank_damage", 50.0F, 0F, 500F);
        // Integer keys reject decimal text: a value such as 70.0 fails Integer.parseInt and falls
        // back to 70 instead of being rounded.
        chargeCooldownTicks = integer(v, "arachnoid_charge_cooldown_ticks", 70, 1, 1200);
        chargeRange = decimal(v, "arachnoid_charge_range", 6.0F, 1.0F, 30.0F);
        grabHullDamage = decimal(v, "arachnoid_grab_hull_damage", 0.0F, 0F, 500F);
        turretBreakCooldownTicks = integer(v, "arachnoid_turret_break_cooldown_ticks", 100, 1, 1200);
        turretBreakRange = decimal(v, "arachnoid_turret_break_range", 4.2F, 1.0F, 20.0F);
        turretBreakContactFallbackRange = decimal(v, "arachnoid_turret_break_contact_fallback_range", 3.25F, 1.0F, 20.0F);
        grabThrowHorizontal = decimal(v, "arachnoid_grab_throw_horizontal", 1.10F, 0F, 8F);
        grabThrowVertical = decimal(v, "arachnoid_grab_throw_vertical", 0.35F, 0F, 4F);

        // Fractions in this group are clamped to 0.05..0.95, so a configured 1.0 becomes 0.95 and
        // a configured 0.0 becomes 0.05.
        arachnoidEngineRemainingFraction = decimal(v, "arachnoid_grab_engine_remaining_fraction", 0.65F, 0.05F, 0.95F);
        smokeBreaksChronoHoming = bool(v, "tank_smoke_reliably_neutralizes_chronoshot", true);
        smokeCountermeasureRadius = decimal(v, "tank_smoke_proximity_radius", 12.0F, 2.0F, 96.0F);
        smokeDeviationDegrees = decimal(v, "tank_smoke_deflection_degrees", 45.0F, 10.0F, 150.0F);
        flaresBreakDiabolosHoming = bool(v, "helicopter_flares_neutralize_diabolos_homing_shots", true);
        flaresBreakChronoHoming = bool(v, "helicopter_flares_neutralize_arachnoid_chronoshot", true);
        flareCountermeasureRadius = decimal(v, "helicopter_flare_proximity_radius", 15.0F, 2.0F, 96.0F);
        flareDeviationDegrees = decimal(v, "helicopter_flare_deflection_degrees", 60.0F, 10.0F, 150.0F);
        neutralizedProjectileLifetimeTicks = integer(v, "countermeasure_neutralized_projectile_lifetime_ticks", 50, 5, 400);

        chronoShotSpeedMultiplier = decimal(v, "arachnoid_chronoshot_speed_multiplier", 1.20F, 0.25F, 3.0F);
        gravitonShotSpeedMultiplier = decimal(v, "diabolos_gravitonshot_speed_multiplier", 1.10F, 0.25F, 3.0F);

        diabolosDirectLaserAimDamage = decimal(v, "diabolos_direct_laser_aim_damage_per_pulse", 2.0F, 0F, 500F);
        diabolosDirectLaserDamage = decimal(v, "diabolos_direct_laser_full_beam_damage_per_pulse", 4.0F, 0F, 500F);
        diabolosDirectLaserInterval = integer(v, "diabolos_direct_laser_interval_ticks", 5, 1, 200);
        diabolosDirectLaserFireDelayTicks = integer(v, "diabolos_direct_laser_fire_delay_ticks", 15, 0, 100);
        diabolosDirectLaserBeamDurationTicks = integer(v, "diabolos_direct_laser_beam_duration_ticks", 18, 1, 100);
        diabolosDirectLaserFlashResetThreshold = integer(v, "diabolos_direct_laser_flash_reset_threshold", 5, 1, 100);
        diabolosDirectLaserAimRadius = decimal(v, "diabolos_direct_laser_aim_corridor_radius", 8.0F, 0.5F, 32.0F);
        diabolosDirectLaserBeamRadius = decimal(v, "diabolos_direct_laser_full_beam_radius", 5.0F, 0.5F, 32.0F);
        diabolosDirectLaserResidualDamage = decimal(v, "diabolos_direct_laser_residual_damage_per_pulse", 0.5F, 0F, 50F);
        diabolosDirectLaserResidualTicks = integer(v, "diabolos_direct_laser_residual_duration_ticks", 10, 0, 100);
        diabolosDirectLaserResidualInterval = integer(v, "diabolos_direct_laser_residual_interval_ticks", 10, 1, 100);
        diabolosLaserBarrageDamage = decimal(v, "diabolos_laser_barrage_ground_damage_per_pulse", 5.0F, 0F, 500F);
        diabolosLaserBarrageInterval = integer(v, "diabolos_laser_barrage_interval_ticks", 10, 1, 200);
        diabolosLaserBarrageConduitRadius = decimal(v, "diabolos_laser_barrage_entropy_conduit_radius", 8.0F, 1.0F, 32.0F);
        diabolosRange = decimal(v, "diabolos_vehicle_target_range", 96.0F, 4.0F, 256.0F);

        diabolosChargeSnapshotRange = decimal(v, "diabolos_charge_snapshot_range", 15.0F, 3.0F, 40.0F);
        diabolosChargeContactRange = decimal(v, "diabolos_charge_contact_range", 6.0F, 1.0F, 20.0F);
        diabolosChargeCooldownTicks = integer(v, "diabolos_charge_component_cooldown_ticks", 110, 10, 1200);
        diabolosChargeResolveDelayTicks = integer(v, "diabolos_charge_damage_measure_delay_ticks", 4, 1, 20);
        diabolosChargeRetainedDamageFraction = decimal(v, "diabolos_charge_retained_hull_damage_fraction", 0.90F, 0.10F, 1.0F);
        diabolosChargeEngineRemainingFraction = decimal(v, "diabolos_charge_engine_remaining_fraction", 0.62F, 0.05F, 0.95F);
        diabolosChargeThrowHorizontal = decimal(v, "diabolos_charge_throw_horizontal", 0.85F, 0F, 8F);
        diabolosChargeThrowVertical = decimal(v, "diabolos_charge_throw_vertical", 0.25F, 0F, 4F);

        blackHolePullEnabled = bool(v, "diabolos_black_hole_pulls_vehicles", true);
        blackHoleRadius = decimal(v, "diabolos_black_hole_vehicle_pull_radius", 32.0F, 4.0F, 96.0F);
        blackHoleMinRadius = decimal(v, "diabolos_black_hole_min_vehicle_pull_radius", 10.0F, 2.0F, 64.0F);
        blackHoleMinStrengthFactor = decimal(v, "diabolos_black_hole_min_strength_factor", 0.25F, 0.0F, 1.0F);
        blackHolePullStrength = decimal(v, "diabolos_black_hole_vehicle_pull_strength", 0.018F, 0F, 0.20F);
        blackHoleVerticalFactor = decimal(v, "diabolos_black_hole_vertical_pull_factor", 0.08F, 0F, 1F);
        blackHoleTankMassFactor = decimal(v, "diabolos_black_hole_tank_mass_factor", 0.55F, 0.05F, 2F);
        blackHoleGroundMassFactor = decimal(v, "diabolos_black_hole_ground_vehicle_mass_factor", 0.75F, 0.05F, 2F);
        blackHoleAirMassFactor = decimal(v, "diabolos_black_hole_air_vehicle_mass_factor", 1.00F, 0.05F, 2F);

        arachnoidAntiAirLeapEnabled = bool(v, "arachnoid_anti_air_leap_enabled", true);
        // The defaults in this group differ from the values the 1.5.0 block writes, for example
        // 1200 here against 180 in the file. The defaults apply only when a key is missing or
        // unparsable, as with the empty-map fallback in get().
        arachnoidAntiAirLeapCooldownTicks = integer(v, "arachnoid_anti_air_leap_cooldown_ticks", 1200, 20, 2400);
        arachnoidAntiAirLeapLifetimeTicks = integer(v, "arachnoid_anti_air_leap_lifetime_ticks", 100, 10, 160);
        arachnoidAntiAirHorizontalRange = decimal(v, "arachnoid_anti_air_horizontal_range", 67.0F, 4.0F, 96.0F);
        arachnoidAntiAirMinimumHeight = decimal(v, "arachnoid_anti_air_minimum_height", 1.5F, 0.0F, 32.0F);
        arachnoidAntiAirMaximumHeight = decimal(v, "arachnoid_anti_air_maximum_height", 67.0F, 2.0F, 96.0F);
        arachnoidAntiAirHorizontalSpeed = decimal(v, "arachnoid_anti_air_horizontal_speed", 2.85F, 0.20F, 4.0F);
        arachnoidAntiAirVerticalSpeed = decimal(v, "arachnoid_anti_air_vertical_speed", 3.35F, 0.20F, 5.0F);
        arachnoidAntiAirSteering = decimal(v, "arachnoid_anti_air_midair_steering", 0.22F, 0.0F, 0.75F);
        arachnoidAntiAirContactRange = decimal(v, "arachnoid_anti_air_contact_range", 8.0F, 1.0F, 12.0F);
        arachnoidAntiAirDamageFraction = decimal(v, "arachnoid_anti_air_max_health_damage_fraction", 0.35F, 0.05F, 0.95F);
        arachnoidAntiAirMinimumDamage = decimal(v, "arachnoid_anti_air_minimum_damage", 0.0F, 0F, 500F);
        arachnoidAntiAirMaximumDamage = decimal(v, "arachnoid_anti_air_maximum_damage", 1000.0F, 1F, 5000F);
        arachnoidAntiAirEngineRemainingFraction = decimal(v, "arachnoid_anti_air_engine_remaining_fraction", 0.0F, 0F, 1F);
        arachnoidAntiAirKnockbackHorizontal = decimal(v, "arachnoid_anti_air_knockback_horizontal", 0.45F, 0F, 4F);
        // This range allows negative values: a setting of -3 clamps to -2, and the -0.30 default
        // lies inside it.
        arachnoidAntiAirKnockbackVertical = decimal(v, "arachnoid_anti_air_knockback_vertical", -0.30F, -2F, 2F);
    }

    /**
     * Returns the current snapshot and checks the file at most once per RELOAD_CHECK_NANOS. An
     * IOException is absorbed here, so the caller gets either the last good snapshot or a defaults
     * snapshot instead of an exception or null.
     */
    static VehiclePatchConfig get() {
        VehiclePatchConfig fast = current;
        long ticksNow = System.nanoTime();
        // Lock-free fast path: inside the two-second window a caller gets the cached snapshot
        // without touching the disk or the lock. current is read into a local first, so the
        // instance that passed the null test is the one returned.
        if (fast != null && ticksNow < nextReloadCheckNanos) {
            return fast;
        }

        // Only one thread at a time checks, creates or reloads the file. The repeated test below
        // lets threads that queued on the lock return the snapshot the first thread just produced.
        synchronized (VehiclePatchConfig.class) {
            long now = System.nanoTime();
            fast = current;
            if (fast != null && now < nextReloadCheckNanos) {
                return fast;
            }
            // The next deadline is set before any file access, so even a failed check waits the
            // full two seconds before the next attempt instead of retrying on every call.
            nextReloadCheckNanos = now + RELOAD_CHECK_NANOS;
            try {
                // First-time setup runs the appends in version order. That order decides which
                // duplicate key load() keeps, so a new block's call belongs after the existing
                // calls.
                if (!initialized) {
                    ensureFile();
                    ensureV110Section();
                    ensureV120Section();
                    ensureV121Section();
                    ensureV130Section();
                    ensureV131Section();
                    ensureV140Section();
                    ensureV150Section();
                    initialized = true;
                }
                // Read after the appends, so the stored time reflects the content that load() is
                // about to read.
                long modified = Files.getLastModifiedTime(PATH).toMillis();
                // The current == null test covers the first load, and a later reload happens only
                // when the millisecond timestamp differs from the one stored at the previous load.
                if (current == null || modified != lastModified) {
                    current = load();
                    lastModified = modified;
                    // Printed once per rebuild of the snapshot, not on every call, and regardless
                    // of the debugLogging flag.
                    log(current);
                }
                return current;
            } catch (IOException e) {
                // On failure an existing snapshot stays in use. For example, if the file is
                // deleted after setup, getLastModifiedTime throws and the previous values remain;
                // because initialized is already true, this code does not recreate the file.
                VehiclePatchConfig fallback = current;
                if (fallback == null) {
                    // With nothing loaded yet, an empty map gives a snapshot of pure defaults. It
                    // is stored in current, so later failures take the branch above and the
                    // message below is printed only when this fallback is first created.
                    fallback = new VehiclePatchConfig(Map.of());
                    current = fallback;
                    System.err.println("[ArPhEx Vehicle Damage Patch] Could not load config; using defaults: " + e.getMessage());
                }
                return fallback;
            }
        }
    }

    /**
     * Parses the file as simple key = value lines, ignoring TOML structure. Section headers are
     * skipped, so keys are global, and a key repeated in several sections resolves to its last
     * line.
     */
    private static VehiclePatchConfig load() throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String line : Files.readAllLines(PATH, StandardCharsets.UTF_8)) {
            // strip() removes leading and trailing Unicode whitespace, so indented lines and
            // trailing spaces still parse.
            String text = line.strip();
            // Blank lines, whole-line comments and [section] headers carry no value.
            if (text.isEmpty() || text.startsWith("#") || text.startsWith("[")) continue;
            int equals = text.indexOf('=');
            // No '=' gives -1 and a leading '=' gives 0, which would mean an empty key; both kinds
            // of line are skipped.
            if (equals <= 0) continue;
            // Keys are lower-cased with Locale.ROOT, so a key written as Enabled matches enabled
            // whatever the default locale is.
            String key = text.substring(0, equals).strip().toLowerCase(Locale.ROOT);
            String value = text.substring(equals + 1).strip();
            // Everything after the first '#' is dropped as a trailing comment, so '12.0 # radius'
            // becomes '12.0'. A value that itself contains '#' is cut at that point.
            int comment = value.indexOf('#');
            if (comment >= 0) value = value.substring(0, comment).strip();
            // All double quotes are removed, so a quoted "true" or "2.5" parses like the bare
            // value. put overwrites, which is why a later duplicate wins:
            // helicopter_flare_proximity_radius is written as 24.0, then 12.0 by the 1.3.0 block
            // and 15.0 by the 1.3.1 block, so a fresh file loads 15.0.
            values.put(key, value.replace("\"", ""));
        }
        return new VehiclePatchConfig(values);
    }

    /**
     * Writes the base file only when no file exists. An existing file, even an empty one, is left
     * untouched here and is only extended by the section methods.
     */
    private static void ensureFile() throws IOException {
        if (Files.exists(PATH)) return;
        // PATH's parent is the config directory; createDirectories does nothing and succeeds when
        // it already exists.
        Files.createDirectories(PATH.getParent());
        // Because the base content already contains the 1.1.0 and 1.2.0 marker lines, those two
        // ensure methods append nothing to a fresh file, and the later five blocks are appended
        // after it.
        List<String> lines = List.of(
                "# ArPhEx Vehicle Damage Patch 1.4.0",
                "# Minecraft 1.20.1 / Forge 47.4.20 / ArPhEx 5.0.2 / SBW 0.8.9",
                "",
                "enabled = true",
                "debug_logging = true",
                "performance_mode = true",
                "",
                "[arachnoid]",
                "arachnoid_green_projectile_vehicle_damage = 1.5",
                "arachnoid_small_shot_tank_damage = 1.0",
                "arachnoid_charge_tank_damage = 50.0",
                "arachnoid_charge_cooldown_ticks = 70",
                "arachnoid_charge_range = 6.0",
                "",
                "[diabolos]",
                "diabolos_direct_laser_interval_ticks = 5",
                "diabolos_laser_barrage_ground_damage_per_pulse = 5.0",
                "diabolos_laser_barrage_interval_ticks = 10",
                "diabolos_vehicle_target_range = 96.0",
                "",
                "# --- 1.1.0 cannon break and countermeasures ---",
                "[arachnoid_grab]",
                "arachnoid_grab_hull_damage = 0.0",
                "arachnoid_turret_break_cooldown_ticks = 100",
                "arachnoid_turret_break_range = 4.2",
                "arachnoid_turret_break_contact_fallback_range = 3.25",
                "arachnoid_grab_throw_horizontal = 1.10",
                "arachnoid_grab_throw_vertical = 0.35",
                "",
                "# --- 1.2.0 engine damage, reliable countermeasures and Diabolos mechanics ---",
                "[component_damage]",
                "# 0.65 = o motor fica com 65% da vida, marcado como danificado, mas nao destruido.",
                "arachnoid_grab_engine_remaining_fraction = 0.65",
                "diabolos_charge_engine_remaining_fraction = 0.62",
                "",
                "[reliable_countermeasures]",
                "tank_smoke_reliably_neutralizes_chronoshot = true",
                "tank_smoke_proximity_radius = 20.0",
                "tank_smoke_deflection_degrees = 60.0",
                "helicopter_flares_neutralize_diabolos_homing_shots = true",
                "helicopter_flare_proximity_radius = 24.0",
                "helicopter_flare_deflection_degrees = 72.0",
                "countermeasure_neutralized_projectile_lifetime_ticks = 50",
                "",
                "[diabolos_charge]",
                "diabolos_charge_snapshot_range = 15.0",
                "diabolos_charge_contact_range = 6.0",
                "diabolos_charge_component_cooldown_ticks = 110",
                "diabolos_charge_damage_measure_delay_ticks = 4",
                "# 0.90 conserva 90% do dano original: reducao leve de 10%.",
                "diabolos_charge_retained_hull_damage_fraction = 0.90",
                "diabolos_charge_throw_horizontal = 0.85",
                "diabolos_charge_throw_vertical = 0.25",
                "",
                "[diabolos_direct_laser]",
                "# Mira longa: dano menor e corredor mais largo.",
                "diabolos_direct_laser_aim_damage_per_pulse = 2.0",
                "# Feixe completo: mantem o dano forte da 1.2.0, mas so dentro do corredor congelado.",
                "diabolos_direct_laser_full_beam_damage_per_pulse = 2.6",
                "diabolos_direct_laser_interval_ticks = 5",
                "diabolos_direct_laser_fire_delay_ticks = 15",
                "diabolos_direct_laser_beam_duration_ticks = 18",
                "diabolos_direct_laser_flash_reset_threshold = 5",
                "diabolos_direct_laser_aim_corridor_radius = 8.0",
                "diabolos_direct_laser_full_beam_radius = 5.0",
                "# Ao sair do raio ou quando ele some: no maximo um pulso pequeno por meio segundo.",
                "diabolos_direct_laser_residual_damage_per_pulse = 0.5",
                "diabolos_direct_laser_residual_duration_ticks = 10",
                "diabolos_direct_laser_residual_interval_ticks = 10",
                "",
                "[diabolos_laser_barrage_area]",
                "# A barragem so adiciona dano se um Entropy Conduit visual estiver realmente perto.",
                "diabolos_laser_barrage_entropy_conduit_radius = 8.0",
                "",
                "[diabolos_black_hole]",
                "diabolos_black_hole_pulls_vehicles = true",
                "diabolos_black_hole_vehicle_pull_radius = 32.0",
                "diabolos_black_hole_vehicle_pull_strength = 0.018",
                "diabolos_black_hole_vertical_pull_factor = 0.08",
                "diabolos_black_hole_tank_mass_factor = 0.55",
                "diabolos_black_hole_ground_vehicle_mass_factor = 0.75",
                "diabolos_black_hole_air_vehicle_mass_factor = 1.0");
        // The default open options create the file or truncate an existing one. Each line is
        // written in UTF-8 followed by the platform line separator.
        Files.write(PATH, lines, StandardCharsets.UTF_8);
    }

    /**
     * Appends the 1.1.0 block when its marker is missing from the file text. The test reads the
     * whole file, as each following ensure method does again.
     */
    private static void ensureV110Section() throws IOException {
        if (Files.readString(PATH, StandardCharsets.UTF_8).contains(V110_MARKER)) return;

        // Two leading separators start the block on a fresh line, with a blank line before it,
        // even when the file does not end in a newline.
        String section = System.lineSeparator() + System.lineSeparator()
                + V110_MARKER + System.lineSeparator()
                + "[arachnoid_grab]" + System.lineSeparator()
                + "arachnoid_grab_hull_damage = 0.0" + System.lineSeparator()
                + "arachnoid_turret_break_cooldown_ticks = 100" + System.lineSeparator()
                + "arachnoid_turret_break_range = 4.2" + System.lineSeparator()
                + "arachnoid_turret_break_contact_fallback_range = 3.25" + System.lineSeparator()
                + "arachnoid_grab_throw_horizontal = 1.10" + System.lineSeparator()
                + "arachnoid_grab_throw_vertical = 0.35" + System.lineSeparator();
        // APPEND without CREATE requires the file to exist, which ensureFile has just ensured;
        // existing content is kept.
        Files.writeString(PATH, section, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }

    /**
     * Appends the 1.2.0 block. Its smoke and flare radii of 20.0 and 24.0 are overridden when the
     * 1.3.0 and 1.3.1 blocks appear later in the file.
     */
    private static void ensureV120Section() throws IOException {
        if (Files.readString(PATH, StandardCharsets.UTF_8).contains(V120_MARKER)) return;

        String n = System.lineSeparator();
        String section = n + n + V120_MARKER + n
                + "[component_damage]" + n
                + "# Dano parcial: deixa o motor mais fraco sem levar a vida da peca a zero." + n
                + "arachnoid_grab_engine_remaining_fraction = 0.65" + n
                + "diabolos_charge_engine_remaining_fraction = 0.62" + n + n
                + "[reliable_countermeasures]" + n
                + "# A verificacao usa proximidade + caminho varrido, evitando que projetis rapidos atravessem a nuvem." + n
                + "tank_smoke_reliably_neutralizes_chronoshot = true" + n
                + "tank_smoke_proximity_radius = 20.0" + n
                + "tank_smoke_deflection_degrees = 60.0" + n
                + "# Atua apenas no GravitonShot amarelo; GenesisShot azul permanece intacto." + n
                + "helicopter_flares_neutralize_diabolos_homing_shots = true" + n
                + "helicopter_flare_proximity_radius = 24.0" + n
                + "helicopter_flare_deflection_degrees = 72.0" + n
                + "countermeasure_neutralized_projectile_lifetime_ticks = 50" + n + n
                + "[diabolos_charge]" + n
                + "diabolos_charge_snapshot_range = 15.0" + n
                + "diabolos_charge_contact_range = 6.0" + n
                + "diabolos_charge_component_cooldown_ticks = 110" + n
                + "diabolos_charge_damage_measure_delay_ticks = 4" + n
                + "# Reducao pequena: conserva 90% do dano original da investida." + n
                + "diabolos_charge_retained_hull_damage_fraction = 0.90" + n
                + "diabolos_charge_throw_horizontal = 0.85" + n
                + "diabolos_charge_throw_vertical = 0.25" + n + n
                + "[diabolos_direct_laser]" + n
                + "diabolos_direct_laser_effective_damage_per_pulse = 2.6" + n
                + "diabolos_direct_laser_visual_warmup_ticks = 16" + n + n
                + "[diabolos_black_hole]" + n
                + "diabolos_black_hole_pulls_vehicles = true" + n
                + "diabolos_black_hole_vehicle_pull_radius = 32.0" + n
                + "diabolos_black_hole_vehicle_pull_strength = 0.018" + n
                + "diabolos_black_hole_vertical_pull_factor = 0.08" + n
                + "diabolos_black_hole_tank_mass_factor = 0.55" + n
                + "diabolos_black_hole_ground_vehicle_mass_factor = 0.75" + n
                + "diabolos_black_hole_air_vehicle_mass_factor = 1.0" + n;
        Files.writeString(PATH, section, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }

    /**
     * Appends the 1.2.1 block. When the 1.3.0 block comes later in the file, its 4.0 replaces this
     * block's 2.6 for the full beam damage.
     */
    private static void ensureV121Section() throws IOException {
        if (Files.readString(PATH, StandardCharsets.UTF_8).contains(V121_MARKER)) return;
        String n = System.lineSeparator();
        String section = n + n + V121_MARKER + n
                + "[diabolos_direct_laser_area]" + n
                + "# Dano menor durante a mira longa." + n
                + "diabolos_direct_laser_aim_damage_per_pulse = 2.0" + n
                + "# Dano forte somente durante o feixe visivel e dentro de sua direcao congelada." + n
                + "diabolos_direct_laser_full_beam_damage_per_pulse = 2.6" + n
                + "diabolos_direct_laser_fire_delay_ticks = 15" + n
                + "diabolos_direct_laser_beam_duration_ticks = 18" + n
                + "diabolos_direct_laser_flash_reset_threshold = 5" + n
                + "diabolos_direct_laser_aim_corridor_radius = 8.0" + n
                + "diabolos_direct_laser_full_beam_radius = 5.0" + n
                + "# Depois de sair da area ou o raio sumir, resta no maximo um dano minimo curto." + n
                + "diabolos_direct_laser_residual_damage_per_pulse = 0.5" + n
                + "diabolos_direct_laser_residual_duration_ticks = 10" + n
                + "diabolos_direct_laser_residual_interval_ticks = 10" + n + n
                + "[diabolos_laser_barrage_area]" + n
                + "# Impede dano invisivel longe das colunas/lasers visuais da barragem." + n
                + "diabolos_laser_barrage_entropy_conduit_radius = 8.0" + n;
        Files.writeString(PATH, section, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }

    /**
     * Appends the 1.3.0 block, which retunes keys already set earlier in the file. Since load()
     * keeps the last occurrence, these values win over the same keys above them; for example,
     * tank_smoke_proximity_radius changes from 20.0 to 12.0.
     */
    private static void ensureV130Section() throws IOException {
        if (Files.readString(PATH, StandardCharsets.UTF_8).contains(V130_MARKER)) return;
        String n = System.lineSeparator();
        String section = n + n + V130_MARKER + n
                + "[projectile_damage_and_speed]" + n
                + "# Cada ChronoShot verde que realmente acerta um veiculo." + n
                + "arachnoid_green_projectile_vehicle_damage = 2.5" + n
                + "# 20% mais rapido, sem mudar a quantidade de projetis." + n
                + "arachnoid_chronoshot_speed_multiplier = 1.20" + n
                + "# GravitonShot com fumaca preta: 10% mais rapido." + n
                + "diabolos_gravitonshot_speed_multiplier = 1.10" + n + n
                + "[countermeasure_tuning_1_3]" + n
                + "# Raio menor evita que a fumaca/flares desviem projetis ainda muito longe." + n
                + "tank_smoke_proximity_radius = 12.0" + n
                + "tank_smoke_deflection_degrees = 45.0" + n
                + "helicopter_flare_proximity_radius = 12.0" + n
                + "helicopter_flare_deflection_degrees = 60.0" + n + n
                + "[diabolos_laser_tuning_1_3]" + n
                + "# Mira causa dano leve; feixe completo fica claramente mais perigoso." + n
                + "diabolos_direct_laser_aim_damage_per_pulse = 2.0" + n
                + "diabolos_direct_laser_full_beam_damage_per_pulse = 4.0" + n;
        Files.writeString(PATH, section, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }

    /**
     * Appends the 1.3.1 block, which sets performance_mode and raises the flare radius from the
     * 1.3.0 value of 12.0 to 15.0.
     */
    private static void ensureV131Section() throws IOException {
        if (Files.readString(PATH, StandardCharsets.UTF_8).contains(V131_MARKER)) return;
        String n = System.lineSeparator();
        String section = n + n + V131_MARKER + n
                + "[performance_1_3_1]" + n
                + "# Evita leitura de disco e spam de log a cada tick/projetil." + n
                + "performance_mode = true" + n + n
                + "[countermeasure_tuning_1_3_1]" + n
                + "# Alcance final solicitado para os flares." + n
                + "helicopter_flare_proximity_radius = 15.0" + n;
        Files.writeString(PATH, section, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }

    /**
     * Appends the 1.4.0 block, which holds the flare-versus-chronoshot switch and the lower bounds
     * of the black hole pull radius and strength.
     */
    private static void ensureV140Section() throws IOException {
        if (Files.readString(PATH, StandardCharsets.UTF_8).contains(V140_MARKER)) return;
        String n = System.lineSeparator();
        String section = n + n + V140_MARKER + n
                + "[countermeasure_1_4_0]" + n
                + "# Flares de helicopteros tambem quebram a mira dos ChronoShots verdes." + n
                + "helicopter_flares_neutralize_arachnoid_chronoshot = true" + n + n
                + "[diabolos_black_hole_growth_1_4_0]" + n
                + "# O alcance e a forca aumentam suavemente junto com o tamanho visual do buraco negro." + n
                + "diabolos_black_hole_min_vehicle_pull_radius = 10.0" + n
                + "diabolos_black_hole_min_strength_factor = 0.25" + n;
        Files.writeString(PATH, section, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }

    /**
     * Appends the 1.5.0 block. Its values lie inside the constructor's clamps, for example
     * lifetime 34 within 10..160 and maximum damage 120 within 1..5000, so they load unchanged in
     * place of the constructor defaults.
     */
    private static void ensureV150Section() throws IOException {
        if (Files.readString(PATH, StandardCharsets.UTF_8).contains(V150_MARKER)) return;
        String n = System.lineSeparator();
        String section = n + n + V150_MARKER + n
                + "[arachnoid_anti_air_leap]" + n
                + "# A Arachnoid pula somente em helicopteros que estejam a altura media." + n
                + "arachnoid_anti_air_leap_enabled = true" + n
                + "arachnoid_anti_air_leap_cooldown_ticks = 180" + n
                + "arachnoid_anti_air_leap_lifetime_ticks = 34" + n
                + "arachnoid_anti_air_horizontal_range = 22.0" + n
                + "arachnoid_anti_air_minimum_height = 2.5" + n
                + "arachnoid_anti_air_maximum_height = 14.0" + n
                + "arachnoid_anti_air_horizontal_speed = 1.25" + n
                + "arachnoid_anti_air_vertical_speed = 1.18" + n
                + "# Correcao leve no ar; nao transforma o pulo em missil teleguiado." + n
                + "arachnoid_anti_air_midair_steering = 0.08" + n
                + "arachnoid_anti_air_contact_range = 4.5" + n
                + "# Remove 30% da vida maxima, limitado entre 55 e 120." + n
                + "arachnoid_anti_air_max_health_damage_fraction = 0.30" + n
                + "arachnoid_anti_air_minimum_damage = 55.0" + n
                + "arachnoid_anti_air_maximum_damage = 120.0" + n
                + "# Danifica parcialmente o motor; nao o destroi de primeira." + n
                + "arachnoid_anti_air_engine_remaining_fraction = 0.60" + n
                + "arachnoid_anti_air_knockback_horizontal = 0.45" + n
                + "arachnoid_anti_air_knockback_vertical = -0.30" + n;
        Files.writeString(PATH, section, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }

    /**
     * A missing key gives the default. A present value goes through Boolean.parseBoolean, which is
     * true only for "true" in any letter case, so "yes", "1" or an empty value read as false
     * rather than as the default.
     */
    private static boolean bool(Map<String, String> v, String key, boolean def) {
        String text = v.get(key);
        return text == null ? def : Boolean.parseBoolean(text);
    }

    /**
     * Parses a float with fallback and clamp. An absent key parses the default's own text, and
     * text that cannot be parsed, such as an empty string or "1,5", returns def. Otherwise the
     * result is limited to min..max, so arachnoid_charge_range = 40 gives 30.0. Double fields
     * receive the float widened, so 0.65 arrives as about 0.6499999762.
     */
    private static float decimal(Map<String, String> v, String key, float def, float min, float max) {
        try {
            float result = Float.parseFloat(v.getOrDefault(key, Float.toString(def)));
            // This check comes before the clamp because Math.min and Math.max pass NaN through,
            // and Infinity would otherwise pin to a bound; both cases return def instead.
            if (!Float.isFinite(result)) return def;
            return Math.max(min, Math.min(max, result));
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * Follows the same pattern as decimal, for ints. Decimal text and numbers beyond the int range
     * both throw NumberFormatException, so "99999999999" returns def rather than max.
     */
    private static int integer(Map<String, String> v, String key, int def, int min, int max) {
        try {
            int result = Integer.parseInt(v.getOrDefault(key, Integer.toString(def)));
            return Math.max(min, Math.min(max, result));
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * Prints a one-line summary of selected settings to standard output, showing fractions as
     * whole percentages and other numbers with two decimals.
     */
    private static void log(VehiclePatchConfig c) {
        System.out.println("[ArPhEx Vehicle Damage Patch] Config active: cannonBreak=true"
                + ", arachEngine=" + pct(c.arachnoidEngineRemainingFraction)
                + ", diabolosChargeEngine=" + pct(c.diabolosChargeEngineRemainingFraction)
                + ", chargeHullRetained=" + pct(c.diabolosChargeRetainedDamageFraction)
                + ", greenDamage=" + fmt(c.greenProjectileDamage)
                + ", chronoSpeed=" + fmt((float) c.chronoShotSpeedMultiplier) + "x"
                + ", gravitonSpeed=" + fmt((float) c.gravitonShotSpeedMultiplier) + "x"
                + ", smokeRadius=" + fmt((float) c.smokeCountermeasureRadius)
                + ", flareRadius=" + fmt((float) c.flareCountermeasureRadius)
                + ", flareVsYellowGraviton=" + c.flaresBreakDiabolosHoming
                + ", flareVsChrono=" + c.flaresBreakChronoHoming
                + ", performanceMode=" + c.performanceMode
                + ", laserAim=" + fmt(c.diabolosDirectLaserAimDamage)
                + ", laserBeam=" + fmt(c.diabolosDirectLaserDamage)
                + ", beamRadius=" + fmt((float) c.diabolosDirectLaserBeamRadius)
                + ", laserResidual=" + fmt(c.diabolosDirectLaserResidualDamage)
                + ", barrageConduitRadius=" + fmt((float) c.diabolosLaserBarrageConduitRadius)
                + ", blackHolePull=" + c.blackHolePullEnabled
                + ", blackHoleRadius=" + fmt((float) c.blackHoleMinRadius) + "->" + fmt((float) c.blackHoleRadius)
                + ", blackHoleMinStrength=" + pct(c.blackHoleMinStrengthFactor)
                + ", antiAirLeap=" + c.arachnoidAntiAirLeapEnabled
                + ", antiAirRange=" + fmt((float) c.arachnoidAntiAirHorizontalRange)
                + ", antiAirDamage=" + pct(c.arachnoidAntiAirDamageFraction)
                + ".");
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the default locale is; 2.5F prints
     * as 2.50.
     */
    private static String fmt(float value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Scales a fraction to a whole percent and appends a percent sign. For example, 0.65F widened
     * to 0.6499999762 and multiplied by 100 gives 64.99999762, which %.0f rounds to 65%.
     */
    private static String pct(double value) {
        return String.format(Locale.ROOT, "%.0f%%", value * 100.0D);
    }
}
