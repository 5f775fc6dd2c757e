package lorrizo.screen;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_124;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import lorrizo.TheModernJukebox;
import lorrizo.TheModernJukeboxClient;
import lorrizo.block.ModernJukeboxBlockEntity;
import lorrizo.sound.Mp3StreamingSoundInstance;

@Environment(EnvType.CLIENT)
public class ModernJukeboxScreen extends class_437 {
    // Modern color scheme
    private static final int BUTTON_BG = 0xFF1C2230;
    private static final int BUTTON_BG_HOVER = 0xFF283247;
    private static final int BUTTON_BG_ACTIVE = 0xFF3A6BFF;
    private static final int BUTTON_BORDER = 0xFF3B4761;
    private static final int BUTTON_BORDER_HOVER = 0xFF4C6BFF;
    private static final int BUTTON_TEXT = 0xFFE7ECF7;
    private static final int BUTTON_TEXT_DISABLED = 0xFF6F7A90;
    private static final int BG_WIDTH = 284;
    private static final int BG_HEIGHT = 294;
    private static final int PANEL_INSET_X = 12;
    private static final int PANEL_INSET_Y = 10;

    private static final class_2960 PLAY_TRACK_PACKET = new class_2960(TheModernJukebox.MOD_ID, "play_track");
    private static final class_2960 STOP_TRACK_PACKET = new class_2960(TheModernJukebox.MOD_ID, "stop_track");
    private static final class_2960 TOGGLE_MODE_PACKET = new class_2960(TheModernJukebox.MOD_ID, "toggle_mode");
    private static final class_2960 ADJUST_VOLUME_PACKET = new class_2960(TheModernJukebox.MOD_ID, "adjust_volume");
    private static final class_2960 TOGGLE_LABEL_PACKET = new class_2960(TheModernJukebox.MOD_ID, "toggle_label");
    private static final class_2960 ADJUST_DISTANCE_PACKET = new class_2960(TheModernJukebox.MOD_ID, "adjust_distance");

    private final class_2338 jukeboxPos;
    private final List<String> tracks = new ArrayList<>(); // Full track list
    private final List<String> filteredTracks = new ArrayList<>(); // Entries currently shown in the list

    private int scrollOffset = 0;
    private static final int VISIBLE_TRACKS = 7;
    private static final int ROW_HEIGHT = 18;

    private String selectedTrack = "";
    private int selectedTrackIndex = -1;
    private boolean carryMode = false;
    private boolean labelEnabled = true;

    private ModernButton loopButton;
    private ModernButton pauseButton;

    private class_342 searchField;
    private String searchQuery = "";

    // List rendering bounds (used for custom list rendering)
    private int listX, listY, listWidth, listHeight;

    private ModernButton playButton;
    private ModernButton stopButton;

    private ModernButton modeButton;
    private ModernButton labelToggleButton;
    private ModernButton volumeMinusButton;
    private ModernButton volumePlusButton;
    private ModernButton distanceMinus;
    private ModernButton distancePlus;

    private float areaDistance = 24.0f;
    private boolean folderMissing;

    // Track if volume buttons are being held down for continuous adjustment
    private boolean holdingVolumeMinus = false;
    private boolean holdingVolumePlus = false;
    private int volumeHoldTicks = 0;

    // Auto-scan for new tracks every second
    private int autoScanTicks = 0;
    private static final int AUTO_SCAN_INTERVAL_TICKS = 20; // 1 second

    // Folder state for filtering
    private String selectedFolder = null; // null = root view
    private static final int VOLUME_HOLD_DELAY = 6; // Ticks before continuous adjustment starts
    private static final int VOLUME_HOLD_INTERVAL = 2; // Ticks between adjustments during hold
    private static final String FOLDER_PREFIX = "\u0000folder:";
    private static final String BACK_ENTRY = "\u0000back";
    private static final String ROOT_FOLDER_LABEL = "Main Folder";

    public ModernJukeboxScreen(class_2338 pos) {
        super(class_2561.method_43470("Modern Jukebox").method_27692(class_124.field_1065));
        this.jukeboxPos = pos;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        refreshTracks();
        updateSelectedFromBlockEntity();
        areaDistance = TheModernJukeboxClient.AREA_DISTANCE.getOrDefault(this.jukeboxPos, 32.0f);
        TheModernJukeboxClient.areaDistance = areaDistance;
        buildControls();
        folderMissing = TheModernJukeboxClient.isSinglePlayer() && !TheModernJukebox.mp3FolderExists();
        if (folderMissing) {
            if (this.playButton != null) this.playButton.field_22764 = false;
            if (this.pauseButton != null) this.pauseButton.field_22764 = false;
            if (this.stopButton != null) this.stopButton.field_22764 = false;
            if (this.loopButton != null) this.loopButton.field_22764 = false;
            if (this.modeButton != null) this.modeButton.field_22764 = false;
            if (this.distanceMinus != null) this.distanceMinus.field_22764 = false;
            if (this.distancePlus != null) this.distancePlus.field_22764 = false;
            if (this.labelToggleButton != null) this.labelToggleButton.field_22764 = false;
            if (this.volumeMinusButton != null) this.volumeMinusButton.field_22764 = false;
            if (this.volumePlusButton != null) this.volumePlusButton.field_22764 = false;
        }
    }

