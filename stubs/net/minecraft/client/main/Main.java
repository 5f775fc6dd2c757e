// Stand-in for Minecraft 1.20.1's launcher: starts the host with the mod and reads one command a line.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1747;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5616;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_827;
import net.minecraft.server.MinecraftServer;

public class Main {
    public final MinecraftServer server = new MinecraftServer();
    public final class_310 client;
    private final String modId;
    private double mouseX = -1;
    private double mouseY = -1;

    // mode: "" singleplayer, "--multiplayer" or "--server"
    public Main(Path gameDir, String mode) throws IOException {
        // Here --server runs the dedicated-server side from this same class; Minecraft starts its
        // dedicated server from a separate main class.
        boolean dedicated = mode.equals("--server");
        FabricLoader.getInstance().configure(gameDir, dedicated ? EnvType.SERVER : EnvType.CLIENT);
        Event.clearAll();
        ServerPlayNetworking.RECEIVERS.clear();
        ClientPlayNetworking.RECEIVERS.clear();
        ItemGroupEvents.EVENTS.clear();
        class_5616.FACTORIES.clear();
        this.client = dedicated ? null : new class_310(server, !mode.equals("--multiplayer"));

        JsonObject modJson;
        try (Reader reader = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            modJson = JsonParser.parseReader(reader).getAsJsonObject();
        }
        this.modId = modJson.get("id").getAsString();
        JsonObject entrypoints = modJson.getAsJsonObject("entrypoints");
        try {
            // Each entry must be a plain class name here; Fabric Loader also accepts objects
            // giving an adapter and value, and field or method references.
            for (var name : entrypoints.getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitialize();
            }
            if (client != null) {
                for (var name : entrypoints.getAsJsonArray("client")) {
                    ((ClientModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitializeClient();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to start an entrypoint of " + modId, e);
        }

        for (class_2378<?> registry : class_7923.ALL) {
            registry.entries.keySet().forEach(id -> System.out.println("Registered " + registry.name + " " + id));
        }
        ItemGroupEvents.EVENTS.forEach((group, event) -> {
            FabricItemGroupEntries entries = new FabricItemGroupEntries();
            event.listeners().forEach(listener -> listener.modifyEntries(entries));
            System.out.println("Item group " + group.value() + ": " + entries.items.stream().map(class_7923.field_41178::getId).toList());
        });
        if (client != null) {
            join("Player", 0.5, 64, 0.5);
        }
    }

    public static void main(String[] args) throws IOException {
        // Only --gameDir, --multiplayer and --server are read and all else is ignored; Minecraft's
        // launcher also reads options such as the user name and window size.
        Path gameDir = Path.of("");
        String mode = "";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gameDir") && i + 1 < args.length) {
                gameDir = Path.of(args[++i]);
            } else if (args[i].equals("--multiplayer") || args[i].equals("--server")) {
                mode = args[i];
            }
        }
        Main game = new Main(gameDir, mode);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Commands come from standard input until quit or end of input; Minecraft's client instead
        // opens a window and runs its own game loop.
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            game.command(line.trim());
        }
    }

    public void command(String line) {
        String[] words = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        try {
            switch (words[0]) {
                case "place" -> place(pos(words, 1));
                case "use" -> use(pos(words, 1));
                case "break" -> {
                    server.world.removeBlock(pos(words, 1));
                    if (client != null) client.field_1687.removeBlock(pos(words, 1));
                    System.out.println("Broke " + pos(words, 1));
                }
                case "move" -> {
                    double x = Double.parseDouble(words[2]), y = Double.parseDouble(words[3]), z = Double.parseDouble(words[4]);
                    player(words[1]).setPos(x, y, z);
                    if (client != null && client.serverPlayer == player(words[1])) client.field_1724.setPos(x, y, z);
                }
                case "join" -> join(words[1], Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "screen" -> {
                    for (class_327.Drawn drawn : draw(true)) {
                        System.out.printf("\"%s\" %d %d #%06X%n", drawn.text(), drawn.x(), drawn.y(), drawn.color());
                    }
                }
                case "click", "press" -> {
                    if (!pointAt(words, rest)) return;
                    screen().method_25402(mouseX, mouseY, 0);
                    if (words[0].equals("click")) screen().method_25406(mouseX, mouseY, 0);
                }
                case "release" -> screen().method_25406(mouseX, mouseY, 0);
                case "type" -> rest.chars().forEach(c -> screen().method_25400((char) c, 0));
                case "key" -> screen().method_25404(Integer.parseInt(words[1]), 0, 0);
                case "scroll" -> screen().method_25401(mouseX, mouseY, Double.parseDouble(words[1]));
                case "sounds" -> {
                    List<String> sounds = client.method_1483().describe();
                    if (sounds.isEmpty()) System.out.println("No sounds");
                    sounds.forEach(System.out::println);
                }
                case "" -> { }
                default -> System.out.println("Unknown command: " + words[0]);
            }
        } catch (RuntimeException e) {
            System.out.println("Error: " + e);
        }
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
            if (client != null) client.tick();
        }
    }

    public class_3222 join(String name, double x, double y, double z) {
        boolean local = client != null && client.serverPlayer == null;
        class_3222 player = new class_3222(server.world, name, x, y, z, local ? client : null);
        if (local) {
            client.serverPlayer = player;
            client.field_1724 = new class_746(client.field_1687, name, x, y, z);
        }
        // The player is added and JOIN fires at once; Minecraft first runs a login exchange over
        // the network before play begins.
        server.method_3760().method_14571().add(player);
        System.out.println(name + " joined at " + x + " " + y + " " + z);
        ServerPlayConnectionEvents.JOIN.listeners().forEach(listener -> listener.onPlayReady(player.networkHandler, null, server));
        // The block entities it sees arrive as updates
        server.world.blockEntities().values().stream()
            .filter(blockEntity -> server.world.tracking(blockEntity.getPos()).contains(player))
            .forEach(blockEntity -> server.world.sendBlockEntity(player, blockEntity));
        return player;
    }

    private void place(class_2338 pos) {
        class_1747 item = (class_1747) class_7923.field_41178.entries.entrySet().stream()
            .filter(entry -> entry.getKey().namespace().equals(modId) && entry.getValue() instanceof class_1747)
            .findFirst().orElseThrow().getValue();
        class_2680 state = item.getBlock().method_9564();
        if (client != null) client.field_1687.setBlockState(pos, state);
        server.world.setBlockState(pos, state);
        server.world.method_8413(pos, state, state, 3);
        System.out.println("Placed " + class_7923.field_41175.getId(item.getBlock()) + " at " + pos);
    }

    // Right-click: the client first, then the server
    private void use(class_2338 pos) {
        class_3965 hit = new class_3965(pos);
        class_2680 clientState = client.field_1687.method_8320(pos);
        var clientResult = clientState.method_26204().method_9534(clientState, client.field_1687, pos, client.field_1724, class_1268.MAIN_HAND, hit);
        class_2680 serverState = server.world.method_8320(pos);
        var serverResult = serverState.method_26204().method_9534(serverState, server.world, pos, client.serverPlayer, class_1268.MAIN_HAND, hit);
        System.out.println("Used " + pos + ": client " + clientResult + ", server " + serverResult);
    }

    // Draws the block entity renderers and the open screen; returns every text drawn
    public List<class_327.Drawn> draw(boolean world) {
        class_327 textRenderer = client.field_1772;
        textRenderer.drawn.clear();
        if (world) {
            for (class_2586 blockEntity : client.field_1687.blockEntities().values()) {
                class_827<class_2586> renderer = class_5616.createRenderer(blockEntity.getType());
                if (renderer == null) continue;
                class_4587 matrices = new class_4587();
                matrices.method_22904(blockEntity.getPos().method_10263(), blockEntity.getPos().method_10264(), blockEntity.getPos().method_10260());
                renderer.method_3569(blockEntity, 0.0f, matrices, null, 15728880, 0);
            }
        }
        if (client.field_1755 != null) {
            client.field_1755.method_25394(new class_332(), (int) mouseX, (int) mouseY, 0.0f);
        }
        return List.copyOf(textRenderer.drawn);
    }

    // Points the mouse at "X Y", at the drawn text that is the words, or else at the topmost one that contains them
    private boolean pointAt(String[] words, String text) {
        if (words.length == 3 && words[1].matches("-?\\d+") && words[2].matches("-?\\d+")) {
            mouseX = Integer.parseInt(words[1]);
            mouseY = Integer.parseInt(words[2]);
            return true;
        }
        List<class_327.Drawn> drawn = draw(false);
        class_327.Drawn found = drawn.stream().filter(d -> d.text().equals(text)).findFirst()
            .orElse(drawn.stream().filter(d -> d.text().contains(text)).reduce((first, last) -> last).orElse(null));
        if (found != null) {
            mouseX = found.centerX();
            mouseY = found.centerY();
            return true;
        }
        System.out.println("No text \"" + text + "\" on the screen");
        return false;
    }

    private class_437 screen() {
        if (client.field_1755 == null) throw new IllegalStateException("no screen is open");
        return client.field_1755;
    }

    private class_3222 player(String name) {
        return server.method_3760().method_14571().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    private static class_2338 pos(String[] words, int from) {
        return new class_2338(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }
}
