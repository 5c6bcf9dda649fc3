// Stand-in for Minecraft's MutableText. Translatable content shows the en_us text from
// assets/<namespace>/lang/en_us.json on the classpath, else the key.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private static Map<String, String> language;

    private final String literal;
    private final String key;
    private final Object[] args;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    public class_5250 method_27696(class_2583 fill) {
        style = fill.withParent(style);
        return this;
    }

    private String content() {
        if (literal != null) return literal;
        String template = translations().get(key);
        if (template == null) return key;
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof class_2561 text ? text.getString() : String.valueOf(args[i]);
        }
        // Templates are filled by String.format, which also reads specifiers such as %d;
        // Minecraft's parser takes only %s, %1$s-style and %%.
        return String.format(template, shown);
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(content());
        for (class_2561 sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public List<class_2561> method_10855() {
        return siblings;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = method_27662();
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public class_5250 method_27662() {
        return new class_5250(literal, key, args);
    }

    @Override
    public String toString() {
        return getString();
    }

    private static synchronized Map<String, String> translations() {
        if (language == null) {
            language = new HashMap<>();
            // Only the en_us files of these three namespaces are read, once; Minecraft loads the
            // selected language from every namespace on top of en_us.
            for (String namespace : List.of("minecraft", "cobblemon", "syvavik")) {
                try {
                    Enumeration<java.net.URL> files = class_5250.class.getClassLoader()
                            .getResources("assets/" + namespace + "/lang/en_us.json");
                    while (files.hasMoreElements()) {
                        try (InputStream in = files.nextElement().openStream()) {
                            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                            json.entrySet().forEach(e -> language.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return language;
    }
}
