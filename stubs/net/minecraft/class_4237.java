// Stand-in for Minecraft 1.20.1's SoundLoader (client.sound.SoundLoader).
package net.minecraft;

public class class_4237 {
}
