// Stand-in for Minecraft's client main class: the steps of the game's start that the mod hooks into,
// each printing what it did. KnotClient calls it through the transforming class loader.
package net.minecraft.client.main;

import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository;
import com.frikinjay.almanac.config.fabric.AlmanacConfigFabric;
import com.frikinjay.almanac.util.ItemNBTUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import me.shedaniel.autoconfig.AutoConfig;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3283;
import net.minecraft.class_3288;

public final class Main {
    /**
     * The args are ignored in this stub, unlike Minecraft's client Main, which parses launch
     * options such as the game directory from them; here the game directory comes from
     * FabricLoader instead.
     */
    public static void main(String[] args) throws IOException {
        // Almanac's patterns are asked for once before Almanac registers its config on start.
        System.out.println("Almanac patterns before its config: " + ItemNBTUtil.getOrInitializePatterns());
        AutoConfig.register(AlmanacConfigFabric.class);
        System.out.println("Almanac patterns after its config: " + ItemNBTUtil.getOrInitializePatterns());

        for (ClientModInitializer initializer : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            initializer.onInitializeClient();
            System.out.println("Client entrypoint done: " + initializer.getClass().getName());
        }

        VaryingModelRepository repository = new VaryingModelRepository();
        repository.registerInBuiltPosers();
        repository.getPosers().forEach((id, poser) -> System.out.println("Poser " + id + " -> " + poser));

        Path gameDir = FabricLoader.getInstance().getGameDir();
        List<class_3288> profiles = new ArrayList<>(List.of(new class_3288("vanilla")));
        if (Files.isDirectory(gameDir.resolve("resourcepacks"))) {
            try (Stream<Path> packs = Files.list(gameDir.resolve("resourcepacks"))) {
                packs.sorted().forEach(pack -> profiles.add(new class_3288("file/" + pack.getFileName())));
            }
        }
        List<String> enabled = List.of("vanilla");
        Path options = gameDir.resolve("options.txt");
        for (String line : Files.exists(options) ? Files.readAllLines(options) : List.<String>of()) {
            if (line.startsWith("resourcePacks:")) {
                enabled = JsonParser.parseString(line.substring("resourcePacks:".length())).getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList();
            }
        }
        System.out.println("Enabled packs: " + new class_3283(profiles).method_29208(enabled));
    }
}
