/*
 * Defines the client's attestation report and its wire format. encode and decode walk the fields
 * in the same fixed order, so adding, removing or reordering a field must be done in both. The
 * writer truncates strings and caps list counts. The reader clamps each count to the same cap and
 * passes a matching length to every string and byte-array read. Null strings, lists and arrays go
 * out as empty values and come back as empty, never null.
 */
package cn.evtaro.longnightac.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Client attestation report. All string fields are truncated before encoding
 * and read with a length cap. List lengths are bounded and each submitted entry
 * must not exceed the configured max length.
 *
 * @param mods             mod list with SHA-256 hashes
 * @param resourcePacks    resource-pack names loaded on the client
 * @param mac              HMAC over the stable fields
 */
public record C2SAttestationPacket(
        UUID sessionId,
        byte[] nonceEcho,
        String primaryHwid,
        List<String> hwidComponents,
        String quarantineDeviceId,
        List<String> injectionFlags,
        List<String> xrayFlags,
        boolean clientMayfly,
        boolean clientFlying,
        boolean serverAuthorizedMayfly,
        float timerMsPerTick,
        double gamma,
        List<ModEntryInfo> mods,
        List<String> resourcePacks,
        byte[] mac
) {
    /** Upper bound on the mod list size. */
    private static final int MAX_LIST = 1024;

    public static void encode(C2SAttestationPacket p, FriendlyByteBuf buf) {
        buf.m_130077_(p.sessionId());
        // A null nonce or MAC is sent as an empty array.
        buf.m_130087_(p.nonceEcho() == null ? new byte[0] : p.nonceEcho());
        buf.m_130072_(safe(p.primaryHwid(), 128), 128);
        writeStrings(buf, p.hwidComponents(), 16, 128);
        buf.m_130072_(safe(p.quarantineDeviceId(), 128), 128);
        writeStrings(buf, p.injectionFlags(), 64, 256);
        writeStrings(buf, p.xrayFlags(), 64, 256);
        buf.writeBoolean(p.clientMayfly());
        buf.writeBoolean(p.clientFlying());
        buf.writeBoolean(p.serverAuthorizedMayfly());
        buf.writeFloat(p.timerMsPerTick());
        buf.writeDouble(p.gamma());
        List<ModEntryInfo> mods = p.mods() == null ? List.of() : p.mods();
        // At most MAX_LIST entries are written; for example, 1500 mods go out as the first 1024.
        int msz = Math.min(mods.size(), MAX_LIST);
        buf.m_130130_(msz);
        for (int i = 0; i < msz; i++) mods.get(i).write(buf);
        writeStrings(buf, p.resourcePacks(), 128, 256);
        buf.m_130087_(p.mac() == null ? new byte[0] : p.mac());
    }

    public static C2SAttestationPacket decode(FriendlyByteBuf buf) {
        UUID sessionId = buf.m_130259_();
        // The 64 passed here and for the MAC bounds those byte arrays when reading.
        byte[] nonce = buf.m_130101_(64);
        String hwid = buf.m_130136_(128);
        List<String> hwidParts = readStrings(buf, 16, 128);
        String qid = buf.m_130136_(128);
        List<String> injection = readStrings(buf, 64, 256);
        List<String> xray = readStrings(buf, 64, 256);
        boolean cm = buf.readBoolean();
        boolean cf = buf.readBoolean();
        boolean sa = buf.readBoolean();
        float timer = buf.readFloat();
        double gamma = buf.readDouble();
        // The count read is clamped into 0..MAX_LIST, so a negative value becomes an empty list.
        int msz = Math.max(0, Math.min(buf.m_130242_(), MAX_LIST));
        List<ModEntryInfo> mods = new ArrayList<>(msz);
        for (int i = 0; i < msz; i++) {
            mods.add(ModEntryInfo.read(buf));
        }
        List<String> packs = readStrings(buf, 128, 256);
        byte[] mac = buf.m_130101_(64);
        return new C2SAttestationPacket(sessionId, nonce, hwid, hwidParts, qid,
                injection, xray, cm, cf, sa, timer, gamma,
                mods, packs, mac);
    }

    /**
     * Null becomes an empty string, and longer strings are cut to max characters. For example, a
     * 300-character flag with max 256 keeps its first 256 characters.
     */
    private static String safe(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    private static void writeStrings(FriendlyByteBuf buf, List<String> list, int maxCount, int maxLen) {
        List<String> l = list == null ? List.of() : list;
        // With 70 injection flags and maxCount 64, the count 64 is written followed by the first
        // 64 flags. Each flag is truncated to maxLen first.
        int n = Math.min(l.size(), maxCount);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130072_(safe(l.get(i), maxLen), maxLen);
    }

    private static List<String> readStrings(FriendlyByteBuf buf, int maxCount, int maxLen) {
        // Clamps the count the same way as the mod list, and reads each string with the cap the
        // writer used.
        int n = Math.max(0, Math.min(buf.m_130242_(), maxCount));
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.m_130136_(maxLen));
        return out;
    }
}
