/*
 * Extends the stored file entity with fields filled from the full-text index for one search hit:
 * highlighted text, page count, index file type, drive resource type and folder name, all kept as
 * strings.
 */
package com.almevio.km.search.engine;

import com.almevio.km.core.file.model.FileEntity;

/**
 * 全文检索的结果: 文档信息加上命中的正文、页数等索引字段
 */
public class SearchFile extends FileEntity {

	private static final long serialVersionUID = -2622310311569498166L;

	// 正文 (高亮后的摘要)
	private String content;
	// 页数
	private String pageCount;
	// 文档类型 (索引字段 FILE_TYPE)
	private String fileType;
	// 资源类型 (网盘类型)
	private String resourceType;
	// 所在文件夹名称
	private String folderName;

	public SearchFile() {
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Page count and resource type are strings, so a value the index does not supply stays null
	 * rather than 0.
	 */
	public String getPageCount() {
		return pageCount;
	}

	public void setPageCount(String pageCount) {
		this.pageCount = pageCount;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
}
