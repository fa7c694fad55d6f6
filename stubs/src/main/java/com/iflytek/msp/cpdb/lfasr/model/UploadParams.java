/*
 * Stand-in for com.iflytek.msp.cpdb.lfasr.model.UploadParams of iFlytek's long-audio transcription (LFASR) client jar,
 * which is not on Maven Central: the file to upload and the transcription task it belongs to.
 */
package com.iflytek.msp.cpdb.lfasr.model;

import java.io.File;

public class UploadParams {

    private File file;
    private String taskId;

    public UploadParams() {
    }

    public UploadParams(File file, String taskId) {
        this.file = file;
        this.taskId = taskId;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
