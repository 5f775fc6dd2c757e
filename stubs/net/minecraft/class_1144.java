// Stand-in for Minecraft 1.20.1's SoundManager (client.sound.SoundManager): a device that pulls PCM each client tick.
package net.minecraft;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import javax.sound.sampled.AudioFormat;

/**
 * Unlike Minecraft's sound manager, which plays through OpenAL, this stub makes no sound: each
 * tick it only pulls PCM from every stream and counts the bytes.
 */
public class class_1144 {
    // What the device knows of one playing sound.
    private static final class Channel {
        final class_4234 stream;
        AudioFormat format;
        float volume;
        double x, y, z;
        class_1113.class_1114 attenuation;

        Channel(class_4234 stream) {
            this.stream = stream;
        }
    }

    private static final class_2960 FALLBACK_ID = new class_2960("minecraft", "stand_in.sound");

    private final Map<class_1113, Channel> playing = new LinkedHashMap<>();
    // Bytes played per sound, kept after it ends.
    private final Map<class_1113, Long> played = new WeakHashMap<>();

    public class_1144() {
    }

    // play
    public synchronized void method_4873(class_1113 sound) {
        if (sound == null) return;
        if (playing.containsKey(sound)) method_4870(sound);
        class_2960 id = sound instanceof class_1102 s && s.sound != null ? s.sound.id : FALLBACK_ID;
        class_4234 stream;
        try {
            CompletableFuture<class_4234> future = sound.getAudioStream(new class_4237(), id, false);
            // The future is joined at once, so play blocks until the stream opens; Minecraft loads
            // streamed sounds asynchronously and starts them later.
            stream = future == null ? null : future.join();
        } catch (RuntimeException e) {
            return; // a failed future: the sound does not play
        }
        if (stream == null) return;
        Channel channel = new Channel(stream);
        channel.format = stream.method_19719();
        record(sound, channel);
        playing.put(sound, channel);
        played.put(sound, 0L);
    }

    // stop
    public synchronized void method_4870(class_1113 sound) {
        Channel channel = playing.remove(sound);
        if (channel == null) return;
        try {
            channel.stream.close();
        } catch (IOException ignored) {
        }
    }

    // isPlaying
    public synchronized boolean method_4877(class_1113 sound) {
        return playing.containsKey(sound);
    }

    // Called by the client once per client tick.
    public synchronized void tick() {
        for (class_1113 sound : new ArrayList<>(playing.keySet())) {
            if (!playing.containsKey(sound)) continue;
            if (sound instanceof class_1117 tickable) {
                tickable.method_16896();
                if (tickable.method_4793()) {
                    method_4870(sound);
                    continue;
                }
            }
            Channel channel = playing.get(sound);
            if (channel == null) continue;
            record(sound, channel);
            try {
                channel.format = channel.stream.method_19719();
                ByteBuffer buffer = channel.stream.method_19720(tickBytes(channel.format));
                int n = buffer == null ? 0 : buffer.remaining();
                if (n == 0) {
                    method_4870(sound);
                } else {
                    played.merge(sound, (long) n, Long::sum);
                }
            } catch (IOException e) {
                method_4870(sound);
            }
        }
    }

    // One tick (1/20 s) of 16-bit PCM, in whole frames.
    private static int tickBytes(AudioFormat format) {
        int frame = Math.max(1, format.getChannels()) * 2;
        int n = (int) format.getSampleRate() * frame / 20;
        return Math.max(frame, n - n % frame);
    }

    private static void record(class_1113 sound, Channel channel) {
        channel.volume = sound.method_4781();
        if (sound instanceof class_1102 s) {
            channel.x = s.field_5439;
            channel.y = s.field_5450;
            channel.z = s.field_5449;
            channel.attenuation = s.field_5440;
        }
    }

    // Hook: the playing sounds, in play order.
    public synchronized List<class_1113> playing() {
        return new ArrayList<>(playing.keySet());
    }

    // Hook: bytes of PCM pulled for the sound (also after it ended).
    public synchronized long bytesPlayed(class_1113 sound) {
        return played.getOrDefault(sound, 0L);
    }

    // Hook: one line per playing sound.
    public synchronized List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<class_1113, Channel> e : playing.entrySet()) {
            class_1113 sound = e.getKey();
            Channel c = e.getValue();
            String attenuation = c.attenuation == class_1113.class_1114.field_5476 ? "LINEAR"
                    : c.attenuation == class_1113.class_1114.field_5478 ? "NONE" : "-";
            String format = c.format == null ? "-"
                    : (int) c.format.getSampleRate() + "Hz " + c.format.getChannels() + "ch";
            lines.add(String.format(Locale.ROOT, "%s %s %s (%.1f, %.1f, %.1f) volume %.2f bytes %d %s",
                    sound.getClass().getSimpleName(), track(sound), attenuation,
                    c.x, c.y, c.z, c.volume, bytesPlayed(sound), format));
        }
        return lines;
    }

    // The sound's track: getStoredFileName(), else getFileName(), else "-".
    private static String track(class_1113 sound) {
        for (String name : new String[] {"getStoredFileName", "getFileName"}) {
            try {
                Method m = sound.getClass().getMethod(name);
                m.setAccessible(true);
                Object value = m.invoke(sound);
                if (value != null && !value.toString().isEmpty()) return value.toString();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return "-";
    }
}
