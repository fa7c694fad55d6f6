/*
 * Talks to a remote speech service over HTTP for two jobs: long-audio transcription and
 * text-to-speech. Settings are read once in the static block, and if required keys are missing,
 * the message in errMssage makes every signed transcription call throw before any request is sent.
 * For transcription, getTaskId prepares a task and starts a background upload thread; uploadSlice
 * and merge send slices and ask for the merge, getStatusByTaskId polls progress, getTextByTaskId
 * fetches the text, and speechToText chains these and waits. For synthesis, the text is split into
 * byte-limited parts, each returned PCM chunk is appended to one file, and a wav copy is then
 * written with a 44-byte header.
 */
package com.almevio.km.speech.util;

import cn.myapps.common.util.PropertyUtil;

import com.almevio.km.speech.util.iflytek.worker.NewUploadThread;
import com.iflytek.msp.cpdb.lfasr.model.UploadParams;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类名称：IflytekUtil
 * 类描述：科大讯飞语音工具类（长语音转写、语音合成）
 * <p>
 * 配置来自类路径下的 iflytek.properties（PropertyUtil.getProp("iflytek")）：
 * <ul>
 * <li>app_id、api_key、secret_key：讯飞开放平台的应用凭证；</li>
 * <li>lfasr_url：长语音转写服务地址（如 http://raasr.xfyun.cn/api），其下
 * /prepare、/upload、/merge、/getProgress、/getResult；</li>
 * <li>tts_url：语音合成服务地址（如 http://api.xfyun.cn/v1/service/v1/tts）；</li>
 * <li>probe_url：网络连通检测地址，能得到任何 HTTP 应答即视为连通；</li>
 * <li>可选：piece_size（转写上传分片字节数，默认 10485760）、connect_timeout、read_timeout、
 * probe_timeout（毫秒）。</li>
 * </ul>
 * 转写接口（表单 POST，应答 JSON {"ok":0,"err_no":0,"failed":null,"data":...}，ok 非 0 为失败）：
 * <ul>
 * <li>prepare：app_id、signa、ts、file_len、file_name、slice_num，data 为任务ID；</li>
 * <li>upload（multipart/form-data）：app_id、signa、ts、task_id、slice_id 及文件部分 content；</li>
 * <li>merge：app_id、signa、ts、task_id、file_name；</li>
 * <li>getProgress：app_id、signa、ts、task_id，data 为 JSON 文本 {"status":n,"desc":"..."}，9 为转写完成；</li>
 * <li>getResult：app_id、signa、ts、task_id，data 为 JSON 数组文本，各段文字在 onebest 中。</li>
 * </ul>
 * signa = Base64(HmacSHA1(secret_key, MD5(app_id + ts) 的十六进制小写))，ts 为秒。
 * <p>
 * 合成接口：表单 POST text=文本，请求头 X-Appid、X-CurTime（秒）、X-Param（Base64 的 JSON 参数：aue=raw、
 * auf=audio/L16;rate=16000、voice_name、speed、volume、pitch、engine_type、text_type）、
 * X-CheckSum = MD5(api_key + X-CurTime + X-Param)；成功时 Content-Type 为 audio/*，应答体为 16k/16bit/单声道 pcm，
 * 否则为 JSON 错误信息。
 */
public class IflytekUtil {

    private static final Logger log = LoggerFactory.getLogger(IflytekUtil.class);

    /** 前端传来的讯飞来源类型 */
    public static String fromType = "iflytek";

    /** 讯飞配置加载失败时的错误信息，正常时为空 */
    public static String errMssage = "";

    /**
     * Filled from iflytek.properties in the static block and left null when a key is absent; only
     * app_id, secret_key and lfasr_url are checked there.
     */
    public static String APP_ID;
    public static String API_KEY;
    public static String SECRET_KEY;
    public static String LFASR_URL;
    public static String TTS_URL;
    public static String PROBE_URL;

    /** 转写上传的分片大小（字节） */
    public static int PIECE_SIZE = 10 * 1024 * 1024;

    /**
     * Timeouts in milliseconds, replaceable through connect_timeout, read_timeout and
     * probe_timeout; the probe has its own shorter default so a connectivity check ends quickly.
     */
    private static int connectTimeout = 5000;
    private static int readTimeout = 60000;
    private static int probeTimeout = 3000;

