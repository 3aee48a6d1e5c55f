/*
 * Round-trips every packet type through one FriendlyByteBuf and checks the size limits of the wire
 * format. The first test writes four packets back to back and reads them in the same order, so
 * each decoder must consume exactly the bytes its encoder wrote. The second shows
 * C2SAttestationPacket.encode cutting long strings and lists down and writing nulls as empty
 * values. The third shows decoders throwing DecoderException on a nonce or chunk over their caps,
 * and ModEntryInfo throwing EncoderException on write instead of truncating.
 */
package cn.evtaro.longnightac.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class WireFormatTest {
    /**
     * An unpooled buffer that grows as the packets are written.
     */
    private static FriendlyByteBuf buf() {
        return new FriendlyByteBuf(Unpooled.buffer());
    }

    @Test
    void everyPacketSurvivesTheWire() {
        UUID id = UUID.randomUUID();
        FriendlyByteBuf buf = buf();
        S2CChallengePacket.encode(new S2CChallengePacket(id, new byte[] {1, 2, 3}, 7), buf);
        S2CScreenshotRequestPacket.encode(new S2CScreenshotRequestPacket(id, 960, 80), buf);
        C2SScreenshotChunkPacket.encode(new C2SScreenshotChunkPacket(id, 2, 3, 960, 540, new byte[] {9, 8}), buf);
        ModEntryInfo mod = new ModEntryInfo("mod", "1.0", "mod.jar", "ab".repeat(32));
        C2SAttestationPacket report = new C2SAttestationPacket(id, new byte[] {4}, "hwid", List.of("CPU:1"), "qid",
                List.of("CHEAT_CLASS:x"), List.of("PACK_NAME:file/x"), true, false, true, 25.0F, 5.0D,
                List.of(mod), List.of("vanilla"), new byte[] {5, 6});
        C2SAttestationPacket.encode(report, buf);

        S2CChallengePacket challenge = S2CChallengePacket.decode(buf);
        assertEquals(id, challenge.sessionId());
        assertArrayEquals(new byte[] {1, 2, 3}, challenge.nonce());
        assertEquals(7, challenge.flags());
        assertEquals(new S2CScreenshotRequestPacket(id, 960, 80), S2CScreenshotRequestPacket.decode(buf));
        C2SScreenshotChunkPacket chunk = C2SScreenshotChunkPacket.decode(buf);
        assertEquals(List.of(id, 2, 3, 960, 540), List.of(chunk.requestId(), chunk.chunkIndex(), chunk.totalChunks(),
                chunk.width(), chunk.height()));
        assertArrayEquals(new byte[] {9, 8}, chunk.data());
        C2SAttestationPacket decoded = C2SAttestationPacket.decode(buf);
        // Compared as one List, so a failure shows every field at once; the byte arrays are
        // checked separately, since List equality compares arrays by identity.
        assertEquals(List.of(id, "hwid", List.of("CPU:1"), "qid", List.of("CHEAT_CLASS:x"), List.of("PACK_NAME:file/x"),
                true, false, true, 25.0F, 5.0D, List.of(mod), List.of("vanilla")),
                List.of(decoded.sessionId(), decoded.primaryHwid(), decoded.hwidComponents(), decoded.quarantineDeviceId(),
                        decoded.injectionFlags(), decoded.xrayFlags(), decoded.clientMayfly(), decoded.clientFlying(),
                        decoded.serverAuthorizedMayfly(), decoded.timerMsPerTick(), decoded.gamma(), decoded.mods(),
                        decoded.resourcePacks()));
        assertArrayEquals(new byte[] {4}, decoded.nonceEcho());
        assertArrayEquals(new byte[] {5, 6}, decoded.mac());
    }

    @Test
    void attestationTruncatesItsStringsAndLists() {
        FriendlyByteBuf buf = buf();
        // Nulls for the nonce, quarantine id, x-ray flags, mods and MAC come back empty, as
        // asserted below.
        C2SAttestationPacket.encode(new C2SAttestationPacket(UUID.randomUUID(), null, "h".repeat(300),
                Collections.nCopies(20, "CPU:1"), null, Collections.nCopies(70, "f".repeat(300)), null,
                false, false, false, 50.0F, 1.0D, null, Collections.nCopies(130, "p"), null), buf);

        C2SAttestationPacket decoded = C2SAttestationPacket.decode(buf);
        // Caps seen here: the hwid at 128 characters, 20 components at 16, 70 flags of 300
        // characters at 64 flags of 256, and 130 packs at 128.
        assertEquals("h".repeat(128), decoded.primaryHwid());
        assertEquals(16, decoded.hwidComponents().size());
        assertEquals("", decoded.quarantineDeviceId());
        assertEquals(Collections.nCopies(64, "f".repeat(256)), decoded.injectionFlags());
        assertEquals(List.of(), decoded.xrayFlags());
        assertEquals(List.of(), decoded.mods());
        assertEquals(128, decoded.resourcePacks().size());
        assertArrayEquals(new byte[0], decoded.mac());
    }

    @Test
    void decodersRefuseWhatIsOverTheirCaps() {
        FriendlyByteBuf challenge = buf();
        // A 65-byte nonce is written without complaint but refused when read.
        S2CChallengePacket.encode(new S2CChallengePacket(UUID.randomUUID(), new byte[65], 0), challenge);
        assertThrows(DecoderException.class, () -> S2CChallengePacket.decode(challenge));

        FriendlyByteBuf chunk = buf();
        // A chunk 1025 bytes over MAX_CHUNK_BYTES is refused on decode.
        C2SScreenshotChunkPacket.encode(new C2SScreenshotChunkPacket(UUID.randomUUID(), 0, 1, 1, 1,
                new byte[C2SScreenshotChunkPacket.MAX_CHUNK_BYTES + 1025]), chunk);
        assertThrows(DecoderException.class, () -> C2SScreenshotChunkPacket.decode(chunk));

        // ModEntryInfo caps its strings without truncating them.
        assertThrows(EncoderException.class, () -> new ModEntryInfo("m".repeat(129), "", "", "").write(buf()));
    }
}
