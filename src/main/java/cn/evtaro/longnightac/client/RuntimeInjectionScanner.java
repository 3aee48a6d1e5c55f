/*
 * Collects text indicators of injected agents, foreign class loaders, known cheat classes,
 * suspicious native modules and X-ray resource packs on the client, and also lists the loaded mods
 * with jar hashes and the selected pack ids. scanInjectionAndMemory reads the JVM arguments and
 * then walks thread and stack-trace class loaders. It probes every loader it gathered for listed
 * classes and resources, checks jar names in the mods folder and can also scan Windows modules.
 * scanXrayResourcePacks first matches pack names and then inspects block models and textures
 * inside each file pack. Every probe catches its own failures, so one failing check never stops
 * the rest. A LinkedHashSet removes duplicate indicators and keeps them in first-seen order.
 */
package cn.evtaro.longnightac.client;

import cn.evtaro.longnightac.net.ModEntryInfo;

import com.mojang.blaze3d.platform.NativeImage;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.Pack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;

/**
 * Holds only static state and helpers. The private constructor means it is never instantiated.
 */
public final class RuntimeInjectionScanner {

    /**
     * Each name is checked in every gathered loader through isClassLoadedOrPresent, and a hit is
     * reported as DOOMSDAY_CLASS:<name>.
     */
    private static final String[] DOOMSDAY_CLASSES = {
        "net.java.f",
        "net.java.g",
        "net.java.h",
        "net.java.i",
        "net.java.k",
        "net.java.l",
        "net.java.m",
        "net.java.r",
        "net.java.s",
        "net.java.t",
        "net.java.y",
        "mod_d",
    };

    /**
     * Some paths appear with and without a leading slash. The probe loop strips a leading slash
     * and tries both forms, because ClassLoader resource names normally carry no leading slash.
     */
    private static final String[] DOOMSDAY_RESOURCES = {
        "/5GFV7P3VIM5AK",
        "5GFV7P3VIM5AK",
        "/net/java/a",
        "/net/java/b",
        "/net/java/c",
        "/net/java/d",
        "/net/java/e",
    };

    /**
     * Fully qualified names checked in every gathered loader. Each hit becomes CHEAT_CLASS:<name>.
     */
    private static final String[] KNOWN_CHEAT_CLASSES = {
        "meteordevelopment.meteorclient.MeteorClient",
        "net.wurstclient.WurstClient",
        "net.ccbluex.liquidbounce.LiquidBounce",
        "com.impactclient.Impact",
        "me.oisu.doomsday.Doomsday",
        "baritone.api.BaritoneAPI",
        "xaeroplus.XaeroPlus",
        "xaeroplus.module.impl.OldChunks",
        "xaeroplus.module.impl.NewChunks",
        "xaeroplus.module.impl.PaletteNewChunks",
        "kaptainwutax.seedcrackerX.SeedCracker",
        "wdl.WDL"
    };

    /**
     * Matched as substrings against each module's lowercased name and full path, so every token
     * must be written in lowercase to ever match.
     */
    private static final String[] SUSPICIOUS_DLL_TOKENS = {
        "doomsday",
        "vape",
        "slinky",
        "karma_client",
        "drip_lite",
        "driplite",
        "entropy_client",
        "whiteout",
        "koid",
        "ravenb",
        "thunderhack",
        "rusherhack",
    };

    /**
     * Block names whose model JSON and texture PNG are inspected in each file-based resource pack.
     */
    private static final String[] OPAQUE_TEST_BLOCKS = {
        "stone",
        "deepslate",
        "netherrack",
        "dirt",
        "grass_block",
        "tuff",
        "granite",
        "andesite",
        "diorite",
    };

    /**
     * Maps each jar path to its lowercase SHA-256 hex and is filled lazily by collectLoadedMods.
     * Entries are never removed. A failed hash is stored as an empty string and is not retried.
     */
    private static final Map<Path, String> FILE_HASH_CACHE = new ConcurrentHashMap<>();
    /**
     * Once set, every later call returns this list. Two threads racing on the first call may both
     * build a list, and the last write wins.
     */
    private static volatile List<ModEntryInfo> cachedModList;

    private RuntimeInjectionScanner() {
    }

