// Stand-in for Minecraft 1.20.1's TextRenderer (client.font.TextRenderer): records each text drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_327 {
    // One text drawn: its start and the centre of its box after the matrix, and its RGB colour.
    public record Drawn(String text, int x, int y, int centerX, int centerY, int color) {}

    public enum class_6415 {
        field_33993, // NORMAL
        field_33994  // SEE_THROUGH
    }

    public final List<Drawn> drawn = new ArrayList<>();

    // getWidth: 6 pixels per character
    public int method_1727(String text) {
        // Minecraft measures each glyph's own width, but here every code point counts as 6, so
        // "Hi" is 12.
        return 6 * text.codePointCount(0, text.length());
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    // draw: returns the x where the text ends
    public int method_30882(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 vertexConsumers, class_6415 layerType, int backgroundColor, int light) {
        record(text, matrix, x, y, color);
        return (int) x + method_27525(text);
    }

    // Records a text; a text's own formatting colour wins over the given colour.
    public void record(class_2561 text, Matrix4f matrix, float x, float y, int color) {
        class_124 formatting = text.getFormatting();
        record(text.getString(), matrix, x, y, formatting != null ? formatting.getColorValue() : color);
    }

    public void record(String text, Matrix4f matrix, float x, float y, int color) {
        Vector3f start = matrix.transformPosition(new Vector3f(x, y, 0));
        Vector3f center = matrix.transformPosition(new Vector3f(x + method_1727(text) / 2f, y + 4, 0));
        drawn.add(new Drawn(text, Math.round(start.x), Math.round(start.y),
                Math.round(center.x), Math.round(center.y), color & 0xFFFFFF));
    }
}
