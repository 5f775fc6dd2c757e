// Stand-in for Minecraft 1.20.1's RegistryKey (registry.RegistryKey).
package net.minecraft;

public record class_5321<T>(class_2960 registry, class_2960 value) {
    /**
     * Builds a new key on each call, unlike Minecraft, which interns keys.
     */
    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 value) {
        return new class_5321<>(registry.value(), value);
    }

    public static <T> class_5321<class_2378<T>> ofRegistry(class_2960 id) {
        return new class_5321<>(new class_2960("minecraft", "root"), id);
    }
}
