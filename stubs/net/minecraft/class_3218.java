// Stand-in for Minecraft 1.20.1's ServerWorld (server.world.ServerWorld).
package net.minecraft;

import java.util.List;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    /**
     * Fixed here, whereas a server uses its configured view distance.
     */
    private static final int VIEW_DISTANCE_CHUNKS = 10;
    private final MinecraftServer server;

    public class_3218(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public void tickTime() {
        time++;
    }

    // The players whose view distance reaches the position's chunk
    public List<class_3222> tracking(class_2338 pos) {
        return server.method_3760().method_14571().stream()
            .filter(player -> player.method_37908() == this)
            .filter(player -> Math.abs((player.method_24515().method_10263() >> 4) - (pos.method_10263() >> 4)) <= VIEW_DISTANCE_CHUNKS
                && Math.abs((player.method_24515().method_10260() >> 4) - (pos.method_10260() >> 4)) <= VIEW_DISTANCE_CHUNKS)
            .toList();
    }

    @Override
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
        class_2586 blockEntity = method_8321(pos);
        if (blockEntity != null) {
            tracking(pos).forEach(player -> sendBlockEntity(player, blockEntity));
        }
    }

    public void sendBlockEntity(class_3222 player, class_2586 blockEntity) {
        if (blockEntity.method_38235() instanceof class_2622 packet) {
            if (player.client == null) {
                System.out.println("[to " + player.getName() + "] block entity update at " + packet.pos());
            } else {
                player.client.deliver(() -> player.client.field_1687.applyBlockEntityUpdate(packet));
            }
        }
    }
}
