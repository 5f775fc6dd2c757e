// Stand-in for Minecraft 1.20.1's ClientPlayNetworkHandler (only passed along).
package net.minecraft;

public class class_634 {
}
