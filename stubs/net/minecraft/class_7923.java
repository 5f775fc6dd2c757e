// Stand-in for Minecraft 1.20.1's Registries (registry.Registries).
package net.minecraft;

import java.util.List;

public final class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>("block");
    public static final class_2378<class_1792> field_41178 = new class_2378<>("item");
    public static final class_2378<class_2591<?>> field_41181 = new class_2378<>("block_entity_type");
    /**
     * Only these three registries exist here; Minecraft's Registries has no such list.
     */
    public static final List<class_2378<?>> ALL = List.of(field_41175, field_41178, field_41181);
}
