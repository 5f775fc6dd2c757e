// Stand-in for Minecraft 1.20.1's MinecraftClient: the client's world copy, player, screen, sounds and text renderer.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.server.MinecraftServer;

public class class_310 {
    /**
     * Every screen gets this fixed size; Minecraft passes the window's scaled size, which follows
     * window resizing and the GUI scale.
     */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;
    private static class_310 instance;

    public final class_638 field_1687 = new class_638();
    public class_746 field_1724;
    public final class_327 field_1772 = new class_327();
    public class_437 field_1755;
    public final MinecraftServer server;
    public class_3222 serverPlayer;
    private final boolean singleplayer;
    private final class_1144 soundManager = new class_1144();
    private final class_898 entityRenderDispatcher = new class_898();
    private final List<Runnable> inbox = new ArrayList<>();

    public class_310(MinecraftServer server, boolean singleplayer) {
        this.server = server;
        this.singleplayer = singleplayer;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void method_1507(class_437 screen) {
        this.field_1755 = screen;
        // Unlike Minecraft's setScreen, the old screen gets no removed call, and null never opens
        // the title or death screen.
        if (screen != null) {
            screen.init(this, WIDTH, HEIGHT);
        }
    }

    public boolean method_1542() {
        return singleplayer;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    // Runs at once: the stand-in has one thread
    public void execute(Runnable task) {
        task.run();
    }

    // A packet from the server, handled at the next client tick
    public void deliver(class_2960 channel, class_2540 buf) {
        deliver(() -> {
            ClientPlayNetworking.PlayChannelHandler handler = ClientPlayNetworking.RECEIVERS.get(channel);
            if (handler != null) {
                handler.receive(this, new class_634(), buf, null);
            }
        });
    }

    public void deliver(Runnable packet) {
        inbox.add(packet);
    }

    public void tick() {
        List<Runnable> packets = new ArrayList<>(inbox);
        inbox.clear();
        packets.forEach(Runnable::run);
        if (field_1755 != null) {
            field_1755.method_25393();
        }
        soundManager.tick();
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(this));
    }
}
