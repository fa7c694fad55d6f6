/*
 * Stand-in for iFlytek's cloud speech services that IflytekUtil calls (addresses in iflytek.properties): long-audio
 * transcription (LFASR, raasr.xfyun.cn/api: prepare, upload, merge, getProgress, getResult), speech synthesis
 * (api.xfyun.cn/v1/service/v1/tts) and the reachability probe. Those servers cannot be had; this plain program answers the
 * same calls: a task is finished as soon as all its bytes are uploaded and merged, its result is one short sentence naming
 * the file, and synthesis gives a quiet 440 Hz tone as raw PCM (16 kHz, 16 bit, mono), 200 ms per character of the text.
 * Signatures and credentials are not checked.
 * Port: system property "iflytek.port" or environment IFLYTEK_PORT, else the port of lfasr_url in iflytek.properties (8091).
 */
package standin.iflytek;

import cn.myapps.common.util.PropertyUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class IflytekServer {

    /** 转写进度: 已创建、已上传、转写完成 (IflytekUtil 把 9 读作 finish) */
    private static final int CREATED = 0;
    private static final int UPLOADED = 1;
    private static final int FINISHED = 9;

    /** 合成音: 采样率与每个字的时长 */
    private static final int SAMPLE_RATE = 16000;
    private static final int MILLIS_PER_CHAR = 200;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    /** 一个转写任务 */
    private static final class Task {
        final String fileName;
        final long fileLen;
        final Map<String, Integer> slices = new ConcurrentHashMap<>();
        volatile int status = CREATED;

        Task(String fileName, long fileLen) {
            this.fileName = fileName;
            this.fileLen = fileLen;
        }
    }

    private IflytekServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    public static void main(String[] args) {
        IflytekServer iflytekServer = start(port());
        System.out.println("iflytek stand-in listening on http://127.0.0.1:" + iflytekServer.getPort() + "/");
    }

    /**
     * 在回环地址的 port 端口上启动 (0 = 任一空闲端口)
     */
    public static IflytekServer start(int port) {
        try {
            // Bound to the loopback address only, so unlike the public service it cannot be
            // reached from other hosts.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService executor = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "iflytek-standin");
                t.setDaemon(true);
                return t;
            });
            IflytekServer iflytekServer = new IflytekServer(server, executor);
            server.createContext("/", iflytekServer::handle);
            server.setExecutor(executor);
            server.start();
            return iflytekServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private static int port() {
        String port = System.getProperty("iflytek.port");
        if (port == null || port.trim().isEmpty()) {
            port = System.getenv("IFLYTEK_PORT");
        }
        if (port != null && !port.trim().isEmpty()) {
            return Integer.parseInt(port.trim());
        }
        try {
            int p = new URL(PropertyUtil.getProp("iflytek").getProperty("lfasr_url").trim()).getPort();
            return p > 0 ? p : 8091;
        } catch (Exception e) {
            return 8091;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String api = path.substring(path.lastIndexOf('/') + 1);
            if (!"POST".equals(exchange.getRequestMethod())) {
                // 连通检测: 任何应答都算连通
                send(exchange, 200, "text/plain; charset=utf-8", "iflytek stand-in".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if ("tts".equals(api)) {
                tts(exchange, form(body));
                return;
            }
            Map<String, String> params = new HashMap<>();
            byte[] content = null;
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
                for (FileItem item : new FileUpload(new DiskFileItemFactory()).parseRequest(context(contentType, body))) {
                    if (item.isFormField()) {
                        params.put(item.getFieldName(), item.getString("UTF-8"));
                    } else {
                        content = item.get();
                    }
                }
            } else {
                params = form(body);
            }
            sendJson(exchange, lfasr(api, params, content));
        } catch (Exception e) {
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * 长语音转写的各个接口, 应答 {"ok":0,"err_no":0,"failed":null,"data":...}
     */
    private JSONObject lfasr(String api, Map<String, String> params, byte[] content) {
        if ("prepare".equals(api)) {
            String taskId = UUID.randomUUID().toString().replace("-", "");
            tasks.put(taskId, new Task(params.getOrDefault("file_name", ""), Long.parseLong(params.getOrDefault("file_len", "0"))));
            return ok(taskId);
        }
        Task task = tasks.get(params.getOrDefault("task_id", ""));
        if (task == null) {
            return fail(26601, "没有该任务");
        }
        switch (api) {
        case "upload":
            if (content == null || params.get("slice_id") == null) {
                return fail(26602, "缺少分片");
            }
            // Only the slice's length is stored and its bytes are dropped, while the real service
            // keeps the audio in order to transcribe it. The text that getResult returns is built
            // from the file name and length alone.
            task.slices.put(params.get("slice_id"), content.length);
            return ok(null);
        case "merge":
            long received = task.slices.values().stream().mapToLong(Integer::longValue).sum();
            if (received != task.fileLen) {
                return fail(26603, "已上传 " + received + " 字节，文件为 " + task.fileLen + " 字节");
            }
            task.status = FINISHED;
            return ok(null);
        case "getProgress":
            int status = task.status == CREATED && !task.slices.isEmpty() ? UPLOADED : task.status;
            return ok(new JSONObject().put("status", status).put("desc", "").toString());
        case "getResult":
            if (task.status != FINISHED) {
                return fail(26605, "任务未完成");
            }
            JSONObject segment = new JSONObject().put("bg", "0").put("ed", "0").put("speaker", "0")
                    .put("onebest", "这是讯飞替身对" + task.fileName + "的转写结果，共" + task.fileLen + "字节。");
            return ok(new JSONArray().put(segment).toString());
        default:
            return fail(10404, "unknown api " + api);
        }
    }

    /**
     * 语音合成: 每个字 200 ms 的 440 Hz 轻声音调
     */
    private void tts(HttpExchange exchange, Map<String, String> params) throws IOException {
        String text = params.getOrDefault("text", "").trim();
        if (text.isEmpty()) {
            send(exchange, 200, "text/plain; charset=utf-8",
                    new JSONObject().put("code", "10109").put("desc", "text is empty").toString()
                            .getBytes(StandardCharsets.UTF_8));
            return;
        }
        int samples = text.codePointCount(0, text.length()) * SAMPLE_RATE * MILLIS_PER_CHAR / 1000;
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // The output is a fixed tone rather than speech, so the audio carries nothing of the
            // text except its length in characters.
            short v = (short) (3000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
            pcm[2 * i] = (byte) (v & 0xff);
            pcm[2 * i + 1] = (byte) ((v >> 8) & 0xff);
        }
        send(exchange, 200, "audio/L16;rate=" + SAMPLE_RATE, pcm);
    }

    private static JSONObject ok(Object data) {
        return new JSONObject().put("ok", 0).put("err_no", 0).put("failed", JSONObject.NULL)
                .put("data", data == null ? JSONObject.NULL : data);
    }

    private static JSONObject fail(int errNo, String failed) {
        return new JSONObject().put("ok", -1).put("err_no", errNo).put("failed", failed).put("data", JSONObject.NULL);
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static UploadContext context(String contentType, byte[] body) {
        return new UploadContext() {
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public String getContentType() {
                return contentType;
            }

            @Deprecated
            public int getContentLength() {
                return body.length;
            }

            public long contentLength() {
                return body.length;
            }

            public InputStream getInputStream() {
                return new ByteArrayInputStream(body);
            }
        };
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
