// Stand-in for Fabric Loader's API: one installed mod, a folder or jar under the game's mods/.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

public interface ModContainer {
    Optional<Path> findPath(String file);
}
