// Stand-in for Minecraft's MinecraftClient: the current screen and the client player.
package net.minecraft;

public class class_310 {
    private static class_310 instance;

    public class_437 field_1755;
    public class_746 field_1724;
    private final java.util.function.Consumer<String> output;

    public class_310(java.util.function.Consumer<String> output) {
        this.output = output;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        field_1755 = screen;
        if (old != null) output.accept("[host] screen closed: " + old.method_25440().getString());
        if (screen != null) {
            screen.method_25423(this, 320, 240);
            output.accept("[host] screen opened: " + screen.method_25440().getString());
        }
    }

    /** The stand-in client runs on the one host thread, so tasks run at once. */
    public void execute(Runnable task) {
        task.run();
    }
}
