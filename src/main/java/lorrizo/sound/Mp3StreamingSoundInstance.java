/*
 * Base for jukebox sounds that stream audio either from a file path or from bytes held in memory,
 * and that share pause, stop and loop flags with the stream decoding them. When audio is
 * requested, getAudioStream picks an Ogg stream by file extension or an Mp3AudioStream otherwise,
 * passing this instance as its PlaybackControl. The Ogg stream is an inner class reading the same
 * flags directly, giving silence while paused and reopening its source at end of data while
 * looping. The flags are volatile so changes made by pause, resume or stopPlayback are seen on the
 * decoding side.
 */
package lorrizo.sound;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4228;
import net.minecraft.class_4234;
import net.minecraft.class_4237;
import net.minecraft.class_5819;

import org.lwjgl.BufferUtils;

/**
 * Base class for MP3 streaming sound instances with pause/resume, looping, and volume control support.
 */
@Environment(EnvType.CLIENT)
public abstract class Mp3StreamingSoundInstance extends class_1101 implements Mp3AudioStream.PlaybackControl {
    /**
     * Only one of file and audioData is set by each constructor; getAudioStream and isOggFile test
     * which one is present.
     */
    protected final Path file;
    protected byte[] audioData;
    private volatile boolean done = false;
    private volatile boolean stopped = false;
    /**
     * Requested pause state, kept even before any stream exists so replaceStream can apply it to a
     * stream created later.
     */
    private volatile boolean wantPaused = false;
    private Mp3AudioStream stream;
    private volatile boolean looping = false;

    protected Mp3StreamingSoundInstance(Path file, float volume) {
        super(class_3417.field_14592, class_3419.field_15247, class_5819.method_43047());
        this.file = file;
        this.audioData = null;
        // Volume lives in field_5442, which setVolume writes and method_4781 returns.
        this.field_5442 = volume;
        this.field_5441 = 1.0F;
        this.field_5446 = false;
        this.field_5440 = class_1113.class_1114.field_5476;
    }

    /**
     * Byte-backed instances have no path, so the format test relies on storedFileName set through
     * setStoredFileName.
     */
    protected Mp3StreamingSoundInstance(byte[] audioData, String fileName, float volume) {
        super(class_3417.field_14592, class_3419.field_15247, class_5819.method_43047());
        this.file = null;
        this.audioData = audioData;
        this.field_5442 = volume;
        this.field_5441 = 1.0F;
        this.field_5446 = false;
        this.field_5440 = class_1113.class_1114.field_5476;
    }

    public String getFileName() {
        if (file != null) {
            return file.getFileName().toString();
        }
        // Byte-backed instances report an empty name here; storedFileName holds theirs.
        return "";
    }

    public byte[] getAudioData() {
        return audioData;
    }

    public void setPosition(double x, double y, double z) {
        this.field_5439 = x;
        this.field_5450 = y;
        this.field_5449 = z;
    }

