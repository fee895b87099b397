/*
 * Builds a generated resource pack on client start from a JSON policy bundled in the jar, and lets
 * callers copy map entries to alias keys listed in that policy. policy() parses the policy on its
 * first call and caches it, so initialization and aliasBuiltins read the same object.
 * onInitializeClient uses the policy's packFile to name the output under the game's resourcepacks
 * folder. It passes VisualGenerator a reader that loads asset bytes from mod containers by
 * namespace, then writes the returned stats as pretty-printed JSON under logs. Any read failure or
 * missing alias target ends in an IllegalStateException.
 */
package net.talnodor.visuals;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VisualCompat implements ClientModInitializer {
    public static final String PACK_ID = "file/Talnodor-v2.2-visual-compat-generated.zip";
    public static final Logger LOG = LoggerFactory.getLogger("Talnodor Visual Compatibility");
    /**
     * Cached parsed policy; it stays null until the first successful policy() call.
     */
    private static JsonObject policy;

    // Lazily loads the bundled repair policy from the mod jar.
    public static JsonObject policy() {
        if (policy == null) {
            try (var stream = VisualCompat.class.getResourceAsStream("/talnodor-visual-policy.json")) {
                // On a missing resource or parse I/O error, policy stays null, so a later call
                // tries again.
                if (stream == null) throw new IOException("Missing repair policy");
                policy = JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read visual policy", e);
            }
        }
        return policy;
    }

    @Override
    public void onInitializeClient() {
        long started = System.nanoTime();
        JsonObject rules = policy();
        // packFile is a file name resolved inside the game directory's resourcepacks folder.
        Path output = FabricLoader.getInstance().getGameDir().resolve("resourcepacks").resolve(rules.get("packFile").getAsString());
        // The reader throws IOException when the named mod container or the path inside it is
        // absent, which aborts generation and reaches the catch below.
        try {
            // Assets are read directly from the mod containers named by the policy.
            VisualGenerator.Stats stats = VisualGenerator.generate(rules, (namespace, path) -> Files.readAllBytes(
                    FabricLoader.getInstance().getModContainer(namespace)
                            .orElseThrow(() -> new IOException("Required asset source missing: " + namespace))
                            .findPath(path).orElseThrow(() -> new IOException("Required asset missing: " + namespace + ":" + path))
            ), output);
            // The diagnostic report is written only after generation returns; the logs folder is
            // created first in case it does not exist.
            Path diagnostic = FabricLoader.getInstance().getGameDir().resolve("logs/talnodor-visual-generation.json");
            Files.createDirectories(diagnostic.getParent());
            Files.writeString(diagnostic, new GsonBuilder().setPrettyPrinting().create().toJson(stats));
            // Elapsed time uses integer division, so 2_500_000_000 ns is logged as 2500 ms.
            LOG.info("Generated coherent visual cache: {} entries, {} locator models, {} action fallbacks, {} timing repairs in {} ms",
                    stats.entries, stats.locatorModels, stats.missingAnimations, stats.timingRepairs, (System.nanoTime() - started) / 1_000_000L);
        } catch (IOException e) {
            throw new IllegalStateException("Talnodor visual repair could not be generated safely", e);
        }
    }

    // Registers each alias id from the policy as pointing at the same core poser as its target id.
    public static <V> void aliasBuiltins(Map<class_2960, V> map) {
        int aliases = 0;
        for (var entry : policy().getAsJsonObject("builtinAliases").entrySet()) {
            // For an entry "a": "b", the value stored under b is also put under a, replacing any
            // value a already had.
            V core = map.get(class_2960.method_60654(entry.getValue().getAsString()));
            // A missing target stops the loop, but aliases put before it remain in the map.
            if (core == null) throw new IllegalStateException("Core poser missing: " + entry.getValue().getAsString());
            map.put(class_2960.method_60654(entry.getKey()), core);
            aliases++;
        }
        // Reaching this line means every alias was added, so the count equals the number of
        // builtinAliases entries.
        LOG.info("Preserved {} original core poser aliases before addon overrides", aliases);
    }
}