    /** 合成时每段文本的最大字节数（UTF-8） */
    private static final int TTS_TEXT_MAX_BYTES = 900;

    /** 合成的 pcm 格式 */
    private static final int TTS_SAMPLE_RATE = 16000;

    /** 同步转写时轮询的间隔与超时（毫秒） */
    private static final long POLL_INTERVAL = 2000;
    /**
     * 30 minutes is 1,800,000 ms, which at the 2,000 ms interval allows about 900 progress polls.
     */
    private static final long POLL_TIMEOUT = 30 * 60 * 1000L;

    /** 转写进度：转写完成 */
    private static final int PROGRESS_FINISH = 9;

    static {
        try {
            // Any exception while loading is recorded in errMssage instead of failing class
            // loading, so later calls report it.
            Properties props = PropertyUtil.getProp("iflytek");
            APP_ID = trim(props.getProperty("app_id"));
            API_KEY = trim(props.getProperty("api_key"));
            SECRET_KEY = trim(props.getProperty("secret_key"));
            // Trailing slashes are removed so that appending /prepare and the other paths never
            // produces a double slash.
            LFASR_URL = stripSlash(trim(props.getProperty("lfasr_url")));
            TTS_URL = trim(props.getProperty("tts_url"));
            PROBE_URL = trim(props.getProperty("probe_url"));
            // Non-numeric values fall back to the defaults above, with a warning from intProp.
            PIECE_SIZE = intProp(props, "piece_size", PIECE_SIZE);
            connectTimeout = intProp(props, "connect_timeout", connectTimeout);
            readTimeout = intProp(props, "read_timeout", readTimeout);
            probeTimeout = intProp(props, "probe_timeout", probeTimeout);
            List<String> missing = new ArrayList<String>();
            if (StringUtils.isBlank(APP_ID)) {
                missing.add("app_id");
            }
            if (StringUtils.isBlank(SECRET_KEY)) {
                missing.add("secret_key");
            }
            if (StringUtils.isBlank(LFASR_URL)) {
                missing.add("lfasr_url");
            }
            // Missing app_id and lfasr_url, for example, yield one message naming both.
            if (!missing.isEmpty()) {
                errMssage = "讯飞配置缺少 " + String.join("、", missing) + "（iflytek.properties）";
            }
        } catch (Exception e) {
            log.error("load iflytek.properties failed", e);
            errMssage = "讯飞配置加载失败：" + e.getMessage();
        }
    }

