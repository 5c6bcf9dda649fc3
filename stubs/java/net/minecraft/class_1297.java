// Stand-in for Minecraft's Entity: identity, name, position and world.
package net.minecraft;

import java.util.UUID;

public abstract class class_1297 {
    protected final UUID uuid;
    protected final String name;
    public double x;
    public double y;
    public double z;
    public class_1937 world;

    protected class_1297(UUID uuid, String name, class_1937 world) {
        this.uuid = uuid;
        this.name = name;
        this.world = world;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public class_2561 method_5476() {
        return method_5477();
    }

    /**
     * Always true here, while Minecraft's entity reports false once it has been removed.
     */
    public boolean method_5805() {
        return true;
    }

    public double method_5858(class_1297 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public class_1937 method_37908() {
        return world;
    }

    public abstract class_2168 method_5671();

    public abstract class_5455 method_56673();
}
