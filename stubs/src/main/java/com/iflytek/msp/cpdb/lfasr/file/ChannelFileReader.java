/*
 * Stand-in for com.iflytek.msp.cpdb.lfasr.file.ChannelFileReader of iFlytek's long-audio transcription (LFASR) client jar,
 * which is not on Maven Central. Reads a file piece by piece through a FileChannel, as NewUploadThread uses it.
 */
package com.iflytek.msp.cpdb.lfasr.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class ChannelFileReader {

    private final FileInputStream in;
    private final FileChannel channel;
    private final ByteBuffer buffer;
    private byte[] array = new byte[0];

    /**
     * 打开文件, 每次读取至多 pieceSize 字节
     */
    public ChannelFileReader(File file, int pieceSize) throws IOException {
        if (pieceSize <= 0) {
            throw new IllegalArgumentException("pieceSize must be positive: " + pieceSize);
        }
        this.in = new FileInputStream(file);
        this.channel = in.getChannel();
        this.buffer = ByteBuffer.allocate(pieceSize);
    }

    /**
     * 读取下一片, 返回其长度; 文件结束时返回 -1
     */
    public int read() throws IOException {
        buffer.clear();
        int total = 0;
        while (buffer.hasRemaining()) {
            int n = channel.read(buffer);
            if (n < 0) {
                break;
            }
            total += n;
        }
        if (total == 0) {
            array = new byte[0];
            return -1;
        }
        array = Arrays.copyOf(buffer.array(), total);
        return total;
    }

    /**
     * 最近一次读取的那一片 (恰为其字节)
     */
    public byte[] getArray() {
        return array;
    }

    public void close() throws IOException {
        channel.close();
        in.close();
    }
}
