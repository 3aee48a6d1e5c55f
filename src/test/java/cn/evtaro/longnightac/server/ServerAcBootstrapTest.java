/*
 * Runs the whole handshake in one process, with the mod loaded on the client distribution. play
 * builds a game with the given gamma and timer readings, connects it, and captures standard error
 * until a predicate on the captured text holds. It then checks that the server kept the player
 * connected, so the report was accepted. One test shows flight without permission, a fast timer
 * and high gamma becoming findings whose screenshot is saved; the other shows the boundary
 * readings giving no findings.
 */
package cn.evtaro.longnightac.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evtaro.longnightac.LongNightAcMod;
import cn.evtaro.longnightac.NoisyFrame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.Timer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The whole handshake, with the mod loaded on the client distribution as the start loads it. */
class ServerAcBootstrapTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void loadMod() {
        FMLPaths.loadAbsolutePaths(gameDir);
        FMLEnvironment.dist = Dist.CLIENT;
        new LongNightAcMod();
    }

    /** Logs a player in, runs the game thread until done holds, and returns what the mod logged. */
    private static String play(LocalPlayer player, double gamma, float msPerTick, Predicate<String> done)
            throws InterruptedException {
        // The noisy frame gives the screenshot real content; the empty repository leaves no packs
        // to flag.
        Minecraft minecraft = new Minecraft(player, new Options(gamma), new Timer(msPerTick), NoisyFrame.draw(),
                new PackRepository(List.of()));
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Autoflush makes logged lines visible to the predicate as they are written.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            ServerPlayer serverPlayer = ServerGamePacketListenerImpl.connect(minecraft);
            minecraft.runUntil(() -> done.test(log.toString(StandardCharsets.UTF_8)), 10_000);
            // The server disconnects on a rejected report, so a live connection means the
            // attestation was accepted.
            assertTrue(serverPlayer.f_8906_.isConnected());
        } finally {
            // Restored in finally, so a failed connect or wait does not leave standard error
            // redirected.
            System.setErr(err);
        }
        return log.toString(StandardCharsets.UTF_8);
    }

    @Test
    void findingsAreLoggedAndTheirScreenshotIsSaved() throws Exception {
        LocalPlayer player = new LocalPlayer(UUID.randomUUID(), "Flyer");
        player.m_150110_().f_35936_ = true;
        player.m_150110_().f_35935_ = true;

        // Timer 25.0 is below 50 and gamma 5.0 is above 1.0, so with unauthorised flight the
        // findings gain FLY, TIMER:25.0 and GAMMA:5.0. The non-empty list triggers the screenshot
        // request, and the test waits for it to be saved.
        String log = play(player, 5.0, 25.0F, text -> text.contains("Saved screenshot"));
        assertTrue(log.contains("Attestation from Flyer: hwid="), log);
        // The closing bracket shows these three end the list, in the order the server adds them
        // after the injection and x-ray flags.
        assertTrue(log.contains("FLY, TIMER:25.0, GAMMA:5.0]"), log);
        assertTrue(log.contains("Saved screenshot of Flyer (960x540)"), log);
        // The only screenshot in the directory, since the other test's report has no findings; its
        // file name is the request id.
        File[] saved = gameDir.resolve("longnightanticheat/screenshots").toFile().listFiles();
        assertEquals(1, saved.length);
        BufferedImage image = ImageIO.read(saved[0]);
        assertEquals(960, image.getWidth());
    }

    @Test
    void authorisedFlightVanillaGammaAndTimerAreNoFindings() throws Exception {
        LocalPlayer player = new LocalPlayer(UUID.randomUUID(), "Builder");
        // Both readings sit on the boundary: 50 is not below 50 and 1.0 is not above 1.0, so
        // neither adds a finding, and creative mode authorises the flight.
        player.m_150110_().f_35935_ = true;
        player.gameMode = "creative";

        String log = play(player, 1.0, 50.0F, text -> text.contains("Attestation from"));

        assertTrue(log.contains("Attestation from Builder: hwid=") && log.contains("findings=[]"), log);
    }
}
