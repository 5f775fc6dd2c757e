// Stand-in for Minecraft 1.20.1's AbstractSoundInstance (client.sound.AbstractSoundInstance).
package net.minecraft;

public abstract class class_1102 implements class_1113 {
    // Read by the sound manager (same package).
    final class_3414 sound;
    final class_3419 category;

    protected float field_5442 = 1.0F; // volume
    protected float field_5441 = 1.0F; // pitch
    protected double field_5439;       // x
    protected double field_5450;       // y
    protected double field_5449;       // z
    protected boolean field_5446;      // repeat
    protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5476; // attenuationType
    protected boolean field_18936;     // relative

    protected class_1102(class_3414 sound, class_3419 category, class_5819 random) {
        this.sound = sound;
        this.category = category;
    }

    // getVolume
    @Override
    public float method_4781() {
        return field_5442;
    }
}
