/*
 * Carries the server's scan challenge: a session id, a nonce and a bitmask of options. The
 * client's attestation report refers back to this session and nonce.
 */
package cn.evtaro.longnightac.net;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/** Server → client scan challenge. */
public record S2CChallengePacket(
        UUID sessionId,
        byte[] nonce,
        int flags
) {
    /**
     * The flags are distinct powers of two, so they combine with bitwise OR. For example,
     * FLAG_INCLUDE_MODS | FLAG_DEEP_SCAN gives 5.
     */
    public static final int FLAG_INCLUDE_MODS = 1;
    public static final int FLAG_INCLUDE_PACKS = 2;
    public static final int FLAG_DEEP_SCAN = 4;

    public static void encode(S2CChallengePacket p, FriendlyByteBuf buf) {
        buf.m_130077_(p.sessionId());
        buf.m_130087_(p.nonce());
        buf.m_130130_(p.flags());
    }

    public static S2CChallengePacket decode(FriendlyByteBuf buf) {
        UUID sessionId = buf.m_130259_();
        byte[] nonce = buf.m_130101_(64); // nonce length capped
        int flags = buf.m_130242_();
        return new S2CChallengePacket(sessionId, nonce, flags);
    }
}
