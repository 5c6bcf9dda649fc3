// Stand-in for Minecraft's World: one per dimension of the stand-in server.
package net.minecraft;

import java.util.UUID;
import net.minecraft.server.MinecraftServer;

/**
 * Keeps only its server and dimension key, unlike Minecraft's World, which also holds blocks and
 * entities.
 */
public class class_1937 {
    public final MinecraftServer server;
    private final class_5321<class_1937> dimension;

    public class_1937(MinecraftServer server, class_2960 dimensionId) {
        this.server = server;
        this.dimension = class_5321.method_29179(class_5321.ROOT_WORLD, dimensionId);
    }

    public class_5321<class_1937> method_27983() {
        return dimension;
    }

    public class_1657 method_18470(UUID uuid) {
        class_3222 player = server.method_3760().method_14602(uuid);
        return player != null && player.method_37908() == this ? player : null;
    }

    /** Chat form of [text]: its string, then " {click: /cmd}" for each run-command click in it. */
    public static String render(class_2561 text) {
        StringBuilder clicks = new StringBuilder();
        collectClicks(text, clicks);
        return text.getString() + clicks;
    }

    private static void collectClicks(class_2561 text, StringBuilder out) {
        class_2558 click = text.method_10866().method_10970();
        if (click != null && click.action() == class_2558.class_2559.field_11750) {
            out.append(" {click: ").append(click.value()).append('}');
        }
        for (class_2561 sibling : text.method_10855()) collectClicks(sibling, out);
    }
}
