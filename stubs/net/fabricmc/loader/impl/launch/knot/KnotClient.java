// Stand-in for Fabric Loader's client launch: applies the mixin configs of the mods on the class path
// with the real Mixin, then starts the game through a transforming class loader.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class KnotClient {
    public static void main(String[] args) throws Throwable {
        int gameDir = List.of(args).indexOf("--gameDir");
        FabricLoaderImpl.INSTANCE.gameDir = Path.of(gameDir < 0 ? "" : args[gameDir + 1]);
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // Mixin configs come only from fabric.mod.json files on the class path; Fabric Loader also
        // applies those of the mods it finds in mods/.
        for (JsonObject mod : FabricLoaderImpl.INSTANCE.modsOnClassPath()) {
            if (!mod.has("mixins")) continue;
            for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        }
        ClassLoader loader = new KnotClassLoader(MixinServiceKnot.transformerFactory.createTransformer());
        FabricLoaderImpl.INSTANCE.classLoader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName("net.minecraft.client.main.Main", true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
