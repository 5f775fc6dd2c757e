/*
 * Checks what happens when a track ends under each repeat mode. The MP3 folder holds A.mp3 and
 * B.mp3 (21 ticks each), C.ogg (20 ticks) and a subfolder with X.mp3. playing() also fails if the
 * server and the client disagree on the track.
 */
package lorrizo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import net.minecraft.class_1113;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import lorrizo.TheModernJukeboxClient.MediaPlaybackController;

class TrackEndTest extends GameTest {
  @BeforeEach
  void files() throws IOException {
    audio("MP3/A.mp3", "tone.mp3");
    audio("MP3/B.mp3", "tone.mp3");
    audio("MP3/C.ogg", "tone.ogg");
    audio("MP3/Other/X.mp3", "tone.mp3");
    open();
  }

  // The server's track and the client's are the same
  private String playing() {
    assertEquals(jukebox().getTrack(), MediaPlaybackController.getCurrentTrackName(POS));
    return jukebox().getTrack();
  }

  @Test
  void repeatAllPlaysTheNextFileOfTheFolderAndWraps() {
    play("MP3", "C");
    // C lasts 20 ticks, so it still plays after 19. After 20 it wraps to A, the first file, and 21
    // ticks later B follows.
    run("tick 19");
    assertEquals("MP3/C.ogg", playing());
    run("tick 1");
    assertEquals("MP3/A.mp3", playing());
    run("tick 21");
    assertEquals("MP3/B.mp3", playing());
  }

  @Test
  void repeatOnePlaysTheSameTrackAgain() {
    // Two clicks from All reach One.
    run("click Repeat: All", "click Repeat: Shuffle", "tick 1");
    play("MP3", "A");
    run("tick 1");
    class_1113 first = sounds().get(0);
    long start = jukebox().getPlaybackStartTick();
    run("tick 21");
    assertEquals("MP3/A.mp3", playing());
    // The start tick moves on by exactly the 21-tick length, and a new sound instance plays.
    assertEquals(start + 21, jukebox().getPlaybackStartTick());
    assertNotSame(first, sounds().get(sounds().size() - 1));
  }

  @Test
  void shufflePlaysAnotherTrackOfTheFolder() {
    run("click Repeat: All", "tick 1");
    play("MP3", "A");
    run("tick 22");
    // After A's 21 ticks, shuffle picks B or C, never A again and never X.mp3 from the subfolder.
    assertTrue(List.of("MP3/B.mp3", "MP3/C.ogg").contains(playing()), jukebox().getTrack());
  }
}
