// Stand-in for Minecraft's UserCache: profiles of every player that has joined.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class class_3312 {
    private final Map<UUID, GameProfile> profiles = new HashMap<>();

    public void add(GameProfile profile) {
        profiles.put(profile.getId(), profile);
    }

    public Optional<GameProfile> method_14512(UUID uuid) {
        return Optional.ofNullable(profiles.get(uuid));
    }
}
