// Stand-in for Minecraft's resource pack manager (intermediary names): the profiles by id, and the
// list of enabled profiles built from their ids.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_3283 {
    private Map<String, class_3288> field_14226 = new LinkedHashMap<>();

    public class_3283(List<class_3288> profiles) {
        for (class_3288 profile : profiles) field_14226.put(profile.id, profile);
    }

    // The enabled profiles in the order of their ids; an unknown id is skipped.
    public List<class_3288> method_29208(Collection<String> enabled) {
        List<class_3288> profiles = new ArrayList<>();
        for (String id : enabled) if (field_14226.containsKey(id)) profiles.add(field_14226.get(id));
        return profiles;
    }
}
