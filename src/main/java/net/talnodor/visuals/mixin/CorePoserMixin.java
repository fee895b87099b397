/*
 * Hooks the end of the repository's built-in poser registration and hands its poser map to
 * VisualCompat.aliasBuiltins, so that call runs after every built-in poser is in place.
 */
package net.talnodor.visuals.mixin;

import java.util.Map;

import net.talnodor.visuals.VisualCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository", remap = false)
public abstract class CorePoserMixin {
    @Shadow
    public abstract Map getPosers();

    /**
     * require = 1 makes mixin application fail if this injection point is not found, rather than
     * silently skipping the hook.
     */
    @Inject(
        method = "registerInBuiltPosers",
        at = @At("TAIL"),
        require = 1,
        expect = 1,
        remap = false
    )
    private void talnodor$preserveCorePosers(CallbackInfo info) {
        VisualCompat.aliasBuiltins(getPosers());
    }
}