    // Returns true if track list changed
    private boolean refreshTracks() {
        String previousSelection = this.selectedTrack;
        List<String> sorted = new ArrayList<>(TheModernJukeboxClient.getTrackList());
        sorted.sort(Comparator.comparing(this::getCleanTrackName, String.CASE_INSENSITIVE_ORDER));
        boolean changed = !tracks.equals(sorted);
        tracks.clear();
        tracks.addAll(sorted);

        refreshAvailableFolders();
        if (selectedFolder != null && !availableFolders.contains(selectedFolder)) {
            selectedFolder = null;
        }
        applySearchFilter();

        if (previousSelection != null && !previousSelection.isEmpty() && filteredTracks.contains(previousSelection)) {
            this.selectedTrack = previousSelection;
            selectTrackByName(previousSelection);
        } else if (previousSelection != null && !previousSelection.isEmpty()) {
            // Selected track no longer exists (deleted file)
            this.selectedTrack = "";
            this.selectedTrackIndex = -1;
        }

        int maxScroll = Math.max(0, filteredTracks.size() - VISIBLE_TRACKS);
        this.scrollOffset = Math.min(this.scrollOffset, maxScroll);

        return changed;
    }

    private void autoScanForTrackChanges() {
        autoScanTicks++;
        if (autoScanTicks < AUTO_SCAN_INTERVAL_TICKS) return;
        autoScanTicks = 0;

        if (TheModernJukeboxClient.isSinglePlayer()) {
            boolean wasMissing = folderMissing;
            folderMissing = !TheModernJukebox.ensureMp3Folder();
            boolean changed = refreshTracks();
            if (wasMissing != folderMissing) {
                buildControls();
                return; // buildControls() calls updateButtons()
            }
            if (changed) updateButtons();
        } else {
            // Multiplayer: Request updated track list from server
            TheModernJukeboxClient.requestTrackListFromServer();
            // Check if client-side data changed
            boolean changed = refreshTracks();
            if (changed) updateButtons();
        }
    }

    private void applySearchFilter() {
        filteredTracks.clear();
        String query = normalizeSearch(searchQuery);

        if (selectedFolder == null && !availableFolders.isEmpty()) {
            for (String folder : availableFolders) {
                String label = getFolderLabel(folder);
                if (!query.isEmpty() && !normalizeSearch(label).contains(query)) {
                    continue;
                }
                filteredTracks.add(FOLDER_PREFIX + folder);
            }
            return;
        }

        if (selectedFolder != null) {
            filteredTracks.add(BACK_ENTRY);
        }

        for (String track : tracks) {
            if (!isTrackInSelectedFolder(track)) continue;

            String cleanName = getCleanTrackName(track);
            String normalizedTrack = normalizeSearch(cleanName);

            if (!query.isEmpty() && !normalizedTrack.contains(query)) {
                continue;
            }
            filteredTracks.add(track);
        }

        selectedTrackIndex = filteredTracks.indexOf(selectedTrack);
        if (selectedTrackIndex < 0) {
            selectedTrack = "";
        }
    }

    private final List<String> availableFolders = new ArrayList<>();

    private void refreshAvailableFolders() {
        Set<String> folders = new HashSet<>();
        for (String track : tracks) {
            String folder = getTrackFolder(track);
            folders.add(folder);
        }
        availableFolders.clear();
        availableFolders.addAll(folders);
        availableFolders.sort(String.CASE_INSENSITIVE_ORDER);
    }

    private String getTrackFolder(String trackId) {
        Path path = Paths.get(trackId);
        Path parent = path.getParent();
        if (parent == null) return "";
        return parent.toString().replace("\\", "/");
    }

    private boolean isTrackInSelectedFolder(String trackId) {
        if (selectedFolder == null) {
            // Root view: tracks are listed directly only when there are no folders
            return availableFolders.isEmpty();
        }
        return getTrackFolder(trackId).equals(selectedFolder);
    }

    private boolean isFolderEntry(String entry) {
        return entry != null && entry.startsWith(FOLDER_PREFIX);
    }

    private boolean isBackEntry(String entry) {
        return BACK_ENTRY.equals(entry);
    }

    private boolean isPlayableTrackEntry(String entry) {
        return entry != null && !isFolderEntry(entry) && !isBackEntry(entry);
    }

    private String getFolderFromEntry(String entry) {
        return entry.substring(FOLDER_PREFIX.length());
    }

    private String getFolderLabel(String folder) {
        return folder == null || folder.isEmpty() ? ROOT_FOLDER_LABEL : folder;
    }

    private List<String> getCurrentPlayablePlaylist() {
        List<String> playlist = new ArrayList<>();
        for (String entry : filteredTracks) {
            if (isPlayableTrackEntry(entry)) {
                playlist.add(entry);
            }
        }
        return playlist;
    }

    private String normalizeSearch(String text) {
        if (text == null) return "";
        return text.toLowerCase().replaceAll("[^a-z0-9]", "").trim();
    }

    private void updateSelectedFromBlockEntity() {
        if (this.field_22787 == null || this.field_22787.field_1687 == null) return;
        class_2586 be = this.field_22787.field_1687.method_8321(this.jukeboxPos);
        if (be instanceof ModernJukeboxBlockEntity jukebox) {
            String trackId = jukebox.getTrack();
            carryMode = jukebox.isCarryMode();
            labelEnabled = jukebox.isLabelEnabled();

            TheModernJukeboxClient.MediaPlaybackController.setPlaybackMode(this.jukeboxPos, jukebox.getPlaybackMode());

            if (!trackId.isEmpty() && tracks.contains(trackId)) {
                this.selectedTrack = trackId;
                selectTrackByName(trackId); // Use our safe method
            } else {
                // Track is empty or no longer exists - clear selection
                this.selectedTrack = "";
                this.selectedTrackIndex = -1;
            }
        }
    }

