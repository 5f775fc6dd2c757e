/*
 * Checks that the server ignores play requests and label toggles it should not act on, and rejects
 * files of unusable size. request writes a track name and POS into a buffer and sends it as
 * PLAY_TRACK_PACKET, the way the screen would. It returns what one tick printed, so an empty
 * string means the server did nothing.
 */
package lorrizo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;

import org.junit.jupiter.api.Test;

class GuardTest extends GameTest {
  private String request(String track) {
    class_2540 buf = PacketByteBufs.create();
    buf.method_10788(track, 256);
    buf.method_10807(POS);
    ClientPlayNetworking.send(TheModernJukebox.PLAY_TRACK_PACKET, buf);
    return run("tick 1");
  }

  @Test
  void requestsFromFarAwayOrForOtherFilesAreIgnored() throws IOException {
    audio(TITLE, "tone.mp3");
    audio("MP3/a.wav", "tone.mp3");
    audio("x.mp3", "tone.mp3");
    open();
    // At z 10.5 the player can still toggle the label. One block further, at z 11.5, both the
    // toggle and the play request produce no output.
    run("join Near 3 64 2", "move Player 0.5 64 10.5");
    String out = run("click Label: On", "tick 1");
    assertTrue(out.contains("[Player] Label: Off"), out);
    run("move Player 0.5 64 11.5");
    assertEquals("", run("click Label: Off", "tick 1"));
    assertEquals("", request(TITLE));

    run("move Player 0.5 64 0.5");
    // Three requests are ignored: a path that climbs out with "..", a .wav name and a file that
    // does not exist. The track stays empty.
    for (String track : new String[] {"MP3/../x.mp3", "MP3/a.wav", "MP3/missing.mp3"}) {
      assertEquals("", request(track), track);
    }
    assertEquals("", jukebox().getTrack());
    // x.mp3, which lies at the top of the config folder, is accepted and streamed to Near.
    assertTrue(request("x.mp3").contains("[to Near] the-modern-jukebox-au66zcsv:audio_begin"));
  }

  @Test
  void emptyAndOversizedFilesAreTooLarge() throws IOException {
    Files.createDirectories(folder().resolve("MP3"));
    Files.createFile(folder().resolve("MP3/Empty.mp3"));
    try (RandomAccessFile big = new RandomAccessFile(folder().resolve("MP3/Big.mp3").toFile(), "rw")) {
      // One byte over 64 MiB. An empty file gets the same "too large" message.
      big.setLength(64L * 1024 * 1024 + 1);
    }
    open();
    assertTrue(request("MP3/Empty.mp3").contains("[Player] Track too large (max 64MB): MP3/Empty.mp3"));
    assertTrue(request("MP3/Big.mp3").contains("[Player] Track too large (max 64MB): MP3/Big.mp3"));
    assertFalse(jukebox().isPlaying());
  }

  @Test
  void aTrackWhoseFolderIsGoneStopsForPlayersWithin64Blocks() throws IOException {
    audio("Solo/A.mp3", "tone.mp3");
    open();
    // In stands 63 blocks away along x and Out 64, so only In gets the stop_track sent when the
    // file disappears.
    run("join In 63 64 2", "join Out 64 64 2", "click Folder: Solo", "click Solo - A", "click PLAY", "tick 1");
    Files.delete(folder().resolve("Solo/A.mp3"));
    // The deleted file is noticed within 21 ticks. Playback stops on the server and the client.
    String out = run("tick 21");
    assertTrue(out.contains("[to In] the-modern-jukebox-au66zcsv:stop_track"), out);
    assertFalse(out.contains("[to Out] the-modern-jukebox-au66zcsv:stop_track"), out);
    assertFalse(jukebox().isPlaying());
    assertTrue(sounds().isEmpty());
  }
}
