// Stand-in for Minecraft's ButtonWidget: a labelled button the host can press by its label.
package net.minecraft;

public class class_4185 {
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    private final class_2561 message;
    private final Runnable onPress;

    public class_4185(int x, int y, int width, int height, class_2561 message, Runnable onPress) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
        this.onPress = onPress;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25306() {
        onPress.run();
    }
}
