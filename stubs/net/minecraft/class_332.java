// Stand-in for Minecraft 1.20.1's DrawContext (client.gui.DrawContext): texts go to the text renderer's record, fills to nothing.
package net.minecraft;

public class class_332 {
    private final class_4587 matrices = new class_4587();

    public class_332() {
    }

    // getMatrices
    public class_4587 method_51448() {
        return matrices;
    }

    // fill
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    // drawTextWithShadow(String)
    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        textRenderer.record(text, matrices.method_23760().method_23761(), x, y, color);
        return x + textRenderer.method_1727(text);
    }

    // drawTextWithShadow(Text)
    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        textRenderer.record(text, matrices.method_23760().method_23761(), x, y, color);
        return x + textRenderer.method_27525(text);
    }

    // drawCenteredTextWithShadow
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_27535(textRenderer, text, centerX - textRenderer.method_27525(text) / 2, y, color);
    }
}