    private void buildControls() {
        method_37067();

        int centerX = field_22789 / 2;

        // Track list bounds
        this.listWidth = 260;
        this.listHeight = 136;
        this.listX = centerX - (listWidth / 2);

        int titleY = 25;
        int lineY = titleY + 12;
        int tracksY = lineY + 8;

        // Search bar under tracks count
        int searchY = tracksY + 18;
        int searchWidth = 180;
        int searchX = centerX - (searchWidth / 2);
        searchField = new class_342(this.field_22793, searchX, searchY, searchWidth, 14, class_2561.method_43470("Search"));
        searchField.method_1880(40);
        searchField.method_1852(searchQuery);
        searchField.method_1858(true);
        searchField.method_1863(text -> {
            searchQuery = text;
            applySearchFilter();
            updateButtons();
        });
        method_25429(searchField);
        method_25395(searchField);
        searchField.method_25365(true);

        // Track list (under search)
        this.listY = searchY + 22;

        String[] trackNames = filteredTracks.toArray(new String[0]);
        int maxScroll = Math.max(0, trackNames.length - VISIBLE_TRACKS);
        scrollOffset = Math.min(scrollOffset, maxScroll);

        int panelWidth = 260;
        int left = (field_22789 - panelWidth) / 2 + 10;
        int right = left + panelWidth - 20;
        int half = (right - left - 10) / 2;

        // Group 1: playback
        int row1Y = listY + listHeight + 10;
        int buttonHeight = 16;
        int rowGap = 22;

        this.playButton = new ModernButton(left, row1Y, half, buttonHeight, class_2561.method_43470("\u25B6 PLAY").method_27692(class_124.field_1060), button -> playSelectedTrack());
        method_37063(playButton);
        this.pauseButton = new ModernButton(left + half + 10, row1Y, half, buttonHeight, getPauseText(), button -> togglePause());
        method_37063(pauseButton);

        int row2Y = row1Y + rowGap;
        this.stopButton = new ModernButton(left, row2Y, half, buttonHeight, class_2561.method_43470("\u25A0 STOP").method_27692(class_124.field_1061), button -> stopTrack());
        method_37063(stopButton);
        this.loopButton = new ModernButton(left + half + 10, row2Y, half, buttonHeight, getLoopText(), button -> toggleLoop());
        method_37063(loopButton);

        // Group 2: mode + label
        int row3Y = row2Y + rowGap;
        class_2561 modeLabel = carryMode
                ? class_2561.method_43470("Mode: Carry (follow you)").method_27692(class_124.field_1075)
                : class_2561.method_43470("Mode: Area (near block)").method_27692(class_124.field_1054);
        this.modeButton = new ModernButton(left, row3Y, half, buttonHeight, modeLabel, button -> sendToggleMode());
        method_37063(modeButton);

        class_2561 labelToggle = labelEnabled
                ? class_2561.method_43470("Label: On").method_27692(class_124.field_1075)
                : class_2561.method_43470("Label: Off").method_27692(class_124.field_1080);
        this.labelToggleButton = new ModernButton(left + half + 10, row3Y, half, buttonHeight, labelToggle, button -> sendToggleLabel());
        method_37063(labelToggleButton);

        // Group 3: distance (single row)
        int row4Y = row3Y + rowGap;
        int small = 18;
        this.distanceMinus = new ModernButton(left, row4Y, small, buttonHeight, class_2561.method_43470("-").method_27692(class_124.field_1061), button -> sendDistanceAdjust(-4.0f));
        method_37063(distanceMinus);
        class_124 areaColor = areaDistance <= 24.0f ? class_124.field_1054 : (areaDistance <= 48.0f ? class_124.field_1068 : class_124.field_1075);
        ModernButton areaLabel = new ModernButton(left + small + 6, row4Y, panelWidth - 72, buttonHeight,
                class_2561.method_43470("Area " + (int) areaDistance).method_27692(areaColor), button -> {
        });
        areaLabel.field_22763 = false;
        method_37063(areaLabel);
        this.distancePlus = new ModernButton(right - small, row4Y, small, buttonHeight, class_2561.method_43470("+").method_27692(class_124.field_1060), button -> sendDistanceAdjust(4.0f));
        method_37063(distancePlus);

        // Group 4: volume (single row)
        int row5Y = row4Y + rowGap;
        int volPct = Math.round(TheModernJukeboxClient.getVolume() * 100.0f);
        volPct = Math.min(100, Math.max(0, volPct));
        this.volumeMinusButton = new ModernButton(left, row5Y, small, buttonHeight, class_2561.method_43470("-").method_27692(class_124.field_1061), button -> sendVolumeAdjust(-0.05f));
        method_37063(volumeMinusButton);
        class_124 volColor = volPct <= 30 ? class_124.field_1054 : (volPct <= 70 ? class_124.field_1068 : class_124.field_1075);
        ModernButton volumeLabel = new ModernButton(left + small + 6, row5Y, panelWidth - 72, buttonHeight,
                class_2561.method_43470("Volume " + volPct + '%').method_27692(volColor), button -> {
        });
        volumeLabel.field_22763 = false;
        method_37063(volumeLabel);
        this.volumePlusButton = new ModernButton(right - small, row5Y, small, buttonHeight, class_2561.method_43470("+").method_27692(class_124.field_1060), button -> sendVolumeAdjust(0.05f));
        method_37063(volumePlusButton);

        if (folderMissing) {
            for (ModernButton button : new ModernButton[]{playButton, pauseButton, stopButton, loopButton, modeButton, distanceMinus, distancePlus, labelToggleButton, volumeMinusButton, volumePlusButton}) {
                button.field_22764 = false;
            }
        }

        updateButtons();
        updateButtonsFromGlobalState();
    }

