// Stand-in for Minecraft's ServerPlayerEntity.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final MinecraftServer field_13995;
    public int permissionLevel;

    public class_3222(MinecraftServer server, GameProfile profile, class_1937 world) {
        super(profile, world);
        this.field_13995 = server;
    }

    @Override
    public class_2168 method_5671() {
        // The level is this field, not Minecraft's operator-list lookup.
        return new class_2168(field_13995, this, permissionLevel, false);
    }

    @Override
    public class_5455 method_56673() {
        return field_13995.registries;
    }
}
