/*
 * Runs the server side of a jukebox block that plays audio files kept in the mod's config folder.
 * It keeps a JSON config file in step with a set of defaults, scans the config folder for .mp3 and
 * .ogg files, and answers client packets that pick, stop, loop, or change volume, range, label and
 * carry mode for a jukebox at a given position. Playing a track reads the whole file, records a
 * session keyed by world and position, and streams the bytes in chunks to each player who should
 * hear it. A tick handler ends sessions whose duration has passed and starts the next track
 * according to the jukebox's playback mode.
 */
package lorrizo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lorrizo.block.ModernJukeboxBlock;
import lorrizo.block.ModernJukeboxBlockEntity;
import lorrizo.item.TheModernJukeboxItem;

/**
 * Registers the content and packet handlers in onInitialize, and holds the static playback
 * sessions that the packet handlers fill and the tick handler drains, all on the server thread.
 */
public class TheModernJukebox implements ModInitializer {
	public static final String MOD_ID = "the-modern-jukebox-au66zcsv";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	public static final class_2960 PLAY_TRACK_PACKET = new class_2960(MOD_ID, "play_track");
	public static final class_2960 SYNC_PLAY_PACKET = new class_2960(MOD_ID, "sync_play");
	public static final class_2960 STOP_TRACK_PACKET = new class_2960(MOD_ID, "stop_track");
	public static final class_2960 TOGGLE_MODE_PACKET = new class_2960(MOD_ID, "toggle_mode");
	public static final class_2960 SYNC_MODE_PACKET = new class_2960(MOD_ID, "sync_mode");
	public static final class_2960 ADJUST_VOLUME_PACKET = new class_2960(MOD_ID, "adjust_volume");
	public static final class_2960 SYNC_VOLUME_PACKET = new class_2960(MOD_ID, "sync_volume");
	public static final class_2960 TOGGLE_LABEL_PACKET = new class_2960(MOD_ID, "toggle_label");
	public static final class_2960 SYNC_LABEL_PACKET = new class_2960(MOD_ID, "sync_label");
	public static final class_2960 ADJUST_DISTANCE_PACKET = new class_2960(MOD_ID, "adjust_distance");
	public static final class_2960 SYNC_DISTANCE_PACKET = new class_2960(MOD_ID, "sync_distance");
	public static final class_2960 REQUEST_TRACKS_PACKET = new class_2960(MOD_ID, "request_tracks");
	public static final class_2960 SYNC_TRACKS_PACKET = new class_2960(MOD_ID, "sync_tracks");
	public static final class_2960 AUDIO_BEGIN_PACKET = new class_2960(MOD_ID, "audio_begin");
	public static final class_2960 AUDIO_CHUNK_PACKET = new class_2960(MOD_ID, "audio_chunk");
	public static final class_2960 TOGGLE_LOOP_PACKET = new class_2960(MOD_ID, "toggle_loop");
	public static final class_2960 SYNC_LOOP_PACKET = new class_2960(MOD_ID, "sync_loop");

	/**
	 * Bytes carried by each audio chunk packet; for example, a 65,000-byte file is sent as chunks
	 * of 30,000, 30,000 and 5,000 bytes.
	 */
	public static final int AUDIO_CHUNK_SIZE = 30_000;
	/**
	 * Default upper bound for a streamed file: 64 × 1024 × 1024 = 67,108,864 bytes; the limit
	 * actually applied is the "maxStreamFileBytes" value read from the config.
	 */
	private static final long MAX_STREAM_FILE_BYTES = 64L * 1024L * 1024L;
	/**
	 * One entry per jukebox, keyed by world and position, so starting a track on a jukebox
	 * replaces its earlier session; tickServerPlayback removes entries whose duration has run out.
	 */
	private static final Map<PlaybackKey, ServerPlaybackSession> SERVER_PLAYBACK = new HashMap<>();

	public static final String CONFIG_FOLDER_NAME = "The Modern Jukebox";
	public static final String AUDIO_FOLDER_NAME = "MP3";

	private static final Gson CONFIG_GSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * Keys that normalizeConfig strips from any loaded or saved config, so they never survive a
	 * rewrite.
	 */
	private static final String[] DEPRECATED_UPDATE_CONFIG_KEYS = {
		"updateChecksEnabled",
		"updatePageUrl",
		"latestKnownVersion",
		"notifyPlayersAboutUpdates",
		"autoStopDedicatedServerForUpdate",
		"restartCountdownSeconds",
		"updateCheckIntervalMinutes"
	};

	public static Path getModernJukeboxConfigFolder() {
		return FabricLoader.getInstance().getConfigDir().resolve(CONFIG_FOLDER_NAME);
	}

	public static Path getMp3Folder() {
		return getModernJukeboxConfigFolder().resolve(AUDIO_FOLDER_NAME);
	}

	public static Path getConfigFile() {
		return getModernJukeboxConfigFolder().resolve("the_modern_jukebox.json");
	}

