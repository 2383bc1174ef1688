/*
 * Hooks into the Genesis shot entity at the start of its entity-hit and block-hit handlers and
 * asks GenesisNeutralizedImpactGate about this shot. When the gate returns true, the handler is
 * cancelled and none of its impact effects run.
 */
package com.pedro.arphexvehicle.mixin;

import com.pedro.arphexvehicle.GenesisNeutralizedImpactGate;

import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels entity and block impact handling for Genesis shots that the impact gate blocks.
 */
@Mixin(targets = "net.arphex.entity.GenesisShotEntity", remap = false)
public abstract class GenesisShotNeutralizedMixin {
    @Inject(method = "m_5790_", at = @At("HEAD"), cancellable = true, remap = false)
    private void avdp$cancelNeutralizedEntityImpact(EntityHitResult result, CallbackInfo info) {
        // This mixin instance is the shot itself. Cancelling at HEAD skips the whole original
        // body.
        if (GenesisNeutralizedImpactGate.block(this)) info.cancel();
    }

    @Inject(method = "m_8060_", at = @At("HEAD"), cancellable = true, remap = false)
    private void avdp$cancelNeutralizedBlockImpact(BlockHitResult result, CallbackInfo info) {
        if (GenesisNeutralizedImpactGate.block(this)) info.cancel();
    }
}
