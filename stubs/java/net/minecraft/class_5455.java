// Stand-in for Minecraft's DynamicRegistryManager: the data component type registry.
package net.minecraft;

public class class_5455 {
    private final class_2378<class_9331<?>> componentTypes = new class_2378<>(null);

    public class_5455() {
        for (class_9331<?> type : class_9334.ALL) componentTypes.register(type.id(), type);
    }

    @SuppressWarnings("unchecked")
    public <T> class_2378<T> method_30530(class_5321<? extends class_2378<T>> key) {
        // Only the component type registry exists; Minecraft has many.
        if (!key.equals(class_7924.field_49659)) throw new IllegalArgumentException("Missing registry: " + key);
        return (class_2378<T>) (Object) componentTypes;
    }
}
