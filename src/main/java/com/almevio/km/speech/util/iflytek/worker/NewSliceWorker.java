/*
 * Reads a file piece by piece and names each piece with the next ten-letter slice ID. It marks
 * each piece unsent in the shared status map and hands it to its NewEventHandler for upload;
 * setFileEnd then queues the merge. On resume, pieces already marked sent are skipped but still
 * use up an ID, so each ID stays tied to its file position.
 */
package com.almevio.km.speech.util.iflytek.worker;

import com.iflytek.msp.cpdb.lfasr.file.ChannelFileReader;
import com.iflytek.msp.cpdb.lfasr.model.UploadParams;

import java.util.HashMap;

/**
 * 类名称：NewSliceWorker
 * 类描述：讯飞长语音转写的文件分片器
 * <p>
 * 按分片大小读取文件，为每片生成讯飞要求的分片ID（aaaaaaaaaa、aaaaaaaaab……），
 * 记入 sliceDone（"0" 未上传，"1" 已上传），交给 NewEventHandler 上传；文件读完后由 setFileEnd 通知合并。
 */
public class NewSliceWorker {

    /** 分片ID的初始值，第一个分片ID为 aaaaaaaaaa */
    private static final String SLICE_ID_INIT = "aaaaaaaaa`";

    private final UploadParams params;
    private final int filePieceSize;
    private final boolean isResume;
    private final HashMap<String, String> sliceDone;
    private final NewEventHandler newEventHandler;
    /**
     * Starts one step before the first ID: the backtick comes just before 'a', so the first
     * nextSliceId call returns aaaaaaaaaa.
     */
    private String sliceId = SLICE_ID_INIT;

    /**
     * @param params        上传参数（文件、任务ID）
     * @param filePieceSize 分片大小（字节）
     * @param isResume      是否续传（续传时跳过 sliceDone 中已上传的分片）
     * @param sliceDone     分片上传状态
     */
    public NewSliceWorker(UploadParams params, int filePieceSize, boolean isResume, HashMap<String, String> sliceDone) {
        this.params = params;
        this.filePieceSize = filePieceSize;
        this.isResume = isResume;
        // A null map starts empty. The handler is given this same map object, so both see every
        // status change.
        this.sliceDone = sliceDone == null ? new HashMap<String, String>() : sliceDone;
        this.newEventHandler = new NewEventHandler(params, this.sliceDone);
    }

    /**
     * 读取文件的各个分片并排队上传
     *
     * @param reader 文件读取器
     * @throws Exception 读取失败时
     */
    public void sliceFile(ChannelFileReader reader) throws Exception {
        while (reader.read() != -1) {
            String id = nextSliceId();
            byte[] content = reader.getArray();
            synchronized (sliceDone) {
                // The ID has already advanced, so a skipped piece does not shift the IDs of later
                // pieces.
                if (isResume && NewEventHandler.SLICE_SENT.equals(sliceDone.get(id))) {
                    continue;
                }
                sliceDone.put(id, NewEventHandler.SLICE_UNSENT);
            }
            // Called outside the lock. When the pool is full, the upload runs on this thread and
            // blocks reading until it finishes.
            newEventHandler.addSlice(id, content);
        }
    }

    /**
     * 文件已全部分片，排队合并
     */
    public void setFileEnd() {
        newEventHandler.merge();
    }

    public NewEventHandler getNewEventHandler() {
        return newEventHandler;
    }

    public UploadParams getParams() {
        return params;
    }

    public int getFilePieceSize() {
        return filePieceSize;
    }

    /**
     * 下一个分片ID：末位从 a 到 z 递增，逢 z 进位
     */
    private String nextSliceId() {
        // Adds one in base 26 over a to z, from right to left with carry; for example, aaaaaaaaaz
        // becomes aaaaaaaaba.
        char[] chars = sliceId.toCharArray();
        int i = chars.length - 1;
        while (i >= 0) {
            if (chars[i] != 'z') {
                chars[i]++;
                break;
            }
            chars[i] = 'a';
            i--;
        }
        sliceId = new String(chars);
        return sliceId;
    }
}