    private void updateButtons() {
        if (this.playButton != null) {
            this.playButton.field_22763 = this.selectedTrackIndex >= 0 && this.selectedTrackIndex < filteredTracks.size()
                    && isPlayableTrackEntry(filteredTracks.get(this.selectedTrackIndex));
        }
        if (this.pauseButton != null) {
            this.pauseButton.field_22763 = TheModernJukeboxClient.MediaPlaybackController.isPlaying(this.jukeboxPos)
                    || TheModernJukeboxClient.MediaPlaybackController.isPaused(this.jukeboxPos);
            this.pauseButton.method_25355(getPauseText());
        }
        if (this.stopButton != null) {
            this.stopButton.field_22763 = TheModernJukeboxClient.MediaPlaybackController.isPlaying(this.jukeboxPos)
                    || TheModernJukeboxClient.MediaPlaybackController.isPaused(this.jukeboxPos);
        }
    }

    // Update button states from the playback controller's state for this jukebox
    private void updateButtonsFromGlobalState() {
        // Update pause button text based on playback state
        if (this.pauseButton != null) {
            if (TheModernJukeboxClient.MediaPlaybackController.isPaused(this.jukeboxPos)) {
                this.pauseButton.method_25355(class_2561.method_43470("\u25B6 Resume").method_27692(class_124.field_1054));
            } else {
                this.pauseButton.method_25355(class_2561.method_43470("\u23F8 Pause").method_27692(class_124.field_1054));
            }
        }

        // Update stop button active state
        if (this.stopButton != null) {
            this.stopButton.field_22763 = TheModernJukeboxClient.MediaPlaybackController.isPlaying(this.jukeboxPos)
                    || TheModernJukeboxClient.MediaPlaybackController.isPaused(this.jukeboxPos);
        }

        if (this.loopButton != null) {
            this.loopButton.method_25355(getLoopText());
        }
    }

    private void showFolderMessage() {
        // No-op: controls show state
    }

    private String trimToWidth(String text, int maxWidth) {
        if (this.field_22793.method_1727(text) <= maxWidth) {
            return text;
        }
        while (text.length() > 0 && this.field_22793.method_1727(text + "...") > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "...";
    }

    // Helper method to get a clean, short track name for display
    private String getCleanTrackName(String trackId) {
        if (isBackEntry(trackId)) {
            return "< Folders";
        }
        if (isFolderEntry(trackId)) {
            return "Folder: " + getFolderLabel(getFolderFromEntry(trackId));
        }
        Path path = Paths.get(trackId);
        String fileName = path.getFileName().toString();
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot > 0) {
            fileName = fileName.substring(0, lastDot);
        }

        // 1. Remove leading order numbers (e.g. "1 - ", "01 - ")
        // Regex: start of string, digits, optional space, hyphen, optional space
        fileName = fileName.replaceAll("^\\d+\\s*-\\s*", "");

        // 2. Remove common artist prefix patterns if present (e.g. "Artist - Title")
        // This removes everything up to and including the first spaced hyphen
        fileName = fileName.replaceAll("^.+?\\s+-\\s+", "");

        // 3. Remove common metadata tags in parenthesis (e.g. "(Official Video)", "[Lyrics]")
        fileName = fileName.replaceAll("\\(.*?\\)", "");
        fileName = fileName.replaceAll("\\[.*?\\]", "");

        // 4. Clean up leftover spaces
        fileName = fileName.trim();

        String artist = "";
        Path parent = path.getParent();
        if (parent != null) {
            artist = parent.getFileName().toString();
        }
        if (artist.contains(" - ")) {
            artist = artist.split(" - ")[0];
        }
        artist = artist.trim();

        if (!artist.equalsIgnoreCase("MP3s") && !artist.equalsIgnoreCase(TheModernJukebox.AUDIO_FOLDER_NAME) && !artist.isEmpty()) {
            return artist + " - " + fileName;
        }
        return fileName;
    }

    private void selectTrack(int index, String entry) {
        if (isBackEntry(entry)) {
            selectedFolder = null;
            selectedTrackIndex = -1;
            selectedTrack = "";
            scrollOffset = 0;
            applySearchFilter();
            updateButtons();
            return;
        }
        if (isFolderEntry(entry)) {
            selectedFolder = getFolderFromEntry(entry);
            selectedTrackIndex = -1;
            selectedTrack = "";
            scrollOffset = 0;
            applySearchFilter();
            updateButtons();
            return;
        }

        // Toggle selection: if clicking the same track, deselect it
        if (this.selectedTrackIndex == index) {
            this.selectedTrackIndex = -1;
            this.selectedTrack = "";
        } else {
            this.selectedTrackIndex = index;
            this.selectedTrack = entry;
        }
        updateButtons();
    }

