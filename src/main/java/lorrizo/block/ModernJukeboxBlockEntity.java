/*
 * Holds a jukebox block's playback state: track, playing flag, carry mode, volume, label toggle,
 * area distance, playback mode, and start and duration ticks. It saves all of these to NBT under
 * fixed keys and reads them back. Every setter stores its value and calls method_5431. When
 * field_11863 is non-null and its field_9236 is false, the setter also calls method_8413 with the
 * current state as both arguments and flag 3. stopPlaybackServer clears playback and sends
 * STOP_TRACK_PACKET to the players that PlayerLookup.tracking returns, and method_11012 calls it
 * first.
 */
package lorrizo.block;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import lorrizo.TheModernJukebox;

public class ModernJukeboxBlockEntity extends class_2586 {
    /**
     * Each mode carries a fixed numeric id, and only the id is saved, so reordering the constants
     * changes next() but not how saved data loads.
     */
    public enum PlaybackMode {
        REPEAT_ONE(0, "Repeat One"),
        REPEAT_ALL(1, "Repeat All"),
        SHUFFLE(2, "Shuffle");

        private final int id;
        private final String displayName;

        PlaybackMode(int id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public int getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Follows declaration order and wraps: REPEAT_ONE, then REPEAT_ALL, then SHUFFLE, then
         * back to REPEAT_ONE.
         */
        public PlaybackMode next() {
            PlaybackMode[] values = PlaybackMode.values();
            return values[(this.ordinal() + 1) % values.length];
        }

        /**
         * An unknown id, such as 7, falls back to REPEAT_ALL instead of failing.
         */
        public static PlaybackMode byId(int id) {
            for (PlaybackMode mode : PlaybackMode.values()) {
                if (mode.id == id) {
                    return mode;
                }
            }
            return REPEAT_ALL;
        }
    }

    private String track = "";
    private boolean playing = false;
    private boolean carryMode = false;
    private float volume = 1.0f;
    private boolean labelEnabled = true;
    private float areaDistance = 24.0f;
    /**
     * The setters and the reader keep this equal to playbackMode == REPEAT_ALL, but isLoopEnabled
     * reads the mode, not this field.
     */
    private boolean loopEnabled = false;
    private PlaybackMode playbackMode = PlaybackMode.REPEAT_ALL;
    /**
     * Start tick and length in ticks of the current track; both are 0 after a stop or when the
     * length is unknown.
     */
    private long playbackStartTick = 0L;
    private long trackDurationTicks = 0L;

    public ModernJukeboxBlockEntity(class_2338 pos, class_2680 state) {
        super(TheModernJukebox.MODERN_JUKEBOX_BLOCK_ENTITY_TYPE, pos, state);
    }

    public String getTrack() {
        return this.track;
    }

    /**
     * As in every setter here, the method_8413 call is skipped when field_11863 is null or
     * field_9236 is true, so only the value and method_5431 apply there.
     */
    public void setTrack(String track) {
        this.track = track;
        this.method_5431();
        if (this.field_11863 != null && !this.field_11863.field_9236) {
            this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 3);
        }
    }