    /**
     * Returns the deduplicated indicators in discovery order. The loaders set starts with this
     * class's loader and the system loader, and inspectClassLoader adds thread loaders and their
     * parents to it. Native modules are scanned only when includeNativeDlls is true.
     */
    public static List<String> scanInjectionAndMemory(boolean includeNativeDlls) {
        Set<String> indicators = new LinkedHashSet<>();

        try {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            // Flags agent-loading and self-attach options. For example, a -javaagent argument
            // pointing to a long jar path is reported with only its first 96 characters.
            for (String jvmArg : runtime.getInputArguments()) {
                String lower = jvmArg.toLowerCase(Locale.ROOT);
                if (lower.startsWith("-javaagent:")
                    || lower.startsWith("-agentlib:")
                    || lower.startsWith("-agentpath:")
                    || lower.contains("allowattachself=true")) {
                    indicators.add("JVM_AGENT_ARG:" + trimLen(jvmArg, 96));
                }
            }
        } catch (Throwable ignored) {
        }

        Set<ClassLoader> loaders = new LinkedHashSet<>();
        ClassLoader appLoader = RuntimeInjectionScanner.class.getClassLoader();
        if (appLoader != null) {
            loaders.add(appLoader);
        }
        loaders.add(ClassLoader.getSystemClassLoader());

        try {
            // Climbs to the root thread group so the enumerate call below covers every thread in
            // the JVM, not just the current group.
            ThreadGroup group = Thread.currentThread().getThreadGroup();
            while (group != null && group.getParent() != null) {
                group = group.getParent();
            }

            if (group != null) {
                // activeCount is only an estimate, and enumerate silently drops threads beyond the
                // array length, so the array gets extra room. For example, 40 active threads give
                // 144 slots.
                Thread[] threads = new Thread[group.activeCount() * 2 + 64];
                int count = group.enumerate(threads, true);
                for (int i = 0; i < count; i++) {
                    Thread thread = threads[i];
                    if (thread == null) continue;

                    inspectClassLoader(thread.getContextClassLoader(),
                        "THREAD_CTX:" + thread.getName(), loaders, indicators);
                    inspectClassLoader(thread.getClass().getClassLoader(),
                        "THREAD_CLS:" + thread.getName(), loaders, indicators);
                }
            }

            // A second pass over getAllStackTraces also inspects each running thread's stack
            // frames, which the enumerate pass does not look at.
            Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
            for (Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
                Thread thread = entry.getKey();
                inspectClassLoader(thread.getContextClassLoader(),
                    "STACK_CTX:" + thread.getName(), loaders, indicators);

                for (StackTraceElement element : entry.getValue()) {
                    String className = element.getClassName();
                    // Short single-letter classes under net.java. are typical of the obfuscated injector
                    if (className.startsWith("net.java.") && className.length() <= 11) {
                        indicators.add("DOOMSDAY_STACK:" + className);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Iterates every loader gathered so far, including parents added during the thread walks.
        for (ClassLoader loader : loaders) {
            if (loader == null) continue;

            for (String className : DOOMSDAY_CLASSES) {
                if (isClassLoadedOrPresent(loader, className)) {
                    indicators.add("DOOMSDAY_CLASS:" + className);
                }
            }

            for (String resourcePath : DOOMSDAY_RESOURCES) {
                try {
                    String normalized = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
                    if (loader.getResource(resourcePath) != null || loader.getResource(normalized) != null) {
                        indicators.add("DOOMSDAY_RES:" + resourcePath);
                    }
                } catch (Throwable ignored) {
                }
            }

            for (String className : KNOWN_CHEAT_CLASSES) {
                if (isClassLoadedOrPresent(loader, className)) {
                    indicators.add("CHEAT_CLASS:" + className);
                }
            }

            // Reads addon3.json from each loader, if present, and flags it when the text contains
            // either listed marker.
            try (InputStream stream = loader.getResourceAsStream("addon3.json")) {
                if (stream != null) {
                    String json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                    if (json.contains("580a1834-5b68-48ae-aa34-d588afb60f43") || json.contains("net.java.r")) {
                        indicators.add("DOOMSDAY_ADDON_SPOOF");
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        try {
            // Only file names in the mods directory are checked here, not their contents. Names
            // are lowercased before the substring test.
            Path modsDir = FMLPaths.MODSDIR.get();
            if (Files.isDirectory(modsDir)) {
                try (Stream<Path> stream = Files.list(modsDir)) {
                    stream.filter(path -> path.toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                        .forEach(path -> {
                            String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                            if (name.contains("doomsday")
                                || name.contains("wurst")
                                || name.contains("meteor-client")
                                || name.contains("liquidbounce")
                                || name.contains("xaeroplus")
                                || name.contains("seedcracker")) {
                                indicators.add("CHEAT_MOD_FILE:" + name);
                            }
                        });
                }
            }
        } catch (Throwable ignored) {
        }

        // scanLoadedNativeDlls returns at once on any operating system other than Windows.
        if (includeNativeDlls) {
            scanLoadedNativeDlls(indicators);
        }

        return new ArrayList<>(indicators);
    }

    /**
     * Walks the parent chain from the given loader, adding each loader to the loaders set. The
     * condition depth++ < 10 allows at most 10 loaders, and a null parent ends the walk early. The
     * source tag records where the loader was found, for example
     * FOREIGN_CLASSLOADER:com.example.Loader@THREAD_CTX:main.
     */
    private static void inspectClassLoader(ClassLoader loader,
                                           String source,
                                           Set<ClassLoader> loaders,
                                           Set<String> indicators) {
        int depth = 0;
        ClassLoader current = loader;
        while (current != null && depth++ < 10) {
            loaders.add(current);
            String loaderClassName = current.getClass().getName();

            // After the 9-character prefix, a length limit of 12 allows loader class names with up
            // to three more characters.
            if (loaderClassName.equals("net.java.m") || (loaderClassName.startsWith("net.java.") && loaderClassName.length() <= 12)) {
                indicators.add("DOOMSDAY_CLASSLOADER:" + loaderClassName);
            } else if (!isLegitimateClassLoader(loaderClassName)) {
                indicators.add("FOREIGN_CLASSLOADER:" + loaderClassName + "@" + source);
            }

            current = current.getParent();
        }
    }

    /**
     * An allowlist of package prefixes. Any loader class outside these prefixes is reported as
     * foreign, so adding a new loader framework here prevents false reports.
     */
    private static boolean isLegitimateClassLoader(String className) {
        return className.startsWith("jdk.internal.loader.")
            || className.startsWith("java.net.")
            || className.startsWith("java.security.")
            || className.startsWith("sun.reflect.")
            || className.startsWith("cpw.mods.")
            || className.startsWith("net.minecraftforge.")
            || className.startsWith("org.sinytra.")
            || className.startsWith("net.fabricmc.")
            || className.startsWith("org.spongepowered.")
            || className.startsWith("dev.latvian.mods.")
            || className.startsWith("io.netty.")
            || className.startsWith("com.sun.jna.")
            || className.startsWith("javax.")
            || className.startsWith("org.codehaus.")
            || className.startsWith("kotlin.");
    }

    /**
     * Uses two probes. The resource lookup finds class files on the loader's path even when they
     * are not yet loaded. Class.forName without initialisation finds classes the loader has
     * already defined, even without a class file. If it throws, the class counts as absent.
     */
    private static boolean isClassLoadedOrPresent(ClassLoader loader, String className) {
        String resource = className.replace('.', '/') + ".class";
        try {
            if (loader.getResource(resource) != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            return Class.forName(className, false, loader) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Takes a Toolhelp32 module snapshot of the current process (process id 0) and matches each
     * module against the suspicious tokens. The finally block always closes a valid handle, even
     * when iteration throws.
     */
    private static void scanLoadedNativeDlls(Set<String> indicators) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (!os.contains("win")) {
            return;
        }

        WinNT.HANDLE snapshot = null;
        try {
            snapshot = Kernel32.INSTANCE.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPMODULE, new WinDef.DWORD(0));
            if (snapshot == null || WinNT.INVALID_HANDLE_VALUE.equals(snapshot)) {
                return;
            }

            Tlhelp32.MODULEENTRY32W module = new Tlhelp32.MODULEENTRY32W();
            boolean hasModule = Kernel32.INSTANCE.Module32FirstW(snapshot, module);
            while (hasModule) {
                // The module name and path are fixed-size native char buffers. Native.toString
                // reads each up to its terminator before lowercasing.
                String name = Native.toString(module.szModule).toLowerCase(Locale.ROOT);
                String fullPath = Native.toString(module.szExePath).toLowerCase(Locale.ROOT);

                for (String token : SUSPICIOUS_DLL_TOKENS) {
                    // A module that matches several tokens adds the same string more than once,
                    // and the set keeps only one copy.
                    if (name.contains(token) || fullPath.contains(token)) {
                        indicators.add("SUSPICIOUS_DLL:" + name);
                    }
                }

                hasModule = Kernel32.INSTANCE.Module32NextW(snapshot, module);
            }
        } catch (Throwable ignored) {
        } finally {
            if (snapshot != null && !WinNT.INVALID_HANDLE_VALUE.equals(snapshot)) {
                try {
                    Kernel32.INSTANCE.CloseHandle(snapshot);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Builds one ModEntryInfo per mod, with an empty file name and hash when they cannot be found.
     * The first result is cached in cachedModList, so mods loaded later are not seen.
     */
    public static List<ModEntryInfo> collectLoadedMods() {
        if (cachedModList != null) {
            return cachedModList;
        }

        List<ModEntryInfo> result = new ArrayList<>();
        try {
            for (IModInfo mod : ModList.get().getMods()) {
                String modId = mod.getModId();
                String version = String.valueOf(mod.getVersion());
                String fileName = "";
                String jarHash = "";

                try {
                    if (mod.getOwningFile() != null && mod.getOwningFile().getFile() != null) {
                        Path filePath = mod.getOwningFile().getFile().getFilePath();
                        if (filePath != null) {
                            // getFileName is null for a root path, so the full path string is used
                            // in that case.
                            fileName = filePath.getFileName() == null
                                ? filePath.toString()
                                : filePath.getFileName().toString();
                            // Only regular files are hashed. Directory-based mods keep an empty
                            // hash.
                            if (Files.isRegularFile(filePath)) {
                                jarHash = FILE_HASH_CACHE.computeIfAbsent(filePath, RuntimeInjectionScanner::sha256File);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }

                result.add(new ModEntryInfo(modId, version, fileName, jarHash));
            }
        } catch (Throwable ignored) {
        }

        // This line is reached even when ModList.get() throws, so an empty or partial list is
        // cached and returned on every later call.
        cachedModList = result;
        return result;
    }

    /**
     * Returns the ids of the Pack collection from m_10524_, in its own iteration order. It returns
     * an empty list when either instance is null or any call throws.
     */
    public static List<String> collectSelectedPackIds() {
        List<String> ids = new ArrayList<>();
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null && mc.m_91099_() != null) {
                Collection<Pack> selected = mc.m_91099_().m_10524_();
                for (Pack pack : selected) {
                    ids.add(pack.m_10446_());
                }
            }
        } catch (Throwable ignored) {
        }
        return ids;
    }

    /**
     * Runs two stages. First it matches keywords against each selected pack's id, title and
     * description. Then it inspects the contents of packs whose id marks a file under the
     * resourcepacks directory.
     */
    public static List<String> scanXrayResourcePacks() {
        Set<String> result = new LinkedHashSet<>();

        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.m_91099_() == null) {
                return List.of();
            }

            Set<String> filePackNames = new LinkedHashSet<>();
            for (Pack pack : mc.m_91099_().m_10524_()) {
                String packId = pack.m_10446_();
                String title = pack.m_10429_().getString();
                String description = pack.m_10442_().getString();
                // Joins id, title and description with spaces and lowercases them, so one keyword
                // test covers all three.
                String merged = (packId + " " + title + " " + description).toLowerCase(Locale.ROOT);

                if (merged.contains("xray")
                    || merged.contains("x-ray")
                    || merged.contains("x_ray")
                    || merged.contains("矿透")
                    || merged.contains("矿物透视")
                    || merged.contains("ore_outliner")
                    || merged.contains("cave_finder")
                    || merged.contains("cavefinder")) {
                    result.add("PACK_NAME:" + packId);
                }

                // Only ids with the "file/" prefix are resolved against the resourcepacks
                // directory. For example, "file/MyPack.zip" becomes "MyPack.zip".
                if (packId.startsWith("file/")) {
                    filePackNames.add(packId.substring("file/".length()));
                }
            }

            Path resourcePacksDir = FMLPaths.GAMEDIR.get().resolve("resourcepacks");
            for (String fileName : filePackNames) {
                Path packPath = resourcePacksDir.resolve(fileName);
                // A regular file is opened as a zip only if its name ends in .zip. Other regular
                // files are skipped, and directories go to the folder inspector.
                if (Files.isRegularFile(packPath) && fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    inspectZipPackForXray(packPath, fileName, result);
                } else if (Files.isDirectory(packPath)) {
                    inspectFolderPackForXray(packPath, fileName, result);
                }
            }
        } catch (Throwable ignored) {
        }

        return new ArrayList<>(result);
    }

    /**
     * Caps reads at 64 KiB for models and 1 MiB for textures. An entry whose size is unknown
     * reports -1 and is still read. Any exception abandons the remaining blocks of this zip.
     */
    private static void inspectZipPackForXray(Path zipPath, String fileName, Set<String> result) {
        try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
            for (String blockName : OPAQUE_TEST_BLOCKS) {
                String modelPath = "assets/minecraft/models/block/" + blockName + ".json";
                ZipEntry modelEntry = zipFile.getEntry(modelPath);
                if (modelEntry != null && modelEntry.getSize() < 65536L) {
                    try (InputStream modelStream = zipFile.getInputStream(modelEntry)) {
                        String json = new String(modelStream.readAllBytes(), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
                        if (isSuspiciousOpaqueBlockModel(json)) {
                            result.add("XRAY_MODEL:" + fileName + ":" + blockName);
                        }
                    }
                }

                String texturePath = "assets/minecraft/textures/block/" + blockName + ".png";
                ZipEntry textureEntry = zipFile.getEntry(texturePath);
                if (textureEntry != null && textureEntry.getSize() < 1048576L) {
                    try (InputStream textureStream = zipFile.getInputStream(textureEntry)) {
                        if (hasTransparentPixels(textureStream)) {
                            result.add("XRAY_TRANSPARENT_TEX:" + fileName + ":" + blockName);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Unlike the zip path, each file is read inside its own try block, so one unreadable model or
     * texture does not skip the other blocks.
     */
    private static void inspectFolderPackForXray(Path packDir, String fileName, Set<String> result) {
        for (String blockName : OPAQUE_TEST_BLOCKS) {
            Path modelPath = packDir.resolve("assets/minecraft/models/block/" + blockName + ".json");
            if (Files.isRegularFile(modelPath)) {
                try {
                    String json = Files.readString(modelPath, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
                    if (isSuspiciousOpaqueBlockModel(json)) {
                        result.add("XRAY_MODEL:" + fileName + ":" + blockName);
                    }
                } catch (Throwable ignored) {
                }
            }

            Path texturePath = packDir.resolve("assets/minecraft/textures/block/" + blockName + ".png");
            if (Files.isRegularFile(texturePath)) {
                try (InputStream textureStream = Files.newInputStream(texturePath)) {
                    if (hasTransparentPixels(textureStream)) {
                        result.add("XRAY_TRANSPARENT_TEX:" + fileName + ":" + blockName);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Expects input that is already lowercased. The model is flagged when it names a cutout or
     * translucent layer, contains an empty elements array, or references block/air.
     */
    private static boolean isSuspiciousOpaqueBlockModel(String lowerJson) {
        if (lowerJson.contains("xray") || lowerJson.contains("cutout") || lowerJson.contains("translucent")) {
            return true;
        }

        if (lowerJson.contains("\"elements\"")) {
            // Whitespace is removed so that spaced forms such as an elements key followed by "[ ]"
            // also match the compact "\"elements\":[]".
            String compact = lowerJson.replaceAll("\\s+", "");
            if (compact.contains("\"elements\":[]")) {
                return true;
            }
        }

        return lowerJson.contains("block/air");
    }

    // A texture counts as see-through when more than a quarter of its pixels have alpha below 200
    private static boolean hasTransparentPixels(InputStream inputStream) {
        // The try block closes the image even when decoding or pixel reads throw. Any failure
        // counts as not transparent.
        try (NativeImage image = NativeImage.m_85058_(inputStream)) {
            int width = image.m_84982_();
            int height = image.m_85084_();
            if (width <= 0 || height <= 0) {
                return false;
            }

            int total = width * height;
            int transparent = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = image.m_84985_(x, y);
                    // Alpha is taken from bits 24 to 31 of each pixel value, and the unsigned
                    // shift keeps the result between 0 and 255.
                    int alpha = (pixel >>> 24) & 0xFF;
                    if (alpha < 200) {
                        transparent++;
                    }
                }
            }

            // Integer division sets the threshold. For a 16×16 texture, total is 256 and total / 4
            // is 64, so at least 65 low-alpha pixels are needed.
            return transparent > total / 4;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Streams the file in 64 KiB chunks into SHA-256 and returns a 64-character lowercase hex
     * string. Any I/O or digest failure returns an empty string, which the cache then keeps.
     */
    private static String sha256File(Path file) {
        try (InputStream input = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }

            byte[] bytes = digest.digest();
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // For a byte argument, %x formats its unsigned 8-bit value, so (byte) -1 becomes
                // "ff" rather than a sign-extended value.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Keeps at most the first max characters. For example, a 120-character argument with max 96
     * becomes its first 96 characters.
     */
    private static String trimLen(String value, int max) {
        if (value.length() <= max) {
            return value;
        }
        return value.substring(0, max);
    }
}
