// Stand-in for Fabric API's ServerPlayNetworking: a send reaches the player's client at its next tick.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    public static final Map<class_2960, PlayChannelHandler> RECEIVERS = new HashMap<>();

    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
    }

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
        class_2540 copy = buf.copy();
        // With no client attached, this stub prints the packet size and drops it; Fabric API sends
        // it over the player's connection.
        if (player.client == null) {
            System.out.println("[to " + player.getName() + "] " + channel + " (" + copy.readableBytes() + " bytes)");
            return;
        }
        player.client.deliver(channel, copy);
    }
}
