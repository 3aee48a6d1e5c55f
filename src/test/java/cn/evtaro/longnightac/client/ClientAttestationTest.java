/*
 * Tests the client half of the handshake by binding server handlers that only collect each
 * attestation report and screenshot chunk, so the test reads exactly what the client sent. Each
 * test starts from a fresh login whose first report is thrown away. The answer helper then sends a
 * challenge with a fixed four-byte nonce and waits for the next report, checking its MAC. From the
 * reports the tests check the game's readings, mod and pack lists present only when the flags ask,
 * flight authorisation across a grace window and logout, and a screenshot returned as ordered JPEG
 * chunks.
 */
package cn.evtaro.longnightac.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evtaro.longnightac.LongNightAcMod;
import cn.evtaro.longnightac.NoisyFrame;
import cn.evtaro.longnightac.net.AcNetwork;
import cn.evtaro.longnightac.net.C2SAttestationPacket;
import cn.evtaro.longnightac.net.C2SScreenshotChunkPacket;
import cn.evtaro.longnightac.net.S2CChallengePacket;
import cn.evtaro.longnightac.net.S2CScreenshotRequestPacket;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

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
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's answers, read where the server would get them. */
class ClientAttestationTest {
    /**
     * The bound handlers append here while runUntil's predicates read size and elements;
     * copy-on-write lists let those reads run without ConcurrentModificationException.
     */
    private final List<C2SAttestationPacket> reports = new CopyOnWriteArrayList<>();
    private final List<C2SScreenshotChunkPacket> chunks = new CopyOnWriteArrayList<>();
    private LocalPlayer player;
    private Minecraft minecraft;
    private ServerPlayer serverPlayer;

    @TempDir
    static Path gameDir;

