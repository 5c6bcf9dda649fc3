// Stand-in for Minecraft's Registry: ids to values, with a default value for unknown ids.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class class_2378<T> {
    private final Map<class_2960, T> values = new LinkedHashMap<>();
    private final class_2960 defaultId;

    public class_2378(class_2960 defaultId) {
        this.defaultId = defaultId;
    }

    public T register(class_2960 id, T value) {
        values.put(id, value);
        return value;
    }

    public T method_10223(class_2960 id) {
        T value = values.get(id);
        return value != null || defaultId == null ? value : values.get(defaultId);
    }

    public class_2960 method_10221(T value) {
        for (Map.Entry<class_2960, T> entry : values.entrySet()) {
            if (entry.getValue() == value) return entry.getKey();
        }
        return defaultId;
    }

    public Optional<class_6880<T>> method_40264(class_5321<T> key) {
        // The key's registry id is ignored and only its value id is looked up; Minecraft matches
        // the whole key.
        return Optional.ofNullable(values.get(key.value())).map(class_6880::new);
    }
}
