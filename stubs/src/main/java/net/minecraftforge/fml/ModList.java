/* Stand-in of the host: Forge's mod list, one mod per jar in the mods folder, named after the jar. */
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

/**
 * Every mod reports the fixed version 0.0NONE here, whereas Forge gives the version declared in
 * the mod's metadata.
 */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public List<IModInfo> getMods() {
        Path modsDir = FMLPaths.MODSDIR.get();
        if (!Files.isDirectory(modsDir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(modsDir)) {
            return files.filter(path -> path.getFileName().toString().endsWith(".jar")).sorted()
                    .<IModInfo>map(ModJar::new).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private record ModJar(Path file) implements IModInfo, IModFileInfo, IModFile {
        @Override
        public String getModId() {
            String name = file.getFileName().toString();
            return name.substring(0, name.length() - ".jar".length());
        }

        @Override
        public String getVersion() {
            return "0.0NONE";
        }

        @Override
        public IModFileInfo getOwningFile() {
            return this;
        }

        @Override
        public IModFile getFile() {
            return this;
        }

        @Override
        public Path getFilePath() {
            return file;
        }
    }
}
