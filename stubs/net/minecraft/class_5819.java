// Stand-in for Minecraft 1.20.1's Random (util.math.random.Random).
package net.minecraft;

public class class_5819 {
    // create
    public static class_5819 method_43047() {
        return new class_5819();
    }
}
