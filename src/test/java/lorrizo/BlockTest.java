/*
 * Checks the jukebox block entity in two ways: through launcher commands, for placing and breaking
 * the block, and by direct calls, for reading and writing its saved values. The command test
 * places the block, plays a track near a second player and breaks the block. The value test reads
 * an empty class_2487, then one with out-of-range values, then copies one entity into another.
 */
package lorrizo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import net.minecraft.class_2487;

import org.junit.jupiter.api.Test;

import lorrizo.block.ModernJukeboxBlockEntity;

class BlockTest extends GameTest {
  @Test
  void placeGivesBothSidesTheBlockEntityAndBreakStopsThePlayback() throws IOException {
    audio(TITLE, "tone.mp3");
    open();
    // Near stands 3 blocks from the jukebox, so the break must send Near a stop_track.
    run("join Near 3 64 2");
    assertInstanceOf(ModernJukeboxBlockEntity.class, jukebox());
    // The same position is also checked in the client world, so both sides must hold the entity.
    assertInstanceOf(ModernJukeboxBlockEntity.class, game.client.field_1687.method_8321(POS));
    play("MP3", "Title");
    run("tick 2");
    String out = run("break 0 64 2", "tick 1");
    assertTrue(out.contains("[to Near] the-modern-jukebox-au66zcsv:stop_track"), out);
    // After the break, no client sound is left and the server world has no entity at POS.
    assertTrue(sounds().isEmpty());
    assertEquals(null, game.server.world.method_8321(POS));
  }

  @Test
  void nbtHasDefaultsAndClampsWhatItReads() {
    ModernJukeboxBlockEntity blank = new ModernJukeboxBlockEntity(POS, null);
    // An empty class_2487 leaves each value at its default: volume 1.0, label on, area 24,
    // REPEAT_ALL.
    blank.method_11014(new class_2487());
    assertEquals(1.0f, blank.getVolume());
    assertTrue(blank.isLabelEnabled());
    assertEquals(24.0f, blank.getAreaDistance());
    assertEquals(ModernJukeboxBlockEntity.PlaybackMode.REPEAT_ALL, blank.getPlaybackMode());

    class_2487 nbt = new class_2487();
    nbt.method_10548("Volume", 5.0f);
    nbt.method_10548("AreaDistance", 2.0f);
    nbt.method_10569("PlaybackMode", 9);
    nbt.method_10544("PlaybackStartTick", -4L);
    nbt.method_10556("LabelEnabled", false);
    blank.method_11014(nbt);
    // Each read value is clamped. Volume 5.0 comes back as 2.0, area 2.0 is raised to 8.0, mode 9
    // falls back to REPEAT_ALL and start tick -4 becomes 0.
    assertEquals(2.0f, blank.getVolume());
    assertEquals(8.0f, blank.getAreaDistance());
    assertEquals(ModernJukeboxBlockEntity.PlaybackMode.REPEAT_ALL, blank.getPlaybackMode());
    assertEquals(0L, blank.getPlaybackStartTick());
    assertFalse(blank.isLabelEnabled());

    // The setter clamps as well: 100 is stored as 64, as the copy made through method_16887 shows.
    blank.setAreaDistance(100.0f);
    blank.setPlaybackMode(ModernJukeboxBlockEntity.PlaybackMode.SHUFFLE);
    blank.setTrack("MP3/a.mp3");
    ModernJukeboxBlockEntity copy = new ModernJukeboxBlockEntity(POS, null);
    copy.method_11014(blank.method_16887());
    assertEquals(64.0f, copy.getAreaDistance());
    assertEquals(ModernJukeboxBlockEntity.PlaybackMode.SHUFFLE, copy.getPlaybackMode());
    assertEquals("MP3/a.mp3", copy.getTrack());
  }
}
