/*
 * Measures how long an audio file plays and converts mp3 or wav files into headerless 16 kHz,
 * 16-bit, mono, signed little-endian PCM through Java Sound. Duration is taken first from what
 * Java Sound reports. For mp3 files only, it falls back to walking the MPEG frame headers when
 * Java Sound cannot read the file or gives no length. Both conversion methods share one routine
 * that decodes compressed input to PCM and then resamples. The duration method is static, while
 * the converters are reached through the single instance.
 */
package com.almevio.km.speech.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * 类名称：AudioUtils
 * 类描述：音频工具类（时长、mp3/wav 转 pcm）
 * <p>
 * 通过 Java Sound 读取音频；mp3 的解码由类路径上的 MP3 SPI（mp3spi）提供。
 * 转出的 pcm 为百度语音识别要求的格式：无文件头，16000Hz、16bit、单声道、有符号小端。
 */
public class AudioUtils {

    /** 识别用 pcm 的采样率 */
    public static final float PCM_SAMPLE_RATE = 16000f;

    /**
     * Eagerly created single instance; the private constructor keeps it the only one.
     */
    private static final AudioUtils instance = new AudioUtils();

    private AudioUtils() {
    }

    public static AudioUtils getInstance() {
        return instance;
    }

    /**
     * 音频（mp3、wav）的播放时长，单位秒（向上取整，非空文件至少为1）
     *
     * @param filePath 音频文件路径
     * @return 秒数
     * @throws Exception 文件不存在或格式无法识别时
     */
    public static int audioPlayTimeLength(String filePath) throws Exception {
        File file = new File(filePath);
        if (!file.isFile()) {
            throw new FileNotFoundException("音频文件不存在: " + filePath);
        }
        // An existing but empty file gives 0 seconds, the one result below the minimum of 1.
        if (file.length() == 0) {
            return 0;
        }
        double seconds = -1;
        try {
            seconds = durationBySound(file);
        } catch (UnsupportedAudioFileException e) {
            // An unreadable non-mp3 file fails here, while an mp3 keeps the -1 marker and goes on
            // to the frame walk; IOException is not caught and always propagates.
            if (!filePath.toLowerCase().endsWith(".mp3")) {
                throw e;
            }
        }
        if (seconds < 0 && filePath.toLowerCase().endsWith(".mp3")) {
            // 没有可用的 MP3 SPI 时，按帧头计算时长
            seconds = durationByMp3Frames(file);
        }
        if (seconds < 0) {
            throw new UnsupportedAudioFileException("无法计算音频时长: " + filePath);
        }
        // Subtracting a millionth before rounding up keeps float noise from adding a second:
        // 2.0000004 s gives 2, 2.3 s gives 3, and 0.2 s is raised to 1.
        return Math.max(1, (int) Math.ceil(seconds - 0.000001));
    }

    /**
     * mp3 转 pcm（16000Hz、16bit、单声道、无文件头）
     *
     * @param mp3Path mp3 文件路径
     * @param pcmPath 生成的 pcm 文件路径
     * @return pcm 文件路径
     * @throws Exception 无法解码时
     */
    public String convertMP32Pcm(String mp3Path, String pcmPath) throws Exception {
        // Same routine as convertWav2Pcm; the input format is found by whichever Java Sound reader
        // accepts the file, not by its extension.
        return convert2Pcm(mp3Path, pcmPath);
    }

    /**
     * wav 转 pcm（重采样为 16000Hz、16bit、单声道，去掉文件头）
     *
     * @param wavPath wav 文件路径
     * @param pcmPath 生成的 pcm 文件路径
     * @return pcm 文件路径
     * @throws Exception 无法解码时
     */
    public String convertWav2Pcm(String wavPath, String pcmPath) throws Exception {
        return convert2Pcm(wavPath, pcmPath);
    }