    public void setLooping(boolean loop) {
        this.looping = loop;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    /**
     * Adopts the newest decoder and brings it to the current pause state at once, so a pause
     * requested before the stream existed still takes effect.
     */
    public void replaceStream(Mp3AudioStream newStream) {
        this.stream = newStream;
        if (wantPaused) newStream.pause(); else newStream.resume();
    }

    public void setVolume(float volume) {
        this.field_5442 = volume;
    }

    public float method_4781() {
        return this.field_5442;
    }

    public boolean isStreamed() {
        return true;
    }

    public CompletableFuture<class_4234> getAudioStream(class_4237 loader, class_2960 id, boolean repeat) {
        try {
            if (isOggFile()) {
                if (audioData != null) {
                    return CompletableFuture.completedFuture(new ControlledOggAudioStream(audioData));
                } else {
                    return CompletableFuture.completedFuture(new ControlledOggAudioStream(file));
                }
            } else {
                // MP3
                Mp3AudioStream created;
                if (audioData != null) {
                    created = new Mp3AudioStream(audioData, this);
                } else {
                    created = new Mp3AudioStream(file, this);
                }
                replaceStream(created);
                return CompletableFuture.completedFuture(created);
            }
        } catch (Exception e) {
            // If building the stream throws, for example an Ogg source that fails to open,
            // decoding is retried as MP3; if that also throws, the future fails with the first
            // exception.
            try {
                Mp3AudioStream fallback;
                if (audioData != null) {
                    fallback = new Mp3AudioStream(audioData, this);
                } else {
                    fallback = new Mp3AudioStream(file, this);
                }
                replaceStream(fallback);
                return CompletableFuture.completedFuture(fallback);
            } catch (Exception ignored) {
                return CompletableFuture.failedFuture(e);
            }
        }
    }

    private boolean isOggFile() {
        if (file != null) {
            String name = file.getFileName().toString().toLowerCase();
            return name.endsWith(".ogg");
        }
        // The extension test ignores case, so Song.OGG counts as Ogg; with no path and no stored
        // name the data is treated as MP3.
        if (storedFileName != null && !storedFileName.isEmpty()) {
            return storedFileName.toLowerCase().endsWith(".ogg");
        }
        return false;
    }

    protected String storedFileName = "";

    public void setStoredFileName(String name) {
        this.storedFileName = name;
    }

    public String getStoredFileName() {
        return storedFileName;
    }

    @Environment(EnvType.CLIENT)
    private class ControlledOggAudioStream implements class_4234 {
        private final Path oggFile;
        private final byte[] oggData;
        private class_4228 delegate;
        /**
         * Reusable zero buffer handed out while paused, replaced only when a larger chunk is
         * needed.
         */
        private ByteBuffer silence = BufferUtils.createByteBuffer(4096);

        private ControlledOggAudioStream(Path oggFile) throws IOException {
            this.oggFile = oggFile;
            this.oggData = null;
            reopen();
        }

        private ControlledOggAudioStream(byte[] data) throws IOException {
            this.oggFile = null;
            this.oggData = data;
            reopen();
        }

        /**
         * Closes the old delegate before opening a fresh one so a loop restart reads from the
         * start; byte data is reread through a new ByteArrayInputStream each time.
         */
        private void reopen() throws IOException {
            if (delegate != null) {
                delegate.close();
            }
            if (oggData != null) {
                delegate = new class_4228(new ByteArrayInputStream(oggData));
            } else {
                InputStream input = Files.newInputStream(oggFile);
                try {
                    delegate = new class_4228(input);
                } catch (IOException e) {
                    // When the delegate constructor throws, it never took over input, so the
                    // stream is closed here before rethrowing.
                    input.close();
                    throw e;
                }
            }
        }

        @Override
        public AudioFormat method_19719() {
            return delegate.method_19719();
        }

        @Override
        public ByteBuffer method_19720(int size) throws IOException {
            // After stopPlayback every read returns an empty buffer.
            if (stopped) {
                return BufferUtils.createByteBuffer(0);
            }
            // Paused chunks are capped, so a request for 65536 bytes gets 16384 zero bytes, while
            // normal reads pass size to the delegate unchanged.
            int chunkSize = Math.min(size, 16384);

            if (wantPaused) {
                // Zeros rather than an empty buffer keep the source fed while paused, and the
                // analyzer gets a decay call instead of samples.
                AudioAnalyzer.decay();
                if (silence.capacity() < chunkSize) {
                    silence = BufferUtils.createByteBuffer(chunkSize);
                }
                silence.clear();
                for (int i = 0; i < chunkSize; i++) silence.put((byte) 0);
                silence.flip();
                return silence;
            }

            ByteBuffer buffer = delegate.method_19720(size);
            if (buffer != null && buffer.remaining() > 0) {
                feedOggAnalyzer(buffer);
                return buffer;
            }

            // At end of data a looping stream reopens its source and returns the first read of the
            // new pass, even if that read is empty.
            if (looping && !stopped) {
                reopen();
                ByteBuffer loopBuf = delegate.method_19720(size);
                if (loopBuf != null && loopBuf.remaining() > 0) {
                    feedOggAnalyzer(loopBuf);
                }
                return loopBuf;
            }

            // Setting done lets method_16896 and method_4793 see the end on the tick side.
            done = true;
            return buffer != null ? buffer : BufferUtils.createByteBuffer(0);
        }

        private void feedOggAnalyzer(ByteBuffer buffer) {
            int pos = buffer.position();
            int remaining = buffer.remaining();
            // Bytes are read as 16-bit little-endian samples: 0x34 then 0x12 give 0x1234, or 4660;
            // with 4097 bytes remaining, 2048 samples are taken and the odd byte is dropped.
            int sampleCount = remaining / 2;
            if (sampleCount <= 0) return;
            short[] samples = new short[sampleCount];
            for (int i = 0; i < sampleCount; i++) {
                // Absolute get calls leave the buffer position unchanged, so the same buffer is
                // still returned whole to the caller.
                int byteIdx = pos + i * 2;
                if (byteIdx + 1 >= buffer.limit()) break;
                samples[i] = (short) ((buffer.get(byteIdx) & 0xFF) | (buffer.get(byteIdx + 1) << 8));
            }
            // Channel count and rate come from the delegate so the analyzer receives the stream's
            // own layout.
            AudioFormat fmt = delegate.method_19719();
            int channels = fmt.getChannels();
            int sampleRate = (int) fmt.getSampleRate();
            AudioAnalyzer.feedPcmData(samples, sampleCount, sampleRate, channels);
        }

        @Override
        public void close() throws IOException {
            if (delegate != null) {
                delegate.close();
            }
        }
    }

    @Override
    public void method_16896() {
        // A stop also marks done, so method_24876 runs on the first tick after stopPlayback.
        if (stopped) done = true;
        if (done) {
            method_24876();
        }
    }

    public void stopPlayback() {
        // Both flags are set: stopped makes the Ogg stream return empty buffers and lets
        // method_4793 report done even while looping.
        this.stopped = true;
        this.done = true;
    }

    public void pause() {
        this.wantPaused = true;
        Mp3AudioStream current = this.stream;
        if (current != null) current.pause();
    }

    public void resume() {
        this.wantPaused = false;
        Mp3AudioStream current = this.stream;
        if (current != null) current.resume();
    }

    public void togglePause() {
        if (isPaused()) {
            resume();
        } else {
            pause();
        }
    }

    public boolean isPaused() {
        return this.wantPaused;
    }

    public boolean method_4793() {
        // While looping and not stopped this never reports done, so a loop continues until
        // stopPlayback.
        if (looping && !stopped) return false;
        return this.done;
    }

    @Override
    public boolean isStopped() {
        return this.stopped;
    }

    protected abstract Mp3StreamingSoundInstance createNewInstance();
}
