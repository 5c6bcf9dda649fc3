// Stand-in for Fabric API's ClientPlayNetworking on the stand-in client: payloads go to the
// server's receivers through their codecs, and the server's payloads reach the receivers here.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> receivers = new HashMap<>();
    /** The server player this client plays as; null while not connected. */
    public static class_3222 connectedAs;

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return receivers.putIfAbsent(id, handler) == null;
    }

    public static boolean hasReceiver(class_8710.class_9154<?> id) {
        return receivers.containsKey(id);
    }

    public static boolean canSend(class_8710.class_9154<?> id) {
        return connectedAs != null && ServerPlayNetworking.hasReceiver(id);
    }

    public static void send(class_8710 payload) {
        if (!canSend(payload.method_56479())) throw new IllegalStateException("Cannot send " + payload.method_56479());
        ServerPlayNetworking.receive(connectedAs, payload);
    }

    /** A payload from the server reaches the receiver registered for its id. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) receivers.get(payload.method_56479());
        if (handler != null) handler.receive(payload, new Context(class_310.method_1551()));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_310 client) {
    }
}
