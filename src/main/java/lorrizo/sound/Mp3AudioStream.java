/*
 * Decodes MP3 frames with JLayer into 16-bit little-endian PCM, keeps it in a pending byte buffer,
 * and serves it in chunks of at most 16384 bytes. Each served chunk is also fed to AudioAnalyzer.
 * ensure refills pending by calling decode, and decode or ensure calls reopen to restart the
 * source from a file or from a byte array when looping. While paused, reads return zeros; once
 * stopped or closed, they return an empty buffer. Sample rate and channel count come from the
 * first decoded frame, so both constructors decode ahead to make method_19719 report a real
 * format.
 */
package lorrizo.sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4234;

import org.lwjgl.BufferUtils;

/**
 * AudioStream implementation that decodes MP3 data on the fly.
 * Supports both file-based and byte array-based audio sources.
 */
@Environment(EnvType.CLIENT)
public class Mp3AudioStream implements class_4234 {

  // Control interface for playback state
  @Environment(EnvType.CLIENT)
  public interface PlaybackControl {
    boolean isStopped();
    boolean isLooping();
  }

  private final Path file;
  private final PlaybackControl control;
  private Bitstream bitstream;
  private Decoder decoder;
  private InputStream input;

  private boolean paused = false;
  private boolean closed = false;
  private boolean eof = false;
  /**
   * Set only after a frame decodes, so a source with no decodable frames cannot make looping
   * reopen it forever.
   */
  private boolean decodedSinceReopen = false;

  private int sampleRate = 0;
  private int channels = 0;

  /**
   * Unread PCM is pending[pendingOffset..pending.length).
   */
  private byte[] pending = new byte[0];
  private int pendingOffset = 0;

  private static final ByteBuffer EMPTY = BufferUtils.createByteBuffer(0);

  /**
   * Reused output buffers, grown only when a larger chunk is needed; the buffer returned by a read
   * is overwritten by the next one.
   */
  private ByteBuffer out = BufferUtils.createByteBuffer(4096);
  private ByteBuffer silence = BufferUtils.createByteBuffer(4096);

  /**
   * Create from file path
   */
  public Mp3AudioStream(Path file, PlaybackControl control) throws IOException {
    this.file = file;
    this.control = control;
    reopen();
    try {
      // Decoding ahead sets sampleRate and channels; on failure the stream is closed before the
      // error is rethrown.
      ensure(16384);
    } catch (IOException e) {
      close();
      throw e;
    }
  }

  /**
   * Create from byte array (streaming from network/memory)
   */
  public Mp3AudioStream(byte[] audioData, PlaybackControl control) throws IOException {
    this.file = null;
    this.control = control;
    this.input = new ByteArrayInputStream(audioData);
    this.bitstream = new Bitstream(input);
    this.decoder = new Decoder();
    // Field initializers run before the constructor body, so the later "= null" declaration does
    // not undo this assignment, and reopen can replay the bytes.
    this.audioDataBytes = audioData;
    ensure(16384);
  }

  private byte[] audioDataBytes = null;

  private void reopen() throws IOException {
    if (input != null) {
      try { input.close(); } catch (Exception ignored) {}
    }

    if (audioDataBytes != null) {
      input = new ByteArrayInputStream(audioDataBytes);
    } else {
      input = Files.newInputStream(file);
    }

    bitstream = new Bitstream(input);
    decoder = new Decoder();
    eof = false;
    decodedSinceReopen = false;
    pending = new byte[0];
    pendingOffset = 0;
  }

  public void pause() {
    paused = true;
  }

  public void resume() {
    paused = false;
  }

  public boolean isFinished() {
    // Never finished while looping and not stopped
    if (control != null && control.isLooping() && !control.isStopped()) {
      return false;
    }
    // Without looping, the stream is finished only after the end is reached and pending is fully
    // read.
    return eof && pendingOffset >= pending.length;
  }

  @Override
  public ByteBuffer method_19720(int size) throws IOException {
    if (closed || (control != null && control.isStopped())) {
      return EMPTY;
    }

    // Example: a request for 65536 bytes is served 16384 at most.
    int chunkSize = Math.min(size, 16384);
    boolean looping = control != null && control.isLooping() && !control.isStopped();

    if (paused) {
      // Analyzer decay while paused
      AudioAnalyzer.decay();

      // Pad with silence
      if (silence.capacity() < chunkSize) {
        silence = BufferUtils.createByteBuffer(chunkSize);
      }
      silence.clear();
      for (int i = 0; i < chunkSize; i++) silence.put((byte) 0);
      silence.flip();
      return silence;
    }

    // Decodes more if fewer than chunkSize bytes are pending; this may reopen the source when
    // looping.
    ensure(chunkSize);

    int avail = pending.length - pendingOffset;
    if (avail <= 0) {
      // In loop mode an empty buffer at this point gives silence instead of ending playback.
      if (looping) {
        if (silence.capacity() < chunkSize) {
          silence = BufferUtils.createByteBuffer(chunkSize);
        }
        silence.clear();
        for (int i = 0; i < chunkSize; i++) silence.put((byte) 0);
        silence.flip();
        return silence;
      }

      eof = true;
      return EMPTY;
    }

    // Example: a chunk size of 8192 with 3000 bytes pending returns 3000 bytes.
    int amount = Math.min(chunkSize, avail);

    // Feed analyzer
    feedAnalyzer(pending, pendingOffset, amount);

    // Output audio data
    if (out.capacity() < amount) {
      out = BufferUtils.createByteBuffer(amount);
    }
    out.clear();
    out.put(pending, pendingOffset, amount);
    out.flip();

    pendingOffset += amount;
    // A fully read buffer is dropped so the next ensure starts from an empty one.
    if (pendingOffset >= pending.length) {
      pending = new byte[0];
      pendingOffset = 0;
    }

    return out;
  }

