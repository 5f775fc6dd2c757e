/*
 * Works out how long .mp3 and .ogg files play, in milliseconds and in 50 ms ticks.
 * readDurationMillis picks a reader by file extension. MP3 length is the sum of each frame's
 * duration. Ogg length is the largest granule position divided by the sample rate taken from the
 * Vorbis identification header. Every failure path, including any exception, gives 0.
 */
package lorrizo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

public final class AudioMetadataUtil {
	private AudioMetadataUtil() {
	}

	/**
	 * Rounds to the nearest tick but never below 1 for a known length: 1234 ms gives 24.68, which
	 * rounds to 25, and 10 ms gives 0.2, which rounds to 0 and is raised to 1.
	 */
	public static long readDurationTicks(Path audioFile) {
		long durationMillis = readDurationMillis(audioFile);
		// Zero means unknown or unreadable, so it stays 0 rather than becoming 1 tick.
		if (durationMillis <= 0L) {
			return 0L;
		}

		// One game tick lasts 50 ms.
		return Math.max(1L, Math.round(durationMillis / 50.0));
	}

	public static long readDurationMillis(Path audioFile) {
		if (audioFile == null || audioFile.getFileName() == null) {
			return 0L;
		}

		// The extension match ignores case, so "Song.MP3" is read as MP3; any other extension
		// gives 0.
		String fileName = audioFile.getFileName().toString().toLowerCase();

		try {
			return fileName.endsWith(".mp3") ? readMp3DurationMillis(audioFile)
				: fileName.endsWith(".ogg") ? readOggDurationMillis(audioFile) : 0L;
		} catch (Exception ex) {
			TheModernJukebox.LOGGER.debug("Unable to read audio duration for {}", audioFile, ex);
			return 0L;
		}
	}

	private static long readMp3DurationMillis(Path file) throws IOException {
		double totalMillis = 0.0D;
		try (InputStream input = Files.newInputStream(file)) {
			Bitstream bitstream = new Bitstream(input);
			try {
				Header header;
				// Each frame is released with closeFrame before the next readFrame, and the loop
				// ends when readFrame returns null.
				while ((header = bitstream.readFrame()) != null) {
					totalMillis += header.ms_per_frame();
					bitstream.closeFrame();
				}
			} catch (Exception ex) {
				throw new IOException("Unable to parse MP3 frames", ex);
			} finally {
				try {
					bitstream.close();
				} catch (Exception ignored) {
				}
			}
		}

		return Math.max(0L, Math.round(totalMillis));
	}

	private static long readOggDurationMillis(Path file) throws IOException {
		byte[] data = Files.readAllBytes(file);
		int sampleRate = readVorbisSampleRate(data);
		if (sampleRate <= 0) {
			return 0L;
		}

		// Scan for Ogg page headers and keep the largest little-endian granule position.
		long maxGranule = -1L;
		// The scan moves one byte at a time, so any "OggS" run counts as a page start; the 27-byte
		// bound keeps the 8-byte granule at offset 6 inside the array.
		for (int i = 0; i + 27 <= data.length; i++) {
			if (data[i] != 'O' || data[i + 1] != 'g' || data[i + 2] != 'g' || data[i + 3] != 'S') {
				continue;
			}

			long granule = 0L;
			for (int b = 0; b < 8; b++) {
				granule |= (data[i + 6 + b] & 0xFFL) << (8 * b);
			}

			// A granule with its top bit set reads as negative and is skipped.
			if (granule >= 0L) {
				maxGranule = Math.max(maxGranule, granule);
			}
		}

		if (maxGranule <= 0L) {
			return 0L;
		}

		// For example, a granule of 441000 at 44100 Hz gives 10000 ms.
		return Math.round((maxGranule * 1000.0D) / sampleRate);
	}

	private static int readVorbisSampleRate(byte[] data) {
		byte[] marker = new byte[] { 1, 'v', 'o', 'r', 'b', 'i', 's' };

		// Only the first match of byte 1 followed by "vorbis" is used; its sample rate sits 12
		// bytes in, past 7 marker bytes, 4 version bytes and 1 channel byte.
		for (int i = 0; i + 16 <= data.length; i++) {
			boolean matches = true;

			for (int j = 0; j < marker.length; j++) {
				if (data[i + j] != marker[j]) {
					matches = false;
					break;
				}
			}

			if (!matches) {
				continue;
			}

			// The sample rate follows the version and channel count in the identification header.
			int sampleRateOffset = i + 12;
			if (sampleRateOffset + 4 > data.length) {
				return 0;
			}

			return ByteBuffer.wrap(data, sampleRateOffset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		}

		return 0;
	}
}
