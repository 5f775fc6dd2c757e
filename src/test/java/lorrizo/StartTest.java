/*
 * Checks start-up: what the game registers and prints, and a dedicated-server start with the
 * client classes removed. The other tests cover how the JSON config is created, upgraded, migrated
 * from the old .properties file or rebuilt when it cannot be parsed. config() reads
 * the_modern_jukebox.json back from the folder after each start.
 */
package lorrizo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class StartTest extends GameTest {
  private JsonObject config() throws IOException {
    return JsonParser.parseString(Files.readString(folder().resolve("the_modern_jukebox.json"))).getAsJsonObject();
  }

  @Test
  void startRegistersTheJukeboxAndUnlocksItsRecipe() throws IOException {
    start("");
    String out = output();
    assertTrue(out.contains("Registered block the-modern-jukebox-au66zcsv:lorrizo"), out);
    assertTrue(out.contains("Registered item the-modern-jukebox-au66zcsv:lorrizo"), out);
    assertTrue(out.contains("Registered block_entity_type the-modern-jukebox-au66zcsv:modern_jukebox_be"), out);
    assertTrue(out.contains("Item group minecraft:functional: [the-modern-jukebox-au66zcsv:lorrizo]"), out);
    assertTrue(out.contains("Player unlocked recipe the-modern-jukebox-au66zcsv:lorrizo"), out);
  }

  @Test
  void dedicatedServerCreatesTheFolderAndDefaultConfig() throws Exception {
    // A dedicated server's class path: no Screen, none of the mod's client-only classes
    List<URL> path = new ArrayList<>();
    // Each class path entry of the tests goes into a new loader.
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      path.add(Path.of(entry).toUri().toURL());
    }
    // The platform loader is the parent, so this loader defines its own copies of Main and the mod
    // rather than reusing the test's.
    try (URLClassLoader server = new URLClassLoader(path.toArray(URL[]::new), ClassLoader.getPlatformClassLoader()) {
      @Override
      protected Class<?> findClass(String name) throws ClassNotFoundException {
        // Refusing these names makes any use of them during the start fail, so a passing start
        // shows the server never loads them.
        if (name.equals("net.minecraft.class_437") || name.matches("lorrizo\\.(screen|render|sound)\\..*|lorrizo\\.TheModernJukeboxClient.*")) {
          throw new ClassNotFoundException(name);
        }
        return super.findClass(name);
      }
    }) {
      // Reflection is needed because Main here is this loader's copy, not the class the test
      // compiled against.
      server.loadClass(Main.class.getName()).getConstructor(Path.class, String.class).newInstance(gameDir, "--server");
    }
    assertTrue(Files.isDirectory(folder().resolve("MP3")));
    JsonObject config = config();
    assertEquals("MP3", config.get("audioFolder").getAsString());
    assertEquals(20, config.get("autoScanTicks").getAsInt());
    // 64 MiB, the same limit reported as "max 64MB".
    assertEquals(64L * 1024 * 1024, config.get("maxStreamFileBytes").getAsLong());
    assertTrue(config.get("serverStreamsAudio").getAsBoolean());
  }

  @Test
  void upkeepFillsDefaultsDropsUpdateKeysAndReplacesTheReminder() throws IOException {
    Files.createDirectories(folder());
    Files.writeString(folder().resolve("the_modern_jukebox.json"),
        "{\"autoScanTicks\": 5, \"updateChecksEnabled\": true, \"restartCountdownSeconds\": 9, \"notes\": \"Update Reminder: 2.0\"}");
    start("--server");
    JsonObject config = config();
    assertEquals(5, config.get("autoScanTicks").getAsInt());
    assertTrue(config.has("singleplayerScansConfigAudio"));
    assertFalse(config.has("updateChecksEnabled") || config.has("restartCountdownSeconds"));
    assertTrue(config.get("notes").getAsString().startsWith("Audio files are server-owned"));
  }

  @Test
  void legacyPropertiesAreMigratedIntoANewConfig() throws IOException {
    Files.createDirectories(folder());
    // "FALSE" becomes the boolean false and "40" a number. The unknown key greeting is carried
    // over as text, and audioFolder gets its default.
    Files.writeString(folder().resolve("the-modern-jukebox.properties"), "serverStreamsAudio=FALSE\nautoScanTicks=40\ngreeting=hello there\n");
    start("--server");
    JsonObject config = config();
    assertFalse(config.get("serverStreamsAudio").getAsBoolean());
    assertEquals(40L, config.get("autoScanTicks").getAsJsonPrimitive().getAsNumber().longValue());
    assertEquals("hello there", config.get("greeting").getAsString());
    assertEquals("MP3", config.get("audioFolder").getAsString());
  }

  @Test
  void invalidJsonIsReplacedByTheDefaults() throws IOException {
    Files.createDirectories(folder());
    // JSON that cannot be parsed is replaced by defaults, such as autoScanTicks 20.
    Files.writeString(folder().resolve("the_modern_jukebox.json"), "{not json");
    start("--server");
    assertEquals(20, config().get("autoScanTicks").getAsInt());
  }
}
