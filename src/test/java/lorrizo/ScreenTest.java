/*
 * Checks how the jukebox screen handles its audio folder. One test shows the notice and hidden
 * controls when the folder cannot be made, and their return once it can. The other browses
 * folders, searches, scrolls and selects, then picks up files added or deleted on the next scan.
 */
package lorrizo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ScreenTest extends GameTest {
  @Test
  void unavailableFolderHidesTheControlsUntilItCanBeMade() throws IOException {
    Files.createDirectories(folder().getParent());
    // A plain file stands where the folder should be, so the folder cannot be made.
    Files.createFile(folder());
    open();
    String shown = screen();
    assertTrue(shown.contains("MP3 FOLDER UNAVAILABLE"), shown);
    assertFalse(shown.contains("PLAY"), shown);
    Files.delete(folder());
    // After the file goes, the screen still shows the notice at tick 19. It recovers at tick 20,
    // the default autoScanTicks, and creates the MP3 folder.
    run("tick 19");
    assertTrue(screen().contains("MP3 FOLDER UNAVAILABLE"));
    run("tick 1");
    shown = screen();
    assertFalse(shown.contains("MP3 FOLDER UNAVAILABLE"), shown);
    assertTrue(shown.contains("\"▶ PLAY\""), shown);
    assertTrue(Files.isDirectory(folder().resolve("MP3")));
  }

  @Test
  void browsingFoldersSearchScrollSelectAndRescan() throws IOException {
    audio(TITLE, "tone.mp3");
    audio("MP3/Queen - Greatest Hits/Bohemian.mp3", "tone.mp3");
    for (int i = 1; i <= 7; i++) {
      audio("MP3/Song " + i + ".mp3", "tone.mp3");
    }
    open();
    String shown = screen();
    assertTrue(shown.contains("\"Folder: MP3\"") && shown.contains("\"Folder: MP3/Queen - Greatest Hits\""), shown);
    assertTrue(shown.contains("\"Tracks: 2\""), shown);

    // The search is case-insensitive: "queen" keeps the Queen folder and hides "Folder: MP3".
    run("type queen");
    assertFalse(screen().contains("\"Folder: MP3\""));
    run("click Folder: MP3/Queen - Greatest Hits");
    shown = screen();
    assertTrue(shown.contains("\"Queen - Bohemian\"") && shown.contains("\"< Folders\""), shown);

    // Key 259 (GLFW backspace) five times erases the five letters typed.
    run("key 259", "key 259", "key 259", "key 259", "key 259", "click < Folders", "click Folder: MP3");
    shown = screen();
    assertTrue(shown.contains("\"Tracks: 9\"") && shown.contains("\"Song 6\""), shown);
    // Song 7 lies below the visible rows. One scroll step down shows it and moves "< Folders" out
    // of view.
    assertFalse(shown.contains("\"Song 7\""), shown);
    run("scroll -1");
    shown = screen();
    assertTrue(shown.contains("\"Song 7\"") && !shown.contains("\"< Folders\""), shown);

    run("click Song 7");
    // The first click selects Song 7 and draws it in #55FFFF. A second click deselects it, drawing
    // it in #FFFFFF again.
    assertTrue(screen().contains("\"Song 7\" 202 202 #55FFFF"));
    run("click Song 7");
    assertTrue(screen().contains("\"Song 7\" 202 202 #FFFFFF"));

    run("type T.I.T");
    shown = screen();
    assertTrue(shown.contains("\"Tracks: 2\"") && shown.contains("\"Title\""), shown);
    run("key 259", "key 259", "key 259", "key 259", "key 259");

    // Song 0 is added and Song 1 deleted, so after the 20-tick rescan the count stays 9.
    audio("MP3/Song 0.ogg", "tone.ogg");
    Files.delete(folder().resolve("MP3/Song 1.mp3"));
    run("tick 20");
    shown = screen();
    assertTrue(shown.contains("\"Tracks: 9\"") && shown.contains("\"Song 0\""), shown);
    assertFalse(shown.contains("\"Song 1\""), shown);
  }
}
