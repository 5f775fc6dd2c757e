// Stand-in for Minecraft 1.20.1's ActionResult (util.ActionResult).
package net.minecraft;

public enum class_1269 {
    SUCCESS,
    CONSUME,
    PASS;

    public static class_1269 method_29236(boolean swingHand) {
        return swingHand ? SUCCESS : CONSUME;
    }
}
