// Stand-in for Cobblemon's model repository: its posers by id, with a few built-in ones hard-coded.
package com.cobblemon.mod.common.client.render.models.blockbench.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

public class VaryingModelRepository {
    private final Map<class_2960, Object> posers = new HashMap<>();

    public Map getPosers() {
        return posers;
    }

    public void registerInBuiltPosers() {
        for (String name : List.of("bulbasaur", "charmander", "squirtle")) posers.put(class_2960.method_60654("cobblemon:" + name), name + "_poser");
    }
}
