/*
 * Loads the mod as a dedicated server and binds client handlers that only record challenges, so
 * the test plays the client, signing reports by hand and sending them itself. Each login builds a
 * new game and connection and expects exactly one challenge. settle runs the game thread until a
 * marker task has run, after which answer reads whether the server kept the connection. The tests
 * cover fresh session ids and nonces, single-use challenges, rejection when the MAC covers
 * different data or a different session, and a key set through the longnightac.attestKey system
 * property.
 */
package cn.evtaro.longnightac.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evtaro.longnightac.LongNightAcMod;
import cn.evtaro.longnightac.net.AcNetwork;
import cn.evtaro.longnightac.net.C2SAttestationPacket;
import cn.evtaro.longnightac.net.S2CChallengePacket;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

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

/** The mod on a dedicated server; the test answers its challenges in the client's place. */
class ServerVerificationTest {
    /**
     * Static, because the handler bound once in loadMod adds to this list; logIn clears it for
     * each new login.
     */
    private static final List<S2CChallengePacket> CHALLENGES = new CopyOnWriteArrayList<>();
    private static Minecraft minecraft;

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void loadMod() {
        FMLPaths.loadAbsolutePaths(gameDir);
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        new LongNightAcMod();
        // Screenshot requests are ignored; no report here has findings, so none should be sent.
        AcNetwork.bindClientHandlers(CHALLENGES::add, request -> { });
    }

    /** Runs the game thread until all work queued so far is done. */
    private static void settle() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        minecraft.execute(() -> done.set(true));
        assertTrue(minecraft.runUntil(done::get, 10_000));
    }

    private static ServerPlayer logIn() throws InterruptedException {
        // A new game per login, so the previous connection's challenge is never counted against
        // the new one.
        minecraft = new Minecraft(new LocalPlayer(UUID.randomUUID(), "Tester"), new Options(0.5), new Timer(50),
                new RenderTarget(1, 1), new PackRepository(List.of()));
        CHALLENGES.clear();
        ServerPlayer player = ServerGamePacketListenerImpl.connect(minecraft);
        settle();
        assertEquals(1, CHALLENGES.size());
        return player;
    }

    /**
     * The MAC covers xrayInMac while the report carries xraySent; passing different lists makes
     * the MAC disagree with the body. With no flags, a 50 ms timer and 0.5 gamma, an accepted
     * report has no findings.
     */
    private static C2SAttestationPacket report(UUID sessionId, byte[] nonce, List<String> xrayInMac, List<String> xraySent) {
        byte[] mac = AcNetwork.computeAttestationMac(sessionId, nonce, "hwid", List.of(), xrayInMac,
                false, false, false, 50.0F, 0);
        return new C2SAttestationPacket(sessionId, nonce, "hwid", List.of(), "", List.of(), xraySent,
                false, false, false, 50.0F, 0.5D, List.of(), List.of(), mac);
    }

    private static boolean answer(ServerPlayer player, C2SAttestationPacket report) throws InterruptedException {
        AcNetwork.sendToServer(report);
        settle();
        return player.f_8906_.isConnected();
    }

    @Test
    void challengeCarriesAFreshSessionNonceAndAllFlags() throws Exception {
        logIn();
        S2CChallengePacket first = CHALLENGES.get(0);
        logIn();
        S2CChallengePacket second = CHALLENGES.get(0);

        assertEquals(32, first.nonce().length);
        // Both the session id and the nonce must differ between the two logins.
        assertFalse(first.sessionId().equals(second.sessionId()) || Arrays.equals(first.nonce(), second.nonce()));
        assertEquals(S2CChallengePacket.FLAG_INCLUDE_MODS | S2CChallengePacket.FLAG_INCLUDE_PACKS
                | S2CChallengePacket.FLAG_DEEP_SCAN, first.flags());
    }

    @Test
    void reportsThatDoNotAnswerTheirChallengeOnceAreRefusedWithADisconnect() throws Exception {
        ServerPlayer honest = logIn();
        S2CChallengePacket challenge = CHALLENGES.get(0);
        C2SAttestationPacket report = report(challenge.sessionId(), challenge.nonce(), List.of(), List.of());
        // The server removes a challenge when it is answered, so the same report sent again finds
        // nothing to match and the player is disconnected.
        assertTrue(answer(honest, report));
        assertFalse(answer(honest, report), "a challenge is answered once");

        ServerPlayer tampered = logIn();
        challenge = CHALLENGES.get(0);
        // The MAC covers an x-ray flag the body lacks, so verification fails and the player is
        // disconnected with the reason checked below.
        assertFalse(answer(tampered, report(challenge.sessionId(), challenge.nonce(), List.of("XRAY_MODEL:x.zip:stone"), List.of())));
        assertEquals("Anti-cheat attestation failed", tampered.f_8906_.disconnectReason().getString());

        ServerPlayer unsent = logIn();
        UUID otherSession = UUID.randomUUID();
        // The nonce is right but the session id was never sent, so the session check rejects the
        // report.
        assertFalse(answer(unsent, report(otherSession, CHALLENGES.get(0).nonce(), List.of(), List.of())));
    }

    @Test
    void aKeySetOnBothSidesRefusesReportsSignedWithTheBuiltInKey() throws Exception {
        ServerPlayer forger = logIn();
        S2CChallengePacket challenge = CHALLENGES.get(0);
        C2SAttestationPacket builtInKey = report(challenge.sessionId(), challenge.nonce(), List.of(), List.of());
        // Set after the report was signed with the built-in key. Client and server share this
        // process, so the honest report signed afterwards uses the new key on both sides.
        System.setProperty("longnightac.attestKey", "server-secret");
        try {
            assertFalse(answer(forger, builtInKey));
            ServerPlayer honest = logIn();
            challenge = CHALLENGES.get(0);
            assertTrue(answer(honest, report(challenge.sessionId(), challenge.nonce(), List.of(), List.of())));
        } finally {
            // Cleared in finally so later tests sign and verify with the built-in key again.
            System.clearProperty("longnightac.attestKey");
        }
    }
}