    /**
     * 网络是否连通（probe_url 在短时间内有应答）
     */
    public static boolean isConnectBaidu() {
        // With no probe address configured, the network counts as unreachable.
        if (StringUtils.isBlank(PROBE_URL)) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(PROBE_URL).openConnection();
            conn.setConnectTimeout(probeTimeout);
            conn.setReadTimeout(probeTimeout);
            conn.setRequestMethod("GET");
            // Any HTTP status, even 404 or 500, proves the host answered and counts as connected;
            // only exceptions such as timeouts give false.
            conn.getResponseCode();
            return true;
        } catch (Exception e) {
            log.debug("probe {} failed: {}", PROBE_URL, e.toString());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 创建长语音转写任务并开始上传文件（后台线程分片上传后合并），返回任务ID
     *
     * @param filePath 音频文件路径
     * @return 任务ID
     * @throws Exception 文件不存在或创建任务失败时
     */
    public static String getTaskId(String filePath) throws Exception {
        File file = new File(filePath);
        if (!file.isFile()) {
            throw new FileNotFoundException("音频文件不存在: " + filePath);
        }
        long fileLength = file.length();
        // Ceiling division: a 25 MiB file (26,214,400 bytes) with 10 MiB slices gives 2 full
        // slices plus 1 for the remainder, 3 in all.
        long sliceNum = fileLength / PIECE_SIZE + (fileLength % PIECE_SIZE == 0 ? 0 : 1);
        Map<String, String> params = signedParams();
        params.put("file_len", String.valueOf(fileLength));
        params.put("file_name", file.getName());
        // An empty file would give 0 slices, so at least 1 is reported.
        params.put("slice_num", String.valueOf(Math.max(1, sliceNum)));
        JSONObject res = checkOk(postForm("/prepare", params), "创建转写任务");
        String taskId = res.optString("data", "");
        // The answer passed checkOk but still needs a task ID, since without one nothing can be
        // uploaded.
        if (StringUtils.isBlank(taskId)) {
            throw new Exception("讯飞创建转写任务失败：没有任务ID");
        }
        UploadParams uploadParams = new UploadParams(file, taskId);
        Thread thread = new Thread(new NewUploadThread(uploadParams, PIECE_SIZE), "iflytek-upload-" + taskId);
        // A daemon thread does not keep the JVM alive. This method returns before the upload ends,
        // and exceptions inside that thread do not reach this caller.
        thread.setDaemon(true);
        thread.start();
        return taskId;
    }

    /**
     * 转写任务状态："finish" 转写完成，"fail" 出错或没有该任务，其他为进度
     * （created、uploaded、merged、transcribing、transcribed、resultUploading）
     *
     * @param taskId 任务ID
     * @return 状态
     */
    public static String getStatusByTaskId(String taskId) {
        if (StringUtils.isBlank(taskId)) {
            return "fail";
        }
        try {
            Map<String, String> params = signedParams();
            params.put("task_id", taskId);
            JSONObject res = postForm("/getProgress", params);
            // A missing or non-zero ok means failure; unlike checkOk, this returns "fail" instead
            // of throwing, so polling callers always get a status.
            if (res.optInt("ok", -1) != 0) {
                log.warn("iflytek getProgress {} failed: {}", taskId, res);
                return "fail";
            }
            Object data = res.opt("data");
            // data may arrive as a nested object or as a JSON string, so both shapes are read into
            // one object; a missing status becomes -1 and maps to fail.
            JSONObject progress = data instanceof JSONObject ? (JSONObject) data : new JSONObject(String.valueOf(data));
            int status = progress.optInt("status", -1);
            switch (status) {
            case PROGRESS_FINISH:
                return "finish";
            case 0:
                return "created";
            case 1:
                return "uploaded";
            case 2:
                return "merged";
            case 3:
                return "transcribing";
            case 4:
                return "transcribed";
            case 5:
                return "resultUploading";
            default:
                return "fail";
            }
        } catch (Exception e) {
            log.warn("iflytek getProgress {} failed: {}", taskId, e.toString());
            return "fail";
        }
    }

    /**
     * 取转写结果，各段文字（onebest）依次连接
     *
     * @param taskId 任务ID
     * @return 文字
     * @throws Exception 服务出错或结果尚未就绪时
     */
    public static String getTextByTaskId(String taskId) throws Exception {
        Map<String, String> params = signedParams();
        params.put("task_id", taskId);
        JSONObject res = checkOk(postForm("/getResult", params), "获取转写结果");
        Object data = res.opt("data");
        // Missing, JSON null or blank data gives an empty transcript rather than an error.
        if (data == null || JSONObject.NULL.equals(data) || StringUtils.isBlank(String.valueOf(data))) {
            return "";
        }
        JSONArray segments = data instanceof JSONArray ? (JSONArray) data : new JSONArray(String.valueOf(data));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.optJSONObject(i);
            if (segment != null) {
                // Segments are joined in array order with no separator, and entries that are not
                // objects are skipped.
                text.append(segment.optString("onebest", ""));
            }
        }
        return text.toString();
    }

    /**
     * 同步转写：创建任务、等待转写完成后返回文字
     *
     * @param filePath 音频文件路径
     * @return 文字
     * @throws Exception 转写失败或超时
     */
    public static String speechToText(String filePath) throws Exception {
        String taskId = getTaskId(filePath);
        // Blocking loop that checks status every 2 s until finish, fail or the 30-minute deadline;
        // a single failed progress query, including a network error, ends the wait with an
        // exception.
        long deadline = System.currentTimeMillis() + POLL_TIMEOUT;
        while (true) {
            String status = getStatusByTaskId(taskId);
            if ("finish".equals(status)) {
                return getTextByTaskId(taskId);
            }
            if ("fail".equals(status)) {
                throw new Exception("讯飞转写失败，任务ID：" + taskId);
            }
            // The deadline is checked after the status, so a task that finishes at the limit still
            // returns its text.
            if (System.currentTimeMillis() > deadline) {
                throw new Exception("讯飞转写超时，任务ID：" + taskId);
            }
            Thread.sleep(POLL_INTERVAL);
        }
    }

