/*
 * Forge constructs this mod entry point at load. Its constructor runs the grab-hook config
 * migration, then the balance config migration, then logs a load message.
 */
package com.pedro.arphexvehicle;

import net.minecraftforge.fml.common.Mod;

@Mod(ArPhExVehicleDamagePatch.MOD_ID)
public final class ArPhExVehicleDamagePatch {
    public static final String MOD_ID = "arphex_vehicle_damage_patch";
    public static final String LOG_PREFIX = "[ArPhEx Vehicle Damage Patch]";
    /**
     * Always reports true, a constant capability flag.
     */
    public static boolean supportsBattlePerformancePatch() { return true; }

    public ArPhExVehicleDamagePatch() {
        ArachnoidHelicopterGrabHooks.migrateLegacyConfig();
        BalanceConfigMigrator.apply();
        System.out.println(LOG_PREFIX + " 3.0.0 loaded: the approved 2.9.17 systems are preserved, and the Arachnoid anti-air pounce now tracks its helicopter target through 80% of the flight. Spider Moth, Diabolos, and every other Arachnoid behavior remain unchanged.");
    }
}
