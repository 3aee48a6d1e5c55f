/* Stand-in of the host: the context a message handler gets. */
package net.minecraftforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** Runs the work on the game thread, which the integrated server shares with the client here. */
        public void enqueueWork(Runnable work) {
            Minecraft.m_91087_().execute(work);
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        /** The sending player on the server side, null on the client side. */
        public ServerPlayer getSender() {
            return sender;
        }
    }
}