    /**
     * 文字合成语音：pcm 存到 savePath，并在同一目录生成同名 wav，返回 wav 的文件名
     *
     * @param text       文字
     * @param speechType 发音人（如 xiaoyan），为空时 xiaoyan
     * @param speed      语速 0-100，为空时 50
     * @param volume     音量 0-100，为空时 50
     * @param fromType   来源类型（讯飞）
     * @param savePath   pcm 文件路径
     * @return 可播放的 wav 文件名
     * @throws Exception 合成失败时
     */
    public static String textToSpeechWav(String text, String speechType, String speed, String volume, String fromType,
            String savePath) throws Exception {
        if (StringUtils.isBlank(text)) {
            throw new IllegalArgumentException("合成的文字为空");
        }
        if (StringUtils.isBlank(TTS_URL)) {
            throw new Exception("讯飞配置缺少 tts_url（iflytek.properties）");
        }
        File pcmFile = new File(savePath);
        if (pcmFile.getParentFile() != null && !pcmFile.getParentFile().exists()) {
            pcmFile.getParentFile().mkdirs();
        }
        JSONObject param = new JSONObject();
        param.put("aue", "raw");
        param.put("auf", "audio/L16;rate=" + TTS_SAMPLE_RATE);
        // Blank voice, speed or volume fall back to xiaoyan, 50 and 50, while pitch, engine and
        // text type are fixed. The JSON is Base64-encoded once and sent unchanged with every part.
        param.put("voice_name", StringUtils.isBlank(speechType) ? "xiaoyan" : speechType);
        param.put("speed", StringUtils.isBlank(speed) ? "50" : speed);
        param.put("volume", StringUtils.isBlank(volume) ? "50" : volume);
        param.put("pitch", "50");
        param.put("engine_type", "intp65");
        param.put("text_type", "text");
        String xParam = Base64.getEncoder().encodeToString(param.toString().getBytes(StandardCharsets.UTF_8));

        long pcmLength = 0;
        // All parts are written to the pcm file first while their byte total is counted, because
        // the wav header written afterwards needs the data length. If a part fails, the exception
        // leaves the parts already written and no wav.
        try (OutputStream out = new FileOutputStream(pcmFile)) {
            for (String part : splitText(text, TTS_TEXT_MAX_BYTES)) {
                byte[] audio = synthesize(part, xParam);
                out.write(audio);
                pcmLength += audio.length;
            }
        }

        String pcmName = pcmFile.getName();
        // Replaces a .pcm extension in any letter case with .wav in the pcm file's folder:
        // voice.PCM gives voice.wav, while voice.raw gives voice.raw.wav.
        String baseName = pcmName.toLowerCase().endsWith(".pcm") ? pcmName.substring(0, pcmName.length() - 4) : pcmName;
        File wavFile = new File(pcmFile.getParentFile(), baseName + ".wav");
        try (OutputStream out = new FileOutputStream(wavFile);
                InputStream in = new FileInputStream(pcmFile)) {
            // The header describes 16 kHz, mono, 16-bit data and is followed by the pcm bytes
            // copied unchanged.
            out.write(wavHeader(pcmLength, TTS_SAMPLE_RATE, 1, 16));
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
        return wavFile.getName();
    }

    /**
     * 上传一个分片（NewEventHandler 调用）
     *
     * @param taskId  任务ID
     * @param sliceId 分片ID
     * @param content 分片内容
     * @throws Exception 上传失败时
     */
    public static void uploadSlice(String taskId, String sliceId, byte[] content) throws Exception {
        Map<String, String> params = signedParams();
        params.put("task_id", taskId);
        params.put("slice_id", sliceId);
        // The slice ID also serves as the filename of the uploaded part in the multipart body.
        checkOk(postMultipart("/upload", params, "content", sliceId, content), "上传分片 " + sliceId);
    }

    /**
     * 通知合并分片、开始转写（NewEventHandler 调用）
     *
     * @param taskId   任务ID
     * @param fileName 文件名
     * @throws Exception 合并失败时
     */
    public static void merge(String taskId, String fileName) throws Exception {
        Map<String, String> params = signedParams();
        params.put("task_id", taskId);
        params.put("file_name", fileName);
        checkOk(postForm("/merge", params), "合并分片");
    }

    /**
     * 带签名的公共参数 app_id、signa、ts
     */
    private static Map<String, String> signedParams() throws Exception {
        // Fails fast with the stored configuration error, so no request is sent when settings are
        // missing.
        if (!StringUtils.isBlank(errMssage)) {
            throw new Exception(errMssage);
        }
        // Timestamp in seconds; each call makes a fresh ts and signa.
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] signa = mac.doFinal(md5Hex(APP_ID + ts).getBytes(StandardCharsets.UTF_8));
        // LinkedHashMap keeps app_id, signa and ts first, followed by the caller's keys in
        // insertion order, in both form and multipart bodies.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("app_id", APP_ID);
        params.put("signa", Base64.getEncoder().encodeToString(signa));
        params.put("ts", ts);
        return params;
    }

