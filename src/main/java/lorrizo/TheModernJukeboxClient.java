/*
 * Runs the jukebox on the client: it registers the block entity renderer and the receivers for the
 * server's packets, and plays at most one streamed MP3 sound per jukebox position. Each receiver
 * reads its fields on the network thread, then does its work inside client.execute on the client
 * thread. There it updates the position-keyed maps and forwards settings to an open
 * ModernJukeboxScreen. Audio comes as a begin packet followed by chunks gathered by
 * AudioTransferManager. A transfer returned by addChunk goes to MediaPlaybackController.play,
 * which picks a carry or area sound from the stored mode and distance.
 */
package lorrizo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1113;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_5616;

import lorrizo.block.ModernJukeboxBlockEntity;
import lorrizo.render.ModernJukeboxBlockEntityRenderer;
import lorrizo.screen.ModernJukeboxScreen;
import lorrizo.sound.AreaMp3Sound;
import lorrizo.sound.AudioTransferManager;
import lorrizo.sound.CarryMp3Sound;
import lorrizo.sound.Mp3StreamingSoundInstance;

@Environment(EnvType.CLIENT)
public class TheModernJukeboxClient implements ClientModInitializer {
	/**
	 * Range for area sounds per position, filled from begin and distance packets; a position
	 * without an entry uses areaDistance.
	 */
	public static final Map<class_2338, Float> AREA_DISTANCE = new HashMap<>();
	/**
	 * Carry flag per position; isCarryMode reads a missing entry as false, so area playback is the
	 * default.
	 */
	public static final Map<class_2338, Boolean> CARRY_MODE = new HashMap<>();
	/**
	 * An entry outlives a sound that ends by itself until stop runs, so
	 * MediaPlaybackController.get also asks the sound manager.
	 */
	public static final Map<class_2338, class_1113> ACTIVE = new HashMap<>();
	public static final Set<class_2338> VIBRATING = new HashSet<>();
	public static float areaDistance = 24.0f;

	private static List<String> serverTracks = List.of();
	/**
	 * Volume for tracks started from a local file; streamed tracks use the volume the server
	 * sends.
	 */
	private static float volume = 1.0f;

	public static boolean isSinglePlayer() {
		return class_310.method_1551().method_1542();
	}

	public static boolean isCarryMode(class_2338 pos) {
		return CARRY_MODE.getOrDefault(pos, false);
	}

	// Singleplayer scans the local folder; multiplayer shows the server's last list
	public static List<String> getTrackList() {
		return isSinglePlayer() ? TheModernJukebox.scanTracks() : serverTracks;
	}

	public static void requestTrackListFromServer() {
		// The reply comes later as a track-list packet; until it is handled, getTrackList returns
		// the previous list.
		ClientPlayNetworking.send(TheModernJukebox.REQUEST_TRACKS_PACKET, PacketByteBufs.create());
	}

	public static float getVolume() {
		return volume;
	}

	public static void setVolume(float newVolume) {
		volume = newVolume;
	}

	// Called by the block, so that server-loaded code names no Screen
	public static void openScreen(class_2338 pos) {
		class_310.method_1551().method_1507(new ModernJukeboxScreen(pos));
	}

	@Override
	public void onInitializeClient() {
		class_5616.method_32144(TheModernJukebox.MODERN_JUKEBOX_BLOCK_ENTITY_TYPE, ModernJukeboxBlockEntityRenderer::new);

		ClientPlayNetworking.registerGlobalReceiver(TheModernJukebox.SYNC_TRACKS_PACKET, (client, handler, buf, responseSender) -> {
			// A VarInt count, then that many strings of at most 512 characters, in the order the
			// server writes them.
			int count = buf.method_10816();
			List<String> tracks = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				tracks.add(buf.method_10800(512));
			}
			// The list is built on the network thread and swapped in whole on the client thread.
			client.execute(() -> serverTracks = tracks);
		});

		ClientPlayNetworking.registerGlobalReceiver(TheModernJukebox.AUDIO_BEGIN_PACKET, (client, handler, buf, responseSender) -> {
			// Fields are read in the server's order before client.execute; the HashMaps are
			// changed inside it, on the client thread, since HashMap is not synchronized.
			UUID transferId = buf.method_10790();
			String fileName = buf.method_10800(512);
			class_2338 pos = buf.method_10811();
			float trackVolume = buf.readFloat();
			float distance = buf.readFloat();
			boolean carryMode = buf.readBoolean();
			long startTick = buf.readLong();
			long durationTicks = buf.readLong();
			int totalSize = buf.method_10816();
			int chunkCount = buf.method_10816();
			client.execute(() -> {
				// Stored before the transfer begins, so play later builds the sound with this mode
				// and range.
				AREA_DISTANCE.put(pos, distance);
				CARRY_MODE.put(pos, carryMode);
				AudioTransferManager.beginTransfer(transferId, fileName, pos, trackVolume, distance, carryMode, startTick, durationTicks, totalSize, chunkCount);
			});
		});

