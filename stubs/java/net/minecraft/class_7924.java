// Stand-in for Minecraft's RegistryKeys.
package net.minecraft;

public final class class_7924 {
    public static final class_5321<class_2378<class_9331<?>>> field_49659 = class_5321.ofRegistry("data_component_type");
}
