// Stand-in for Minecraft 1.20.1's Entity (entity.Entity).
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    protected double x;
    protected double y;
    protected double z;
    protected class_1937 world;
    private final UUID uuid;

    public class_1297(class_1937 world, UUID uuid, double x, double y, double z) {
        this.world = world;
        this.uuid = uuid;
        setPos(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public class_1937 method_37908() {
        return world;
    }

    public UUID method_5667() {
        return uuid;
    }

    /**
     * Only prints; volume and pitch are ignored, where Minecraft's entity plays the sound in its
     * world.
     */
    public void method_5783(class_3414 sound, float volume, float pitch) {
        System.out.println("sound " + sound.id + " at " + method_24515());
    }
}
