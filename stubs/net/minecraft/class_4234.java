// Stand-in for Minecraft 1.20.1's AudioStream (client.sound.AudioStream).
package net.minecraft;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public interface class_4234 extends Closeable {
    // getFormat
    AudioFormat method_19719();

    // getBuffer: up to size bytes of PCM, empty at the end
    ByteBuffer method_19720(int size) throws IOException;
}
