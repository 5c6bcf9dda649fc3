// Stand-in for Minecraft's Formatting (the colours the mod uses).
package net.minecraft;

public enum class_124 {
    field_1054(0xFFFF55),
    field_1060(0x55FF55),
    field_1061(0xFF5555),
    field_1065(0xFFAA00),
    field_1078(0x5555FF),
    field_1080(0xAAAAAA);

    public final int rgb;

    class_124(int rgb) {
        this.rgb = rgb;
    }
}
