// Stand-in for Minecraft 1.20.1's PlayerEntity (entity.player.PlayerEntity): messages to a player are printed.
package net.minecraft;

import java.util.UUID;

public class class_1657 extends class_1297 {
    private final String name;

    public class_1657(class_1937 world, String name, double x, double y, double z) {
        super(world, UUID.nameUUIDFromBytes(name.getBytes()), x, y, z);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println("[" + name + "] " + message.getString());
    }

    // Unlocks only ids that name a loaded recipe
    public void method_7335(class_2960[] ids) {
        for (class_2960 id : ids) {
            String resource = "/data/" + id.namespace() + "/recipes/" + id.path() + ".json";
            if (class_1657.class.getResource(resource) != null) {
                System.out.println(name + " unlocked recipe " + id);
            }
        }
    }
}