    // Safe method to select a track by name (used when refreshing)
    private void selectTrackByName(String trackName) {
        if (trackName == null || trackName.isEmpty()) {
            this.selectedTrackIndex = -1;
            this.selectedTrack = "";
            return;
        }

        int index = filteredTracks.indexOf(trackName);
        if (index >= 0) {
            this.selectedTrackIndex = index;
            this.selectedTrack = trackName;
        } else {
            // Track no longer exists - clear selection
            this.selectedTrackIndex = -1;
            this.selectedTrack = "";
        }
    }

    private void playSelectedTrack() {
        if (filteredTracks.isEmpty()) return;

        // Check if a track is actually selected
        if (this.selectedTrackIndex < 0) return;

        String trackName = filteredTracks.get(this.selectedTrackIndex);
        if (!isPlayableTrackEntry(trackName)) return;

        // Always stop current music first, then play new track
        TheModernJukeboxClient.MediaPlaybackController.stop(this.jukeboxPos);

        // Set playlist from current filtered view
        TheModernJukeboxClient.MediaPlaybackController.setPlaylist(this.jukeboxPos, getCurrentPlayablePlaylist(), trackName);

        if (TheModernJukeboxClient.isSinglePlayer()) {
            // Single Player: Direct call
            Path file = TheModernJukebox.resolveTrackPath(trackName);
            // Directly play on client using local track path
            TheModernJukeboxClient.MediaPlaybackController.play(this.jukeboxPos, file, trackName);

            // Also send to server
            class_2540 buf = PacketByteBufs.create();
            buf.method_10788(trackName, 256);
            buf.method_10807(this.jukeboxPos);
            ClientPlayNetworking.send(PLAY_TRACK_PACKET, buf);
        } else {
            // Multiplayer: Send track name
            class_2540 buf = PacketByteBufs.create();
            buf.method_10788(trackName, 256);
            buf.method_10807(this.jukeboxPos);
            ClientPlayNetworking.send(PLAY_TRACK_PACKET, buf);
        }
        updateButtons();
    }

    private void togglePause() {
        // Nothing to pause without an active sound instance
        Mp3StreamingSoundInstance instance = TheModernJukeboxClient.MediaPlaybackController.get(this.jukeboxPos);
        if (instance == null) return;

        TheModernJukeboxClient.MediaPlaybackController.togglePause(this.jukeboxPos);
        updateButtons();
    }

    private class_2561 getPauseText() {
        boolean pausedState = TheModernJukeboxClient.MediaPlaybackController.isPaused(this.jukeboxPos);
        return class_2561.method_43470(pausedState ? "\u25B6 Resume" : "\u23F8 Pause").method_27692(class_124.field_1054);
    }

    private void stopTrack() {
        // Stop the music on this client immediately
        TheModernJukeboxClient.MediaPlaybackController.stop(this.jukeboxPos);

        // Also tell the server to stop this jukebox
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(this.jukeboxPos);
        ClientPlayNetworking.send(STOP_TRACK_PACKET, buf);

        updateButtons();
    }

    private void toggleLoop() {
        TheModernJukeboxClient.MediaPlaybackController.toggleLoop(this.jukeboxPos);

        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(this.jukeboxPos);
        ClientPlayNetworking.send(TheModernJukebox.TOGGLE_LOOP_PACKET, buf);

        if (this.loopButton != null) {
            this.loopButton.method_25355(getLoopText());
        }
    }

    private class_2561 getLoopText() {
        ModernJukeboxBlockEntity.PlaybackMode mode = TheModernJukeboxClient.MediaPlaybackController.getPlaybackMode(this.jukeboxPos);
        class_124 color = mode == ModernJukeboxBlockEntity.PlaybackMode.REPEAT_ONE ? class_124.field_1065
                : (mode == ModernJukeboxBlockEntity.PlaybackMode.SHUFFLE ? class_124.field_1076 : class_124.field_1060);
        String label = mode == ModernJukeboxBlockEntity.PlaybackMode.REPEAT_ONE ? "Repeat: One"
                : (mode == ModernJukeboxBlockEntity.PlaybackMode.SHUFFLE ? "Repeat: Shuffle" : "Repeat: All");
        return class_2561.method_43470(label).method_27692(color);
    }

    private void sendStopTrack() {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(this.jukeboxPos);
        ClientPlayNetworking.send(STOP_TRACK_PACKET, buf);
        method_25419(); // Close the screen
    }

    private void sendToggleMode() {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(this.jukeboxPos);
        ClientPlayNetworking.send(TOGGLE_MODE_PACKET, buf);
    }

