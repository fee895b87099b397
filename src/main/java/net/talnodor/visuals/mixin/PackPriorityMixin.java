/*
 * Rewrites the pack list built from the enabled names: if the pack registered under
 * VisualCompat.PACK_ID exists in the shadowed id-to-pack map, it is placed last in the returned
 * list. Otherwise the original result passes through unchanged.
 */
package net.talnodor.visuals.mixin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.class_3283;
import net.minecraft.class_3288;
import net.talnodor.visuals.VisualCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = class_3283.class, remap = false)
public abstract class PackPriorityMixin {
    @Shadow
    private Map<String, class_3288> field_14226;

    @Inject(
        method = "method_29208(Ljava/util/Collection;)Ljava/util/List;",
        at = @At("RETURN"),
        cancellable = true,
        require = 1,
        expect = 1,
        remap = false
    )
    private void talnodor$forceVisualRepair(Collection<String> enabledPacks,
                                              CallbackInfoReturnable<List<class_3288>> cir) {
        class_3288 visualPack = field_14226.get(VisualCompat.PACK_ID);
        if (visualPack == null) {
            return;
        }

        // Move the generated pack to the end of the list so it is applied last
        List<class_3288> list = new ArrayList<>(cir.getReturnValue());
        // When the pack was not among the enabled ones, remove does nothing and the add still
        // appends it; otherwise it moves, e.g. [A, V, B] becomes [A, B, V].
        list.remove(visualPack);
        list.add(visualPack);
        // List.copyOf replaces the result with an unmodifiable list.
        cir.setReturnValue(List.copyOf(list));
    }
}
