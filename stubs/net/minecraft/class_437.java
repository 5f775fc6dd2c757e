// Stand-in for Minecraft 1.20.1's Screen (client.gui.screen.Screen): children that take input, drawables that draw.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 implements class_4068, class_364 {
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;
    public class_310 field_22787;  // client
    public int field_22789;        // width
    public int field_22790;        // height
    public class_327 field_22793;  // textRenderer

    /**
     * The title is dropped; Minecraft's screen keeps it for getTitle and narration.
     */
    protected class_437(class_2561 title) {
    }

    // Called by setScreen: takes the client and size, then builds the screen anew.
    public void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        this.field_22793 = client.field_1772;
        method_37067();
        method_25426();
    }

    // init()
    protected void method_25426() {
    }

    // clearChildren
    protected void method_37067() {
        children.clear();
        drawables.clear();
        focused = null;
    }

    // addDrawableChild
    protected <T extends class_364 & class_4068> T method_37063(T element) {
        drawables.add(element);
        children.add(element);
        return element;
    }

    // addSelectableChild
    protected <T extends class_364> T method_25429(T element) {
        children.add(element);
        return element;
    }

    // setFocused(Element): the previous one loses focus, the new one gains it
    public void method_25395(class_364 element) {
        if (focused != null && focused != element) {
            focused.method_25365(false);
        }
        if (element != null) {
            element.method_25365(true);
        }
        focused = element;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : drawables) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    // renderBackground
    public void method_25420(class_332 context) {
    }

    // shouldPause
    public boolean method_25421() {
        return true;
    }

    // close
    public void method_25419() {
        field_22787.method_1507(null);
    }

    // tick
    public void method_25393() {
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    // mouseReleased goes to the child under the mouse
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25405(mouseX, mouseY)) {
                return child.method_25406(mouseX, mouseY, button);
            }
        }
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape always closes here; Minecraft's screen first checks shouldCloseOnEsc, and also
        // moves focus on Tab and arrow keys.
        if (keyCode == 256) { // Escape
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        // Always false here; Minecraft's screen passes scrolling to the child under the mouse.
        return false;
    }
}
