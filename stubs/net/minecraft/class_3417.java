// Stand-in for Minecraft 1.20.1's SoundEvents (sound.SoundEvents).
package net.minecraft;

public class class_3417 {
    public static final class_3414 field_14592 =
            new class_3414(new class_2960("minecraft", "stand_in.sound"));
    // a note block sound
    public static final class_6880.class_6883<class_3414> field_14624 =
            new class_6880.class_6883<>(new class_3414(new class_2960("minecraft", "block.note_block.stand_in")));
}
