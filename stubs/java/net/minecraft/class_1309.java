// Stand-in for Minecraft's LivingEntity.
package net.minecraft;

import java.util.UUID;

/**
 * Adds nothing to the base entity, unlike Minecraft's LivingEntity, which has health.
 */
public abstract class class_1309 extends class_1297 {
    protected class_1309(UUID uuid, String name, class_1937 world) {
        super(uuid, name, world);
    }
}
