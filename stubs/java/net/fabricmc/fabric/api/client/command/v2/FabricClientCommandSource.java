// Stand-in for Fabric API's FabricClientCommandSource (nothing of it is read by the mod).
package net.fabricmc.fabric.api.client.command.v2;

public interface FabricClientCommandSource {
}
