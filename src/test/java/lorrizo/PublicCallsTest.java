/*
 * Calls the mod's public sound, metadata and transfer classes directly instead of through clicks.
 * Mp3Player stores each sound it starts in TheModernJukeboxClient.ACTIVE under the block position.
 * With loop on and the tick hook installed, it starts a new instance once the old one has ended.
 * The other checks cover streaming an ogg from a file, the analyzer's energies, durations read
 * from file headers, the format of an mp3 stream and the rebuilding of a file from chunks.
 */
package lorrizo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_1113;

import org.junit.jupiter.api.Test;

import lorrizo.sound.AudioAnalyzer;
import lorrizo.sound.AudioTransferManager;
import lorrizo.sound.FileStreamingSoundInstance;
import lorrizo.sound.Mp3AudioStream;
import lorrizo.sound.Mp3Player;

class PublicCallsTest extends GameTest {
  @Test
  void mp3PlayerPlaysStopsAndRestartsALoopOnlyOnceItEnded() throws Exception {
    Path file = audio(TITLE, "tone.mp3");
    start("");
    // play puts the sound in ACTIVE under POS and it is the only sound; stop clears both.
    Mp3Player.play(POS, file, 0.5f);
    class_1113 first = TheModernJukeboxClient.ACTIVE.get(POS);
    assertEquals(List.of(first), sounds());
    Mp3Player.stop();
    assertTrue(sounds().isEmpty());
    assertNull(TheModernJukeboxClient.ACTIVE.get(POS));

    // A looping sound that is still running is left alone: after 40 ticks it is the same instance.
    // Only after method_4870 ends it does the next tick start a new instance.
    Mp3Player.setLoop(true);
    Mp3Player.installTickHook();
    Mp3Player.play(POS, file);
    class_1113 looping = TheModernJukeboxClient.ACTIVE.get(POS);
    Thread.sleep(300);
    run("tick 40");
    assertEquals(List.of(looping), sounds());
    game.client.method_1483().method_4870(looping);
    Thread.sleep(300);
    run("tick 1");
    assertNotSame(looping, TheModernJukeboxClient.ACTIVE.get(POS));
    assertEquals(List.of(TheModernJukeboxClient.ACTIVE.get(POS)), sounds());

    // A loop over a file with no MP3 frames plays silence instead of rereading it forever
    Path text = Files.writeString(folder().resolve("Text.mp3"), "no frames");
    // The test fails if play does not return within 5 seconds on a file with no frames.
    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> Mp3Player.play(POS, text));
    run("tick 1");
    assertEquals(List.of(TheModernJukeboxClient.ACTIVE.get(POS)), sounds());
  }

  @Test
  void fileStreamingPlaysAnOggAndReportsAFileItCannotRead() throws IOException {
    Path ogg = audio("MP3/Other.ogg", "tone.ogg");
    start("");
    FileStreamingSoundInstance sound = new FileStreamingSoundInstance(ogg, POS, 1.0f);
    game.client.method_1483().method_4873(sound);
    run("tick 2");
    // Two ticks of the 44100 Hz stereo ogg give 17640 bytes.
    assertEquals(17640, game.client.method_1483().bytesPlayed(sound));
    sound.stop();
    run("tick 1");
    assertTrue(sounds().isEmpty());

    // A file that cannot be read plays nothing and is reported by its file name alone.
    game.client.method_1483().method_4873(new FileStreamingSoundInstance(folder().resolve("missing.ogg"), POS, 1.0f));
    assertTrue(output().contains("[Player] ❌ Not Supported: missing.ogg"), output());
    assertTrue(sounds().isEmpty());
  }

  @Test
  void analyzerMeasuresDecaysAndResets() {
    short[] samples = new short[4096];
    for (int i = 0; i < samples.length; i++) {
      // A sine that advances 1/3 radian a sample, with amplitude 16000, fed as 44100 Hz stereo,
      // pushes the overall, bass and treble energies each above 0.3.
      samples[i] = (short) (Math.sin(i / 3.0) * 16000);
    }
    AudioAnalyzer.reset();
    AudioAnalyzer.feedPcmData(samples, samples.length, 44100, 2);
    float overall = AudioAnalyzer.getOverallEnergy();
    assertTrue(overall > 0.3f && AudioAnalyzer.getBassEnergy() > 0.3f && AudioAnalyzer.getTrebleEnergy() > 0.3f, "" + overall);
    // One decay multiplies by 0.9. reset zeroes the overall energy and the bands, here band 3.
    AudioAnalyzer.decay();
    assertEquals(overall * 0.9f, AudioAnalyzer.getOverallEnergy(), 1e-6);
    AudioAnalyzer.reset();
    assertEquals(0.0f, AudioAnalyzer.getOverallEnergy());
    assertEquals(0.0f, AudioAnalyzer.getBandEnergy(3));
  }

  @Test
  void durationsOfMp3AndOgg() throws IOException {
    // 1045 ms gives 21 ticks and 1000 ms gives 20, at 50 ms a tick. A .wav name gives 0 even
    // though it holds ogg bytes, and so does an "OggS" file with no vorbis header.
    assertEquals(1045L, AudioMetadataUtil.readDurationMillis(audio("a.mp3", "tone.mp3")));
    assertEquals(21L, AudioMetadataUtil.readDurationTicks(folder().resolve("a.mp3")));
    assertEquals(1032L, AudioMetadataUtil.readDurationMillis(audio("b.mp3", "mono48k.mp3")));
    assertEquals(1000L, AudioMetadataUtil.readDurationMillis(audio("c.ogg", "tone.ogg")));
    assertEquals(20L, AudioMetadataUtil.readDurationTicks(folder().resolve("c.ogg")));
    assertEquals(0L, AudioMetadataUtil.readDurationTicks(audio("d.wav", "tone.ogg")));
    assertEquals(0L, AudioMetadataUtil.readDurationTicks(Files.writeString(folder().resolve("e.ogg"), "OggS but no vorbis header")));
  }

  @Test
  void mp3StreamTakesTheFramesRateAndChannels() throws IOException {
    // mono48k.mp3 yields 48000 Hz and one channel.
    AudioFormat format = new Mp3AudioStream(audio("b.mp3", "mono48k.mp3"), null).method_19719();
    assertEquals(48000.0f, format.getSampleRate());
    assertEquals(1, format.getChannels());
  }

  @Test
  void chunksAssembleIntoTheFileAndIgnoreAnIndexOutOfRange() {
    UUID id = UUID.randomUUID();
    // 60001 bytes in 3 chunks: 30000 + 30000 + 1.
    AudioTransferManager.beginTransfer(id, "a.mp3", POS, 1.0f, 24.0f, false, 0L, 0L, 60_001, 3);
    byte[] first = new byte[30_000];
    byte[] second = new byte[30_000];
    Arrays.fill(first, (byte) 1);
    Arrays.fill(second, (byte) 2);
    // Index 3 lies outside 0..2 and is dropped. The chunks arrive out of order, and only the one
    // that completes the set returns the transfer.
    assertNull(AudioTransferManager.addChunk(id, 3, new byte[] {9}));
    assertNull(AudioTransferManager.addChunk(id, 1, second));
    assertNull(AudioTransferManager.addChunk(id, 0, first));
    AudioTransferManager.PendingTransfer done = AudioTransferManager.addChunk(id, 2, new byte[] {3});
    byte[] expected = new byte[60_001];
    Arrays.fill(expected, 0, 30_000, (byte) 1);
    Arrays.fill(expected, 30_000, 60_000, (byte) 2);
    expected[60_000] = 3;
    assertArrayEquals(expected, done.data);
    // The position is kept as the same object. A chunk sent again after completion returns null.
    assertSame(POS, done.pos);
    assertNull(AudioTransferManager.addChunk(id, 2, new byte[] {3}));
  }
}
