// Stand-in for Minecraft's BlockHitResult (not the real game): a projectile hit on the ground.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
}
