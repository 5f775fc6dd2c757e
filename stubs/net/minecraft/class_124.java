// Stand-in for Minecraft 1.20.1's Formatting (util.Formatting): the colour codes the mod uses.
package net.minecraft;

public enum class_124 {
    field_1054(0xFFFF55), // YELLOW
    field_1060(0x55FF55), // GREEN
    field_1061(0xFF5555), // RED
    field_1063(0x555555), // DARK_GRAY
    field_1065(0xFFAA00), // GOLD
    field_1068(0xFFFFFF), // WHITE
    field_1075(0x55FFFF), // AQUA
    field_1076(0xFF55FF), // LIGHT_PURPLE
    field_1080(0xAAAAAA); // GRAY

    private final int color;

    class_124(int color) {
        this.color = color;
    }

    // The RGB colour of this formatting.
    public int getColorValue() {
        return color;
    }
}
