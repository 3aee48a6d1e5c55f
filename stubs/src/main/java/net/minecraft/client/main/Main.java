/*
 * Stand-in of the host: starts the client as Forge would, on the game directory given with
 * --gameDir. It constructs each @Mod class found beside a META-INF/mods.toml on the class path
 * (the mod's classes folder), builds the client from its options with vanilla defaults, logs its
 * player in on the integrated server, runs the game thread for --seconds and logs the player out.
 *
 * Options: --gameDir DIR, --username NAME, --width PX, --height PX, --mayfly, --flying,
 * --gameMode survival|creative|spectator, --gamma VALUE, --msPerTick MS, --resourcePacks A,B
 * (packs in DIR/resourcepacks), --seconds N.
 */
package net.minecraft.client.main;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.Timer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Forge posts setup events such as FMLCommonSetupEvent and FMLClientSetupEvent on each mod's bus
 * after constructing mods. This stub posts none of them, so a constructed mod sees only the login
 * and logout events on the game bus.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) {
                throw new IllegalArgumentException("Unexpected argument " + args[i]);
            }
            boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("--");
            options.put(args[i].substring(2), hasValue ? args[++i] : "true");
        }
        FMLPaths.loadAbsolutePaths(Path.of(options.getOrDefault("gameDir", ".")));
        FMLEnvironment.dist = Dist.CLIENT;

        String name = options.getOrDefault("username", "Player");
        LocalPlayer player = new LocalPlayer(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        player.m_150110_().f_35936_ = options.containsKey("mayfly");
        player.m_150110_().f_35935_ = options.containsKey("flying");
        player.gameMode = options.getOrDefault("gameMode", "survival");
        List<Pack> packs = new ArrayList<>();
        packs.add(new Pack("vanilla", Component.m_237113_("Default"),
                Component.m_237113_("The default look and feel of Minecraft")));
        for (String pack : options.getOrDefault("resourcePacks", "").split(",")) {
            if (!pack.isBlank()) {
                packs.add(new Pack("file/" + pack, Component.m_237113_(pack), Component.m_237113_("")));
            }
        }
        RenderTarget target = new RenderTarget(Integer.parseInt(options.getOrDefault("width", "854")),
                Integer.parseInt(options.getOrDefault("height", "480")));
        // The frame is drawn once here and stays the same for the whole run, whereas the real
        // client redraws its render target every frame.
        drawFrame(target);
        Minecraft minecraft = new Minecraft(player, new Options(Double.parseDouble(options.getOrDefault("gamma", "0.5"))),
                new Timer(Float.parseFloat(options.getOrDefault("msPerTick", "50"))), target, new PackRepository(packs));

        constructMods();
        ServerPlayer serverPlayer = ServerGamePacketListenerImpl.connect(minecraft);
        minecraft.runUntil(() -> false, Long.parseLong(options.getOrDefault("seconds", "5")) * 1000L);
        serverPlayer.f_8906_.m_9942_(Component.m_237113_("Disconnected"));
    }

    private static void constructMods() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (URL modsToml : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            Path root = Path.of(modsToml.toURI()).getParent().getParent();
            List<Path> classes;
            try (Stream<Path> files = Files.walk(root)) {
                classes = files.filter(file -> file.toString().endsWith(".class")).toList();
            }
            for (Path file : classes) {
                String className = root.relativize(file).toString().replace(File.separatorChar, '.');
                Class<?> type = Class.forName(className.substring(0, className.length() - ".class".length()), false, loader);
                if (type.isAnnotationPresent(Mod.class)) {
                    type.getConstructor().newInstance();
                }
            }
        }
    }

    /** A plain daytime view: sky over grass. */
    private static void drawFrame(RenderTarget target) {
        int width = target.frame.getWidth();
        int height = target.frame.getHeight();
        Graphics2D graphics = target.frame.createGraphics();
        graphics.setPaint(new GradientPaint(0, 0, new Color(120, 167, 255), 0, height, new Color(200, 225, 255)));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(new Color(89, 125, 39));
        graphics.fillRect(0, height * 2 / 3, width, height - height * 2 / 3);
        graphics.dispose();
    }
}
