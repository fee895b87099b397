// Stand-in for Almanac's item NBT helper: compiles the registered config's patterns on first use.
package com.frikinjay.almanac.util;

import com.frikinjay.almanac.config.fabric.AlmanacConfigFabric;

import java.util.List;
import java.util.regex.Pattern;

import me.shedaniel.autoconfig.AutoConfig;

public final class ItemNBTUtil {
    private static List<Pattern> patterns;

    public static List<Pattern> getOrInitializePatterns() {
        if (patterns == null) {
            patterns = AutoConfig.getConfigHolder(AlmanacConfigFabric.class).getConfig().itemPatterns.stream().map(Pattern::compile).toList();
        }
        return patterns;
    }
}
