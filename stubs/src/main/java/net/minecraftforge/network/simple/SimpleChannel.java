// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Messages are encoded to bytes (index varint + the message's encoder), decoded again and handed to the
 * handler, as on the other end of a connection. Both ends live in this JVM: server-to-client messages
 * run their handler on the client side, client-to-server messages get the client's server player as sender.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);
    private static volatile Supplier<ServerPlayer> clientPlayer;

    /** Stand-in: one message as it was sent; player is the receiver (to client) or the sender (to server). */
    public record Delivery(@Nullable ServerPlayer player, Object message) {
    }

    private record Codec<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Codec<?>> byClass = new ConcurrentHashMap<>();
    private final Map<Integer, Codec<?>> byIndex = new ConcurrentHashMap<>();
    private final List<Delivery> sentToClients = new ArrayList<>();
    private final List<Delivery> sentToServer = new ArrayList<>();
    private final List<Throwable> deliveryErrors = new ArrayList<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    /** Stand-in: the server player that the client of this JVM plays; null (default) delivers client packets for every receiver. */
    public static void setClientPlayer(@Nullable Supplier<ServerPlayer> player) {
        clientPlayer = player;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        Codec<MSG> codec = new Codec<>(index, encoder, decoder, messageConsumer);
        byClass.put(messageType, codec);
        byIndex.put(index, codec);
    }

    /** Stand-in: the message classes registered on this channel. */
    public Set<Class<?>> registeredMessages() {
        return Set.copyOf(byClass.keySet());
    }

    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        for (ServerPlayer player : target.players()) {
            ByteBuf bytes = encode(message);
            synchronized (this) {
                sentToClients.add(new Delivery(player, message));
            }
            Supplier<ServerPlayer> client = clientPlayer;
            if (client == null || client.get() == player) {
                receive(bytes, null);
            }
        }
    }

    public <MSG> void sendToServer(MSG message) {
        ByteBuf bytes = encode(message);
        Supplier<ServerPlayer> client = clientPlayer;
        ServerPlayer sender = client == null ? null : client.get();
        synchronized (this) {
            sentToServer.add(new Delivery(sender, message));
        }
        receive(bytes, sender);
    }

    @SuppressWarnings("unchecked")
    private <MSG> ByteBuf encode(MSG message) {
        Codec<MSG> codec = (Codec<MSG>) byClass.get(message.getClass());
        if (codec == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on channel " + name);
        }
        ByteBuf bytes = Unpooled.buffer();
        FriendlyByteBuf buffer = new FriendlyByteBuf(bytes);
        buffer.m_130130_(codec.index());
        codec.encoder().accept(message, buffer);
        return bytes;
    }

    // The receiving end: a failure there is logged and kept in deliveryErrors(), it does not reach the sender.
    private void receive(ByteBuf bytes, @Nullable ServerPlayer sender) {
        try {
            FriendlyByteBuf buffer = new FriendlyByteBuf(bytes);
            int index = buffer.m_130242_();
            Codec<?> codec = byIndex.get(index);
            if (codec == null) {
                throw new IllegalStateException("Unknown message index " + index + " on channel " + name);
            }
            handle(codec, buffer, bytes, sender);
        } catch (RuntimeException | Error e) {
            recordError(e);
        }
    }

    private <MSG> void handle(Codec<MSG> codec, FriendlyByteBuf buffer, ByteBuf bytes, @Nullable ServerPlayer sender) {
        MSG decoded = codec.decoder().apply(buffer);
        if (bytes.readableBytes() > 0) {
            LOGGER.warn("Channel {}: {} bytes left over after decoding {}", name, bytes.readableBytes(),
                    decoded == null ? "null" : decoded.getClass().getName());
        }
        NetworkEvent.Context context = new NetworkEvent.Context(sender, this::recordError);
        codec.handler().accept(decoded, () -> context);
    }

    private synchronized void recordError(Throwable e) {
        LOGGER.error("Channel {}: error while receiving a message", name, e);
        deliveryErrors.add(e);
    }

    /** Stand-in: every server-to-client message sent, with its receiving player, oldest first. */
    public synchronized List<Delivery> sentToClients() {
        return List.copyOf(sentToClients);
    }

    /** Stand-in: every client-to-server message sent, with its sending player. */
    public synchronized List<Delivery> sentToServer() {
        return List.copyOf(sentToServer);
    }

    /** Stand-in: failures of decoders and handlers on the receiving side. */
    public synchronized List<Throwable> deliveryErrors() {
        return List.copyOf(deliveryErrors);
    }

    /** Stand-in: forgets the recorded messages and errors. */
    public synchronized void clearRecords() {
        sentToClients.clear();
        sentToServer.clear();
        deliveryErrors.clear();
    }
}
