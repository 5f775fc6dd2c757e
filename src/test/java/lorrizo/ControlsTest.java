/*
 * Works the jukebox screen's controls through clicks and checks both the chat lines and the drawn
 * text. Chat lines start with "[Player]" and drawn strings appear in quotes. clickOnRow finds the
 * "+" or "-" that shares a row with a label, and "press" … "release" holds a button for several
 * ticks. The chat line for a change appears only after a tick.
 */
package lorrizo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ControlsTest extends GameTest {
  @Test
  void carryModeFollowsThePlayer() throws IOException {
    audio(TITLE, "tone.mp3");
    open();
    // The mode button toggles between Area and Carry.
    String out = run("click Mode: Area", "tick 1");
    assertTrue(out.contains("[Player] Mode: Carry (follow you)"), out);
    assertTrue(screen().contains("\"Mode: Carry (follow you)\""));
    play("MP3", "Title");
    run("move Player 5.5 64 -3.5", "tick 1");
    String sounds = run("sounds");
    // In Carry mode the sound is a CarryMp3Sound with LINEAR attenuation at the player. A player
    // at (5.5, 64, -3.5) puts the sound at (5.5, 65.0, -3.5), one block higher.
    assertTrue(sounds.startsWith("CarryMp3Sound ") && sounds.contains(" LINEAR (5.5, 65.0, -3.5) "), sounds);
    run("move Player 0.5 64 0.5", "click Mode: Carry", "tick 1");
    assertTrue(screen().contains("\"Mode: Area (near block)\""));
  }

  @Test
  void repeatCyclesThroughItsModes() throws IOException {
    open();
    // The cycle runs All → Shuffle → One → All, and each step shows in chat and on the button.
    String out = run("click Repeat: All", "tick 1");
    assertTrue(out.contains("[Player] Playback: Shuffle") && screen().contains("\"Repeat: Shuffle\""), out);
    out = run("click Repeat: Shuffle", "tick 1");
    assertTrue(out.contains("[Player] Playback: Repeat One") && screen().contains("\"Repeat: One\""), out);
    out = run("click Repeat: One", "tick 1");
    assertTrue(out.contains("[Player] Playback: Repeat All") && screen().contains("\"Repeat: All\""), out);
  }

  @Test
  void volumeStepsClampsRepeatsWhileHeldAndTheNextPlayUsesIt() throws IOException {
    audio(TITLE, "tone.mp3");
    open();
    // One click moves the volume by 5: 100% becomes 95%. The missing "90%" shows the click acted
    // only once.
    clickOnRow("Volume", "-", "click");
    String out = run("tick 1");
    assertTrue(out.contains("[Player] Volume: 95%") && !out.contains("90%"), out);
    assertTrue(screen().contains("\"Volume 95%\""));

    clickOnRow("Volume", "+", "press");
    // Holding "+" for 46 ticks repeats the step until it stops at 200%, never 205%. The screen row
    // still reads 100% and the next sound plays at volume 1.00.
    out = run("tick 46", "release", "tick 3");
    assertTrue(out.contains("[Player] Volume: 200%") && !out.contains("205%"), out);
    assertTrue(screen().contains("\"Volume 100%\""));
    play("MP3", "Title");
    assertTrue(run("sounds").contains(" volume 1.00 "));

    clickOnRow("Volume", "-", "press");
    // Holding "-" for 90 ticks reaches 0% and goes no lower.
    out = run("tick 90", "release");
    assertTrue(out.contains("[Player] Volume: 0%") && !out.contains("-5%"), out);
    // Nine clicks from 0% give 9 × 5 = 45%, and the next PLAY uses 0.45.
    for (int i = 0; i < 9; i++) {
      clickOnRow("Volume", "+", "click");
    }
    run("tick 1");
    assertTrue(screen().contains("\"Volume 45%\""));
    run("click PLAY");
    assertTrue(run("sounds").contains(" volume 0.45 "));
  }

  @Test
  void labelGoesAndComesBackForPlayersWithin32Blocks() throws IOException {
    open();
    // In stands 31 blocks away along x and Out 32, so the label sync reaches In only.
    run("join In 31 64 2", "join Out 32 64 2");
    String out = run("click Label: On", "tick 1");
    assertTrue(out.contains("[Player] Label: Off") && out.contains("[to In] the-modern-jukebox-au66zcsv:sync_label"), out);
    assertFalse(out.contains("[to Out] the-modern-jukebox-au66zcsv:sync_label"), out);
    String shown = screen();
    // With the label off, the "Media Player" text is no longer drawn.
    assertFalse(shown.contains("\"Media Player\""), shown);
    assertTrue(shown.contains("\"Label: Off\""), shown);
    run("click Label: Off", "tick 1");
    assertTrue(screen().contains("\"Media Player\""));
  }

  @Test
  void areaDistanceClampsAndTheSoundIsSilentBeyondIt() throws IOException {
    audio(TITLE, "tone.mp3");
    open();
    // The area goes up in steps of 4 from 24: the first click gives 28 and the tenth gives 64. The
    // eleventh is clamped, so 68 never appears.
    for (int i = 0; i < 11; i++) {
      clickOnRow("Area", "+", "click");
    }
    String out = run("tick 1");
    assertTrue(out.contains("[Player] Area Distance: 28 blocks") && out.contains("Area Distance: 64 blocks") && !out.contains("68"), out);
    assertTrue(screen().contains("\"Area 64\""));
    // Fourteen "-" clicks bring 64 down to 8. The fifteenth stays at 8, so the last chat line
    // reads 8 and 4 never appears.
    for (int i = 0; i < 15; i++) {
      clickOnRow("Area", "-", "click");
    }
    out = run("tick 1");
    assertTrue(out.endsWith("[Player] Area Distance: 8 blocks\n") && !out.contains(": 4 blocks"), out);
    assertTrue(screen().contains("\"Area 8\""));
    play("MP3", "Title");
    // With an area of 8, the player hears silence at z 10.5 and full volume at z 9.5, so the
    // cut-off lies between them.
    run("tick 2", "move Player 0.5 64 10.5", "tick 1");
    assertTrue(run("sounds").contains(" volume 0.00 "));
    run("move Player 0.5 64 9.5", "tick 1");
    assertTrue(run("sounds").contains(" volume 1.00 "));
  }
}
