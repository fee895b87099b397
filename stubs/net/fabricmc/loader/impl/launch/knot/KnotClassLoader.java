// Stand-in for Fabric Loader's Knot class loader: a child-first loader over the class path that
// defines each class from the bytes the Mixin transformer gives back.
package net.fabricmc.loader.impl.launch.knot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class KnotClassLoader extends URLClassLoader {
    // The loader's own classes stay with the parent, as in the game, so the mod and the launch share them.
    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "org.spongepowered.", "org.objectweb.", "net.fabricmc.");
    private final IMixinTransformer transformer;

    KnotClassLoader(IMixinTransformer transformer) throws MalformedURLException {
        super(classPath(), KnotClassLoader.class.getClassLoader());
        this.transformer = transformer;
    }

    private static URL[] classPath() throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(Path.of(entry).toUri().toURL());
        return urls.toArray(URL[]::new);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (PARENT_FIRST.stream().anyMatch(name::startsWith)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes;
                try (InputStream stream = getResourceAsStream(name.replace('.', '/') + ".class")) {
                    bytes = stream == null ? null : stream.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                // Bytes are null for a class that Mixin generates; when Mixin gives none either, the class is the platform's.
                bytes = transformer.transformClassBytes(name, name, bytes);
                if (bytes == null) return super.loadClass(name, resolve);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }
}