    private void sendVolumeAdjust(float delta) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(this.jukeboxPos);
        buf.writeFloat(delta);
        ClientPlayNetworking.send(ADJUST_VOLUME_PACKET, buf);
    }

    private void sendToggleLabel() {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(this.jukeboxPos);
        ClientPlayNetworking.send(TOGGLE_LABEL_PACKET, buf);
    }

    private void sendDistanceAdjust(float delta) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(this.jukeboxPos);
        buf.writeFloat(delta);
        ClientPlayNetworking.send(ADJUST_DISTANCE_PACKET, buf);
    }

    public void applyModeSync(class_2338 pos, boolean mode) {
        if (pos.equals(this.jukeboxPos)) {
            this.carryMode = mode;
            buildControls();
        }
    }

    public void applyDistanceSync(class_2338 pos, float distance) {
        if (pos.equals(this.jukeboxPos)) {
            this.areaDistance = distance;
            TheModernJukeboxClient.areaDistance = distance;
            buildControls();
        }
    }

    public void applyVolumeSync(class_2338 pos, float newVolume) {
        if (pos.equals(this.jukeboxPos)) {
            TheModernJukeboxClient.setVolume(newVolume);
            buildControls();
        }
    }

    public void applyLabelSync(class_2338 pos, boolean enabled) {
        if (pos.equals(this.jukeboxPos)) {
            this.labelEnabled = enabled;
            buildControls();
        }
    }

    public void applyPlaybackModeSync(class_2338 pos, ModernJukeboxBlockEntity.PlaybackMode mode) {
        if (pos.equals(this.jukeboxPos)) {
            TheModernJukeboxClient.MediaPlaybackController.setPlaybackMode(this.jukeboxPos, mode);
            if (this.loopButton != null) {
                this.loopButton.method_25355(getLoopText());
            }
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context);

        /* Title */
        int centerX = field_22789 / 2;
        int titleY = 25;
        context.method_27534(this.field_22793, class_2561.method_43470("Modern Jukebox").method_27692(class_124.field_1075), centerX, titleY, 0xFFFFFF);

        // Underline
        int lineY = titleY + 12;
        context.method_25294(centerX - 90, lineY, centerX + 90, lineY + 2, 0xFF00FFFF);

        // Track count
        int tracksInfoY = lineY + 8;
        context.method_27534(this.field_22793, class_2561.method_43470("Tracks: " + filteredTracks.size()).method_27692(class_124.field_1080), centerX, tracksInfoY, 0xAAAAAA);

        // Active jukeboxes in range (HUD under base panel)
        int panelY = (field_22790 - BG_HEIGHT) / 2;
        int activeInRange = getActiveJukeboxesInRange();
        int infoY = panelY + BG_HEIGHT + 8;
        context.method_27534(this.field_22793, class_2561.method_43470("Current Active Jukeboxes In Range: " + activeInRange).method_27692(class_124.field_1075), centerX, infoY, 0xFFFFFF);

        // Now Playing display
        String nowPlaying = TheModernJukeboxClient.MediaPlaybackController.getCurrentTrackName(this.jukeboxPos);
        if (nowPlaying != null) {
            String displayNowPlaying = getCleanTrackName(nowPlaying);
            context.method_27534(this.field_22793, class_2561.method_43470("Now Playing: " + displayNowPlaying).method_27692(class_124.field_1075), centerX, 55, 0xFFFFFF);
        }

        drawBasePanel(context);

        if (folderMissing) {
            dimTrackArea(context);
            renderFolderInfoCard(context);
            return;
        }

        if (searchField != null) {
            searchField.method_25394(context, mouseX, mouseY, delta);
            if (searchField.method_1882().isEmpty() && !searchField.method_25370()) {
                context.method_25303(this.field_22793, "Search tracks...", searchField.method_46426() + 5, searchField.method_46427() + 3, 0x888888);
            }
        }

        drawTrackList(context, mouseX, mouseY);

        // Hint under the list (before action buttons)
        context.method_27534(this.field_22793, class_2561.method_43470("Tap a track, then press PLAY").method_27692(class_124.field_1080), centerX, listY + listHeight + 2, 0xA7B3D1);

        renderBottomStatus(context);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void renderBottomStatus(class_332 context) {
        int centerX = field_22789 / 2;
        int panelX = (field_22789 - BG_WIDTH) / 2;
        int panelY = (field_22790 - BG_HEIGHT) / 2;

        // Divider just above the folder info row
        int footerY = panelY + BG_HEIGHT - 12;
        context.method_25294(panelX + 10, footerY - 6, panelX + BG_WIDTH - 10, footerY - 5,
                0x33FFFFFF);

        // Path + auto-scan status row (always visible)
        context.method_27534(this.field_22793,
                class_2561.method_43470("Folder: config/The Modern Jukebox/ (+ subfolders)  \u2022  Auto-scan: On")
                        .method_27692(class_124.field_1063),
                centerX, footerY, 0x777777);
    }

    private void drawBasePanel(class_332 context) {
        int panelX = (field_22789 - BG_WIDTH) / 2;
        int panelY = (field_22790 - BG_HEIGHT) / 2;
        int panelRight = panelX + BG_WIDTH;
        int panelBottom = panelY + BG_HEIGHT;

        // Panel background and border
        context.method_25294(panelX, panelY, panelRight, panelBottom, 0xB012141E);
        context.method_25294(panelX + 2, panelY + 2, panelRight - 2, panelBottom - 2, 0xCC1A1F2B);

        // List area (background + inset border)
        context.method_25294(listX, listY, listX + listWidth, listY + listHeight, 0xFF0F121A);
        context.method_25294(listX + 1, listY + 1, listX + listWidth - 1, listY + listHeight - 1, 0xFF1B2130);
    }

    private void drawTrackList(class_332 context, int mouseX, int mouseY) {
        String[] trackNames = filteredTracks.toArray(new String[0]);
        int maxScroll = Math.max(0, trackNames.length - VISIBLE_TRACKS);
        scrollOffset = Math.min(scrollOffset, maxScroll);

        for (int i = 0; i < VISIBLE_TRACKS && i + scrollOffset < trackNames.length; i++) {
            int index = i + scrollOffset;
            String entry = trackNames[index];
            String cleanName = getCleanTrackName(entry);
            int rowY = listY + 5 + (i * ROW_HEIGHT);
            int rowX = listX + 6;
            int rowW = listWidth - 12;
            int rowH = ROW_HEIGHT - 2;

            boolean hovered = mouseX >= rowX && mouseX <= rowX + rowW && mouseY >= rowY && mouseY <= rowY + rowH;
            boolean selected = entry.equals(this.selectedTrack);

            int bgColor = selected ? 0xFF223C66 : (hovered ? 0xFF2B3345 : 0xFF1B2130);
            context.method_25294(rowX, rowY, rowX + rowW, rowY + rowH, bgColor);

            if (selected) {
                context.method_25294(rowX, rowY + rowH - 2, rowX + rowW, rowY + rowH, 0xFF00FFFF); // Bottom accent
            }

            // Show shorter text to prevent overflow with scaling
            String trimmed = trimToWidth(cleanName, (int) ((rowW - 16) / 0.8f));

            class_2561 label = class_2561.method_43470(trimmed).method_27692(selected ? class_124.field_1075 : class_124.field_1068);

            // Scale down slightly for tracks to fit
            context.method_51448().method_22903();
            context.method_51448().method_46416(rowX + 6, rowY + 4, 0); // Move to text position
            context.method_51448().method_22905(0.8f, 0.8f, 1.0f); // Scale down 20%
            context.method_27535(this.field_22793, label, 0, 0, 0xFFFFFF);
            context.method_51448().method_22909();
        }

        if (trackNames.length > VISIBLE_TRACKS) {
            int barX = listX + listWidth - 6;
            int barY = listY + 4;
            int barH = listHeight - 8;
            context.method_25294(barX, barY, barX + 2, barY + barH, 0xFF263047);

            int thumbH = Math.max(12, (int) ((float) VISIBLE_TRACKS / trackNames.length * barH));
            int thumbY = barY + (int) ((float) scrollOffset / Math.max(1, trackNames.length - VISIBLE_TRACKS) * (barH - thumbH));
            context.method_25294(barX, thumbY, barX + 2, thumbY + thumbH, 0xFF4F86FF);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (searchField != null && searchField.method_25405(mouseX, mouseY)) {
            method_25395(searchField);
            searchField.method_25365(true);
            return searchField.method_25402(mouseX, mouseY, button);
        }

        // Handle track selection (left-click to toggle)
        if (button == 0) {
            String[] trackNames = filteredTracks.toArray(new String[0]);
            for (int i = 0; i < VISIBLE_TRACKS && i + scrollOffset < trackNames.length; i++) {
                int index = i + scrollOffset;
                int rowY = listY + 5 + (i * ROW_HEIGHT);
                int rowX = listX + 6;
                int rowW = listWidth - 12;
                int rowH = ROW_HEIGHT - 2;

                if (mouseX >= rowX && mouseX <= rowX + rowW && mouseY >= rowY && mouseY <= rowY + rowH) {
                    selectTrack(index, trackNames[index]);
                    return true;
                }
            }
        }

        // Handle volume button clicks for continuous hold
        if (button == 0) {
            if (volumeMinusButton != null && volumeMinusButton.method_25405(mouseX, mouseY)) {
                holdingVolumeMinus = true;
                volumeHoldTicks = 0;
            } else if (volumePlusButton != null && volumePlusButton.method_25405(mouseX, mouseY)) {
                holdingVolumePlus = true;
                volumeHoldTicks = 0;
            }
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (searchField != null && searchField.method_25370()) {
            if (searchField.method_25404(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        // ESC to close screen is handled by super class
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (searchField != null && searchField.method_25370()) {
            if (searchField.method_25400(chr, modifiers)) {
                return true;
            }
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (searchField != null) {
            searchField.method_25406(mouseX, mouseY, button);
            if (searchField.method_25405(mouseX, mouseY)) {
                method_25395(searchField);
                searchField.method_25365(true);
            }
        }
        if (button == 0) {
            // Stop continuous volume adjustment when mouse release detected
            holdingVolumeMinus = false;
            holdingVolumePlus = false;
            volumeHoldTicks = 0;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    public boolean method_25401(double mouseX, double mouseY, double amount) {
        String[] trackNames = filteredTracks.toArray(new String[0]);
        int maxScroll = Math.max(0, trackNames.length - VISIBLE_TRACKS);
        if (amount > 0) {
            scrollOffset = Math.max(0, scrollOffset - 1);
        } else {
            scrollOffset = Math.min(maxScroll, scrollOffset + 1);
        }
        return true;
    }

    @Override
    public void method_25393() {
        super.method_25393();

        autoScanForTrackChanges();

        // Update pause button text based on actual playback state
        // This ensures the button is always in sync with the music state
        Mp3StreamingSoundInstance instance = TheModernJukeboxClient.MediaPlaybackController.get(this.jukeboxPos);
        if (this.pauseButton != null) {
            if (instance != null) {
                // Music is playing or paused - show appropriate button text
                this.pauseButton.method_25355(class_2561.method_43470(
                        TheModernJukeboxClient.MediaPlaybackController.isPaused(this.jukeboxPos) ? "\u25B6 Resume" : "\u23F8 Pause"
                ).method_27692(class_124.field_1054));
                this.pauseButton.field_22763 = true;
            } else {
                // No music playing - disable pause button
                this.pauseButton.field_22763 = false;
            }
        }

        // Keep loop button label synced with the playback mode
        if (this.loopButton != null) {
            this.loopButton.method_25355(getLoopText());
        }

        // Continuous volume adjustment when holding buttons
        if (holdingVolumeMinus || holdingVolumePlus) {
            if (volumeMinusButton == null || !holdingVolumeMinus || volumeMinusButton.field_22763) {
                if (volumePlusButton == null || !holdingVolumePlus || volumePlusButton.field_22763) {
                    volumeHoldTicks++;

                    // After initial delay, adjust volume at regular intervals
                    if (volumeHoldTicks >= VOLUME_HOLD_DELAY) {
                        int ticksSinceHold = volumeHoldTicks - VOLUME_HOLD_DELAY;
                        if (ticksSinceHold % VOLUME_HOLD_INTERVAL == 0) {
                            if (holdingVolumeMinus) {
                                sendVolumeAdjust(-0.05f);
                            } else if (holdingVolumePlus) {
                                sendVolumeAdjust(0.05f);
                            }
                        }
                    }
                } else {
                    holdingVolumePlus = false;
                }
            } else {
                holdingVolumeMinus = false;
            }
        }
    }

    private int getActiveJukeboxesInRange() {
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return 0;
        int count = 0;
        for (class_2338 pos : TheModernJukeboxClient.MediaPlaybackController.getActivePositions()) {
            if (!TheModernJukeboxClient.MediaPlaybackController.isPlaying(pos)) continue;
            boolean carry = TheModernJukeboxClient.CARRY_MODE.getOrDefault(pos, false);
            boolean inRange = carry;
            if (!carry) {
                float range = TheModernJukeboxClient.AREA_DISTANCE.getOrDefault(pos, TheModernJukeboxClient.areaDistance);
                inRange = this.field_22787.field_1724.method_24515().method_19771(pos, range);
            }
            if (inRange) count++;
        }
        return count;
    }

    private void dimTrackArea(class_332 context) {
        int panelX = (field_22789 - BG_WIDTH) / 2;
        int panelY = (field_22790 - BG_HEIGHT) / 2;
        context.method_25294(panelX, panelY, panelX + BG_WIDTH, panelY + BG_HEIGHT, 0x88000000);
    }

    private void renderFolderInfoCard(class_332 context) {
        int panelX = (field_22789 - BG_WIDTH) / 2;
        int panelY = (field_22790 - BG_HEIGHT) / 2;
        int cardW = BG_WIDTH - 4;
        int cardH = 105;
        int cardX = panelX + (BG_WIDTH - cardW) / 2;
        int cardY = panelY + (BG_HEIGHT - cardH) / 2;
        context.method_25294(cardX - 2, cardY - 2, cardX + cardW + 2, cardY + cardH + 2, 0xFF3B567D);
        context.method_25294(cardX, cardY, cardX + cardW, cardY + cardH, 0xF0142238);
        int centerX = cardX + cardW / 2;
        int headerY = cardY + 16;
        context.method_27534(this.field_22793, class_2561.method_43470("MP3 FOLDER UNAVAILABLE").method_27692(class_124.field_1065), centerX, headerY, 0xFFFFFF);
        String[] lines = new String[]{
                "",
                "The mod could not create/access:",
                "config/The Modern Jukebox/",
                "",
                "Check permissions; this screen auto-retries",
                "Drop .mp3/.ogg in MP3 or any subfolder"
        };
        for (int i = 0; i < lines.length; i++) {
            context.method_27534(this.field_22793, class_2561.method_43470(lines[i]).method_27692(class_124.field_1054), centerX, headerY + 18 + (i * 12), 0xFFFFFF);
        }
    }

    @Environment(EnvType.CLIENT)
    private class ModernButton extends class_4185 {
        public ModernButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, field_40754);
        }

        @Override
        public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            boolean hovered = this.method_25405(mouseX, mouseY);
            int background = hovered ? BUTTON_BG_HOVER : BUTTON_BG;
            int border = hovered ? BUTTON_BORDER_HOVER : BUTTON_BORDER;

            if (!field_22763) {
                background = 0xFF161B26;
                border = 0xFF242C3D;
            }

            context.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + method_25368(), this.method_46427() + method_25364(), background);
            context.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + method_25368(), this.method_46427() + 1, border);
            context.method_25294(this.method_46426(), this.method_46427() + method_25364() - 1, this.method_46426() + method_25368(), this.method_46427() + method_25364(), border);
            context.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + 1, this.method_46427() + method_25364(), border);
            context.method_25294(this.method_46426() + method_25368() - 1, this.method_46427(), this.method_46426() + method_25368(), this.method_46427() + method_25364(), border);

            if (this.method_25370() || hovered) {
                context.method_25294(this.method_46426() + 1, this.method_46427() + 1, this.method_46426() + method_25368() - 1, this.method_46427() + 2, BUTTON_BG_ACTIVE);
            }

            int textColor = field_22763 ? BUTTON_TEXT : BUTTON_TEXT_DISABLED;
            context.method_27534(ModernJukeboxScreen.this.field_22793, this.method_25369(), this.method_46426() + method_25368() / 2, this.method_46427() + (method_25364() - 8) / 2, textColor); // keep scale 1.0
        }
    }
}
