// Stand-in for fabric-permissions-api: the permissions mod's answer for a player's node (set by the
// host's "perm" line), else the default.
package me.lucko.fabric.api.permissions.v0;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

public final class Permissions {
    public static final Map<UUID, Map<String, Boolean>> values = new HashMap<>();

    public static boolean check(class_2168 source, String permission, boolean defaultValue) {
        class_3222 player = source.playerOrNull();
        return player == null ? defaultValue : check(player, permission, defaultValue);
    }

    public static boolean check(class_1297 entity, String permission, boolean defaultValue) {
        Boolean value = values.getOrDefault(entity.method_5667(), Map.of()).get(permission);
        return value != null ? value : defaultValue;
    }
}