    private String convert2Pcm(String srcPath, String pcmPath) throws Exception {
        File pcmFile = new File(pcmPath);
        if (pcmFile.getParentFile() != null && !pcmFile.getParentFile().exists()) {
            pcmFile.getParentFile().mkdirs();
        }
        AudioInputStream source = AudioSystem.getAudioInputStream(new File(srcPath));
        AudioInputStream decoded = null;
        AudioInputStream target = null;
        try {
            AudioFormat sourceFormat = source.getFormat();
            decoded = source;
            // Any non-PCM encoding is decoded first, because the rate and channel change below
            // needs PCM input; a 44.1 kHz stereo mp3, for example, becomes 44.1 kHz stereo 16-bit
            // PCM with 4-byte frames.
            if (!AudioFormat.Encoding.PCM_SIGNED.equals(sourceFormat.getEncoding())
                    && !AudioFormat.Encoding.PCM_UNSIGNED.equals(sourceFormat.getEncoding())
                    && !AudioFormat.Encoding.PCM_FLOAT.equals(sourceFormat.getEncoding())) {
                // 压缩格式（mp3 等）先按原采样率解码为 16bit pcm
                AudioFormat pcmFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sourceFormat.getSampleRate(), 16,
                        sourceFormat.getChannels(), sourceFormat.getChannels() * 2, sourceFormat.getSampleRate(), false);
                decoded = AudioSystem.getAudioInputStream(pcmFormat, source);
            }
            AudioFormat targetFormat = new AudioFormat(PCM_SAMPLE_RATE, 16, 1, true, false);
            // When the decoded stream already matches 16 kHz mono 16-bit signed little-endian, it
            // is copied as is. Otherwise Java Sound converts it, and AudioSystem throws
            // IllegalArgumentException if no converter supports that step.
            target = decoded.getFormat().matches(targetFormat) ? decoded
                    : AudioSystem.getAudioInputStream(targetFormat, decoded);
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(pcmFile))) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = target.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
        } finally {
            // target, decoded and source may be the same stream, so each is closed separately with
            // close errors ignored; target is closed first because it wraps the others.
            closeQuietly(target);
            closeQuietly(decoded);
            closeQuietly(source);
        }
        return pcmPath;
    }

    /**
     * 由 Java Sound 求时长（秒）；格式信息中没有时长时返回 -1
     */
    private static double durationBySound(File file) throws UnsupportedAudioFileException, IOException {
        AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(file);
        Map<String, Object> props = fileFormat.properties();
        Object duration = props == null ? null : props.get("duration");
        // Some readers report a duration property in microseconds, so 90,000,000 becomes 90.0
        // seconds; zero or a non-number falls through.
        if (duration instanceof Number && ((Number) duration).longValue() > 0) {
            // 微秒（MP3 SPI 等提供）
            return ((Number) duration).longValue() / 1000000d;
        }
        float frameRate = fileFormat.getFormat().getFrameRate();
        long frames = fileFormat.getFrameLength();
        // Frame count over frame rate: 441,000 frames at 44,100 frames per second is 10 seconds. A
        // NOT_SPECIFIED count skips this path.
        if (frames != AudioSystem.NOT_SPECIFIED && frames > 0 && frameRate > 0) {
            return frames / frameRate;
        }
        // 逐帧读取计数
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            AudioFormat format = in.getFormat();
            // Without a known frame size and rate, bytes cannot become seconds, so -1 tells the
            // caller to try another method.
            if (format.getFrameSize() <= 0 || format.getFrameRate() <= 0) {
                return -1;
            }
            long bytes = 0;
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                bytes += len;
            }
            // The whole stream is read to count bytes: 3,200,000 bytes with 2-byte frames at
            // 16,000 frames per second is 100 seconds.
            return bytes / (double) format.getFrameSize() / format.getFrameRate();
        }
    }

    // MPEG 音频帧头表：比特率（kbps）[版本:0=MPEG1,1=MPEG2/2.5][层:0=I,1=II,2=III][索引]
    private static final int[][][] BITRATES = {
            { { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
                    { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
                    { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 } },
            { { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
                    { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
                    { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } } };

    /**
     * Rows follow the version index (0 MPEG1, 1 MPEG2, 2 MPEG2.5) and columns follow the two
     * sample-rate bits; index 3 is reserved and is rejected before lookup.
     */
    private static final int[][] SAMPLE_RATES = { { 44100, 48000, 32000 }, // MPEG1
            { 22050, 24000, 16000 }, // MPEG2
            { 11025, 12000, 8000 } }; // MPEG2.5

    /**
     * 逐帧读取 mp3 的帧头求时长（秒）；找不到 MPEG 音频帧时返回 -1
     */
    private static double durationByMp3Frames(File file) throws IOException {
        byte[] data;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            data = in.readAllBytes();
        }
        int pos = 0;
        // 跳过 ID3v2 标签
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // The ID3v2 size is stored 7 bits per byte (syncsafe) and excludes the 10-byte header;
            // a set footer flag adds another 10 bytes.
            int size = ((data[6] & 0x7f) << 21) | ((data[7] & 0x7f) << 14) | ((data[8] & 0x7f) << 7) | (data[9] & 0x7f);
            pos = 10 + size + ((data[5] & 0x10) != 0 ? 10 : 0);
        }
        double seconds = 0;
        int frames = 0;
        while (pos + 4 <= data.length) {
            int b1 = data[pos] & 0xff;
            int b2 = data[pos + 1] & 0xff;
            int b3 = data[pos + 2] & 0xff;
            // No 11-bit frame sync here, so the walk steps one byte and keeps searching, which
            // also passes over trailing tags and junk.
            if (b1 != 0xff || (b2 & 0xe0) != 0xe0) {
                pos++;
                continue;
            }
            int versionBits = (b2 >> 3) & 0x03; // 0:2.5 1:保留 2:2 3:1
            int layerBits = (b2 >> 1) & 0x03; // 1:III 2:II 3:I
            int bitrateIndex = (b3 >> 4) & 0x0f;
            int sampleRateIndex = (b3 >> 2) & 0x03;
            int padding = (b3 >> 1) & 0x01;
            // A reserved version, reserved layer, free or invalid bitrate index, or reserved
            // sample rate is treated as a false sync.
            if (versionBits == 1 || layerBits == 0 || bitrateIndex == 0 || bitrateIndex == 15 || sampleRateIndex == 3) {
                pos++;
                continue;
            }
            int version = versionBits == 3 ? 0 : (versionBits == 2 ? 1 : 2);
            int layer = 3 - layerBits; // 0:I 1:II 2:III
            int bitrate = BITRATES[version == 0 ? 0 : 1][layer][bitrateIndex] * 1000;
            int sampleRate = SAMPLE_RATES[version][sampleRateIndex];
            int samples;
            int frameLength;
            if (layer == 0) {
                samples = 384;
                frameLength = (12 * bitrate / sampleRate + padding) * 4;
            } else if (layer == 1 || version == 0) {
                samples = 1152;
                frameLength = 144 * bitrate / sampleRate + padding;
            } else {
                samples = 576;
                frameLength = 72 * bitrate / sampleRate + padding;
            }
            // A length under 4 would not move the walk past its own header, so it is skipped as a
            // false sync.
            if (frameLength < 4) {
                pos++;
                continue;
            }
            seconds += samples / (double) sampleRate;
            frames++;
            pos += frameLength;
        }
        // With no valid frame found, the file is not treated as MPEG audio and -1 is returned.
        return frames == 0 ? -1 : seconds;
    }

    private static void closeQuietly(AudioInputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