		ClientPlayNetworking.registerGlobalReceiver(TheModernJukebox.AUDIO_CHUNK_PACKET, (client, handler, buf, responseSender) -> {
			UUID transferId = buf.method_10790();
			int index = buf.method_10816();
			byte[] chunk = buf.method_10795();
			client.execute(() -> {
				AudioTransferManager.PendingTransfer transfer = AudioTransferManager.addChunk(transferId, index, chunk);
				// A null result ends handling. DIRECT's entry is removed on every pass, matched or
				// not: after play(pos, file, "a.mp3"), the first returned "a.mp3" transfer is
				// skipped while that sound still plays, and a later one restarts the track.
				if (transfer == null) return;
				// The server's copy of a track this client started itself (singleplayer) is not played twice
				if (transfer.fileName.equals(MediaPlaybackController.DIRECT.remove(transfer.pos))
					&& transfer.fileName.equals(MediaPlaybackController.getCurrentTrackName(transfer.pos))) return;
				MediaPlaybackController.play(transfer.pos, transfer.data, transfer.fileName, transfer.volume);
			});
		});

		ClientPlayNetworking.registerGlobalReceiver(TheModernJukebox.STOP_TRACK_PACKET, (client, handler, buf, responseSender) -> {
			class_2338 pos = buf.method_10811();
			client.execute(() -> MediaPlaybackController.stop(pos));
		});

		ClientPlayNetworking.registerGlobalReceiver(TheModernJukebox.SYNC_MODE_PACKET, (client, handler, buf, responseSender) -> {
			class_2338 pos = buf.method_10811();
			boolean carryMode = buf.readBoolean();
			client.execute(() -> {
				// Kept even with no screen open, so sounds started later at this position use the
				// new mode.
				CARRY_MODE.put(pos, carryMode);
				if (client.field_1755 instanceof ModernJukeboxScreen screen) screen.applyModeSync(pos, carryMode);
			});
		});

		ClientPlayNetworking.registerGlobalReceiver(TheModernJukebox.SYNC_VOLUME_PACKET, (client, handler, buf, responseSender) -> {
			class_2338 pos = buf.method_10811();
			float newVolume = buf.readFloat();
			client.execute(() -> {
				// Volume and label syncs reach only an open jukebox screen; otherwise they are
				// dropped, and the client-wide volume stays as it was.
				if (client.field_1755 instanceof ModernJukeboxScreen screen) screen.applyVolumeSync(pos, newVolume);
			});
		});

		ClientPlayNetworking.registerGlobalReceiver(TheModernJukebox.SYNC_LABEL_PACKET, (client, handler, buf, responseSender) -> {
			class_2338 pos = buf.method_10811();
			boolean enabled = buf.readBoolean();
			client.execute(() -> {
				if (client.field_1755 instanceof ModernJukeboxScreen screen) screen.applyLabelSync(pos, enabled);
			});
		});

		ClientPlayNetworking.registerGlobalReceiver(TheModernJukebox.SYNC_DISTANCE_PACKET, (client, handler, buf, responseSender) -> {
			class_2338 pos = buf.method_10811();
			float distance = buf.readFloat();
			client.execute(() -> {
				AREA_DISTANCE.put(pos, distance);
				if (client.field_1755 instanceof ModernJukeboxScreen screen) screen.applyDistanceSync(pos, distance);
			});
		});

