// Stand-in for Minecraft 1.20.1's BlockSoundGroup (sound.BlockSoundGroup).
package net.minecraft;

public record class_2498(String name) {
    public static final class_2498 field_11547 = new class_2498("wood");
}
