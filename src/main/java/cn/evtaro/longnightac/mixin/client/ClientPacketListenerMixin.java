/*
 * Hooks the client's handling of the server's player-abilities packet so that, after that handler
 * returns, one value read from the packet is passed to ClientAcBootstrap.onServerAbilitiesPacket.
 */
package cn.evtaro.longnightac.mixin.client;

import cn.evtaro.longnightac.client.ClientAcBootstrap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {

    /**
     * The injection point is RETURN, so the bootstrap runs only after the handler body has
     * finished. With remap off, the target is matched by this exact name and descriptor.
     */
    @Inject(method = "m_5767_(Lnet/minecraft/network/protocol/game/ClientboundPlayerAbilitiesPacket;)V",
            at = @At("RETURN"), remap = false)
    private void longnightac$onServerPlayerAbilities(ClientboundPlayerAbilitiesPacket packet, CallbackInfo ci) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is forwarded when there is no Minecraft instance or when m_18695_ returns false.
        if (mc == null || !mc.m_18695_()) return;
        ClientAcBootstrap.onServerAbilitiesPacket(packet.m_132678_());
    }
}
