/*
 * Stand-in of the host: a channel over the one loopback connection. A message is encoded through
 * its registered encoder into a FriendlyByteBuf, decoded by its decoder and handed to its handler
 * with a context for its direction.
 */
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<M>(BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> messages = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        // The index is ignored and messages are keyed by class only, unlike Forge, which writes
        // the index as the discriminator that picks the decoder.
        if (messages.putIfAbsent(type, new Message<>(encoder, decoder, handler, direction)) != null) {
            throw new IllegalArgumentException("Message " + type.getName() + " is already registered on " + name);
        }
    }

    /** From the server to the player's client, while the player is connected. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.player().f_8906_.isConnected()) {
            // Delivers to the one local client whatever the target player, unlike Forge, which
            // sends only over that player's connection.
            deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    /** From the client to the integrated server, while connected. */
    public <M> void sendToServer(M message) {
        ServerGamePacketListenerImpl connection = Minecraft.m_91087_().connection;
        if (connection != null && connection.isConnected()) {
            deliver(message, NetworkDirection.PLAY_TO_SERVER, connection.f_9743_);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> registered = (Message<M>) messages.get(message.getClass());
        if (registered == null || registered.direction.filter(d -> d != direction).isPresent()) {
            throw new IllegalStateException("Message " + message.getClass().getName() + " may not go " + direction + " on " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        registered.encoder.accept(message, buf);
        M decoded = registered.decoder.apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        // Runs the handler at once on the sending thread, whereas Forge hands the decoded message
        // to the receiving side's network thread.
        registered.handler.accept(decoded, () -> context);
    }
}
