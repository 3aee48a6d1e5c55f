/* Stand-in of the host: the server's abilities packet. */
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.player.Abilities;

public class ClientboundPlayerAbilitiesPacket {
    private final boolean canFly;

    public ClientboundPlayerAbilitiesPacket(Abilities abilities) {
        this.canFly = abilities.f_35936_;
    }

    /** canFly */
    public boolean m_132678_() {
        return canFly;
    }
}
