// Stand-in for Minecraft's RegistryKey: a registry id and a value id.
package net.minecraft;

/**
 * Unlike Minecraft, these keys are not interned, so two keys with the same ids are equal but
 * separate objects.
 */
public record class_5321<T>(class_2960 registry, class_2960 value) {
    static final class_5321<class_2378<class_1937>> ROOT_WORLD =
            new class_5321<>(class_2960.method_60656("root"), class_2960.method_60656("dimension"));

    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registryKey, class_2960 value) {
        return new class_5321<>(registryKey.value(), value);
    }

    static <T> class_5321<class_2378<T>> ofRegistry(String path) {
        return new class_5321<>(class_2960.method_60656("root"), class_2960.method_60656(path));
    }
}
