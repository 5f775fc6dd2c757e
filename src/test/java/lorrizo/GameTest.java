package lorrizo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1113;
import net.minecraft.class_2338;
import net.minecraft.class_327;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import lorrizo.block.ModernJukeboxBlockEntity;

// Drives the jobs through the launcher's game object, on a temporary game directory
abstract class GameTest {
  static final class_2338 POS = new class_2338(0, 64, 2);
  static final String TITLE = "MP3/01 - Artist - Title (Official Video).mp3";

  @TempDir
  Path gameDir;
  Main game;
  /**
   * Everything the game prints lands here; run clears it first, so each call returns only its own
   * output.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final PrintStream console = System.out;

  Path folder() {
    return gameDir.resolve("config/The Modern Jukebox");
  }

  // Copies a test audio file to config/The Modern Jukebox/<track>
  Path audio(String track, String resource) throws IOException {
    Path target = folder().resolve(track);
    Files.createDirectories(target.getParent());
    // The resource must exist on the test class path; Files.copy also fails if the target exists,
    // so each track name is copied once per test.
    try (InputStream in = GameTest.class.getResourceAsStream("/" + resource)) {
      Files.copy(in, target);
    }
    return target;
  }

  Main start(String mode) throws IOException {
    // Redirected before the game is built, so startup messages are captured too.
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    game = new Main(gameDir, mode);
    return game;
  }

  // Starts singleplayer, places the jukebox and opens its screen
  void open() throws IOException {
    start("");
    run("place 0 64 2", "use 0 64 2");
  }

  // Opens the folder's entry and plays the track shown as the given text
  void play(String folder, String text) {
    run("click Folder: " + folder, "click " + text, "click PLAY");
  }

  String output() {
    return out.toString(StandardCharsets.UTF_8);
  }

  // Runs launcher commands; returns what they printed
  String run(String... commands) {
    out.reset();
    for (String command : commands) {
      game.command(command);
    }
    return output();
  }

  String screen() {
    return run("screen");
  }

  // Clicks the button with the given text on the row that shows the label
  void clickOnRow(String label, String button, String how) {
    List<class_327.Drawn> drawn = game.draw(false);
    // The row is the first drawn text that starts with the label; the button must have exactly the
    // same centerY, or orElseThrow fails the test.
    int y = drawn.stream().filter(d -> d.text().startsWith(label)).findFirst().orElseThrow().centerY();
    class_327.Drawn target = drawn.stream().filter(d -> d.text().equals(button) && d.centerY() == y).findFirst().orElseThrow();
    run(how + " " + target.centerX() + " " + target.centerY());
  }

  ModernJukeboxBlockEntity jukebox() {
    return (ModernJukeboxBlockEntity) game.server.world.method_8321(POS);
  }

  List<class_1113> sounds() {
    return game.client.method_1483().playing();
  }

  /**
   * The redirect is process-wide, so the original console is put back after every test.
   */
  @AfterEach
  void restoreConsole() {
    System.setOut(console);
  }
}
