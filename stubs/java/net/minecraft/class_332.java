// Stand-in for Minecraft's DrawContext: nothing is drawn; the text drawn is recorded for the host's "screen" line.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final class_4587 matrices = new class_4587();
    public final List<String> texts = new ArrayList<>();

    public class_4587 method_51448() {
        return matrices;
    }
}
