/*
 * Carries every packet of the mod over one Forge SimpleChannel and computes the HMAC that ties an
 * attestation report to its session. init registers two server-to-client and two client-to-server
 * packet types. The bind methods store the real handlers in volatile fields, so they can be
 * attached after registration. Each receive hook queues work that reads the bound handler only
 * when it runs, and drops the packet if no handler is bound. computeAttestationMac is shared by
 * both sides, so it has to stay byte-for-byte identical on client and server.
 */
package cn.evtaro.longnightac.net;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Single {@link SimpleChannel}; all packets flow through here. */
public final class AcNetwork {
    private AcNetwork() {}

    /**
     * Sent as the channel version, but both acceptance predicates return true, so a peer reporting
     * any version string is accepted.
     */
    public static final String PROTOCOL = "1";

    /**
     * Built-in HMAC key for attestation reports. It ships in every jar, so a server sets its own with
     * -Dlongnightac.attestKey=..., and its clients the same.
     */
    private static final String ATTEST_KEY = "REPLACE_WITH_ATTEST_KEY";

    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("longnightanticheat", "main"))
            .networkProtocolVersion(() -> PROTOCOL)
            .clientAcceptedVersions(v -> true)
            .serverAcceptedVersions(v -> true)
            .simpleChannel();

    /**
     * Each handler slot is written by a bind method and read inside queued work on another thread.
     * Volatile makes the latest binding visible there. While a slot is null, packets of that type
     * are consumed and ignored.
     */
    private static volatile Consumer<S2CChallengePacket> clientChallengeHandler;
    private static volatile Consumer<S2CScreenshotRequestPacket> clientScreenshotHandler;
    private static volatile BiConsumer<ServerPlayer, C2SAttestationPacket> serverAttestHandler;
    private static volatile BiConsumer<ServerPlayer, C2SScreenshotChunkPacket> serverScreenshotHandler;

    /**
     * Guarded by the synchronized init, so concurrent or repeated calls register the messages only
     * once.
     */
    private static boolean initialized = false;

    // ============================================================
    //  Registration
    // ============================================================

    public static synchronized void init() {
        // The flag is set before any registration, so a second call returns immediately instead of
        // registering the same ids again.
        if (initialized) return;
        initialized = true;
        // Ids are handed out 0 to 3 in call order, so the two sides must run these registrations
        // in the same sequence. Reordering them would change which id each packet class travels
        // under.
        int id = 0;
        CHANNEL.registerMessage(id++, S2CChallengePacket.class,
                S2CChallengePacket::encode, S2CChallengePacket::decode,
                AcNetwork::onClientChallenge, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, C2SAttestationPacket.class,
                C2SAttestationPacket::encode, C2SAttestationPacket::decode,
                AcNetwork::onServerAttest, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, S2CScreenshotRequestPacket.class,
                S2CScreenshotRequestPacket::encode, S2CScreenshotRequestPacket::decode,
                AcNetwork::onClientScreenshotReq, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, C2SScreenshotChunkPacket.class,
                C2SScreenshotChunkPacket::encode, C2SScreenshotChunkPacket::decode,
                AcNetwork::onServerScreenshotChunk, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    // ============================================================
    //  Handler binding
    // ============================================================

    public static void bindClientHandlers(Consumer<S2CChallengePacket> challenge,
                                           Consumer<S2CScreenshotRequestPacket> shot) {
        // Both client slots are replaced together. Work already queued but not yet run will use
        // whatever handler is bound at the moment it runs, not at the moment the packet arrived.
        clientChallengeHandler = challenge;
        clientScreenshotHandler = shot;
    }

    public static void bindServerHandlers(BiConsumer<ServerPlayer, C2SAttestationPacket> attest,
                                           BiConsumer<ServerPlayer, C2SScreenshotChunkPacket> shotChunk) {
        // Same late-binding rule as the client side: queued attestation and screenshot work reads
        // these fields when it executes.
        serverAttestHandler = attest;
        serverScreenshotHandler = shotChunk;
    }

    // ============================================================
    //  Internal hooks
    // ============================================================

    private static void onClientChallenge(S2CChallengePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The handler itself runs later through enqueueWork. The packet is marked handled right
        // away, whether or not a handler is bound.
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            Consumer<S2CChallengePacket> h = clientChallengeHandler;
            if (h != null) h.accept(pkt);
        });
        c.setPacketHandled(true);
    }

    private static void onClientScreenshotReq(S2CScreenshotRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            Consumer<S2CScreenshotRequestPacket> h = clientScreenshotHandler;
            if (h != null) h.accept(pkt);
        });
        c.setPacketHandled(true);
    }

    private static void onServerAttest(C2SAttestationPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // getSender gives the player who sent the packet. When it is null, the packet is marked
        // handled and dropped without queueing anything. The player is captured here so the queued
        // lambda uses this packet's sender.
        ServerPlayer p = c.getSender();
        if (p == null) { c.setPacketHandled(true); return; }
        c.enqueueWork(() -> {
            BiConsumer<ServerPlayer, C2SAttestationPacket> h = serverAttestHandler;
            if (h != null) h.accept(p, pkt);
        });
        c.setPacketHandled(true);
    }

    private static void onServerScreenshotChunk(C2SScreenshotChunkPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Same flow as onServerAttest: a sender is required, and the chunk reaches the bound
        // handler only inside the queued work.
        NetworkEvent.Context c = ctx.get();
        ServerPlayer p = c.getSender();
        if (p == null) { c.setPacketHandled(true); return; }
        c.enqueueWork(() -> {
            BiConsumer<ServerPlayer, C2SScreenshotChunkPacket> h = serverScreenshotHandler;
            if (h != null) h.accept(p, pkt);
        });
        c.setPacketHandled(true);
    }

    // ============================================================
    //  Senders
    // ============================================================

    public static void sendToPlayer(ServerPlayer player, Object packet) {
        // Targets only the given player. The packet object should be an instance of one of the
        // classes registered in init.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToServer(Object packet) {
        CHANNEL.sendToServer(packet);
    }

    // ============================================================
    //  Attestation MAC
    // ============================================================

    /**
     * Compute the canonical attestation MAC over the tamper-sensitive fields.
     * Both sides MUST produce byte-identical input to the MAC.
     */
    public static byte[] computeAttestationMac(UUID sessionId,
                                               byte[] nonceEcho,
                                               String primaryHwid,
                                               List<String> injectionFlags,
                                               List<String> xrayFlags,
                                               boolean clientMayfly,
                                               boolean clientFlying,
                                               boolean serverAuthorizedMayfly,
                                               float timer,
                                               int modCount) {
        try {
            // Both sides must use the same key. The system property overrides the built-in
            // constant, and a mismatch makes every verification fail.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(System.getProperty("longnightac.attestKey", ATTEST_KEY)
                    .getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Fields are fed in a fixed order with no separators or length prefixes. As a result,
            // a null nonce and an empty one give the same input, as do a null list and an empty
            // list.
            mac.update(sessionId.toString().getBytes(StandardCharsets.UTF_8));
            if (nonceEcho != null) mac.update(nonceEcho);
            mac.update((primaryHwid == null ? "" : primaryHwid).getBytes(StandardCharsets.UTF_8));
            if (injectionFlags != null) for (String s : injectionFlags)
                mac.update(s.getBytes(StandardCharsets.UTF_8));
            if (xrayFlags != null) for (String s : xrayFlags)
                mac.update(s.getBytes(StandardCharsets.UTF_8));
            // Each boolean adds exactly one byte, 0 or 1.
            mac.update((byte) (clientMayfly ? 1 : 0));
            mac.update((byte) (clientFlying ? 1 : 0));
            mac.update((byte) (serverAuthorizedMayfly ? 1 : 0));
            // The timer is hashed as the hex of its raw float bits, so both sides agree without
            // any decimal formatting. For example, 50.0f has bits 0x42480000 and contributes the
            // string "42480000".
            mac.update(Integer.toHexString(Float.floatToIntBits(timer))
                    .getBytes(StandardCharsets.UTF_8));
            // Only the mod count is hashed, as a decimal string (e.g. 37 gives "37"). Mod names
            // and hashes, gamma, resource packs, hwid components and the quarantine id are not
            // part of the MAC.
            mac.update(Integer.toString(modCount).getBytes(StandardCharsets.UTF_8));
            return mac.doFinal();
        } catch (Exception e) {
            // On any failure the MAC is empty. Verification then rejects it, because an empty
            // result never equals a 32-byte MAC.
            return new byte[0];
        }
    }

    /** Timing-safe MAC equality — returns true only if MAC matches our recomputed value. */
    public static boolean verifyAttestationMac(C2SAttestationPacket pkt, byte[] nonceEcho) {
        // HMAC-SHA256 output is 32 bytes, so any other length is rejected before anything is
        // recomputed.
        if (pkt.mac() == null || pkt.mac().length != 32) return false;
        // The nonce comes from the caller rather than the packet's own nonceEcho, so the report is
        // checked against the value the caller expects. A null mod list counts as 0.
        byte[] expected = computeAttestationMac(
                pkt.sessionId(), nonceEcho,
                pkt.primaryHwid(),
                pkt.injectionFlags(), pkt.xrayFlags(),
                pkt.clientMayfly(), pkt.clientFlying(),
                pkt.serverAuthorizedMayfly(),
                pkt.timerMsPerTick(),
                pkt.mods() == null ? 0 : pkt.mods().size());
        // isEqual compares the full arrays and returns false if their lengths differ.
        return MessageDigest.isEqual(expected, pkt.mac());
    }
}
