// Stand-in for Minecraft's resource pack profile (intermediary name), known by its id.
package net.minecraft;

public class class_3288 {
    final String id;

    public class_3288(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
