// Stand-in for Minecraft's Screen: a title, a size and the buttons added as children.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    private final class_2561 title;
    public int field_22789;
    public int field_22790;
    private final List<class_4185> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.title = title;
    }

    public class_2561 method_25440() {
        return title;
    }

    public List<class_4185> buttons() {
        return children;
    }

    /** Called by the client when the screen is shown or resized: clears the children and runs init. */
    public void method_25423(class_310 client, int width, int height) {
        field_22789 = width;
        field_22790 = height;
        children.clear();
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_4185> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    protected void method_37066() {
        children.clear();
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public boolean method_25421() {
        return true;
    }

    protected void method_57734(float delta) {
    }

    protected void method_57735(class_332 context) {
    }

    /** Esc: the screen closes. */
    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }
}
