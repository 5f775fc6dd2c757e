// Stand-in for Minecraft 1.20.1's ServerPlayerEntity; client is null for a player with no client here.
package net.minecraft;

public class class_3222 extends class_1657 {
    public final class_310 client;
    public final class_3244 networkHandler = new class_3244(this);

    public class_3222(class_3218 world, String name, double x, double y, double z, class_310 client) {
        super(world, name, x, y, z);
        this.client = client;
    }
}
