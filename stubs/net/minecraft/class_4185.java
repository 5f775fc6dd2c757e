// Stand-in for Minecraft 1.20.1's ButtonWidget (client.gui.widget.ButtonWidget): a click calls its press action.
package net.minecraft;

public class class_4185 extends class_339 {
    // PressAction
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    // DEFAULT_NARRATION_SUPPLIER: narration is not modelled, so any placeholder.
    protected static final Object field_40754 = new Object();

    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, Object narrationSupplier) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        onPress.onPress(this);
    }
}
