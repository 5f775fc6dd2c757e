// Stand-in for Minecraft 1.20.1's MinecraftServer: one world, a player list and the tick loop.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5321;

public class MinecraftServer {
    public final class_3218 world = new class_3218(this);
    private final class_3324 playerManager = new class_3324();
    private final List<Runnable> inbox = new ArrayList<>();

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        // Only one world exists here, so every other key gives null; Minecraft's server also loads
        // the Nether and the End.
        return world.method_27983().equals(key) ? world : null;
    }

    // Runs at once: the stand-in has one thread
    public void execute(Runnable task) {
        task.run();
    }

    // A packet from a client, handled at the next tick
    public void deliver(class_3222 player, class_2960 channel, class_2540 buf) {
        inbox.add(() -> {
            ServerPlayNetworking.PlayChannelHandler handler = ServerPlayNetworking.RECEIVERS.get(channel);
            if (handler != null) {
                handler.receive(this, player, player.networkHandler, buf, null);
            }
        });
    }

    public void tick() {
        List<Runnable> packets = new ArrayList<>(inbox);
        inbox.clear();
        packets.forEach(Runnable::run);
        world.tickTime();
        ServerTickEvents.END_SERVER_TICK.listeners().forEach(listener -> listener.onEndTick(this));
    }
}
