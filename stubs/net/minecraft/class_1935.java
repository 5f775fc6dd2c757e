// Stand-in for Minecraft 1.20.1's ItemConvertible (item.ItemConvertible).
package net.minecraft;

public interface class_1935 {
}