    private static JSONObject checkOk(JSONObject res, String action) throws Exception {
        // A missing ok counts as -1, that is, failure. When failed is empty or JSON null, which
        // optString renders as the text null, the message falls back to the err_no code.
        if (res.optInt("ok", -1) != 0) {
            String failed = res.optString("failed", "");
            if (StringUtils.isBlank(failed) || "null".equals(failed)) {
                failed = "err_no " + res.optInt("err_no", -1);
            }
            throw new Exception("讯飞" + action + "失败：" + failed);
        }
        return res;
    }

    private static JSONObject postForm(String api, Map<String, String> params) throws IOException {
        byte[] body = formEncode(params).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = open(LFASR_URL + api);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        return sendForJson(conn, body);
    }

    private static JSONObject postMultipart(String api, Map<String, String> params, String fileField, String fileName,
            byte[] content) throws IOException {
        // The boundary is a random UUID with its dashes removed, which makes a clash with slice
        // bytes unlikely.
        String boundary = "----kms" + UUID.randomUUID().toString().replace("-", "");
        // The whole body is built in memory, starting with room for the slice plus 1 KiB for the
        // text parts.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(content.length + 1024);
        DataOutputStream out = new DataOutputStream(buf);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(("Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName + "\"\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write("Content-Type: application/octet-stream\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        out.write(content);
        // The closing boundary ends with -- and follows the file bytes after a CRLF.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        HttpURLConnection conn = open(LFASR_URL + api);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        return sendForJson(conn, buf.toByteArray());
    }

    private static byte[] synthesize(String text, String xParam) throws Exception {
        String curTime = String.valueOf(System.currentTimeMillis() / 1000);
        HttpURLConnection conn = open(TTS_URL);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        conn.setRequestProperty("X-Appid", APP_ID == null ? "" : APP_ID);
        conn.setRequestProperty("X-CurTime", curTime);
        conn.setRequestProperty("X-Param", xParam);
        // A null API_KEY or APP_ID is sent as an empty string instead of causing a
        // NullPointerException.
        conn.setRequestProperty("X-CheckSum", md5Hex((API_KEY == null ? "" : API_KEY) + curTime + xParam));
        byte[] body = ("text=" + URLEncoder.encode(text, "UTF-8")).getBytes(StandardCharsets.UTF_8);
        try {
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            String contentType = conn.getContentType();
            byte[] answer = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // Only HTTP 200 with an audio content type counts as audio; any other answer,
            // including a 200 carrying JSON, becomes an exception with the body text.
            if (code == 200 && contentType != null && contentType.toLowerCase().startsWith("audio")) {
                return answer;
            }
            throw new Exception("讯飞语音合成失败：HTTP " + code + " " + new String(answer, StandardCharsets.UTF_8));
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        // Every request from here is a POST with a body, without caches, and with the configured
        // timeouts.
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        return conn;
    }

    private static JSONObject sendForJson(HttpURLConnection conn, byte[] body) throws IOException {
        try {
            // Fixed-length streaming sends the body with an exact Content-Length instead of
            // letting the connection buffer it.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            String answer = new String(readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream()),
                    StandardCharsets.UTF_8);
            // Non-200 codes become an IOException with the answer text; for codes of 400 and up,
            // that text comes from the error stream.
            if (code != 200) {
                throw new IOException("HTTP " + code + " " + answer);
            }
            try {
                return new JSONObject(answer);
            } catch (Exception e) {
                // A 200 answer that is not JSON also becomes an IOException, carrying the raw
                // text.
                throw new IOException("讯飞服务应答不是 JSON：" + answer);
            }
        } finally {
            // Disconnected in every case, success or failure.
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // getErrorStream can return null when there is no body, so no body reads as an empty
        // array.
        if (in == null) {
            return new byte[0];
        }
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    private static String formEncode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // URLEncoder uses UTF-8 and encodes a space as +; null values are sent as an empty
            // string.
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * 把文字切成每段不超过 maxBytes 字节（UTF-8）的若干段，尽量在标点处断开
     */
    static List<String> splitText(String text, int maxBytes) {
        List<String> parts = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        int currentBytes = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            int bytes = ch.getBytes(StandardCharsets.UTF_8).length;
            // A part is closed only when the next code point would push it past maxBytes; code
            // points are never split, so surrogate pairs and 3-byte Chinese characters stay whole.
            if (currentBytes + bytes > maxBytes && current.length() > 0) {
                int cut = lastPunctuation(current);
                String rest = "";
                // The cut is used only if the last punctuation lies past the middle of the part in
                // chars; otherwise the part breaks at the limit. With 900 bytes, 300 Chinese
                // characters fill a part, and a 。 at index 249 gives cut 250, so 250 characters
                // are sent and the last 50 start the next part.
                if (cut > current.length() / 2) {
                    rest = current.substring(cut);
                    current.setLength(cut);
                }
                parts.add(current.toString());
                current = new StringBuilder(rest);
                currentBytes = rest.getBytes(StandardCharsets.UTF_8).length;
            }
            current.append(ch);
            currentBytes += bytes;
            i += Character.charCount(cp);
        }
        // A trailing part holding only whitespace is dropped, and empty text gives an empty list.
        if (current.toString().trim().length() > 0) {
            parts.add(current.toString());
        }
        return parts;
    }

    private static int lastPunctuation(CharSequence s) {
        String marks = "。！？；，、.!?;,\n";
        for (int i = s.length() - 1; i >= 0; i--) {
            if (marks.indexOf(s.charAt(i)) >= 0) {
                // Returns the position just after the mark, so the mark stays with the earlier
                // part; the result is -1 when no mark is found.
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * 44 字节的 wav 文件头（pcm）
     */
    static byte[] wavHeader(long dataLength, int sampleRate, int channels, int bitsPerSample) {
        // For 16,000 Hz, 1 channel and 16 bits, byteRate is 32,000 and blockAlign is 2. riffLength
        // counts the bytes after the first 8, so it is the data plus the remaining 36 header
        // bytes.
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        int blockAlign = channels * bitsPerSample / 8;
        long riffLength = dataLength + 36;
        byte[] h = new byte[44];
        h[0] = 'R';
        h[1] = 'I';
        h[2] = 'F';
        h[3] = 'F';
        putInt(h, 4, riffLength);
        h[8] = 'W';
        h[9] = 'A';
        h[10] = 'V';
        h[11] = 'E';
        h[12] = 'f';
        h[13] = 'm';
        h[14] = 't';
        h[15] = ' ';
        // A fmt chunk size of 16 and format tag 1 mean plain PCM; the two-byte fields below take
        // only their low byte, which holds these values.
        putInt(h, 16, 16);
        h[20] = 1; // PCM
        h[21] = 0;
        h[22] = (byte) channels;
        h[23] = 0;
        putInt(h, 24, sampleRate);
        putInt(h, 28, byteRate);
        h[32] = (byte) blockAlign;
        h[33] = 0;
        h[34] = (byte) bitsPerSample;
        h[35] = 0;
        h[36] = 'd';
        h[37] = 'a';
        h[38] = 't';
        h[39] = 'a';
        putInt(h, 40, dataLength);
        return h;
    }

    private static void putInt(byte[] b, int offset, long value) {
        // Writes the low 32 bits little-endian, lowest byte first; any higher bits of value are
        // dropped.
        b[offset] = (byte) (value & 0xff);
        b[offset + 1] = (byte) ((value >> 8) & 0xff);
        b[offset + 2] = (byte) ((value >> 16) & 0xff);
        b[offset + 3] = (byte) ((value >> 24) & 0xff);
    }

    private static String md5Hex(String s) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // Each byte becomes two lowercase hex digits, 32 characters in all.
        byte[] digest = md.digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    private static String stripSlash(String s) {
        if (s == null) {
            return null;
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    private static int intProp(Properties props, String key, int defaultValue) {
        String value = props.getProperty(key);
        // Blank or unparsable values return the default, so piece_size=abc keeps 10485760.
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            log.warn("iflytek.properties {}={} is not a number, using {}", key, value, defaultValue);
            return defaultValue;
        }
    }
}
