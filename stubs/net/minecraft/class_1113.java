// Stand-in for Minecraft 1.20.1's SoundInstance (client.sound.SoundInstance), with Fabric's getAudioStream.
package net.minecraft;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public interface class_1113 {
    // getVolume
    float method_4781();

    // Fabric API: the sound's own audio; the mod's sounds override this.
    default CompletableFuture<class_4234> getAudioStream(class_4237 loader, class_2960 id, boolean repeatInstantly) {
        return CompletableFuture.failedFuture(new IOException("no audio stream for " + id));
    }

    // AttenuationType
    enum class_1114 {
        field_5478, // NONE: same volume everywhere
        field_5476  // LINEAR: volume falls with distance
    }
}
