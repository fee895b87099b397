// Stand-in for Almanac's Fabric config: the item patterns it matches, with defaults.
package com.frikinjay.almanac.config.fabric;

import java.util.List;

public class AlmanacConfigFabric {
    public List<String> itemPatterns = List.of("minecraft:.*_spawn_egg", "cobblemon:.*_ball");
}
