// Stand-in for Minecraft's NbtCompound (string entries only).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class class_2487 {
    private final Map<String, String> strings = new LinkedHashMap<>();

    public void method_10582(String key, String value) {
        strings.put(key, value);
    }

    @Override
    public String toString() {
        // Values are not escaped, unlike Minecraft's SNBT output.
        return strings.entrySet().stream()
                .map(e -> e.getKey() + ":\"" + e.getValue() + "\"")
                .collect(Collectors.joining(",", "{", "}"));
    }
}
