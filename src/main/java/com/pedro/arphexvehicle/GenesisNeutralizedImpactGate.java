package com.pedro.arphexvehicle;

/**
 * Genesis-only impact gate.
 *
 * Discards a projectile that carries one of the neutralization markers so its
 * impact handling is blocked.
 */
public final class GenesisNeutralizedImpactGate {
    private GenesisNeutralizedImpactGate() {
    }

    /**
     * A neutralized shot is discarded and true is returned. Otherwise the shot is left as it is.
     */
    public static boolean block(Object shot) {
        if (!isNeutralized(shot)) {
            return false;
        }

        ReflectionBridge.discard(shot);
        return true;
    }

    /**
     * Unlike GenesisCountermeasureGhostBridge, this counts the hard marker as neutralized.
     */
    public static boolean isNeutralized(Object shot) {
        return shot != null && (
                ReflectionBridge.persistentBoolean(shot, "avdp_lock_broken")
                        || ReflectionBridge.persistentBoolean(shot, "avdp_298_hard_neutralized")
                        || ReflectionBridge.persistentBoolean(shot, "avdp_countermeasure_neutralized")
                        || ReflectionBridge.persistentBoolean(shot, "bpp_neutralized"));
    }
}
