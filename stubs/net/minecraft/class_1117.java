// Stand-in for Minecraft 1.20.1's TickableSoundInstance (client.sound.TickableSoundInstance).
package net.minecraft;

public interface class_1117 extends class_1113 {
    // isDone
    boolean method_4793();

    // tick
    void method_16896();
}
