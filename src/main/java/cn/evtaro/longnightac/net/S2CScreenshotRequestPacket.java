package cn.evtaro.longnightac.net;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → client request for a screen capture. {@code maxWidth} is the
 * desired maximum width in pixels; {@code jpegQuality} is the JPEG quality.
 */
public record S2CScreenshotRequestPacket(
        UUID requestId,
        int maxWidth,
        int jpegQuality
) {
    public static void encode(S2CScreenshotRequestPacket p, FriendlyByteBuf buf) {
        buf.m_130077_(p.requestId());
        buf.m_130130_(p.maxWidth());
        buf.m_130130_(p.jpegQuality());
    }

    public static S2CScreenshotRequestPacket decode(FriendlyByteBuf buf) {
        return new S2CScreenshotRequestPacket(
                buf.m_130259_(),
                buf.m_130242_(),
                buf.m_130242_());
    }
}
