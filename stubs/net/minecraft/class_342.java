// Stand-in for Minecraft 1.20.1's TextFieldWidget (client.gui.widget.TextFieldWidget): a one-line text that grows at its end.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private boolean drawsBackground = true;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    // setMaxLength: cuts a longer text
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            changed();
        }
    }

    // setText
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed();
    }

    // setDrawsBackground
    public void method_1858(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    // setChangedListener
    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    // getText
    public String method_1882() {
        return text;
    }

    private void changed() {
        if (changedListener != null) {
            changedListener.accept(text);
        }
    }

    private boolean takesInput() {
        return method_25370() && field_22764 && field_22763;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!takesInput() || chr < ' ' || chr == 127 || chr == '\u00A7') {
            return false;
        }
        if (text.length() < maxLength) {
            text = text + chr;
        }
        changed();
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Only Backspace edits here; Minecraft's field also handles Delete, arrow keys, Home, End
        // and clipboard shortcuts.
        if (!takesInput() || keyCode != 259) { // 259: Backspace
            return false;
        }
        if (!text.isEmpty()) {
            text = text.substring(0, text.length() - 1);
            changed();
        }
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22764) {
            return false;
        }
        boolean inside = contains(mouseX, mouseY);
        method_25365(inside);
        return inside;
    }

    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Only the text is drawn; Minecraft's field also draws a background box when
        // drawsBackground is set, and a blinking cursor.
        if (text.isEmpty()) {
            return;
        }
        int x = drawsBackground ? method_46426() + 4 : method_46426();
        int y = drawsBackground ? method_46427() + (method_25364() - 8) / 2 : method_46427();
        context.method_25303(textRenderer, text, x, y, 0xE0E0E0);
    }
}
