/*
 * Exercises the speech endpoints against a local IflytekServer started once for the whole class on
 * a fixed port. The tests cover text to speech, speech to text with per-task status and text,
 * per-user history, and text extraction from Word files. The WAV and MP3 bodies are generated in
 * memory. The last test stops the server to check the error answers, then starts it again so the
 * shared static field points to a live server.
 */
package com.almevio.speech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.myapps.common.util.PropertyUtil;

import com.almevio.KmsTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.UUID;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import standin.iflytek.IflytekServer;

/**
 * 语音 (issue 12): 文字转语音、语音转文字、任务状态与文字、历史、Word 文字。
 * 讯飞替身开在 iflytek.properties 所写的端口 8091 (IflytekUtil 只在类加载时读一次地址)。
 */
class SpeechTest extends KmsTestBase {

    /**
     * The port must match the address the application reads for the service.
     */
    private static final int IFLYTEK_PORT = 8091;

    /**
     * A static field shared by every test;
     * `withoutTheServiceTextToSpeechSaysNetConnectLongAndMp3IsRefused` replaces it with a new
     * server after stopping the old one.
     */
    private static IflytekServer iflytek;

    @BeforeAll
    static void startIflytek() {
        iflytek = IflytekServer.start(IFLYTEK_PORT);
    }

    @AfterAll
    static void stopIflytek() {
        iflytek.stop();
    }

    /** 1 秒 16 kHz 单声道的 wav */
    private static byte[] wav() throws Exception {
        // 32000 zero bytes at 2 bytes per frame (16-bit mono) give 16000 frames, which is 1 second
        // at 16000 Hz.
        byte[] pcm = new byte[32000];
        // Sample rate 16000 Hz, 16 bits, 1 channel, signed samples, little-endian byte order.
        AudioFormat format = new AudioFormat(16000f, 16, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, 16000), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** 约 1 秒的静音 mp3: MPEG-1 Layer III, 128 kbps, 44.1 kHz 的空帧 */
    private static byte[] mp3() {
        // Only the first four bytes of each frame are set; the rest stay zero.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same frame is written 40 times, 40 × 417 = 16680 bytes.
        for (int i = 0; i < 40; i++) {
            out.writeBytes(frame);
        }
        return out.toByteArray();
    }

    private JsonNode upload(String userId, String url, String fileName, byte[] content) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie(userId));
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The resource overrides `getFilename` so the multipart part carries a file name; a plain
        // ByteArrayResource has none.
        form.add("file", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        return JSON.readTree(rest.exchange(url, HttpMethod.POST, new HttpEntity<>(form, headers), String.class).getBody());
    }

    private String newTask(String userId, String fileName) throws Exception {
        // The WAV body is the same each time, so tasks can differ only by user and file name.
        String taskId = upload(userId, "/api/kms/speech/speechToText?fromType=iflytek", fileName, wav()).at("/data/taskId")
                .asText();
        assertFalse(taskId.isEmpty());
        return taskId;
    }

    private String status(String taskId) throws Exception {
        return call(HttpMethod.GET, "u-wangwu", "/api/kms/speech/speechToText/status?taskId=" + taskId, null)
                .at("/data/status").asText();
    }

