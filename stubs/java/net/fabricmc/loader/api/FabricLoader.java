// Stand-in for the Fabric loader's FabricLoader: the game folder, its config folder and the mods:
// minecraft 1.21.11, this mod and the mods whose jars lay in mods/ at start.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static FabricLoader instance;
    private final Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public FabricLoader(Path gameDir) { this.gameDir = gameDir; }

    public static FabricLoader getInstance() { return instance; }
    public static void setInstance(FabricLoader loader) { instance = loader; }
    public void addMod(String id, String version) { mods.putIfAbsent(id, new ModContainer(new ModMetadata(id, Version.parse(version)))); }
    public Path getGameDir() { return gameDir; }
    public Path getConfigDir() { return gameDir.resolve("config"); }
    public Collection<ModContainer> getAllMods() { return mods.values(); }
    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }
}
