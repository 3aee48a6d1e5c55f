/*
 * Server side of the attestation handshake. init binds the attestation and screenshot handlers into
 * AcNetwork and registers the login and logout listener. Each login is sent a challenge with a fresh
 * session id and nonce; the answer must name that session and carry a MAC over that nonce, or the
 * player is disconnected. A verified report is logged with its findings, and a report with findings
 * is followed by a screenshot request whose chunks are joined and saved as a JPEG under the game
 * directory.
 */
package cn.evtaro.longnightac.server;

import cn.evtaro.longnightac.LongNightAcMod;
import cn.evtaro.longnightac.net.AcNetwork;
import cn.evtaro.longnightac.net.C2SAttestationPacket;
import cn.evtaro.longnightac.net.C2SScreenshotChunkPacket;
import cn.evtaro.longnightac.net.S2CChallengePacket;
import cn.evtaro.longnightac.net.S2CScreenshotRequestPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ServerAcBootstrap {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The last challenge sent to each player, by player UUID; taken when it is answered. */
    private static final Map<UUID, Challenge> CHALLENGES = new ConcurrentHashMap<>();
    /** Screenshot requests still open, by request id. */
    private static final Map<UUID, PendingScreenshot> SCREENSHOTS = new ConcurrentHashMap<>();
    private static boolean initialized;

    private ServerAcBootstrap() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        AcNetwork.bindServerHandlers(ServerAcBootstrap::onAttestation, ServerAcBootstrap::onScreenshotChunk);
        MinecraftForge.EVENT_BUS.register(new ServerAcBootstrap());
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        byte[] nonce = new byte[32];
        RANDOM.nextBytes(nonce);
        Challenge challenge = new Challenge(UUID.randomUUID(), nonce);
        CHALLENGES.put(player.m_20148_(), challenge);
        AcNetwork.sendToPlayer(player, new S2CChallengePacket(challenge.sessionId(), nonce,
                S2CChallengePacket.FLAG_INCLUDE_MODS | S2CChallengePacket.FLAG_INCLUDE_PACKS
                        | S2CChallengePacket.FLAG_DEEP_SCAN));
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_20148_();
        CHALLENGES.remove(playerId);
        SCREENSHOTS.values().removeIf(shot -> shot.playerId.equals(playerId));
    }

    private static void onAttestation(ServerPlayer player, C2SAttestationPacket report) {
        String name = player.m_7755_().getString();
        // 每个挑战只能应答一次。
        Challenge challenge = CHALLENGES.remove(player.m_20148_());
        if (challenge == null || !challenge.sessionId().equals(report.sessionId())
                || !AcNetwork.verifyAttestationMac(report, challenge.nonce())) {
            LongNightAcMod.LOGGER.warn("Rejected attestation from {}: session or MAC does not match", name);
            player.f_8906_.m_9942_(Component.m_237113_("Anti-cheat attestation failed"));
            return;
        }
        List<String> findings = new ArrayList<>(report.injectionFlags());
        findings.addAll(report.xrayFlags());
        if ((report.clientMayfly() || report.clientFlying()) && !report.serverAuthorizedMayfly()) {
            findings.add("FLY");
        }
        if (report.timerMsPerTick() < 50.0F) {
            findings.add("TIMER:" + report.timerMsPerTick());
        }
        // 1.0 is the top of the vanilla brightness slider.
        if (report.gamma() > 1.0D) {
            findings.add("GAMMA:" + report.gamma());
        }
        LongNightAcMod.LOGGER.info("Attestation from {}: hwid={} mods={} packs={} findings={}", name,
                report.primaryHwid(), report.mods().size(), report.resourcePacks().size(), findings);
        if (!findings.isEmpty()) {
            UUID requestId = UUID.randomUUID();
            SCREENSHOTS.put(requestId, new PendingScreenshot(player.m_20148_()));
            AcNetwork.sendToPlayer(player, new S2CScreenshotRequestPacket(requestId, 960, 80));
        }
    }

    private static void onScreenshotChunk(ServerPlayer player, C2SScreenshotChunkPacket chunk) {
        PendingScreenshot shot = SCREENSHOTS.get(chunk.requestId());
        if (shot == null || !shot.playerId.equals(player.m_20148_())) {
            return;
        }
        // The first chunk's total holds for the whole request.
        if (shot.total < 0) {
            shot.total = chunk.totalChunks();
        }
        if (chunk.chunkIndex() < 0 || chunk.chunkIndex() >= shot.total) {
            return;
        }
        shot.chunks.put(chunk.chunkIndex(), chunk.data());
        if (shot.chunks.size() < shot.total) {
            return;
        }
        SCREENSHOTS.remove(chunk.requestId());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shot.chunks.values().forEach(jpeg::writeBytes);
        String name = player.m_7755_().getString();
        try {
            Path file = FMLPaths.GAMEDIR.get().resolve("longnightanticheat/screenshots/" + chunk.requestId() + ".jpg");
            Files.createDirectories(file.getParent());
            Files.write(file, jpeg.toByteArray());
            LongNightAcMod.LOGGER.info("Saved screenshot of {} ({}x{}) to {}", name, chunk.width(), chunk.height(), file);
        } catch (IOException exception) {
            LongNightAcMod.LOGGER.warn("Failed to save screenshot of {}", name, exception);
        }
    }

    private record Challenge(UUID sessionId, byte[] nonce) {
    }

    private static final class PendingScreenshot {
        private final UUID playerId;
        /** Chunks by index, so they join in index order. */
        private final Map<Integer, byte[]> chunks = new TreeMap<>();
        private int total = -1;

        private PendingScreenshot(UUID playerId) {
            this.playerId = playerId;
        }
    }
}
