// Stand-in for Minecraft's ClientPlayerEntity: the client's view of the joined player.
package net.minecraft;

public class class_746 extends class_1657 {
    public final class_634 field_3944;
    private final class_3222 serverPlayer;

    public class_746(class_3222 serverPlayer) {
        super(serverPlayer.method_7334(), serverPlayer.method_37908());
        this.serverPlayer = serverPlayer;
        this.field_3944 = new class_634(serverPlayer);
    }

    @Override
    public class_1937 method_37908() {
        // Returns the server world; Minecraft's client player has a client world.
        return serverPlayer.method_37908();
    }

    @Override
    public class_2168 method_5671() {
        return serverPlayer.method_5671();
    }

    @Override
    public class_5455 method_56673() {
        return serverPlayer.method_56673();
    }
}
