// Stand-in for Minecraft 1.20.1's MapColor (block.MapColor).
package net.minecraft;

public record class_3620(int color) {
    public static final class_3620 field_16014 = new class_3620(0x7F3FB2);
}
