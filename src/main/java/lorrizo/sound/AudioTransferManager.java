/*
 * Rebuilds audio that arrives in numbered chunks into one byte array per transfer id.
 * beginTransfer registers a transfer and sizes its buffer, then each addChunk copies a chunk into
 * place at its computed offset. The call that brings the received count up to chunkCount removes
 * the transfer from the concurrent map and returns it, so a finished transfer is handed out once.
 * cleanup drops every unfinished transfer.
 */
package lorrizo.sound;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;

import lorrizo.TheModernJukebox;

@Environment(EnvType.CLIENT)
public class AudioTransferManager {

    private static final Map<UUID, PendingTransfer> pendingTransfers = new ConcurrentHashMap<>();

    @Environment(EnvType.CLIENT)
    public static class PendingTransfer {
        public final UUID transferId;
        public final String fileName;
        public final class_2338 pos;
        public final float volume;
        public final float areaDistance;
        public final boolean carryMode;
        public final long startTick;
        public final long durationTicks;
        public final int totalSize;
        public final int chunkCount;
        public final byte[] data;
        /**
         * Counts accepted calls rather than distinct indices, so a repeated index counts again
         * toward completion.
         */
        private int receivedChunks = 0;

        public PendingTransfer(UUID transferId, String fileName, class_2338 pos, float volume,
                               float areaDistance, boolean carryMode, long startTick, long durationTicks,
                               int totalSize, int chunkCount) {
            this.transferId = transferId;
            this.fileName = fileName;
            this.pos = pos;
            this.volume = volume;
            this.areaDistance = areaDistance;
            this.carryMode = carryMode;
            this.startTick = startTick;
            this.durationTicks = durationTicks;
            this.totalSize = totalSize;
            this.chunkCount = chunkCount;
            this.data = new byte[totalSize];
        }

        public boolean addChunk(int index, byte[] chunk) {
            if (chunk == null || index < 0 || index >= chunkCount) {
                // Chunks that are null or out of range are not counted; the call only reports
                // whether the transfer is already complete.
                return receivedChunks >= chunkCount;
            }
            // Chunks are AUDIO_CHUNK_SIZE bytes each
            long offset = (long) index * TheModernJukebox.AUDIO_CHUNK_SIZE;
            // Each chunk lands at index × AUDIO_CHUNK_SIZE, computed in long so large indices
            // cannot overflow; a chunk starting past totalSize is counted but not copied.
            if (offset < totalSize) {
                // Trims the last chunk so nothing is written beyond totalSize.
                int length = (int) Math.min(chunk.length, totalSize - offset);
                if (length > 0) {
                    System.arraycopy(chunk, 0, data, (int) offset, length);
                }
            }
            receivedChunks++;
            return receivedChunks >= chunkCount;
        }

        public boolean isComplete() {
            return receivedChunks >= chunkCount;
        }
    }

    public static void beginTransfer(UUID transferId, String fileName, class_2338 pos,
                                     float volume, float areaDistance, boolean carryMode,
                                     long startTick, long durationTicks, int totalSize, int chunkCount) {
        // Null ids and negative sizes are ignored; beginning an existing id again replaces that
        // transfer and discards its received data.
        if (transferId == null || totalSize < 0 || chunkCount < 0) return;
        pendingTransfers.put(transferId, new PendingTransfer(transferId, fileName, pos, volume,
            areaDistance, carryMode, startTick, durationTicks, totalSize, chunkCount));
    }

    /**
     * Returns null for an unknown id or an unfinished transfer. With chunkCount 0, the first call
     * of any kind finds 0 ≥ 0 and returns the transfer.
     */
    public static PendingTransfer addChunk(UUID transferId, int index, byte[] chunk) {
        PendingTransfer transfer = pendingTransfers.get(transferId);
        if (transfer == null) return null;

        boolean complete = transfer.addChunk(index, chunk);
        if (complete) {
            pendingTransfers.remove(transferId);
            return transfer;
        }
        return null;
    }

    public static void cleanup() {
        pendingTransfers.clear();
    }
}
