// Stand-in for Minecraft 1.20.1's ItemGroups (item.ItemGroups).
package net.minecraft;

public final class class_7706 {
    /**
     * Minecraft's id here is functional_blocks.
     */
    public static final class_5321<class_1761> field_40197 = class_5321.method_29179(
        class_5321.<class_1761>ofRegistry(new class_2960("minecraft", "item_group")), new class_2960("minecraft", "functional"));
}
