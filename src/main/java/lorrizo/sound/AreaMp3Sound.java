/*
 * Plays looping streamed MP3 audio anchored at the centre of one block, from either a file path or
 * an in-memory byte array. Each tick resets the position to the block centre and measures the
 * player's straight-line distance. Inside TheModernJukeboxClient.areaDistance the sound plays at
 * the full base volume, and beyond it the sound is silent, with no fade between. createNewInstance
 * rebuilds an equivalent looping sound from whichever source this one was built with.
 */
package lorrizo.sound;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1113;
import net.minecraft.class_2338;
import net.minecraft.class_310;

import lorrizo.TheModernJukeboxClient;

@Environment(EnvType.CLIENT)
public final class AreaMp3Sound extends Mp3StreamingSoundInstance {
  private final class_2338 pos;
  private final class_310 client = class_310.method_1551();
  private final float baseVolume;

  public AreaMp3Sound(Path file, class_2338 pos, float volume, float volumeDistance) {
    super(file, volume);
    this.pos = pos;
    this.baseVolume = volume;
    this.field_18936 = false;
    this.field_5446 = false;
    this.field_5440 = class_1113.class_1114.field_5478;
    updatePosition();
  }

  public AreaMp3Sound(byte[] audioData, String fileName, class_2338 pos, float volume, float volumeDistance) {
    super(audioData, fileName, volume);
    this.pos = pos;
    this.baseVolume = volume;
    // Kept so that createNewInstance can rebuild the sound from the same in-memory data.
    this.storedFileName = fileName;
    this.field_18936 = false;
    this.field_5446 = false;
    this.field_5440 = class_1113.class_1114.field_5478;
    updatePosition();
  }

  private void updatePosition() {
    // Adding 0.5 to each coordinate centres the sound, so block (10, 64, -3) plays from (10.5,
    // 64.5, -2.5).
    this.field_5439 = pos.method_10263() + 0.5;
    this.field_5450 = pos.method_10264() + 0.5;
    this.field_5449 = pos.method_10260() + 0.5;
  }

  @Override
  public void method_16896() {
    super.method_16896();
    updatePosition();
    if (client.field_1724 == null) return;
    double dx = client.field_1724.method_23317() - this.field_5439;
    double dy = client.field_1724.method_23318() - this.field_5450;
    double dz = client.field_1724.method_23321() - this.field_5449;
    // From centre (10.5, 64.5, -2.5), a player at (13.5, 64.5, 1.5) is sqrt(9 + 0 + 16) = 5 blocks
    // away.
    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
    float maxDist = TheModernJukeboxClient.areaDistance;
    if (dist > maxDist) {
      this.setVolume(0.0f);
    } else {
      this.setVolume(baseVolume);
    }
  }

  @Override
  protected Mp3StreamingSoundInstance createNewInstance() {
    AreaMp3Sound sound;
    // A held byte array means the sound came from memory; otherwise it is rebuilt from the file
    // path.
    if (audioData != null) {
      sound = new AreaMp3Sound(audioData, storedFileName, pos, method_4781(), TheModernJukeboxClient.areaDistance);
    } else {
      sound = new AreaMp3Sound(file, pos, method_4781(), TheModernJukeboxClient.areaDistance);
    }
    sound.setLooping(true);
    return sound;
  }
}
