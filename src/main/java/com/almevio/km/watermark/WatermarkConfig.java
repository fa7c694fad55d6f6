/*
 * Holds the watermark settings: a master switch, separate switches for preview, download and
 * print, a mode naming where the text comes from, and a script for the custom mode. The settings
 * are stored as a one-element JSON array at watermarkConfigPath, and the service reads back only
 * the first element.
 */
package com.almevio.km.watermark;

import cn.myapps.common.util.PropertyUtil;

import java.io.File;

public class WatermarkConfig {

    private static WatermarkConfig config = new WatermarkConfig();

    /**
     * Built once when the class loads, from the application root given by PropertyUtil.getPath().
     */
    public static String watermarkConfigPath = PropertyUtil.getPath() + File.separator + "kmwatermarkconfig.json";

    /**
     * Mode values are compared with equals, so spelling and case must match exactly; any other
     * value yields empty watermark text.
     */
    public static String MODE_TYPE_UPLOADER = "uploader";

    public static String MODE_TYPE_VIEWER = "viewer";

    public static String MODE_TYPE_CUSTOM = "custom";

    //启用
    private boolean status = false;

    //预览
    private boolean preview = false;

    //下载
    private boolean download = false;

    //打印
    private boolean print = false;

    //水印类型
    private String mode;

    //自定义的水印自定义脚本
    private String customContent = "";


    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public boolean isPrint() {
        return print;
    }

    public void setPrint(boolean print) {
        this.print = print;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getCustomContent() {
        return customContent;
    }

    public void setCustomContent(String customContent) {
        this.customContent = customContent;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
