// Stand-in for Fabric Loader's implementation: the game directory, the mods in <gameDir>/mods and the
// entrypoints of the fabric.mod.json files on the class path. KnotClient sets it up.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    public Path gameDir = Path.of("");
    public ClassLoader classLoader = FabricLoaderImpl.class.getClassLoader();

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    // Every fabric.mod.json on the class path, in class path order.
    public List<JsonObject> modsOnClassPath() throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (InputStream stream = url.openStream()) {
                mods.add(JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            }
        }
        return mods;
    }

    // The mod folder or jar in <gameDir>/mods whose fabric.mod.json has this id.
    @Override
    public Optional<ModContainer> getModContainer(String id) {
        // Only <gameDir>/mods is searched, each call; Fabric Loader also finds class path and
        // built-in mods.
        Path mods = gameDir.resolve("mods");
        if (!Files.isDirectory(mods)) return Optional.empty();
        try (Stream<Path> files = Files.list(mods)) {
            for (Path mod : (Iterable<Path>) files::iterator) {
                if (!Files.isDirectory(mod) && !mod.toString().endsWith(".jar")) continue;
                Path root = Files.isDirectory(mod) ? mod : FileSystems.newFileSystem(mod).getPath("/");
                Path json = root.resolve("fabric.mod.json");
                if (Files.exists(json) && id.equals(JsonParser.parseString(Files.readString(json)).getAsJsonObject().get("id").getAsString())) {
                    return Optional.of(path -> Optional.of(root.resolve(path)).filter(Files::exists));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Optional.empty();
    }

    // Makes the classes listed under this key in the fabric.mod.json files, through the game's class loader.
    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        try {
            for (JsonObject mod : modsOnClassPath()) {
                JsonObject declared = mod.getAsJsonObject("entrypoints");
                if (declared == null || !declared.has(key)) continue;
                // Only class-name strings; Fabric Loader also takes objects naming an adapter.
                for (JsonElement name : declared.getAsJsonArray(key)) {
                    entrypoints.add(type.cast(Class.forName(name.getAsString(), true, classLoader).getDeclaredConstructor().newInstance()));
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new RuntimeException("Could not create the " + key + " entrypoints", e);
        }
        return entrypoints;
    }
}
