/*
 * Request body with one field, the path of the file to convert, exposed by a plain getter and
 * setter.
 */
package com.almevio.km.convert.dto;

/**
 * 转换PDF的请求体: 待转换文件的访问路径 (如 /uploads/...)
 */
public class FileDto {

    /**
     * 文件路径 (相对数据根目录的访问路径)
     */
    private String filePath;

    public FileDto() {
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
