/*
 * Sound instance that plays a file from disk as a stream, positioned at the centre of a block,
 * with the given volume. When the stream is requested, it opens the file and wraps the input
 * stream. If that fails, it closes any opened stream, posts a styled chat message and a sound to
 * the player on the client thread, and returns a failed future. stop only sets a flag; the
 * overridden method_16896 checks it and then calls method_24876.
 */
package lorrizo.sound;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_124;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4228;
import net.minecraft.class_4234;
import net.minecraft.class_4237;
import net.minecraft.class_5819;

/**
 * A streaming sound instance that streams audio from a file on disk.
 */
@Environment(EnvType.CLIENT)
public class FileStreamingSoundInstance extends class_1101 {

  private final Path file;
  private boolean done = false;

  public FileStreamingSoundInstance(Path file, class_2338 pos, float volume) {
    super(class_3417.field_14592, class_3419.field_15247, class_5819.method_43047());
    this.file = file;

    // Each of the block position's three coordinates is offset by 0.5 to place the sound at that
    // block's centre.
    this.field_5439 = pos.method_10263() + 0.5;
    this.field_5450 = pos.method_10264() + 0.5;
    this.field_5449 = pos.method_10260() + 0.5;

    this.field_5442 = volume;
    this.field_5441 = 1.0f;
    this.field_5446 = false;
    this.field_5440 = class_1113.class_1114.field_5476;
    this.field_18936 = false;
  }

  public boolean isStreamed() {
    return true;
  }

  public CompletableFuture<class_4234> getAudioStream(
      class_4237 loader,
      class_2960 id,
      boolean repeat
  ) {
    // Declared outside the try so the catch can close a stream that opened before the wrapper
    // failed.
    InputStream input = null;
    try {
      input = Files.newInputStream(file);
      return CompletableFuture.completedFuture(
          new class_4228(input)
      );
    } catch (Exception e) {
      if (input != null) {
        try { input.close(); } catch (Exception ignored) {}
      }
      // The message and sound are queued with client.execute so they run on the client thread, and
      // only if a player exists.
      class_310 client = class_310.method_1551();
      client.execute(() -> {
        if (client.field_1724 != null) {
          client.field_1724.method_7353(
              class_2561.method_43470("❌ Not Supported: " + file.getFileName())
                  .method_27692(class_124.field_1061),
              false
          );
          client.field_1724.method_5783(class_3417.field_14624.comp_349(), 1.0f, 0.5f);
        }
      });
      // The error reaches the caller through the future rather than being thrown.
      return CompletableFuture.failedFuture(e);
    }
  }

  @Override
  public void method_16896() {
    if (done) {
      this.method_24876(); // stops the sound
    }
  }

  /**
   * Stopping is deferred until the next method_16896 call sees the flag.
   */
  public void stop() {
    this.done = true;
  }
}
