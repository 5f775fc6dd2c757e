// Stand-in for Minecraft 1.20.1's Text (text.Text): a literal string with an optional colour formatting.
package net.minecraft;

public interface class_2561 {
    // Text.literal
    static class_5250 method_43470(String string) {
        return new class_5250(string, null);
    }

    String getString();

    // The formatting colour of this text, or null when it has none.
    class_124 getFormatting();
}
