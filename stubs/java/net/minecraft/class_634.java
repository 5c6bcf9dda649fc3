// Stand-in for Minecraft's ClientPlayNetworkHandler: a chat command packet makes the server run it as the player.
package net.minecraft;

public class class_634 {
    private final class_3222 serverPlayer;

    public class_634(class_3222 serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public void method_52787(Object packet) {
        if (packet instanceof class_7472 chatCommand) {
            serverPlayer.field_13995.method_3734().method_44252(serverPlayer.method_5671(), chatCommand.command());
        }
    }
}
