/*
 * Runs one file upload on its own thread. It reads params.getFile() in pieces of file_piece_size
 * through a ChannelFileReader, hands them to a NewSliceWorker, and waits until the worker's event
 * handler reports everything sent. Only then does it mark the file end, await the handler and shut
 * it down. Any exception along the way is logged with the task id and file path and is not
 * rethrown.
 */
package com.almevio.km.speech.util.iflytek.worker;

import com.iflytek.msp.cpdb.lfasr.file.ChannelFileReader;
import com.iflytek.msp.cpdb.lfasr.model.UploadParams;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewUploadThread  implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(NewUploadThread.class);

    private UploadParams params;
    private int file_piece_size;
    public NewUploadThread(UploadParams params, int file_piece_size) {
        this.params = params;
        this.file_piece_size = file_piece_size;
    }

    @Override
    public void run() {
        try {
            ChannelFileReader fr = new ChannelFileReader(params.getFile(),file_piece_size);
            NewSliceWorker sw = new NewSliceWorker(params, file_piece_size, false,new HashMap<>());
            sw.sliceFile(fr);
            fr.close();
            boolean isSend = sw.getNewEventHandler().isSendAll();
            // Polls every 500 ms, and a failed or interrupted sleep is ignored, so the loop ends
            // only when isSendAll returns true.
            for(;!isSend;){
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                isSend = sw.getNewEventHandler().isSendAll();
            }
            LOGGER.info(String.format("[COMPENT]-%s [PROCESS]-%s [ID]-%s [STATUS]-%s [MEASURE]-%s [DEF]-%s",
                    "CLIENT", "NewUploadThread", params.getTaskId(), "", "(-1) ms",
                    "upload file send success, file:" + params.getFile().getAbsolutePath()+", task_id:"+params.getTaskId()));
            // File end is signaled only after all pieces are sent; the handler is then awaited
            // before shutdownNow stops it.
            sw.setFileEnd();
            sw.getNewEventHandler().await();
            sw.getNewEventHandler().shutdownNow();
        } catch (Exception e) {
            LOGGER.error(String.format("[COMPENT]-%s [PROCESS]-%s [ID]-%s [STATUS]-%s [MEASURE]-%s [DEF]-%s",
                    "CLIENT", "NewUploadThread", params.getTaskId(), "", "(-1) ms",
                    "upload file send error, file:" + params.getFile().getAbsolutePath() + ", task_id:" + params.getTaskId()), e);
        }
    }
}
