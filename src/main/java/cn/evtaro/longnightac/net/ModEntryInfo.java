/*
 * Describes one installed mod as four strings written and read in the same order, with limits 128,
 * 128, 256 and 80. A null field is written as an empty string and read back empty.
 */
package cn.evtaro.longnightac.net;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Light descriptor of an installed mod, paired with a SHA-256 hash.
 */
public record ModEntryInfo(String modId, String version, String fileName, String sha256) {

    public void write(FriendlyByteBuf buf) {
        buf.m_130072_(modId == null ? "" : modId, 128);
        buf.m_130072_(version == null ? "" : version, 128);
        buf.m_130072_(fileName == null ? "" : fileName, 256);
        buf.m_130072_(sha256 == null ? "" : sha256, 80);
    }

    /**
     * Reads with the same limits and order that write used.
     */
    public static ModEntryInfo read(FriendlyByteBuf buf) {
        return new ModEntryInfo(
                buf.m_130136_(128),
                buf.m_130136_(128),
                buf.m_130136_(256),
                buf.m_130136_(80));
    }
}
