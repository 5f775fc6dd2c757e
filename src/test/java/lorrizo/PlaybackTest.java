/*
 * Covers playback from end to end. In singleplayer, the host plays the local file while players
 * within the area distance get the audio streamed to them. The other tests cover an ogg track,
 * pause and resume, stop, the count of active jukeboxes and multiplayer, where the client plays
 * bytes it received. Byte counts rise by 8820 a tick, the rate of 44100 Hz stereo 16-bit audio at
 * 20 ticks a second.
 */
package lorrizo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import net.minecraft.class_1113;

import org.junit.jupiter.api.Test;

import lorrizo.sound.AreaMp3Sound;
import lorrizo.sound.AudioAnalyzer;
import lorrizo.sound.Mp3StreamingSoundInstance;

class PlaybackTest extends GameTest {
  @Test
  void singleplayerPlaysTheLocalFileOnceAndStreamsToPlayersWithinTheAreaDistance() throws IOException {
    audio(TITLE, "tone.mp3");
    open();
    // Near at 23 blocks and Edge at 24 sit either side of the default area distance of 24. The
    // five ticks make playback start at tick 5.
    run("join Near 23 64 2", "join Edge 24 64 2", "tick 5");
    play("MP3", "Title");
    class_1113 local = sounds().get(0);
    // The host plays straight from the file, so its AreaMp3Sound holds no audio data in memory.
    assertTrue(local instanceof AreaMp3Sound && ((Mp3StreamingSoundInstance) local).getAudioData() == null);

    String out = run("tick 2");
    assertTrue(out.contains("[to Near] the-modern-jukebox-au66zcsv:audio_begin") && out.contains("[to Near] the-modern-jukebox-au66zcsv:audio_chunk"), out);
    assertFalse(out.contains("[to Edge] the-modern-jukebox-au66zcsv:audio"), out);
    // Streaming to Near does not add a second local sound.
    assertEquals(1, sounds().size());
    assertSame(local, sounds().get(0));
    // Two ticks at 8820 bytes each give 17640.
    assertEquals(17640, game.client.method_1483().bytesPlayed(local));
    assertTrue(screen().contains("\"Now Playing: Title\""));

    assertEquals(TITLE, jukebox().getTrack());
    assertTrue(jukebox().isPlaying());
    assertEquals(5L, jukebox().getPlaybackStartTick());
    // 21 ticks matches the duration that readDurationTicks gives for tone.mp3.
    assertEquals(21L, jukebox().getTrackDurationTicks());
  }

  @Test
  void oggTrackPlays() throws IOException {
    audio("MP3/Other.ogg", "tone.ogg");
    open();
    play("MP3", "Other");
    run("tick 3");
    String sounds = run("sounds");
    // Three ticks give 26460 bytes. An ogg in Area mode uses NONE attenuation at (0.5, 64.5, 2.5)
    // for the block at (0, 64, 2).
    assertTrue(sounds.contains("AreaMp3Sound Other.ogg NONE (0.5, 64.5, 2.5) volume 1.00 bytes 26460 44100Hz 2ch"), sounds);
  }

  @Test
  void pauseGivesSilenceAndResumeGoesOn() throws IOException {
    audio(TITLE, "tone.mp3");
    open();
    play("MP3", "Title");
    run("tick 2", "click Pause");
    class_1113 sound = sounds().get(0);
    float playing = AudioAnalyzer.getOverallEnergy();
    assertTrue(playing > 0.1f);
    run("tick 3");
    assertTrue(screen().contains("\"▶ Resume\""));
    // While paused, the energy decays by 0.9 each tick, so three ticks leave playing × 0.9³. After
    // Resume the same sound instance goes on.
    assertEquals(playing * 0.9f * 0.9f * 0.9f, AudioAnalyzer.getOverallEnergy(), 1e-4);
    run("click Resume", "tick 1");
    assertTrue(AudioAnalyzer.getOverallEnergy() > 0.1f);
    assertTrue(screen().contains("\"⏸ Pause\""));
    assertEquals(List.of(sound), sounds());
  }

  @Test
  void stopEndsTheSoundAndClearsTheJukebox() throws IOException {
    audio(TITLE, "tone.mp3");
    open();
    run("join Near 20 64 2");
    play("MP3", "Title");
    run("tick 2");
    // STOP removes the sound at once. The chat lines and Near's stop_track come on the next tick.
    String out = run("click STOP");
    assertTrue(sounds().isEmpty());
    out = run("tick 1");
    assertTrue(out.contains("[Player] ■ Jukebox Stopped") && out.contains("[Near] ■ Jukebox Stopped"), out);
    assertTrue(out.contains("[to Near] the-modern-jukebox-au66zcsv:stop_track"), out);
    assertEquals("", jukebox().getTrack());
    assertFalse(jukebox().isPlaying());
    assertNull(TheModernJukeboxClient.MediaPlaybackController.getCurrentTrackName(POS));
  }

  @Test
  void activeJukeboxesInRangeCountsThePlayingOnes() throws IOException {
    audio(TITLE, "tone.mp3");
    open();
    play("MP3", "Title");
    // A second jukebox stands at z 40. From z 38.5 only that one counts as in range; from z 20.5
    // both do. Pausing lowers the count without a tick.
    run("place 0 64 40", "move Player 0.5 64 38.5", "use 0 64 40");
    play("MP3", "Title");
    run("tick 1");
    assertTrue(screen().contains("\"Current Active Jukeboxes In Range: 1\""));
    run("move Player 0.5 64 20.5", "tick 1");
    assertTrue(screen().contains("\"Current Active Jukeboxes In Range: 2\""));
    run("click Pause");
    assertTrue(screen().contains("\"Current Active Jukeboxes In Range: 1\""));
  }

  @Test
  void multiplayerListsTheServersTracksAndPlaysTheReceivedBytes() throws IOException {
    audio(TITLE, "tone.mp3");
    start("--multiplayer");
    run("place 0 64 2", "use 0 64 2");
    // The multiplayer client lists no tracks at first. After 40 ticks Title can be clicked.
    assertTrue(screen().contains("\"Tracks: 0\""));
    run("tick 40");
    play("MP3", "Title");
    // Nothing plays until the bytes arrive on the next tick. The received data is 4180 bytes long
    // and one tick plays 8820.
    assertTrue(sounds().isEmpty());
    run("tick 1");
    Mp3StreamingSoundInstance sound = (Mp3StreamingSoundInstance) sounds().get(0);
    assertEquals(4180, sound.getAudioData().length);
    assertEquals(8820, game.client.method_1483().bytesPlayed(sound));
    assertTrue(screen().contains("\"Now Playing: Title\""));
  }
}
