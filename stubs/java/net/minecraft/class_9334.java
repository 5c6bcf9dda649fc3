// Stand-in for Minecraft's DataComponentTypes (those the mod sets).
package net.minecraft;

import java.util.List;

public final class class_9334 {
    /**
     * These are built without registering, unlike Minecraft, which registers each type.
     */
    public static final class_9331<class_9279> field_49628 = new class_9331<>(class_2960.method_60656("custom_data"));
    public static final class_9331<class_2561> field_49631 = new class_9331<>(class_2960.method_60656("custom_name"));
    public static final class_9331<class_9290> field_49632 = new class_9331<>(class_2960.method_60656("lore"));
    public static final class_9331<class_9280> field_49637 = new class_9331<>(class_2960.method_60656("custom_model_data"));
    static final List<class_9331<?>> ALL = List.of(field_49628, field_49631, field_49632, field_49637);
}
