/*
 * Cancels the target class's getOrInitializePatterns at its start until AutoConfig has registered
 * the Almanac Fabric config. Each call looks up the config holder. When the lookup throws the
 * exact "not registered" message, the method returns null. Once a lookup succeeds, a static flag
 * skips the check on every later call.
 */
package net.talnodor.integration;

import com.frikinjay.almanac.config.fabric.AlmanacConfigFabric;

import java.util.List;
import java.util.regex.Pattern;

import me.shedaniel.autoconfig.AutoConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.frikinjay.almanac.util.ItemNBTUtil", remap = false)
public abstract class AlmanacConfigReadinessMixin {
    @Unique
    private static volatile boolean talnodor$configReady;

    @Inject(method = "getOrInitializePatterns", at = @At("HEAD"), cancellable = true, remap = false)
    private static void talnodor$waitForConfig(CallbackInfoReturnable<List<Pattern>> callback) {
        if (talnodor$configReady) {
            return;
        }
        try {
            AutoConfig.getConfigHolder(AlmanacConfigFabric.class);
            talnodor$configReady = true;
        } catch (RuntimeException exception) {
            // Until the config is registered, skip pattern initialization instead of failing
            if ("Config 'class com.frikinjay.almanac.config.fabric.AlmanacConfigFabric' has not been registered"
                    .equals(exception.getMessage())) {
                // Setting a return value on this cancellable callback cancels the original method,
                // so callers get null instead of patterns.
                callback.setReturnValue(null);
                return;
            }
            // Any other RuntimeException, including one with a different message, propagates
            // unchanged.
            throw exception;
        }
    }
}
