// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload id, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<class_9129> S2C = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<class_9129> C2S = new PayloadTypeRegistry<>();

    private final Map<class_8710.class_9154<?>, class_9139<? super B, ?>> codecs = new HashMap<>();

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return S2C;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return C2S;
    }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(id, codec) != null) throw new IllegalArgumentException("Packet type " + id + " is already registered!");
    }

    /** Encodes [payload] with its registered codec and decodes the bytes again, as the wire would. */
    @SuppressWarnings("unchecked")
    static <T extends class_8710> T travel(PayloadTypeRegistry<class_9129> registry, T payload) {
        class_9139<class_9129, T> codec = (class_9139<class_9129, T>) registry.codecs.get(payload.method_56479());
        if (codec == null) throw new IllegalArgumentException("Payload " + payload.method_56479() + " is not registered");
        // Fabric's registry only records codecs; here each payload is rebuilt from its encoded
        // bytes, so the receiver gets a new object, not the sender's.
        class_9129 out = new class_9129();
        codec.encode(out, payload);
        return codec.decode(new class_9129(out.toByteArray()));
    }

    public static <T extends class_8710> T travelS2C(T payload) {
        return travel(S2C, payload);
    }

    public static <T extends class_8710> T travelC2S(T payload) {
        return travel(C2S, payload);
    }
}
