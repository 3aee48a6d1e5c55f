/*
 * Tests the client's scans against a temporary game directory whose mods folder holds one jar
 * named like a cheat client and one plain jar. The x-ray test builds zip and folder resource
 * packs, then constructs a game whose pack repository lists them; the scanner reads the selected
 * packs from that game, so the instance need not be kept. The other tests check the injection
 * scan's file-name finding, the mod list with each jar's SHA-256, and the hardware fingerprint
 * with its device-id file lookup.
 */
package cn.evtaro.longnightac.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evtaro.longnightac.net.ModEntryInfo;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.Timer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientScansTest {
    /**
     * The stone block model path that both zip packs carry, one flagged and one not.
     */
    private static final String STONE_MODEL = "assets/minecraft/models/block/stone.json";

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void setUpGameDirectory() throws IOException {
        FMLPaths.loadAbsolutePaths(gameDir);
        Files.createDirectories(gameDir.resolve("mods"));
        Files.writeString(gameDir.resolve("mods/Wurst-Client-7.0.jar"), "cheat");
        Files.writeString(gameDir.resolve("mods/fine.jar"), "fine");
    }

    /**
     * A 16x16 texture of one grey, 0x707070, at the given alpha; 0 gives a fully transparent
     * image, 255 an opaque one.
     */
    private static byte[] png(int alpha) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, alpha << 24 | 0x707070);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Try-with-resources closes the zip stream before the file stream, so the archive is finished
     * before the file is closed.
     */
    private static void zip(Path file, String entry1, byte[] data1, String entry2, byte[] data2) throws IOException {
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry1));
            zip.write(data1);
            zip.putNextEntry(new ZipEntry(entry2));
            zip.write(data2);
        }
    }

    /**
     * The title repeats the id; only the description varies between packs.
     */
    private static Pack pack(String id, String description) {
        return new Pack(id, Component.m_237113_(id), Component.m_237113_(description));
    }

    @Test
    void xrayScanFlagsPackNamesModelsAndTexturesInZipAndFolderPacks() throws IOException {
        Path packs = Files.createDirectories(gameDir.resolve("resourcepacks"));
        // A stone model with an "elements" array is flagged, while Clean.zip's model without one,
        // beside an opaque stone texture, is not.
        zip(packs.resolve("Flagged.zip"), STONE_MODEL, "{\"parent\": \"block/cube_all\", \"elements\": [ ]}"
                .getBytes(StandardCharsets.UTF_8), "pack.mcmeta", new byte[0]);
        // A folder pack whose dirt texture is fully transparent, the case flagged as
        // XRAY_TRANSPARENT_TEX.
        Path glass = Files.createDirectories(packs.resolve("Glass/assets/minecraft/textures/block"));
        Files.write(glass.resolve("dirt.png"), png(0));
        zip(packs.resolve("Clean.zip"), STONE_MODEL, "{\"parent\": \"block/cube_all\"}".getBytes(StandardCharsets.UTF_8),
                "assets/minecraft/textures/block/stone.png", png(255));
        new Minecraft(new LocalPlayer(UUID.randomUUID(), "Tester"), new Options(0.5), new Timer(50),
                new RenderTarget(16, 16), new PackRepository(List.of(pack("vanilla", "The default look"),
                        pack("builtin/ores", "Ore X-Ray helper"), pack("file/Flagged.zip", ""), pack("file/Glass", ""),
                        pack("file/Clean.zip", ""))));

        // Findings are named kind:pack:asset, where the pack is the id without "file/" and the
        // asset is the file name without extension, as in "Glass:dirt". Here they follow the
        // repository's pack order, and vanilla and Clean.zip give none.
        assertEquals(List.of("PACK_NAME:builtin/ores", "XRAY_MODEL:Flagged.zip:stone", "XRAY_TRANSPARENT_TEX:Glass:dirt"),
                RuntimeInjectionScanner.scanXrayResourcePacks());
        // All five packs count as selected, flagged or not, with ids as given.
        assertEquals(List.of("vanilla", "builtin/ores", "file/Flagged.zip", "file/Glass", "file/Clean.zip"),
                RuntimeInjectionScanner.collectSelectedPackIds());
    }

    @Test
    void injectionScanFlagsCheatJarNamesInTheModsFolder() {
        List<String> findings = RuntimeInjectionScanner.scanInjectionAndMemory(true);

        // The finding carries the jar's name in lower case, "Wurst-Client-7.0.jar" becoming
        // "wurst-client-7.0.jar".
        assertTrue(findings.contains("CHEAT_MOD_FILE:wurst-client-7.0.jar"), findings::toString);
        assertFalse(findings.stream().anyMatch(finding -> finding.contains("fine.jar")), findings::toString);
    }

    @Test
    void modListCarriesEachJarsSha256() throws Exception {
        // digest resets the MessageDigest after each call, so one instance hashes both contents.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // With no metadata inside a jar, its entry takes the file name without ".jar" as its name
        // and "0.0NONE" as its version, plus the hex SHA-256 of the file's bytes.
        assertEquals(List.of(
                new ModEntryInfo("Wurst-Client-7.0", "0.0NONE", "Wurst-Client-7.0.jar",
                        HexFormat.of().formatHex(sha.digest("cheat".getBytes(StandardCharsets.UTF_8)))),
                new ModEntryInfo("fine", "0.0NONE", "fine.jar",
                        HexFormat.of().formatHex(sha.digest("fine".getBytes(StandardCharsets.UTF_8))))),
                RuntimeInjectionScanner.collectLoadedMods());
    }

    @Test
    void fingerprintTagsHashedReadingsAndReadsTheFirstSmallDeviceIdFile() throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        // The config copy is 300 characters long and is passed over; the local copy is read with
        // its surrounding whitespace trimmed, giving "device-42".
        Files.writeString(gameDir.resolve("config/quarantinelogin-device.id"), "x".repeat(300));
        Files.createDirectories(gameDir.resolve("local"));
        Files.writeString(gameDir.resolve("local/quarantinelogin-device.id"), "  device-42\n");

        ClientHwidCollector.HwidSnapshot hwid = ClientHwidCollector.collect();

        // Off Windows there is no machine id and no volume serial; the CPU string is never empty.
        String cpu = "|" + System.getProperty("os.arch") + "|" + Runtime.getRuntime().availableProcessors();
        // With the machine id and volume serial empty, the hashed input is "LNAC-V1|||" followed
        // by the CPU string.
        assertEquals(ClientHwidCollector.sha256Hex("LNAC-V1|||" + cpu), hwid.primaryHwid());
        // A component tag is its kind followed by the first 16 hex characters of the hash of its
        // reading, CPU first.
        assertEquals("CPU:" + ClientHwidCollector.sha256Hex(cpu).substring(0, 16), hwid.components().get(0));
        assertTrue(hwid.components().stream().allMatch(tag -> tag.matches("(CPU|MAC):[0-9a-f]{16}")), hwid.components()::toString);
        assertEquals("device-42", hwid.quarantineDeviceId());
    }
}
