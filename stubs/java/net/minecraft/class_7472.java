// Stand-in for Minecraft's ChatCommandC2SPacket: a command the client types.
package net.minecraft;

public record class_7472(String command) {
}