		ClientPlayNetworking.registerGlobalReceiver(TheModernJukebox.SYNC_LOOP_PACKET, (client, handler, buf, responseSender) -> {
			class_2338 pos = buf.method_10811();
			ModernJukeboxBlockEntity.PlaybackMode mode = ModernJukeboxBlockEntity.PlaybackMode.byId(buf.method_10816());
			client.execute(() -> {
				MediaPlaybackController.setPlaybackMode(pos, mode);
				if (client.field_1755 instanceof ModernJukeboxScreen screen) screen.applyPlaybackModeSync(pos, mode);
			});
		});
	}

	// Plays one track per jukebox on this client; the server decides what comes next
	@Environment(EnvType.CLIENT)
	public static class MediaPlaybackController {
		private static final Map<class_2338, String> TRACKS = new HashMap<>();
		/**
		 * Track name started from a local file, per position; the chunk handler removes and
		 * compares it to skip the server's copy.
		 */
		private static final Map<class_2338, String> DIRECT = new HashMap<>();
		private static final Map<class_2338, List<String>> PLAYLISTS = new HashMap<>();
		private static final Map<class_2338, ModernJukeboxBlockEntity.PlaybackMode> MODES = new HashMap<>();

		public static void play(class_2338 pos, Path file, String track) {
			float playVolume = Math.max(0.0f, Math.min(1.0f, volume));
			start(pos, isCarryMode(pos) ? new CarryMp3Sound(file, playVolume)
				: new AreaMp3Sound(file, pos, playVolume, AREA_DISTANCE.getOrDefault(pos, areaDistance)), track);
			// Set after start, because start calls stop, which clears DIRECT; set before, the mark
			// would be lost.
			DIRECT.put(pos, track);
		}

		public static void play(class_2338 pos, byte[] audioData, String track, float trackVolume) {
			// Clamped to 0..1, e.g. 1.3 plays at 1.0 and -0.5 at 0.0; this path sets no DIRECT
			// mark.
			float playVolume = Math.max(0.0f, Math.min(1.0f, trackVolume));
			start(pos, isCarryMode(pos) ? new CarryMp3Sound(audioData, track, playVolume)
				: new AreaMp3Sound(audioData, track, pos, playVolume, AREA_DISTANCE.getOrDefault(pos, areaDistance)), track);
		}

		private static void start(class_2338 pos, Mp3StreamingSoundInstance sound, String track) {
			// Stopping first keeps one sound per position and clears its old marks before the new
			// ones are set.
			stop(pos);
			ACTIVE.put(pos, sound);
			VIBRATING.add(pos);
			TRACKS.put(pos, track);
			class_310.method_1551().method_1483().method_4873(sound);
		}

		public static void stop(class_2338 pos) {
			class_1113 sound = ACTIVE.remove(pos);
			VIBRATING.remove(pos);
			TRACKS.remove(pos);
			DIRECT.remove(pos);
			// An unknown position removes nothing and calls neither stopPlayback nor the sound
			// manager.
			if (sound instanceof Mp3StreamingSoundInstance streaming) streaming.stopPlayback();
			if (sound != null) class_310.method_1551().method_1483().method_4870(sound);
		}

		// A sound the sound manager no longer plays counts as gone
		public static Mp3StreamingSoundInstance get(class_2338 pos) {
			class_1113 sound = ACTIVE.get(pos);
			if (sound instanceof Mp3StreamingSoundInstance streaming && class_310.method_1551().method_1483().method_4877(sound)) {
				return streaming;
			}
			return null;
		}

		public static boolean isPlaying(class_2338 pos) {
			Mp3StreamingSoundInstance sound = get(pos);
			// A paused sound counts as not playing; with no live sound, isPlaying and isPaused are
			// both false.
			return sound != null && !sound.isPaused();
		}

		public static boolean isPaused(class_2338 pos) {
			Mp3StreamingSoundInstance sound = get(pos);
			return sound != null && sound.isPaused();
		}

		public static void togglePause(class_2338 pos) {
			Mp3StreamingSoundInstance sound = get(pos);
			if (sound != null) sound.togglePause();
		}

		public static void setPlaylist(class_2338 pos, List<String> playlist, String track) {
			// Stores an unmodifiable copy, so later edits to the caller's list do not show;
			// List.copyOf throws on a null element.
			PLAYLISTS.put(pos, List.copyOf(playlist));
		}

		public static String getCurrentTrackName(class_2338 pos) {
			// Null once the sound has ended, though TRACKS keeps the name until stop.
			return get(pos) != null ? TRACKS.get(pos) : null;
		}

		public static void setPlaybackMode(class_2338 pos, ModernJukeboxBlockEntity.PlaybackMode mode) {
			MODES.put(pos, mode);
		}

		public static ModernJukeboxBlockEntity.PlaybackMode getPlaybackMode(class_2338 pos) {
			return MODES.getOrDefault(pos, ModernJukeboxBlockEntity.PlaybackMode.REPEAT_ALL);
		}

		// Shown at once; the server's sync_loop then sets it
		public static void toggleLoop(class_2338 pos) {
			setPlaybackMode(pos, getPlaybackMode(pos).next());
		}

		public static List<class_2338> getActivePositions() {
			// Both build a new list per call and skip positions whose sound ended without stop.
			return ACTIVE.keySet().stream().filter(pos -> get(pos) != null).toList();
		}

		public static List<Mp3StreamingSoundInstance> getActiveInstances() {
			return ACTIVE.keySet().stream().map(MediaPlaybackController::get).filter(sound -> sound != null).toList();
		}
	}
}
