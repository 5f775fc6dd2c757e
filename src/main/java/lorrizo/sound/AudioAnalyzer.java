/*
 * Turns each buffer of interleaved 16-bit PCM into 32 RMS levels, one per equal run of consecutive
 * frames, reading only the first channel of every frame, so the "bands" are slices of time rather
 * than frequencies. All state is static and shared by every caller. feedPcmData writes new levels
 * and holds peaks that fall by 0.85 per call unless louder input replaces them. The getters read
 * the held values, decay fades them further when no data arrives, and reset zeroes everything.
 */
package lorrizo.sound;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * AudioAnalyzer - Analyzes PCM audio data in real-time for visualization.
 * Computes band energies (RMS over consecutive sample segments) for visualizer rendering.
 */
@Environment(EnvType.CLIENT)
public class AudioAnalyzer {

  private static final int NUM_BANDS = 32;
  private static final float DECAY_RATE = 0.85f;

  private static final float[] bandEnergies = new float[NUM_BANDS];
  private static final float[] smoothedEnergies = new float[NUM_BANDS];
  private static float bassEnergy = 0;
  private static float trebleEnergy = 0;
  private static float overallEnergy = 0;

  public static void feedPcmData(short[] samples, int length, int sampleRate, int channels) {
    if (samples == null || length <= 0) return;

    int monoLen = (channels > 1) ? (length / channels) : length;
    if (monoLen <= 0) return;

    // Example: 2048 stereo samples give monoLen 1024 and 32 frames per band; with fewer than 32
    // frames each band gets 1 frame, and bands past the data get count 0 and an RMS of 0.
    int samplesPerBand = Math.max(1, monoLen / NUM_BANDS);

    float totalEnergy = 0;
    float bassSum = 0;
    float trebleSum = 0;

    for (int band = 0; band < NUM_BANDS; band++) {
      int start = band * samplesPerBand;
      int end = Math.min(start + samplesPerBand, monoLen);

      float sum = 0;
      int count = 0;
      for (int i = start; i < end; i++) {
        // Stepping by channels picks the first channel of each interleaved frame; the break guards
        // a final frame cut short in the buffer.
        int idx = i * channels;
        if (idx >= length) break;
        // Dividing by 32768 maps a 16-bit sample into [-1, 1).
        float sample = samples[idx] / 32768.0f;
        sum += sample * sample;
        count++;
      }

      float rms = count > 0 ? (float) Math.sqrt(sum / count) : 0;
      bandEnergies[band] = rms;
      totalEnergy += rms;

      // Bands 0 to 7 form the bass sum and bands 24 to 31 the treble sum; the middle 16 count only
      // toward the total.
      if (band < NUM_BANDS / 4) {
        bassSum += rms;
      } else if (band >= NUM_BANDS * 3 / 4) {
        trebleSum += rms;
      }
    }

    for (int i = 0; i < NUM_BANDS; i++) {
      // Peak hold: a new level wins if louder, otherwise the old one drops to 85%, e.g. 0.4
      // becomes 0.34.
      smoothedEnergies[i] = Math.max(bandEnergies[i], smoothedEnergies[i] * DECAY_RATE);
    }

    // Sums are averaged over the 8 bands in each quarter before the same peak hold.
    bassEnergy = Math.max(bassSum / (NUM_BANDS / 4.0f), bassEnergy * DECAY_RATE);
    trebleEnergy = Math.max(trebleSum / (NUM_BANDS / 4.0f), trebleEnergy * DECAY_RATE);
    overallEnergy = Math.max(totalEnergy / NUM_BANDS, overallEnergy * DECAY_RATE);
  }

  public static float getBandEnergy(int band) {
    if (band < 0 || band >= NUM_BANDS) return 0;
    return smoothedEnergies[band];
  }

  public static float getBassEnergy() { return bassEnergy; }
  public static float getTrebleEnergy() { return trebleEnergy; }
  public static float getOverallEnergy() { return overallEnergy; }
  public static int getNumBands() { return NUM_BANDS; }

  /**
   * Fades every held value to 90% per call, for use while no PCM is being fed.
   */
  public static void decay() {
    for (int i = 0; i < NUM_BANDS; i++) {
      smoothedEnergies[i] *= 0.9f;
    }
    bassEnergy *= 0.9f;
    trebleEnergy *= 0.9f;
    overallEnergy *= 0.9f;
  }

  public static void reset() {
    for (int i = 0; i < NUM_BANDS; i++) {
      bandEnergies[i] = 0;
      smoothedEnergies[i] = 0;
    }
    bassEnergy = 0;
    trebleEnergy = 0;
    overallEnergy = 0;
  }
}
