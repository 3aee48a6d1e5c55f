/*
 * Carries one piece of a screenshot, tagged with the request id, its index among totalChunks, and
 * the image width and height. encode and decode use the same field order. Null data is sent as an
 * empty array.
 */
package cn.evtaro.longnightac.net;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record C2SScreenshotChunkPacket(
        UUID requestId,
        int chunkIndex,
        int totalChunks,
        int width,
        int height,
        byte[] data
) {
    /**
     * 24 * 1024 = 24576 bytes. Decode accepts data of up to 25600 bytes, i.e. 1024 more than this
     * limit.
     */
    public static final int MAX_CHUNK_BYTES = 24 * 1024;

    public static void encode(C2SScreenshotChunkPacket p, FriendlyByteBuf buf) {
        buf.m_130077_(p.requestId());
        buf.m_130130_(p.chunkIndex());
        buf.m_130130_(p.totalChunks());
        buf.m_130130_(p.width());
        buf.m_130130_(p.height());
        buf.m_130087_(p.data() == null ? new byte[0] : p.data());
    }

    public static C2SScreenshotChunkPacket decode(FriendlyByteBuf buf) {
        UUID req = buf.m_130259_();
        int idx = buf.m_130242_();
        int total = buf.m_130242_();
        int w = buf.m_130242_();
        int h = buf.m_130242_();
        byte[] d = buf.m_130101_(MAX_CHUNK_BYTES + 1024);
        return new C2SScreenshotChunkPacket(req, idx, total, w, h, d);
    }
}