  private void feedAnalyzer(byte[] data, int offset, int length) {
    // An odd trailing byte is ignored; samples stay interleaved and are passed with the channel
    // count so the analyzer can split them.
    int sampleCount = length / 2;
    if (sampleCount <= 0) return;

    short[] samples = new short[sampleCount];
    for (int i = 0; i < sampleCount; i++) {
      int byteIdx = offset + i * 2;
      if (byteIdx + 1 >= data.length) break;
      // Little-endian 16-bit
      samples[i] = (short) ((data[byteIdx] & 0xFF) | (data[byteIdx + 1] << 8));
    }
    AudioAnalyzer.feedPcmData(samples, sampleCount, sampleRate, channels);
  }

  @Override
  public AudioFormat method_19719() {
    // Reports 16-bit signed little-endian PCM; the rate and channel count stay 0 if no frame was
    // ever decoded.
    return new AudioFormat(sampleRate, 16, channels, true, false);
  }

  @Override
  public void close() throws IOException {
    // Setting closed first makes any later read return the empty buffer.
    closed = true;
    if (bitstream != null) {
      try { bitstream.close(); } catch (Exception ignored) {}
    }
    if (input != null) input.close();
  }

  private byte[] decode() throws IOException {
    // Loop mode is sampled once per call.
    boolean looping = control != null && control.isLooping() && !control.isStopped();

    try {
      Header header;
      SampleBuffer sampleBuffer;

      while (true) {
        header = bitstream.readFrame();
        if (header == null) {
          // At the end of the stream, looping restarts only if this pass decoded something;
          // otherwise the end is reported with null.
          if (looping && decodedSinceReopen) {
            reopen();
            continue;
          }
          eof = true;
          return null;
        }

        sampleBuffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
        // Releases the current frame so the next readFrame can advance.
        bitstream.closeFrame();

        if (sampleBuffer != null) {
          decodedSinceReopen = true;
          break;
        }

        if (!looping) {
          eof = true;
          return null;
        }
        // If looping and frame is null, continue loop
      }

      // Taken from the first frame only; later frames with different values do not change the
      // reported format.
      if (sampleRate <= 0) sampleRate = sampleBuffer.getSampleFrequency();
      if (channels <= 0) channels = sampleBuffer.getChannelCount();

      short[] pcmSamples = sampleBuffer.getBuffer();
      int len = sampleBuffer.getBufferLength();

      ByteArrayOutputStream pcm = new ByteArrayOutputStream(len * 2);

      for (int i = 0; i < len; i++) {
        short s = pcmSamples[i];
        // Little-endian
        pcm.write(s & 0xFF);
        // Each short becomes two bytes, low byte first: -2 (0xFFFE) is written as 0xFE, 0xFF.
        pcm.write((s >> 8) & 0xFF);
      }

      return pcm.toByteArray();
    } catch (Exception e) {
      // Any decoder or reopen failure reaches the caller as an IOException.
      throw new IOException("Failed to decode MP3", e);
    }
  }

  private void ensure(int min) throws IOException {
    int avail = pending.length - pendingOffset;
    if (avail >= min) return;

    // Refills in batches of at least 64 KiB: with 1000 bytes left and min 16384, the leftover is
    // copied first, then frames are decoded until 65536 bytes or the end.
    int target = Math.max(65536, min);
    ByteArrayOutputStream baos = new ByteArrayOutputStream(target);

    if (avail > 0) {
      baos.write(pending, pendingOffset, avail);
    }

    while (baos.size() < target) {
      byte[] d = decode();
      if (d == null || d.length == 0) {
        // An empty decode result in loop mode reopens the source, but only after real audio has
        // been decoded.
        if (decodedSinceReopen && control != null && control.isLooping() && !control.isStopped()) {
          reopen();
          continue;
        }
        eof = true;
        break;
      }
      baos.write(d);
    }

    pending = baos.toByteArray();
    pendingOffset = 0;
  }
}