	/**
	 * Makes sure the config file exists first (its result is ignored), then creates the MP3
	 * folder; returns false only when the folder cannot be made or is not a directory afterwards.
	 */
	public static boolean ensureMp3Folder() {
		ensureConfigFile();
		Path mp3Dir = getMp3Folder();
		try {
			Files.createDirectories(mp3Dir);
			return Files.isDirectory(mp3Dir);
		} catch (IOException e) {
			LOGGER.warn("Unable to create Modern Jukebox MP3s folder at {}", mp3Dir, e);
			return false;
		}
	}

	/**
	 * On first run builds the defaults, overlays values from the old properties file, normalizes,
	 * and writes; otherwise rewrites the existing file only when normalizeConfig reports a change,
	 * so an up-to-date file is left untouched.
	 */
	public static boolean ensureConfigFile() {
		Path configDir = getModernJukeboxConfigFolder();
		Path configFile = getConfigFile();

		try {
			Files.createDirectories(configDir);
			if (!Files.exists(configFile)) {
				JsonObject config = defaultConfigJson();
				migrateLegacyProperties(config);
				normalizeConfig(config);
				writeConfigJson(configFile, config);
			} else {
				// readConfigJson itself replaces unparsable or non-object content with defaults,
				// so this branch always gets a JsonObject or an IOException.
				JsonObject existing = readConfigJson(configFile);
				if (normalizeConfig(existing)) {
					writeConfigJson(configFile, existing);
				}
			}
			return Files.isRegularFile(configFile);
		} catch (IOException e) {
			LOGGER.warn("Unable to create Modern Jukebox config file at {}", configFile, e);
			return false;
		}
	}

	public static boolean mp3FolderExists() {
		return Files.isDirectory(getModernJukeboxConfigFolder());
	}

	/**
	 * Synchronized with saveConfigJson so reads and rewrites of the shared file do not interleave;
	 * if reading fails with an IOException, the defaults are written back and returned so callers
	 * always get a usable object.
	 */
	public static synchronized JsonObject loadConfigJson() {
		ensureConfigFile();
		Path configFile = getConfigFile();

		try {
			JsonObject config = readConfigJson(configFile);
			if (normalizeConfig(config)) {
				writeConfigJson(configFile, config);
			}
			return config;
		} catch (IOException e) {
			LOGGER.warn("Unable to read Modern Jukebox JSON config at {}", configFile, e);
			JsonObject fallback = defaultConfigJson();
			try {
				writeConfigJson(configFile, fallback);
			} catch (IOException writeError) {
				LOGGER.warn("Unable to rewrite Modern Jukebox JSON config at {}", configFile, writeError);
			}
			return fallback;
		}
	}

	/**
	 * A null argument saves the defaults; otherwise the caller's object is normalized in place
	 * before writing, so it gains any missing default keys.
	 */
	public static synchronized void saveConfigJson(JsonObject config) {
		ensureConfigFile();
		JsonObject toSave = config == null ? defaultConfigJson() : config;
		normalizeConfig(toSave);
		Path configFile = getConfigFile();
		try {
			writeConfigJson(configFile, toSave);
		} catch (IOException e) {
			LOGGER.warn("Unable to save Modern Jukebox JSON config at {}", configFile, e);
		}
	}

	/**
	 * Built fresh on each call, so callers can change or add the returned object into another
	 * without altering later defaults.
	 */
	private static JsonObject defaultConfigJson() {
		JsonObject config = new JsonObject();
		config.addProperty("audioFolder", AUDIO_FOLDER_NAME);
		config.addProperty("serverStreamsAudio", true);
		config.addProperty("singleplayerScansConfigAudio", true);
		config.addProperty("autoScanTicks", 20);
		config.addProperty("maxStreamFileBytes", MAX_STREAM_FILE_BYTES);
		config.addProperty("notes", "Audio files are server-owned in multiplayer. In singleplayer, place .mp3 or .ogg files in config/The Modern Jukebox/MP3 or any subfolder.");
		return config;
	}

