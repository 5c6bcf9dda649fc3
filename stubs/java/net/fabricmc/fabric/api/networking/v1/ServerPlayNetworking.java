// Stand-in for Fabric API's ServerPlayNetworking. Payloads travel in-process through their codecs to
// the stand-in client, which only a player started with the host's "client" line has.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> receivers = new HashMap<>();
    /** Set by the stand-in client: whether it can take payload id for this player, and hands it over. */
    public static BiPredicate<class_3222, class_8710.class_9154<?>> clientReceives = (player, id) -> false;
    public static java.util.function.BiConsumer<class_3222, class_8710> toClient = (player, payload) -> { };

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return receivers.putIfAbsent(id, handler) == null;
    }

    public static boolean canSend(class_3222 player, class_8710.class_9154<?> id) {
        return clientReceives.test(player, id);
    }

    public static void send(class_3222 player, class_8710 payload) {
        if (!canSend(player, payload.method_56479())) return;
        toClient.accept(player, PayloadTypeRegistry.travelS2C(payload));
    }

    public static boolean hasReceiver(class_8710.class_9154<?> id) {
        return receivers.containsKey(id);
    }

    /** A payload from [player]'s client reaches the receiver registered for its id. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void receive(class_3222 player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) receivers.get(payload.method_56479());
        if (handler != null) handler.receive(PayloadTypeRegistry.travelC2S(payload), new Context(player));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_3222 player) {
        public MinecraftServer server() {
            return player.field_13995;
        }
    }
}
