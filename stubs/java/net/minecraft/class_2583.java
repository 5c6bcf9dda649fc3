// Stand-in for Minecraft's Style: an immutable set of colour, flags and click/hover events.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null);

    private final class_5251 color;
    private final Boolean bold;
    private final Boolean italic;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;

    private class_2583(class_5251 color, Boolean bold, Boolean italic, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public class_2583 method_27703(class_5251 newColor) {
        return new class_2583(newColor, bold, italic, clickEvent, hoverEvent);
    }

    public class_2583 method_10977(class_124 formatting) {
        // Every formatting is read as a colour; Minecraft sets bold, italic and the like for codes
        // that are not colours.
        return method_27703(class_5251.method_27717(formatting.rgb));
    }

    public class_2583 method_10982(Boolean newBold) {
        return new class_2583(color, newBold, italic, clickEvent, hoverEvent);
    }

    public class_2583 method_10978(Boolean newItalic) {
        return new class_2583(color, bold, newItalic, clickEvent, hoverEvent);
    }

    public class_2583 method_10958(class_2558 event) {
        return new class_2583(color, bold, italic, event, hoverEvent);
    }

    public class_2583 method_10949(class_2568 event) {
        return new class_2583(color, bold, italic, clickEvent, event);
    }

    /** Fills the unset parts of this style from [parent]. */
    public class_2583 withParent(class_2583 parent) {
        return new class_2583(
                color != null ? color : parent.color,
                bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic,
                clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    public class_2558 method_10970() {
        return clickEvent;
    }
}
