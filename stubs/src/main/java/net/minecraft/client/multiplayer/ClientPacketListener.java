/* Stand-in of the host: the client's packet listener, target of the mod's mixin; the stand-in applies no mixins. */
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;

public class ClientPacketListener {
    /** handlePlayerAbilities */
    public void m_5767_(ClientboundPlayerAbilitiesPacket packet) {
        Minecraft.m_91087_().f_91074_.m_150110_().f_35936_ = packet.m_132678_();
    }
}