    public boolean isPlaying() {
        return this.playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        this.method_5431();
        if (this.field_11863 != null && !this.field_11863.field_9236) {
            this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 3);
        }
    }

    public boolean isCarryMode() {
        return this.carryMode;
    }

    public void setCarryMode(boolean carryMode) {
        this.carryMode = carryMode;
        this.method_5431();
        if (this.field_11863 != null && !this.field_11863.field_9236) {
            this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 3);
        }
    }

    public float getVolume() {
        return this.volume;
    }

    public void setVolume(float volume) {
        // Clamped to 0..2, so 2.5 becomes 2.0 and -1 becomes 0.
        this.volume = Math.max(0.0f, Math.min(2.0f, volume));
        this.method_5431();
        if (this.field_11863 != null && !this.field_11863.field_9236) {
            this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 3);
        }
    }

    public boolean isLabelEnabled() {
        return this.labelEnabled;
    }

    public void setLabelEnabled(boolean labelEnabled) {
        this.labelEnabled = labelEnabled;
        this.method_5431();
        if (this.field_11863 != null && !this.field_11863.field_9236) {
            this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 3);
        }
    }

    public float getAreaDistance() {
        return this.areaDistance;
    }

    public void setAreaDistance(float areaDistance) {
        // Clamped to 8..64, so 4 becomes 8 and 100 becomes 64.
        this.areaDistance = Math.max(8.0f, Math.min(64.0f, areaDistance));
        this.method_5431();
        if (this.field_11863 != null && !this.field_11863.field_9236) {
            this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 3);
        }
    }

    /**
     * SHUFFLE and REPEAT_ONE both report false.
     */
    public boolean isLoopEnabled() {
        return this.playbackMode == PlaybackMode.REPEAT_ALL;
    }

    public void setLoopEnabled(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
        // false always maps to REPEAT_ONE, so calling this while in SHUFFLE leaves shuffle.
        this.playbackMode = loopEnabled ? PlaybackMode.REPEAT_ALL : PlaybackMode.REPEAT_ONE;
        this.method_5431();
        if (this.field_11863 != null && !this.field_11863.field_9236) {
            this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 3);
        }
    }

    public PlaybackMode getPlaybackMode() {
        return this.playbackMode;
    }

    public void setPlaybackMode(PlaybackMode playbackMode) {
        // null is treated as REPEAT_ALL, and loopEnabled is recomputed from the result.
        this.playbackMode = playbackMode == null ? PlaybackMode.REPEAT_ALL : playbackMode;
        this.loopEnabled = this.playbackMode == PlaybackMode.REPEAT_ALL;
        this.method_5431();
        if (this.field_11863 != null && !this.field_11863.field_9236) {
            this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 3);
        }
    }

    /**
     * Goes through setPlaybackMode, so loopEnabled, method_5431 and method_8413 all follow the
     * change.
     */
    public PlaybackMode cyclePlaybackMode() {
        PlaybackMode next = this.playbackMode.next();
        this.setPlaybackMode(next);
        return next;
    }

    public long getPlaybackStartTick() {
        return this.playbackStartTick;
    }

    public long getTrackDurationTicks() {
        return this.trackDurationTicks;
    }

    /**
     * Negative inputs are stored as 0.
     */
    public void setPlaybackTiming(long playbackStartTick, long trackDurationTicks) {
        this.playbackStartTick = Math.max(0L, playbackStartTick);
        this.trackDurationTicks = Math.max(0L, trackDurationTicks);
        this.method_5431();
        if (this.field_11863 != null && !this.field_11863.field_9236) {
            this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 3);
        }
    }

    /**
     * Writes each field under its own key, and stores the mode as its id rather than its name.
     */
    @Override
    public void method_11007(class_2487 nbt) {
        super.method_11007(nbt);
        nbt.method_10582("Track", this.track);
        nbt.method_10556("Playing", this.playing);
        nbt.method_10556("CarryMode", this.carryMode);
        nbt.method_10548("Volume", this.volume);
        nbt.method_10556("LabelEnabled", this.labelEnabled);
        nbt.method_10548("AreaDistance", this.areaDistance);
        nbt.method_10556("LoopEnabled", this.loopEnabled);
        nbt.method_10569("PlaybackMode", this.playbackMode.getId());
        nbt.method_10544("PlaybackStartTick", this.playbackStartTick);
        nbt.method_10544("TrackDurationTicks", this.trackDurationTicks);
    }

    /**
     * Missing keys fall back to the field defaults (Volume 1.0, LabelEnabled true, AreaDistance
     * 24, REPEAT_ALL, ticks 0), and stored numbers are clamped to the same ranges the setters use.
     */
    @Override
    public void method_11014(class_2487 nbt) {
        super.method_11014(nbt);
        this.track = nbt.method_10558("Track");
        this.playing = nbt.method_10577("Playing");
        this.carryMode = nbt.method_10577("CarryMode");
        this.volume = nbt.method_10545("Volume") ? Math.max(0.0f, Math.min(2.0f, nbt.method_10583("Volume"))) : 1.0f;
        this.labelEnabled = !nbt.method_10545("LabelEnabled") || nbt.method_10577("LabelEnabled");
        this.areaDistance = nbt.method_10545("AreaDistance") ? Math.max(8.0f, Math.min(64.0f, nbt.method_10583("AreaDistance"))) : 24.0f;
        this.loopEnabled = nbt.method_10545("LoopEnabled") && nbt.method_10577("LoopEnabled");
        this.playbackMode = nbt.method_10545("PlaybackMode") ? PlaybackMode.byId(nbt.method_10550("PlaybackMode")) : PlaybackMode.REPEAT_ALL;
        // The mode decides loopEnabled, overriding the stored LoopEnabled value, so the two stay
        // in step as they do in the setters.
        this.loopEnabled = this.playbackMode == PlaybackMode.REPEAT_ALL;
        this.playbackStartTick = nbt.method_10545("PlaybackStartTick") ? Math.max(0L, nbt.method_10537("PlaybackStartTick")) : 0L;
        this.trackDurationTicks = nbt.method_10545("TrackDurationTicks") ? Math.max(0L, nbt.method_10537("TrackDurationTicks")) : 0L;
    }

    public class_2487 method_16887() {
        return this.method_38244();
    }

    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }

    public static void clientTick(class_1937 world, class_2338 pos, class_2680 state, ModernJukeboxBlockEntity be) {
    }

    /**
     * Does nothing on a null level, when field_9236 is true, or when nothing is playing, so a
     * second call sends no packet.
     */
    public void stopPlaybackServer() {
        if (this.field_11863 == null || this.field_11863.field_9236) {
            return;
        }

        if (!this.playing) {
            return;
        }

        // Fields are cleared directly rather than through the setters, so only method_5431 runs
        // here and method_8413 is not called.
        this.playing = false;
        this.track = "";
        this.playbackStartTick = 0L;
        this.trackDurationTicks = 0L;
        this.method_5431();

        // The packet carries only the block position, which is how receivers tell which jukebox to
        // stop.
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(this.field_11867);

        // The cast to class_3218 depends on the field_9236 check above; only players returned by
        // PlayerLookup.tracking for this position get the packet.
        for (class_3222 player : PlayerLookup.tracking((class_3218) this.field_11863, this.field_11867)) {
            ServerPlayNetworking.send(player, TheModernJukebox.STOP_TRACK_PACKET, buf);
        }
    }

    /**
     * stopPlaybackServer runs before super.method_11012, so a playing jukebox clears its state and
     * sends the stop packet before the superclass step.
     */
    @Override
    public void method_11012() {
        this.stopPlaybackServer();
        super.method_11012();
    }
}