    /**
     * Points FML at the temporary directory and puts one jar there, whose name and hash the full
     * report must carry; the distribution is set to CLIENT before the mod is constructed.
     */
    @BeforeAll
    static void loadMod() throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        Files.createDirectories(gameDir.resolve("mods"));
        Files.writeString(gameDir.resolve("mods/some.jar"), "jar");
        FMLEnvironment.dist = Dist.CLIENT;
        new LongNightAcMod();
    }

    @BeforeEach
    void logIn() throws Exception {
        player = new LocalPlayer(UUID.randomUUID(), "Tester");
        // Options(5.0) and Timer(25) are the gamma and milliseconds-per-tick readings asserted
        // later, NoisyFrame gives the screenshot its content, and the single "vanilla" pack is the
        // expected pack list.
        minecraft = new Minecraft(player, new Options(5.0), new Timer(25), NoisyFrame.draw(), new PackRepository(
                List.of(new Pack("vanilla", Component.m_237113_("Default"), Component.m_237113_("")))));
        // Bound anew in each test, so reports and chunks always land in this test instance's own
        // lists; the sender is ignored.
        AcNetwork.bindServerHandlers((sender, report) -> reports.add(report), (sender, chunk) -> chunks.add(chunk));
        serverPlayer = ServerGamePacketListenerImpl.connect(minecraft);
        // The server half's login challenge is answered first; its report is not read here.
        assertTrue(minecraft.runUntil(() -> reports.size() == 1, 10_000));
        // Clearing makes every report that follows come from a challenge this test sent.
        reports.clear();
    }

    /**
     * Notes the count first, so the report taken is the first to arrive after this challenge, not
     * an older one. Waits up to 10 seconds, then checks the MAC against the nonce, so every
     * returned report is one the server's MAC check would accept.
     */
    private C2SAttestationPacket answer(int flags) throws InterruptedException {
        int before = reports.size();
        byte[] nonce = {1, 2, 3, 4};
        AcNetwork.sendToPlayer(serverPlayer, new S2CChallengePacket(UUID.randomUUID(), nonce, flags));
        assertTrue(minecraft.runUntil(() -> reports.size() > before, 10_000));
        C2SAttestationPacket report = reports.get(before);
        assertTrue(AcNetwork.verifyAttestationMac(report, nonce));
        return report;
    }

    @Test
    void challengeIsAnsweredWithReadingsAndTheListsItsFlagsAskFor() throws Exception {
        // One challenge asks for mods and packs, the other passes no flags, so the pair shows the
        // lists depend on the flags alone.
        C2SAttestationPacket full = answer(S2CChallengePacket.FLAG_INCLUDE_MODS | S2CChallengePacket.FLAG_INCLUDE_PACKS);
        C2SAttestationPacket bare = answer(0);

        assertEquals(ClientHwidCollector.collect().primaryHwid(), full.primaryHwid());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, full.nonceEcho());
        assertEquals(25.0F, full.timerMsPerTick());
        assertEquals(5.0D, full.gamma());
        assertEquals("some.jar", full.mods().get(0).fileName());
        // 64 hex characters are the 32 bytes of a SHA-256 digest.
        assertEquals(64, full.mods().get(0).sha256().length());
        assertEquals(List.of("vanilla"), full.resourcePacks());
        assertEquals(List.of(), bare.mods());
        assertEquals(List.of(), bare.resourcePacks());
    }

    @Test
    void revokedFlightStaysAuthorisedForTheGraceWindowUntilLogout() throws Exception {
        // Sets both ability fields the report reads as client flight; the server has never granted
        // flight yet, so the first answer is unauthorised.
        player.m_150110_().f_35936_ = true;
        player.m_150110_().f_35935_ = true;
        assertFalse(answer(0).serverAuthorizedMayfly());

        // A grant followed by a revoke keeps flight authorised, as the next report shows, until
        // the logout event below ends it.
        ClientAcBootstrap.onServerAbilitiesPacket(true);
        ClientAcBootstrap.onServerAbilitiesPacket(false);
        C2SAttestationPacket inGrace = answer(0);
        assertTrue(inGrace.clientMayfly() && inGrace.clientFlying() && inGrace.serverAuthorizedMayfly());

        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertFalse(answer(0).serverAuthorizedMayfly());

        // Creative mode counts as authorised even with no grant from the server.
        player.gameMode = "creative";
        assertTrue(answer(0).serverAuthorizedMayfly());
    }

    @Test
    void screenshotRequestIsAnsweredWithJpegChunksAtTheAskedWidth() throws Exception {
        UUID requestId = UUID.randomUUID();
        AcNetwork.sendToPlayer(serverPlayer, new S2CScreenshotRequestPacket(requestId, 960, 80));
        // Done once the first chunk's totalChunks equals the number of chunks received; the longer
        // timeout leaves room for encoding a full frame.
        assertTrue(minecraft.runUntil(() -> !chunks.isEmpty() && chunks.size() == chunks.get(0).totalChunks(), 20_000));

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        for (int index = 0; index < chunks.size(); index++) {
            C2SScreenshotChunkPacket chunk = chunks.get(index);
            // Chunks arrive in index order. The 1920x1080 frame scaled to the asked width of 960
            // keeps its ratio, giving a height of 540.
            assertEquals(List.of(requestId, index, 960, 540),
                    List.of(chunk.requestId(), chunk.chunkIndex(), chunk.width(), chunk.height()));
            // Every chunk but the last is filled to MAX_CHUNK_BYTES; the last holds the remainder.
            assertTrue(index == chunks.size() - 1 ? chunk.data().length <= C2SScreenshotChunkPacket.MAX_CHUNK_BYTES
                    : chunk.data().length == C2SScreenshotChunkPacket.MAX_CHUNK_BYTES);
            jpeg.writeBytes(chunk.data());
        }
        // The noisy frame compresses badly, so its JPEG needs more than one chunk, which keeps the
        // joining step under test.
        assertTrue(chunks.size() > 1);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray()));
        assertEquals(960, image.getWidth());
        assertEquals(540, image.getHeight());
    }
}