    private JsonNode textToSpeech(String text) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie("u-wangwu"));
        // The text is sent as a text/plain body; the voice is chosen in the query string.
        headers.setContentType(MediaType.TEXT_PLAIN);
        return JSON.readTree(rest.exchange("/api/kms/speech/textToSpeech?fromType=iflytek&speechType=xiaoyan",
                HttpMethod.POST, new HttpEntity<>(text, headers), String.class).getBody());
    }

    @Test
    void textToSpeechWritesAPlayableWav() throws Exception {
        String path = textToSpeech("知识管理").at("/data/filePath").asText();
        // The returned path uses a backslash after "speech", so it is checked and cut as a literal
        // prefix rather than a platform separator.
        assertTrue(path.startsWith("speech\\") && path.endsWith(".wav"), path);
        File wav = new File(PropertyUtil.getPath() + "/uploads/kms/speech/" + path.substring("speech\\".length()));
        AudioFileFormat format = AudioSystem.getAudioFileFormat(wav);
        assertEquals(16000f, format.getFormat().getSampleRate());
        assertEquals(1, format.getFormat().getChannels());
        // 4 × 3200 = 12800 frames, which is 0.8 seconds at 16000 Hz.
        assertEquals(4 * 3200, format.getFrameLength());
    }

    @Test
    void speechToTextMakesOneTaskPerFileAndUser() throws Exception {
        String name = "speech-" + UUID.randomUUID() + ".wav";
        String taskId = newTask("u-wangwu", name);
        // Sending the same file name again for the same user must give back the first task id
        // instead of a new task.
        assertEquals(taskId, newTask("u-wangwu", name));
        String mp3Task = upload("u-wangwu", "/api/kms/speech/speechToText?fromType=iflytek",
                "speech-" + UUID.randomUUID() + ".mp3", mp3()).at("/data/taskId").asText();
        assertFalse(mp3Task.isEmpty());
        // An MP3 with another name must start a separate task.
        assertNotEquals(taskId, mp3Task);
    }

    @Test
    void statusAndTextOfATask() throws Exception {
        String taskId = newTask("u-wangwu", "speech-" + UUID.randomUUID() + ".wav");
        // Polls at most 50 times, 200 ms apart, about 10 seconds in all, and stops as soon as the
        // status is "finish".
        for (int i = 0; i < 50 && !"finish".equals(status(taskId)); i++) {
            Thread.sleep(200);
        }
        assertEquals("finish", status(taskId));
        String text = call(HttpMethod.GET, "u-wangwu", "/api/kms/speech/speechToText/text?taskId=" + taskId, null)
                .at("/data/message").asText();
        assertTrue(text.contains("转写结果"), text);
        // An unknown task id reports "fail" rather than an error answer.
        assertEquals("fail", status("no-such-task"));
    }

    @Test
    void historyListsMyTasksOnly() throws Exception {
        String name = "speech-" + UUID.randomUUID() + ".wav";
        String taskId = newTask("u-zhaoliu", name);
        JsonNode mine = call(HttpMethod.GET, "u-zhaoliu",
                "/api/kms/speech/speechToText/iflyTek/history?pageNo=1&linesPerPage=5", null).at("/data/datas");
        // The new task must be the first row of a five-row page, so the history lists the newest
        // task first.
        assertEquals(taskId, mine.get(0).get("id").asText());
        assertEquals(name, mine.get(0).get("fileName").asText());
        JsonNode others = call(HttpMethod.GET, "u-lisi",
                "/api/kms/speech/speechToText/iflyTek/history?pageNo=1&linesPerPage=1000", null).at("/data/datas");
        // Another user's history of up to 1000 rows must not contain this task.
        assertFalse(others.findValuesAsText("id").contains(taskId));
    }

    @Test
    void wordTextForReadingAloud() throws Exception {
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createParagraph().createRun().setText("知识管理，朗读测试！(一)");
            doc.write(docx);
        }
        // The text goes from "知识管理，朗读测试！(一)" to "知识管理，朗读测试一": the full-width comma stays, while
        // the exclamation mark and both parentheses are dropped.
        assertEquals("知识管理，朗读测试一", upload("u-wangwu", "/api/kms/speech/upload", "read.docx", docx.toByteArray())
                .at("/data/text").asText().trim());
        // A file that is not .docx is answered with an error message in the text field.
        assertEquals("上传文件错误",
                upload("u-wangwu", "/api/kms/speech/upload", "read.txt", "text".getBytes()).at("/data/text").asText());
    }

    @Test
    void withoutTheServiceTextToSpeechSaysNetConnectLongAndMp3IsRefused() throws Exception {
        // Stopping the shared server makes the endpoints face an unreachable service.
        iflytek.stop();
        try {
            assertEquals("netConnectLong", textToSpeech("你好").at("/data/filePath").asText());
            assertEquals("网络错误或者不是MP3/wav格式", upload("u-wangwu", "/api/kms/speech/speechToText?fromType=iflytek",
                    "speech-" + UUID.randomUUID() + ".mp3", mp3()).at("/data/message").asText());
        } finally {
            // Restarting in finally, on the same port, keeps the server available for tests that
            // run later, even when an assertion above fails.
            iflytek = IflytekServer.start(IFLYTEK_PORT);
        }
    }
}
