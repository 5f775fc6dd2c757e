// Stand-in for Minecraft 1.20.1's ClientWorld (client.world.ClientWorld): the client's copy of the world.
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638() {
        super(true);
    }

    // A block entity update: the copy (made by the type's factory on first sight) reads the NBT
    public void applyBlockEntityUpdate(class_2622 packet) {
        class_2586 blockEntity = method_8321(packet.pos());
        if (blockEntity == null || blockEntity.getType() != packet.type()) {
            blockEntity = packet.type().create(packet.pos(), method_8320(packet.pos()));
            blockEntity.setWorld(this);
            blockEntities.put(packet.pos(), blockEntity);
        }
        blockEntity.method_11014(packet.nbt());
    }
}
