/*
 * Uploads file slices to the iFlytek transcription service on a three-thread pool and retries each
 * call up to three times. Each success is recorded in the slice-status map it shares with the
 * slicer. Once a slice or the merge fails for good, the error is kept in failure, and any task
 * that runs later is skipped. Callers queue slices with addSlice, poll isSendAll, queue merge,
 * then await and read isMerged.
 */
package com.almevio.km.speech.util.iflytek.worker;

import com.almevio.km.speech.util.IflytekUtil;
import com.iflytek.msp.cpdb.lfasr.model.UploadParams;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类名称：NewEventHandler
 * 类描述：讯飞长语音转写的分片上传器（NewSliceWorker 的配套类）
 * <p>
 * 用一个小线程池把各分片上传到讯飞转写服务（失败时重试），全部上传后调用合并；
 * 排队的分片过多时由提交分片的线程自己上传，避免把整个文件读入内存。
 */
public class NewEventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(NewEventHandler.class);

    /** 分片状态：未上传 */
    public static final String SLICE_UNSENT = "0";

    /** 分片状态：已上传 */
    public static final String SLICE_SENT = "1";

    /** 上传线程数 */
    private static final int THREADS = 3;

    /** 每次请求的最多尝试次数 */
    private static final int MAX_TRIES = 3;

    /** 重试前的等待（毫秒） */
    private static final long RETRY_WAIT = 1000;

    /**
     * Shared by every handler, so thread names keep counting up from one task to the next.
     */
    private static final AtomicInteger THREAD_NO = new AtomicInteger();

    private final UploadParams params;
    private final Map<String, String> sliceDone;
    private final ThreadPoolExecutor executor;
    /**
     * Released once, by the merge task's finally block; await blocks on it.
     */
    private final CountDownLatch mergeDone = new CountDownLatch(1);
    /**
     * Set by a worker whose call still fails after all tries; volatile so other workers and the
     * polling thread see it.
     */
    private volatile String failure;
    private volatile boolean merged;

    public NewEventHandler(UploadParams params, Map<String, String> sliceDone) {
        this.params = params;
        this.sliceDone = sliceDone;
        // Core size equals max size, so the 30 second keep-alive retires no threads. The queue
        // holds six tasks. When the queue and all three threads are busy, CallerRunsPolicy makes
        // the submitting thread run the upload itself, which pauses file reading.
        this.executor = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(THREADS * 2), r -> {
                    Thread t = new Thread(r, "iflytek-slice-" + THREAD_NO.incrementAndGet());
                    // Daemon threads do not keep the JVM alive if shutdownNow is never called.
                    t.setDaemon(true);
                    return t;
                }, new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * 排队上传一个分片
     *
     * @param sliceId 分片ID
     * @param content 分片内容
     */
    public void addSlice(final String sliceId, final byte[] content) {
        executor.execute(() -> {
            // Skips the upload once any slice or the merge has failed for good.
            if (failure != null) {
                return;
            }
            try {
                retry("upload slice " + sliceId, () -> IflytekUtil.uploadSlice(params.getTaskId(), sliceId, content));
                // Locks the shared HashMap, which the slicer and isSendAll also use under this
                // same monitor.
                synchronized (sliceDone) {
                    sliceDone.put(sliceId, SLICE_SENT);
                }
            } catch (Exception e) {
                // An InterruptedException thrown by the retry sleep, such as one caused by
                // shutdownNow, also ends up here.
                failure = "slice " + sliceId + ": " + e.getMessage();
                LOGGER.error("iflytek task {} upload slice {} failed", params.getTaskId(), sliceId, e);
            }
        });
    }

    /**
     * 排队合并（全部分片上传之后调用）
     */
    public void merge() {
        executor.execute(() -> {
            try {
                if (failure == null) {
                    retry("merge", () -> IflytekUtil.merge(params.getTaskId(), params.getFile().getName()));
                    merged = true;
                }
            } catch (Exception e) {
                failure = "merge: " + e.getMessage();
                LOGGER.error("iflytek task {} merge failed", params.getTaskId(), e);
            } finally {
                // Counted down in finally, so await returns whether the merge succeeds, fails or
                // is skipped.
                mergeDone.countDown();
            }
        });
    }

    /**
     * 是否全部分片都已上传
     *
     * @return 全部上传时为 true
     * @throws Exception 有分片最终上传失败时（同时停止上传线程）
     */
    public boolean isSendAll() throws Exception {
        // Stops the remaining workers before reporting, so no further uploads are sent.
        if (failure != null) {
            shutdownNow();
            throw new Exception("讯飞分片上传失败，任务ID：" + params.getTaskId() + "，" + failure);
        }
        synchronized (sliceDone) {
            // An empty map passes this loop and yields true.
            for (String status : sliceDone.values()) {
                if (!SLICE_SENT.equals(status)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 等待合并完成（成功或最终失败）
     *
     * @throws InterruptedException 等待被打断时
     */
    public void await() throws InterruptedException {
        mergeDone.await();
    }

    /**
     * 合并是否成功
     */
    public boolean isMerged() {
        return merged;
    }

    /**
     * 停止上传线程
     */
    public void shutdownNow() {
        executor.shutdownNow();
    }

    /**
     * Like Runnable, but the upload and merge calls may throw checked exceptions.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Runs call up to MAX_TRIES times and sleeps RETRY_WAIT between tries but not after the last.
     * For example, fail, fail, succeed returns after about 2 s of waiting, while three failures
     * rethrow the third exception.
     */
    private void retry(String action, Call call) throws Exception {
        Exception last = null;
        for (int i = 1; i <= MAX_TRIES; i++) {
            try {
                call.run();
                return;
            } catch (Exception e) {
                last = e;
                LOGGER.warn("iflytek task {} {} failed (try {}/{}): {}", params.getTaskId(), action, i, MAX_TRIES,
                        e.getMessage());
                if (i < MAX_TRIES) {
                    Thread.sleep(RETRY_WAIT);
                }
            }
        }
        throw last;
    }
}
