/*
 * Keeps at most one MP3 sound at a time in static fields. play stops whatever is current, builds a
 * carry or area sound for the jukebox position, hands it to the sound manager and records it in
 * the client's ACTIVE and VIBRATING collections; stop undoes those steps and clears the position
 * and file. When looping is on, the end-of-tick hook polls the sound manager and rebuilds the same
 * sound once it has ended, so looping depends on installTickHook having been called.
 */
package lorrizo.sound;

import java.lang.reflect.Method;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_2338;
import net.minecraft.class_310;

import lorrizo.TheModernJukeboxClient;

/**
 * Single-slot MP3 player: when a new play is requested, stops the current sound and starts the new one.
 */
@Environment(EnvType.CLIENT)
public final class Mp3Player {
    /**
     * These fields describe the one sound in play; stop clears current, currentPos and currentFile
     * but leaves volume and carry mode, which tick reuses when rebuilding.
     */
    private static class_1113 current;
    private static class_2338 currentPos;
    private static Path currentFile;
    private static float currentVolume = 1.0F;
    private static boolean currentCarryMode = false;
    private static boolean loopEnabled = false;
    /**
     * Wall-clock milliseconds before which tick will not restart anything; a play at 1000 ms sets
     * 1250, so a tick at 1100 ms returns early.
     */
    private static long nextLoopRestartAtMs = 0L;

    private Mp3Player() {}

    public static void installTickHook() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
    }

    /**
     * A paused streaming sound counts as not playing, and any other non-null current counts as
     * playing; with nothing current, the check falls back to the controller's instances and is
     * true if any of them is unpaused.
     */
    public static boolean isPlaying() {
        if (current instanceof Mp3StreamingSoundInstance streaming) {
            return !streaming.isPaused();
        }
        if (current != null) {
            return true;
        }
        for (Mp3StreamingSoundInstance inst : TheModernJukeboxClient.MediaPlaybackController.getActiveInstances()) {
            if (!inst.isPaused()) return true;
        }
        return false;
    }

    /**
     * Turning this off stops tick from restarting sounds, while the sound already in play keeps
     * the looping flag it was built with.
     */
    public static void setLoop(boolean loop) {
        loopEnabled = loop;
    }

    public static void play(class_2338 pos, Path file) {
        play(pos, file, 1.0F);
    }

    public static void play(class_2338 pos, Path file, float volume) {
        // Stopping first keeps the single slot and removes the previous position's ACTIVE and
        // VIBRATING entries before the new ones are added.
        stop();
        var client = class_310.method_1551();
        class_1144 soundManager = client.method_1483();
        // With no sound manager nothing is started, and the previous sound has already been
        // stopped.
        if (soundManager == null) return;
        // Carry mode is decided per position at play time and stored, so tick rebuilds the same
        // kind of sound.
        currentCarryMode = TheModernJukeboxClient.isCarryMode(pos);
        class_1113 sound;
        if (currentCarryMode) {
            var cs = new CarryMp3Sound(file, volume);
            cs.setLooping(loopEnabled);
            sound = cs;
        } else {
            // Area sounds take the position's configured distance, or 24.0F when none is stored.
            var cs = new AreaMp3Sound(file, pos, volume, TheModernJukeboxClient.AREA_DISTANCE.getOrDefault(pos, 24.0F));
            cs.setLooping(loopEnabled);
            sound = cs;
        }
        current = sound;
        currentPos = pos;
        currentFile = file;
        currentVolume = volume;
        soundManager.method_4873(current);
        TheModernJukeboxClient.ACTIVE.put(pos, current);
        TheModernJukeboxClient.VIBRATING.add(pos);
        // Cooldown before the tick hook may restart a looping sound.
        nextLoopRestartAtMs = System.currentTimeMillis() + 250L;
    }

    public static void stop() {
        // Calling stop again after a stop returns here at once.
        if (current == null) return;
        var client = class_310.method_1551();
        class_1144 soundManager = client.method_1483();
        if (soundManager != null) {
            soundManager.method_4870(current);
        }
        if (currentPos != null) {
            TheModernJukeboxClient.ACTIVE.remove(currentPos);
            TheModernJukeboxClient.VIBRATING.remove(currentPos);
        }
        current = null;
        currentPos = null;
        currentFile = null;
    }

    public static void tick() {
        // A restart happens only when looping is on, the full state is present, the cooldown has
        // passed and the sound manager reports the sound as not playing.
        if (!loopEnabled) return;
        if (current == null || currentPos == null || currentFile == null) return;
        long now = System.currentTimeMillis();
        if (now < nextLoopRestartAtMs) return;
        var client = class_310.method_1551();
        class_1144 soundManager = client.method_1483();
        if (soundManager == null) return;
        if (!isPlaying(soundManager, current)) {
            // The state is copied into locals because stop nulls these fields; volume and carry
            // mode survive stop and are read directly.
            var pos = currentPos;
            var file = currentFile;
            boolean carry = currentCarryMode;
            stop();
            if (carry) {
                var cs = new CarryMp3Sound(file, currentVolume);
                // Restarted sounds always loop, since this path only runs while loopEnabled is
                // true.
                cs.setLooping(true);
                current = cs;
            } else {
                var cs = new AreaMp3Sound(file, pos, currentVolume, TheModernJukeboxClient.AREA_DISTANCE.getOrDefault(pos, 24.0F));
                cs.setLooping(true);
                current = cs;
            }
            currentPos = pos;
            currentFile = file;
            soundManager.method_4873(current);
            TheModernJukeboxClient.ACTIVE.put(pos, current);
            TheModernJukeboxClient.VIBRATING.add(pos);
            // Enforce a small cooldown between loop restarts.
            nextLoopRestartAtMs = now + 250L;
        }
    }

    /**
     * Looks up isPlaying by name, then method_4877, through reflection. Any failure or non-Boolean
     * result yields false, which tick treats as an ended sound and restarts it.
     */
    private static boolean isPlaying(class_1144 soundManager, class_1113 sound) {
        try {
            Method m;
            try {
                m = soundManager.getClass().getMethod("isPlaying", class_1113.class);
            } catch (Throwable ignored) {
                m = soundManager.getClass().getMethod("method_4877", class_1113.class);
            }
            Object res = m.invoke(soundManager, sound);
            return res instanceof Boolean && (Boolean) res;
        } catch (Throwable t) {
            return false;
        }
    }
}
