// Stand-in for Minecraft 1.20.1's OggAudioStream (client.sound.OggAudioStream), decoding through vorbisspi.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Decodes through Java Sound with vorbisspi, where Minecraft decodes with LWJGL's stb_vorbis.
 */
public class class_4228 implements class_4234 {
    private final InputStream input;
    private final AudioInputStream pcm;
    private final AudioFormat format;

    public class_4228(InputStream in) throws IOException {
        this.input = in;
        try {
            BufferedInputStream buffered = new BufferedInputStream(in);
            // vorbisspi's reader reads the headers and resets the stream to its start
            AudioFormat base = AudioSystem.getAudioInputStream(buffered).getFormat();
            // vorbisspi names its encoding VORBISENC; anything else (WAV, AU...) is not Ogg Vorbis
            if (!"VORBISENC".equals(base.getEncoding().toString())) {
                throw new IOException("not Ogg Vorbis: " + base.getEncoding());
            }
            int channels = base.getChannels();
            float rate = base.getSampleRate();
            AudioFormat target = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                    rate, 16, channels, channels * 2, rate, false);
            AudioInputStream source = new AudioInputStream(new PageReads(buffered), base, AudioSystem.NOT_SPECIFIED);
            this.pcm = AudioSystem.getAudioInputStream(target, source);
            this.format = target;
        } catch (UnsupportedAudioFileException | IllegalArgumentException | IOException e) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
            throw e instanceof IOException io ? io : new IOException("not Ogg Vorbis", e);
        }
    }

    // getFormat
    @Override
    public AudioFormat method_19719() {
        return format;
    }

    // getBuffer: up to size bytes of PCM; the decoder may answer 0 before data comes, so read until -1
    @Override
    public ByteBuffer method_19720(int size) throws IOException {
        byte[] bytes = new byte[Math.max(size, 0)];
        int filled = 0;
        while (filled < bytes.length) {
            int n = pcm.read(bytes, filled, bytes.length - filled);
            if (n < 0) break;
            filled += n;
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(filled).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bytes, 0, filled);
        buffer.flip();
        return buffer;
    }

    @Override
    public void close() throws IOException {
        try {
            pcm.close();
        } finally {
            input.close();
        }
    }

    // Feeds vorbisspi's decoder so that no page is lost. It takes one page out of its buffer per
    // read, reads once more after the headers, and stops as soon as a read answers -1. So a read here
    // ends before a page's last byte, which then comes in a read of its own (the first page whole).
    private static final class PageReads extends FilterInputStream {
        private byte[] page = new byte[0];
        private int pos;
        private int pages;
        private boolean raw; // not Ogg pages: pass bytes on as they come

        PageReads(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            if (pos == page.length) {
                if (raw) return in.read(b, off, len);
                if (!nextPage()) return -1;
            }
            int end = pages > 1 && pos < page.length - 1 ? page.length - 1 : page.length;
            int n = Math.min(len, end - pos);
            System.arraycopy(page, pos, b, off, n);
            pos += n;
            return n;
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        private boolean nextPage() throws IOException {
            byte[] head = in.readNBytes(27);
            if (head.length == 0) return false;
            pos = 0;
            pages++;
            if (head.length < 27 || head[0] != 'O' || head[1] != 'g' || head[2] != 'g' || head[3] != 'S') {
                page = head;
                raw = true;
                return true;
            }
            byte[] table = in.readNBytes(head[26] & 0xFF);
            int body = 0;
            for (byte segment : table) body += segment & 0xFF;
            byte[] data = in.readNBytes(body);
            page = new byte[27 + table.length + data.length];
            System.arraycopy(head, 0, page, 0, 27);
            System.arraycopy(table, 0, page, 27, table.length);
            System.arraycopy(data, 0, page, 27 + table.length, data.length);
            return true;
        }
    }
}
