/*
 * Stand-in of the host: the server's end of the one loopback connection to the client in this JVM.
 * connect logs the client's player in on the integrated server; m_9942_ closes the connection, and
 * both sides post their logout events as the real ones do when a connection ends.
 */
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerGamePacketListenerImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger("IntegratedServer");

    /** player */
    public final ServerPlayer f_9743_;
    private volatile Component disconnectReason;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.f_9743_ = player;
    }

    public static ServerPlayer connect(Minecraft minecraft) {
        ServerPlayer player = new ServerPlayer(minecraft.f_91074_.m_20148_(), minecraft.f_91074_.m_7755_().getString());
        minecraft.connection = player.f_8906_;
        LOGGER.info("{} joined the game", player.m_7755_().getString());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public boolean isConnected() {
        return disconnectReason == null;
    }

    public Component disconnectReason() {
        return disconnectReason;
    }

    /** disconnect */
    public synchronized void m_9942_(Component reason) {
        if (!isConnected()) {
            return;
        }
        disconnectReason = reason;
        LOGGER.info("{} lost connection: {}", f_9743_.m_7755_().getString(), reason.getString());
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(f_9743_));
    }
}
