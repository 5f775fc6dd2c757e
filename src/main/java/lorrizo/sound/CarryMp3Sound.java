/*
 * Plays looping streamed MP3 audio that travels with the local player, from either a file path or
 * an in-memory byte array. Each tick moves the source to the player, and createNewInstance
 * rebuilds a looping copy from the same source.
 */
package lorrizo.sound;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1113;
import net.minecraft.class_310;

/**
 * Sound that follows the player (carry mode).
 * Supports both file path and in-memory audio streaming.
 */
@Environment(EnvType.CLIENT)
public final class CarryMp3Sound extends Mp3StreamingSoundInstance {

  private final class_310 client = class_310.method_1551();

  public CarryMp3Sound(Path file, float volume) {
    super(file, volume);
    this.field_18936 = true;
    this.field_5440 = class_1113.class_1114.field_5476;
  }

  public CarryMp3Sound(byte[] audioData, String fileName, float volume) {
    super(audioData, fileName, volume);
    // Kept so that createNewInstance can rebuild the sound from the same in-memory data.
    this.storedFileName = fileName;
    this.field_18936 = true;
    this.field_5440 = class_1113.class_1114.field_5476;
  }

  @Override
  public void method_16896() {
    super.method_16896();
    // With no player, the source stays where it last was; otherwise it sits one block above the
    // player's y.
    if (client.field_1724 != null) {
      this.field_5439 = client.field_1724.method_23317();
      this.field_5450 = client.field_1724.method_23318() + 1.0;
      this.field_5449 = client.field_1724.method_23321();
    }
  }

  @Override
  protected Mp3StreamingSoundInstance createNewInstance() {
    CarryMp3Sound sound;
    // The sound is rebuilt from memory when a byte array is held, and from the file path
    // otherwise.
    if (audioData != null) {
      sound = new CarryMp3Sound(audioData, storedFileName, method_4781());
    } else {
      sound = new CarryMp3Sound(file, method_4781());
    }
    sound.setLooping(true);
    return sound;
  }
}
