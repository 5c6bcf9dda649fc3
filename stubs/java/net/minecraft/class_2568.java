// Stand-in for Minecraft's HoverEvent.
package net.minecraft;

public final class class_2568 {
    /** Hover texts are not shown by the stand-in. */
    public <T> class_2568(class_5247<T> action, T value) {
    }

    public static final class class_5247<T> {
        public static final class_5247<class_2561> field_24342 = new class_5247<>();
    }
}
