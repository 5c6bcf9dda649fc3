// Stand-in for Minecraft's PlayerEntity: profile, chat and a plain inventory list.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    public final List<class_1799> inventory = new ArrayList<>();

    protected class_1657(GameProfile profile, class_1937 world) {
        super(profile.getId(), profile.getName(), world);
        this.profile = profile;
    }

    public GameProfile method_7334() {
        return profile;
    }

    /** Shows [text] in this player's chat: the host prints it as "[Name] text". */
    public void method_43496(class_2561 text) {
        world.server.print("[" + profile.getName() + "] " + class_1937.render(text));
    }
}
