// Stand-in for Minecraft 1.20.1's ClientPlayerEntity (client.network.ClientPlayerEntity).
package net.minecraft;

public class class_746 extends class_1657 {
    /**
     * The real client player's constructor takes client and network objects, not a name and
     * position.
     */
    public class_746(class_638 world, String name, double x, double y, double z) {
        super(world, name, x, y, z);
    }
}
