// Stand-in for Minecraft's MatrixStack (nothing is rendered here).
package net.minecraft;

public class class_4587 {
}
