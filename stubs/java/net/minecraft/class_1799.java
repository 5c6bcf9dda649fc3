// Stand-in for Minecraft's ItemStack: item, count and data components.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_7923.field_41178.method_10223(class_2960.method_60656("air")), 0);

    private final class_1792 item;
    private final int count;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() {
        return item;
    }

    public int method_7947() {
        return count;
    }

    public boolean method_7960() {
        return count <= 0 || class_7923.field_41178.method_10221(item).equals(class_2960.method_60656("air"));
    }

    public class_2561 method_7954() {
        class_2561 custom = method_57824(class_9334.field_49631);
        return custom != null ? custom : class_2561.method_43470(item.name());
    }

    public <T> void method_57379(class_9331<T> type, T value) {
        components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<T> type) {
        // Only components set on this stack are found; Minecraft also falls back to the item's
        // default components.
        return (T) components.get(type);
    }
}