	/**
	 * Adds only absent keys and keeps existing values, even ones of a different JSON type; returns
	 * true if any key was added.
	 */
	private static boolean mergeMissingDefaults(JsonObject config) {
		boolean changed = false;
		JsonObject defaults = defaultConfigJson();
		for (String key : defaults.keySet()) {
			if (!config.has(key)) {
				config.add(key, defaults.get(key));
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Returns true when anything changed, which is how callers decide whether to rewrite the file:
	 * missing defaults added, deprecated keys removed, or a notes value mentioning "update
	 * reminder" (case-insensitive) reset to the default text.
	 */
	private static boolean normalizeConfig(JsonObject config) {
		boolean changed = mergeMissingDefaults(config);
		for (String key : DEPRECATED_UPDATE_CONFIG_KEYS) {
			if (config.has(key)) {
				config.remove(key);
				changed = true;
			}
		}
		// The primitive check keeps getAsString from failing when "notes" holds an object or
		// array.
		if (config.has("notes") && config.get("notes").isJsonPrimitive()) {
			String notes = config.get("notes").getAsString();
			if (notes.toLowerCase().contains("update reminder")) {
				config.add("notes", defaultConfigJson().get("notes"));
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Empty, malformed or non-object content is logged and replaced on disk by the defaults, which
	 * are returned; an IOException from opening the file is not caught here and reaches the
	 * caller.
	 */
	private static JsonObject readConfigJson(Path configFile) throws IOException {
		try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
			JsonElement element = JsonParser.parseReader(reader);
			if (element != null && element.isJsonObject()) {
				return element.getAsJsonObject();
			}
		} catch (RuntimeException parseError) {
			LOGGER.warn("Modern Jukebox config was not valid JSON; defaults will be restored at {}", configFile, parseError);
		}
		JsonObject defaults = defaultConfigJson();
		writeConfigJson(configFile, defaults);
		return defaults;
	}

	/**
	 * Creates the parent folder first so writing works even if the config folder was removed; the
	 * output is pretty-printed UTF-8 JSON.
	 */
	private static void writeConfigJson(Path configFile, JsonObject config) throws IOException {
		Files.createDirectories(configFile.getParent());
		try (Writer writer = Files.newBufferedWriter(configFile, StandardCharsets.UTF_8)) {
			CONFIG_GSON.toJson(config, writer);
		}
	}

	/**
	 * Called only when no JSON config exists yet; copies every key from the old properties file
	 * over the defaults so old settings win, and deprecated keys among them are then dropped by
	 * normalizeConfig.
	 */
	private static void migrateLegacyProperties(JsonObject config) {
		Path legacyFile = getModernJukeboxConfigFolder().resolve("the-modern-jukebox.properties");
		if (!Files.isRegularFile(legacyFile)) {
			return;
		}
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(legacyFile, StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException e) {
			LOGGER.warn("Unable to read legacy Modern Jukebox properties config at {}", legacyFile, e);
			return;
		}
		for (String key : properties.stringPropertyNames()) {
			String value = properties.getProperty(key);
			if (value == null) {
				continue;
			}
			// Values are typed by content: "TRUE" or "false" become booleans, "20" becomes the
			// number 20, and anything else such as "abc" stays a string.
			if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
				config.addProperty(key, Boolean.parseBoolean(value));
			} else {
				try {
					config.addProperty(key, Long.parseLong(value));
				} catch (NumberFormatException ignored) {
					config.addProperty(key, value);
				}
			}
		}
	}

	/**
	 * Matches on the extension only, ignoring case, so "Song.MP3" and "a.Ogg" are accepted; a null
	 * path or one with no file name is rejected.
	 */
	public static boolean isSupportedAudioFile(Path path) {
		if (path == null || path.getFileName() == null) {
			return false;
		}
		String name = path.getFileName().toString().toLowerCase();
		return name.endsWith(".mp3") || name.endsWith(".ogg");
	}

	/**
	 * Returns paths relative to the config folder with forward slashes, so a file in the MP3
	 * folder appears as "MP3/song.mp3" on every platform; these strings are the track ids that
	 * clients send back and that are compared exactly.
	 */
	public static List<String> scanTracks() {
		Path configDir = getModernJukeboxConfigFolder();
		if (!ensureMp3Folder()) {
			return List.of();
		}

		// The walk covers the whole config folder and its subfolders. Sorting uses the file name
		// alone, ignoring case and folder, so "MP3/z/a.mp3" comes before "MP3/a/b.mp3". Any
		// exception, including ones raised while the stream is iterated, yields an empty list.
		try (Stream<Path> stream = Files.walk(configDir)) {
			return stream
				.filter(Files::isRegularFile)
				.filter(TheModernJukebox::isSupportedAudioFile)
				.sorted((first, second) -> first.getFileName().toString().compareToIgnoreCase(second.getFileName().toString()))
				.map(path -> configDir.relativize(path).toString().replace("\\", "/"))
				.toList();
		} catch (Exception e) {
			LOGGER.warn("Unable to scan Modern Jukebox config folder at {}", configDir, e);
			return List.of();
		}
	}

	/**
	 * Joins the id to the config folder and collapses "." and ".." parts; callers must still check
	 * that the result lies under the config folder, as playTrackOnServer does.
	 */
	public static Path resolveTrackPath(String relativePath) {
		return getModernJukeboxConfigFolder().resolve(relativePath).normalize();
	}

	@Override
	public void onInitialize() {
		LOGGER.info("Initializing The Modern Jukebox Mod!");
		// Only the server environment creates the MP3 folder at startup; other environments create
		// it on demand through scanTracks.
		if (FabricLoader.getInstance().getEnvironmentType() == EnvType.SERVER) {
			ensureMp3Folder();
		}

		class_2960 blockId = new class_2960(MOD_ID, "lorrizo");

		MODERN_JUKEBOX_BLOCK = class_2378.method_10230(
			class_7923.field_41175,
			blockId,
			new ModernJukeboxBlock(
				class_4970.class_2251.method_9637()
					.method_31710(class_3620.field_16014)
					.method_9629(2.0f, 6.0f)
					.method_9626(class_2498.field_11547)
					.method_29292()
			)
		);
		// Built from MODERN_JUKEBOX_BLOCK, so this line depends on the block registration just
		// above having run.
		MODERN_JUKEBOX_BLOCK_ENTITY_TYPE = class_2378.method_10230(
			class_7923.field_41181,
			new class_2960(MOD_ID, "modern_jukebox_be"),
			FabricBlockEntityTypeBuilder.create(ModernJukeboxBlockEntity::new, MODERN_JUKEBOX_BLOCK).build()
		);

		class_2960 itemId = new class_2960(MOD_ID, "lorrizo");
		TheModernJukebox_ITEM = class_2378.method_10230(
			class_7923.field_41178,
			itemId,
			new TheModernJukeboxItem(MODERN_JUKEBOX_BLOCK, new class_1792.class_1793())
		);
		ItemGroupEvents.modifyEntriesEvent(class_7706.field_40197)
			.register(entries -> entries.method_45421(TheModernJukebox_ITEM));

		registerNetworking();

		// Runs after every server tick to end finished sessions and advance to the next track.
		ServerTickEvents.END_SERVER_TICK.register(this::tickServerPlayback);

		// On join, a one-element array holding an id built from MOD_ID is passed to the player's
		// method_7335, scheduled with server.execute so it runs on the server thread.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			class_3222 player = handler.method_32311();
			server.execute(() -> {
				class_2960 recipeId = new class_2960(MOD_ID, "lorrizo");
				player.method_7335(new class_2960[]{recipeId});
			});
		});
	}

	/**
	 * Every handler reads its packet fields on the receiving thread, then does its world and
	 * block-entity work inside server.execute. Each one that takes a position refuses to act
	 * unless the block there is a ModernJukeboxBlock and method_10262 between the sender's
	 * position and it is at most 64. Sync packets go to players in the same world within radius 32
	 * of the block.
	 */
	private void registerNetworking() {
		ServerPlayNetworking.registerGlobalReceiver(REQUEST_TRACKS_PACKET, (server, player, handler, buf, responseSender) -> {
			// Answers with the current scan of the config folder; nothing is checked or cached.
			server.execute(() -> sendTrackList(player));
		});

		ServerPlayNetworking.registerGlobalReceiver(PLAY_TRACK_PACKET, (server, player, handler, buf, responseSender) -> {
			// The fields are read before scheduling, so the scheduled task works with plain values
			// rather than the packet buffer.
			String fileName = buf.method_10800(256);
			class_2338 pos = buf.method_10811();

			server.execute(() -> {
				class_1937 world = player.method_37908();
				if (!(world.method_8320(pos).method_26204() instanceof ModernJukeboxBlock)) return;
				if (player.method_24515().method_10262(pos) > 64) return;

				String lowerFileName = fileName.toLowerCase();
				// Cheap checks first: any ".." and any extension other than .mp3 or .ogg
				// (case-insensitive) reject the request before the folder is scanned.
				if (fileName.contains("..") || !(lowerFileName.endsWith(".mp3") || lowerFileName.endsWith(".ogg"))) return;

				List<String> available = scanTracks();
				// The requested id must match one of the scanned ids exactly, so only files
				// currently under the config folder can be played.
				if (!available.contains(fileName)) return;

				playTrackOnServer(server, player, world, pos, fileName);
			});
		});

		ServerPlayNetworking.registerGlobalReceiver(TOGGLE_MODE_PACKET, (server, player, handler, buf, responseSender) -> {
			class_2338 pos = buf.method_10811();

			server.execute(() -> {
				class_1937 world = player.method_37908();
				if (!(world.method_8320(pos).method_26204() instanceof ModernJukeboxBlock)) return;
				if (player.method_24515().method_10262(pos) > 64) return;

				class_2586 blockEntity = world.method_8321(pos);
				if (blockEntity instanceof ModernJukeboxBlockEntity be) {
					// The mode is read back from the block entity after setting it, so the value
					// sent to clients is what the block entity actually holds.
					be.setCarryMode(!be.isCarryMode());
					boolean newMode = be.isCarryMode();

					// The same buffer is passed to each send in the loop below.
					class_2540 out = PacketByteBufs.create();
					out.method_10807(pos);
					out.writeBoolean(newMode);

					for (class_3222 nearbyPlayer : server.method_3760().method_14571()) {
						if (nearbyPlayer.method_37908() != world) continue;
						if (nearbyPlayer.method_24515().method_19771(pos, 32)) {
							ServerPlayNetworking.send(nearbyPlayer, SYNC_MODE_PACKET, out);
						}
					}

					player.method_7353(class_2561.method_43470("Mode: " + (newMode ? "Carry (follow you)" : "Area (near block)")).method_27692(class_124.field_1075), true);
				}
			});
		});

		ServerPlayNetworking.registerGlobalReceiver(STOP_TRACK_PACKET, (server, player, handler, buf, responseSender) -> {
			class_2338 pos = buf.method_10811();

			server.execute(() -> {
				class_1937 world = player.method_37908();
				if (!(world.method_8320(pos).method_26204() instanceof ModernJukeboxBlock)) return;
				if (player.method_24515().method_10262(pos) > 64) return;

				// Defaults used when no block entity is present: an empty track and a 16-block
				// radius.
				String trackId = "";
				float areaDistance = 16.0f;
				class_2586 blockEntity = world.method_8321(pos);
				if (blockEntity instanceof ModernJukeboxBlockEntity be) {
					trackId = be.getTrack();
					areaDistance = be.getAreaDistance();
					be.setTrack("");
					be.setPlaying(false);
					be.setPlaybackTiming(0L, 0L);
				}
				// Removing the session stops tickServerPlayback from advancing this jukebox to
				// another track.
				SERVER_PLAYBACK.remove(new PlaybackKey(world.method_27983(), pos));

				for (class_3222 nearbyPlayer : server.method_3760().method_14571()) {
					if (nearbyPlayer.method_37908() != world) continue;
					// A player gets the stop if within the larger of 16 and the area distance, or
					// if that player is the sender and the jukebox is in carry mode, so a carrier
					// hears the stop even when far from the block.
					boolean shouldStop = nearbyPlayer.method_24515().method_19771(pos, Math.max(16.0f, areaDistance)) ||
						(player.method_5667().equals(nearbyPlayer.method_5667()) && world.method_8321(pos) instanceof ModernJukeboxBlockEntity be && be.isCarryMode());
					if (!shouldStop) continue;

					class_2540 out = PacketByteBufs.create();
					out.method_10807(pos);
					ServerPlayNetworking.send(nearbyPlayer, STOP_TRACK_PACKET, out);
					nearbyPlayer.method_7353(class_2561.method_43470("■ Jukebox Stopped").method_27692(class_124.field_1061), true);
				}
			});
		});

		ServerPlayNetworking.registerGlobalReceiver(TOGGLE_LOOP_PACKET, (server, player, handler, buf, responseSender) -> {
			class_2338 pos = buf.method_10811();

			server.execute(() -> {
				class_1937 world = player.method_37908();
				if (!(world.method_8320(pos).method_26204() instanceof ModernJukeboxBlock)) return;
				if (player.method_24515().method_10262(pos) > 64) return;

				class_2586 blockEntity = world.method_8321(pos);
				if (blockEntity instanceof ModernJukeboxBlockEntity be) {
					// cyclePlaybackMode both advances and returns the new mode; its numeric id is
					// what clients receive.
					ModernJukeboxBlockEntity.PlaybackMode mode = be.cyclePlaybackMode();

					class_2540 out = PacketByteBufs.create();
					out.method_10807(pos);
					out.method_10804(mode.getId());

					for (class_3222 nearbyPlayer : server.method_3760().method_14571()) {
						if (nearbyPlayer.method_37908() != world) continue;
						if (nearbyPlayer.method_24515().method_19771(pos, 32)) {
							ServerPlayNetworking.send(nearbyPlayer, SYNC_LOOP_PACKET, out);
						}
					}

					player.method_7353(class_2561.method_43470("Playback: " + mode.getDisplayName()).method_27692(class_124.field_1075), true);
				}
			});
		});

		ServerPlayNetworking.registerGlobalReceiver(ADJUST_VOLUME_PACKET, (server, player, handler, buf, responseSender) -> {
			class_2338 pos = buf.method_10811();
			float delta = buf.readFloat();

			server.execute(() -> {
				class_1937 world = player.method_37908();
				if (!(world.method_8320(pos).method_26204() instanceof ModernJukeboxBlock)) return;
				if (player.method_24515().method_10262(pos) > 64) return;

				// Without a block entity the volume is not stored, but clients are still sent 1.0.
				float newVolume = 1.0f;
				class_2586 blockEntity = world.method_8321(pos);
				if (blockEntity instanceof ModernJukeboxBlockEntity be) {
					// The stored volume is clamped to 0 to 2: for example, 1.9 plus a delta of
					// 0.25 gives 2.15, which is stored as 2.0 and shown as "Volume: 200%".
					newVolume = Math.max(0.0f, Math.min(2.0f, be.getVolume() + delta));
					be.setVolume(newVolume);
				}

				class_2540 out = PacketByteBufs.create();
				out.method_10807(pos);
				out.writeFloat(newVolume);

				for (class_3222 nearbyPlayer : server.method_3760().method_14571()) {
					if (nearbyPlayer.method_37908() != world) continue;
					if (nearbyPlayer.method_24515().method_19771(pos, 32)) {
						ServerPlayNetworking.send(nearbyPlayer, SYNC_VOLUME_PACKET, out);
					}
				}

				player.method_7353(class_2561.method_43470("Volume: " + Math.round(newVolume * 100) + "%").method_27692(class_124.field_1075), true);
			});
		});

		ServerPlayNetworking.registerGlobalReceiver(TOGGLE_LABEL_PACKET, (server, player, handler, buf, responseSender) -> {
			class_2338 pos = buf.method_10811();

			server.execute(() -> {
				class_1937 world = player.method_37908();
				if (!(world.method_8320(pos).method_26204() instanceof ModernJukeboxBlock)) return;
				if (player.method_24515().method_10262(pos) > 64) return;

				// Without a block entity nothing is stored and clients are told the label is on.
				boolean newState = true;
				class_2586 blockEntity = world.method_8321(pos);
				if (blockEntity instanceof ModernJukeboxBlockEntity be) {
					newState = !be.isLabelEnabled();
					be.setLabelEnabled(newState);
				}

				class_2540 out = PacketByteBufs.create();
				out.method_10807(pos);
				out.writeBoolean(newState);

				for (class_3222 nearbyPlayer : server.method_3760().method_14571()) {
					if (nearbyPlayer.method_37908() != world) continue;
					if (nearbyPlayer.method_24515().method_19771(pos, 32)) {
						ServerPlayNetworking.send(nearbyPlayer, SYNC_LABEL_PACKET, out);
					}
				}

				player.method_7353(class_2561.method_43470("Label: " + (newState ? "On" : "Off")).method_27692(class_124.field_1075), true);
			});
		});

		ServerPlayNetworking.registerGlobalReceiver(ADJUST_DISTANCE_PACKET, (server, player, handler, buf, responseSender) -> {
			class_2338 pos = buf.method_10811();
			float delta = buf.readFloat();

			server.execute(() -> {
				class_1937 world = player.method_37908();
				if (!(world.method_8320(pos).method_26204() instanceof ModernJukeboxBlock)) return;
				if (player.method_24515().method_10262(pos) > 64) return;

				float newDistance = 24.0f;
				class_2586 blockEntity = world.method_8321(pos);
				if (blockEntity instanceof ModernJukeboxBlockEntity be) {
					// The area distance is clamped to 8 to 64 blocks: 60 plus a delta of 8 becomes
					// 64, and 10 minus 5 becomes 8; without a block entity, 24 is sent.
					newDistance = Math.max(8.0f, Math.min(64.0f, be.getAreaDistance() + delta));
					be.setAreaDistance(newDistance);
				}

				class_2540 out = PacketByteBufs.create();
				out.method_10807(pos);
				out.writeFloat(newDistance);

				for (class_3222 nearbyPlayer : server.method_3760().method_14571()) {
					if (nearbyPlayer.method_37908() != world) continue;
					if (nearbyPlayer.method_24515().method_19771(pos, 32)) {
						ServerPlayNetworking.send(nearbyPlayer, SYNC_DISTANCE_PACKET, out);
					}
				}

				player.method_7353(class_2561.method_43470("Area Distance: " + Math.round(newDistance) + " blocks").method_27692(class_124.field_1075), true);
			});
		});
	}

	/**
	 * Writes the number of tracks and then each relative path with a limit of 512 in the same
	 * order as scanTracks, which the client reader must follow.
	 */
	private static void sendTrackList(class_3222 player) {
		List<String> tracks = scanTracks();
		class_2540 out = PacketByteBufs.create();
		out.method_10804(tracks.size());
		for (String track : tracks) {
			out.method_10788(track, 512);
		}

		ServerPlayNetworking.send(player, SYNC_TRACKS_PACKET, out);
	}

	/**
	 * Shared by the play packet and the auto-advance in tickServerPlayback; fileName must be a
	 * scanned relative id. The requester decides who counts as the carrier in carry mode.
	 */
	private static void playTrackOnServer(
		MinecraftServer server,
		class_3222 requester,
		class_1937 world,
		class_2338 pos,
		String fileName
	) {
		Path audioFile = resolveTrackPath(fileName);
		// Rejects any resolved path that is not under the normalized config folder, as a second
		// guard on top of the scan check.
		if (!audioFile.startsWith(getModernJukeboxConfigFolder().normalize())) return;

		byte[] audioBytes;
		try {
			long size = Files.size(audioFile);
			// The limit is re-read from the config on every play, so edits to the file apply
			// without a restart.
			long maxBytes = loadConfigJson().get("maxStreamFileBytes").getAsLong();
			// Empty files are refused along with oversized ones; the message shows the limit in
			// whole MiB, for example 64 for 67,108,864 bytes.
			if (size <= 0 || size > maxBytes) {
				requester.method_7353(
					class_2561.method_43470("Track too large (max " + maxBytes / (1024L * 1024L) + "MB): " + fileName).method_27692(class_124.field_1061),
					true
				);
				return;
			}
			audioBytes = Files.readAllBytes(audioFile);
		} catch (IOException e) {
			LOGGER.warn("Unable to read Modern Jukebox track {}", audioFile, e);
			return;
		}

		// The world time at this moment becomes the start tick; the block entity, the session and
		// each client all get the same start and duration.
		long durationTicks = AudioMetadataUtil.readDurationTicks(audioFile);
		long startTick = world.method_8510();

		// Defaults used when there is no block entity; the session is still recorded and nearby
		// players still get the audio.
		boolean carryMode = false;
		float volume = 1.0f;
		float areaDistance = 24.0f;
		if (world.method_8321(pos) instanceof ModernJukeboxBlockEntity be) {
			be.setTrack(fileName);
			be.setPlaying(true);
			be.setPlaybackTiming(startTick, durationTicks);
			carryMode = be.isCarryMode();
			// The stored volume may reach 2.0, but what is sent to clients is clamped to 0 to 1.
			volume = Math.max(0.0f, Math.min(1.0f, be.getVolume()));
			areaDistance = be.getAreaDistance();
		}

		SERVER_PLAYBACK.put(
			new PlaybackKey(world.method_27983(), pos),
			new ServerPlaybackSession(world.method_27983(), pos, fileName, startTick, durationTicks)
		);

		for (class_3222 nearbyPlayer : server.method_3760().method_14571()) {
			if (nearbyPlayer.method_37908() != world) continue;

			// A player hears the track if within the larger of 16 and the area distance, or if
			// carry mode is on and the player is the requester; each listener is sent the full
			// file.
			boolean inRange = nearbyPlayer.method_24515().method_19771(pos, Math.max(16.0f, areaDistance));
			boolean isCarrier = carryMode && requester.method_5667().equals(nearbyPlayer.method_5667());
			boolean shouldHear = inRange || isCarrier;
			if (!shouldHear) continue;

			sendAudioToClient(nearbyPlayer, fileName, pos, volume, areaDistance, carryMode, audioBytes, startTick, durationTicks);
		}
	}

	/**
	 * Works in two passes: it first collects keys of finished sessions, then removes and handles
	 * them, since playTrackOnServer puts new entries into SERVER_PLAYBACK and that cannot happen
	 * while the map is being iterated.
	 */
	private void tickServerPlayback(MinecraftServer server) {
		if (SERVER_PLAYBACK.isEmpty()) return;

		List<PlaybackKey> ended = new ArrayList<>();
		for (Map.Entry<PlaybackKey, ServerPlaybackSession> entry : SERVER_PLAYBACK.entrySet()) {
			ServerPlaybackSession session = entry.getValue();
			// A session with no known duration (zero or less) never ends here; it stays until a
			// stop packet or a new track replaces it.
			if (session.durationTicks <= 0) continue;
			class_1937 world = server.method_3847(session.worldKey);
			if (world == null) continue;
			// For example, a session that starts at tick 1000 with 600 ticks ends once the world
			// time reaches 1600.
			if (world.method_8510() - session.startTick >= session.durationTicks) {
				ended.add(entry.getKey());
			}
		}

		for (PlaybackKey key : ended) {
			ServerPlaybackSession session = SERVER_PLAYBACK.remove(key);
			if (session == null) continue;

			class_1937 world = server.method_3847(session.worldKey);
			if (world == null) continue;
			if (!(world.method_8321(session.pos) instanceof ModernJukeboxBlockEntity be)) continue;
			// If the jukebox was stopped or switched to another track in the meantime, the old
			// session is dropped without touching the block.
			if (!be.isPlaying() || !session.track.equals(be.getTrack())) continue;

			// null comes back only when no scanned track shares the folder, for example when the
			// files were deleted; the jukebox is then cleared and a stop is broadcast.
			String nextTrack = getNextTrackInSameFolder(session.track, be.getPlaybackMode());
			if (nextTrack == null) {
				be.setTrack("");
				be.setPlaying(false);
				be.setPlaybackTiming(0L, 0L);
				broadcastStop(server, world, session.pos);
				continue;
			}

			// The next track is attributed to the first player found in the same world
			class_3222 requester = server.method_3760().method_14571().stream()
				.filter(player -> player.method_37908() == world)
				.findFirst()
				.orElse(null);
			if (requester != null) {
				playTrackOnServer(server, requester, world, session.pos, nextTrack);
			} else {
				be.setTrack("");
				be.setPlaying(false);
				be.setPlaybackTiming(0L, 0L);
			}
		}
	}

	/**
	 * Picks from tracks in the same folder, sorted by file name ignoring case. A null mode counts
	 * as REPEAT_ALL. REPEAT_ONE returns the current id even if the file is gone. SHUFFLE picks at
	 * random but never repeats the current track when another exists. Otherwise it takes the next
	 * in order and wraps: in [MP3/a.mp3, MP3/b.mp3] after MP3/b.mp3 it returns MP3/a.mp3.
	 */
	private static String getNextTrackInSameFolder(String currentTrack, ModernJukeboxBlockEntity.PlaybackMode playbackMode) {
		String folder = getFolderOfTrack(currentTrack);
		List<String> folderTracks = new ArrayList<>();
		for (String track : scanTracks()) {
			if (getFolderOfTrack(track).equals(folder)) {
				folderTracks.add(track);
			}
		}
		folderTracks.sort(Comparator.comparing(TheModernJukebox::getFileNameForSort, String.CASE_INSENSITIVE_ORDER));
		if (folderTracks.isEmpty()) {
			return null;
		}

		ModernJukeboxBlockEntity.PlaybackMode mode = playbackMode == null
			? ModernJukeboxBlockEntity.PlaybackMode.REPEAT_ALL
			: playbackMode;
		if (mode == ModernJukeboxBlockEntity.PlaybackMode.REPEAT_ONE) {
			return currentTrack;
		}
		if (mode == ModernJukeboxBlockEntity.PlaybackMode.SHUFFLE) {
			if (folderTracks.size() == 1) {
				return folderTracks.get(0);
			}
			String next;
			// Terminates because the list has at least two distinct ids, so some pick differs from
			// the current one.
			do {
				next = folderTracks.get(ThreadLocalRandom.current().nextInt(folderTracks.size()));
			} while (next.equals(currentTrack));
			return next;
		}

		// A current id missing from the list (index -1) restarts at the first track, as does
		// reaching the end.
		int index = folderTracks.indexOf(currentTrack);
		if (index < 0 || index + 1 >= folderTracks.size()) {
			return folderTracks.get(0);
		}
		return folderTracks.get(index + 1);
	}

	/**
	 * Everything before the last slash or backslash: "MP3/Rock/b.mp3" gives "MP3/Rock", while
	 * "a.mp3", "/a.mp3" and null all give "".
	 */
	private static String getFolderOfTrack(String track) {
		int slash = track == null ? -1 : Math.max(track.lastIndexOf('/'), track.lastIndexOf('\\'));
		return slash <= 0 ? "" : track.substring(0, slash);
	}

	/**
	 * Everything after the last slash or backslash: "MP3/Rock/b.mp3" gives "b.mp3"; a name with no
	 * separator is returned whole, and null gives "".
	 */
	private static String getFileNameForSort(String track) {
		int slash = track == null ? -1 : Math.max(track.lastIndexOf('/'), track.lastIndexOf('\\'));
		return slash < 0 ? (track == null ? "" : track) : track.substring(slash + 1);
	}

	/**
	 * Used when auto-advance finds nothing to play; it reaches players within radius 64, wider
	 * than the 32 used by the sync packets, and sends no chat message.
	 */
	private static void broadcastStop(MinecraftServer server, class_1937 world, class_2338 pos) {
		for (class_3222 nearbyPlayer : server.method_3760().method_14571()) {
			if (nearbyPlayer.method_37908() != world) continue;
			if (!nearbyPlayer.method_24515().method_19771(pos, 64)) continue;
			class_2540 out = PacketByteBufs.create();
			out.method_10807(pos);
			ServerPlayNetworking.send(nearbyPlayer, STOP_TRACK_PACKET, out);
		}
	}

	// Sends a begin packet describing the transfer, then the file in fixed-size chunks
	private static void sendAudioToClient(
		class_3222 player,
		String fileName,
		class_2338 pos,
		float volume,
		float areaDistance,
		boolean carryMode,
		byte[] audioBytes,
		long startTick,
		long durationTicks
	) {
		// A new transfer id per player lets the client match chunks to their begin packet when
		// several transfers overlap.
		UUID transferId = UUID.randomUUID();
		// Ceiling division: 65,000 bytes gives (65,000 + 29,999) / 30,000 = 3 chunks; an empty
		// array gives 0, though playTrackOnServer refuses empty files.
		int chunkCount = (audioBytes.length + AUDIO_CHUNK_SIZE - 1) / AUDIO_CHUNK_SIZE;

		// The order of the begin fields is the format the client must read back: transfer id, file
		// name, position, volume, area distance, carry mode, start tick, duration, total byte
		// count, chunk count.
		class_2540 begin = PacketByteBufs.create();
		begin.method_10797(transferId);
		begin.method_10788(fileName, 512);
		begin.method_10807(pos);
		begin.writeFloat(volume);
		begin.writeFloat(areaDistance);
		begin.writeBoolean(carryMode);
		begin.writeLong(startTick);
		begin.writeLong(durationTicks);
		begin.method_10804(audioBytes.length);
		begin.method_10804(chunkCount);
		ServerPlayNetworking.send(player, AUDIO_BEGIN_PACKET, begin);

		for (int i = 0; i < chunkCount; i++) {
			int start = i * AUDIO_CHUNK_SIZE;
			// Only the last chunk can be shorter: with 65,000 bytes, chunk 2 starts at 60,000 and
			// takes 5,000.
			int length = Math.min(AUDIO_CHUNK_SIZE, audioBytes.length - start);
			byte[] chunk = new byte[length];
			System.arraycopy(audioBytes, start, chunk, 0, length);

			class_2540 chunkBuf = PacketByteBufs.create();
			chunkBuf.method_10797(transferId);
			chunkBuf.method_10804(i);
			chunkBuf.method_10813(chunk);
			ServerPlayNetworking.send(player, AUDIO_CHUNK_PACKET, chunkBuf);
		}
	}

	/**
	 * Identifies a jukebox by world and position; as a record it compares by value, so a freshly
	 * built key finds or removes the same map entry.
	 */
	private record PlaybackKey(class_5321<class_1937> worldKey, class_2338 pos) {
	}

	/**
	 * What the tick handler needs to end a track: where it plays, which track id, and the start
	 * tick and duration taken from the world time and the file.
	 */
	private record ServerPlaybackSession(
		class_5321<class_1937> worldKey,
		class_2338 pos,
		String track,
		long startTick,
		long durationTicks
	) {
	}

	/**
	 * Set once in onInitialize and null until then; the block entity type and the item depend on
	 * this block being registered first.
	 */
	public static class_2248 MODERN_JUKEBOX_BLOCK;
	public static class_2591<ModernJukeboxBlockEntity> MODERN_JUKEBOX_BLOCK_ENTITY_TYPE;
	public static class_1792 TheModernJukebox_ITEM;
}
