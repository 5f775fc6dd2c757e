// Stand-in for Minecraft 1.20.1's MutableText (text.MutableText).
package net.minecraft;

public class class_5250 implements class_2561 {
    private final String string;
    private class_124 formatting;

    class_5250(String string, class_124 formatting) {
        this.string = string;
        this.formatting = formatting;
    }

    // formatted: sets the colour and returns this text
    public class_5250 method_27692(class_124 formatting) {
        this.formatting = formatting;
        return this;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public class_124 getFormatting() {
        return formatting;
    }

    @Override
    public String toString() {
        return string;
    }
}
