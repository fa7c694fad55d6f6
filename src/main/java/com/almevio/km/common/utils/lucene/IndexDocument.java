/*
 * Holds one file's metadata as strings and turns it into a Lucene 3.x Document for IndexUtil to
 * add, update or delete. Callers fill it through the setters, set the target index folder with
 * setDirectory, and then pass it to IndexUtil. IndexUtil reads the folder and the delete key
 * directly and calls getDocument to build the fields. Each call to getDocument builds a new
 * Document from the current field values.
 */
package com.almevio.km.common.utils.lucene;

import cn.myapps.common.util.StringUtil;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;

public class IndexDocument {

	private String fileId;

	private String fileDelId;

	private String fileBody;

	private String filePageCount;

	private String title;

	/**
	 * Kept as a string, but getDocument parses it with Long.valueOf, so it must hold a decimal
	 * long, for example "1700000000000".
	 */
	private String createDate;

	private String creatorId;

	private String creator;

	private String diskId;

	private String resourceType;

	private String folderId;

	private String fileType;
	
	private String directory;
	
	private String categorys;
	
	private String categorysJson;

	/**
	 * Builds the fields with three treatments: stored and unanalyzed (exact-match keys), stored
	 * and analyzed (full-text search), and stored with Index.NO (returned with hits but not
	 * searchable). Fields that are not optional are passed straight to the Field constructors,
	 * which reject a null value, so every one of them must be set first.
	 */
	public Document getDocument() {

		Document document = new Document();
		// The unanalyzed delete key is the single term that updateDocument and deleteDocuments
		// match. Two documents with the same value are replaced or deleted together.
		Field fieldId4del = new Field(IndexContants.FIELD_DEL_ID, getFileDelId(), Field.Store.YES, Field.Index.NOT_ANALYZED);
		Field fieldId = new Field(IndexContants.FIELD_ID, getFileId(), Field.Store.YES, Field.Index.NO);
		Field fieldPageCount = new Field(IndexContants.FIELD_PAGE_COUNT, getFilePageCount(), Field.Store.YES, Field.Index.NO);
		Field fieldCreator = new Field(IndexContants.FIELD_CREATOR, getCreator(), Field.Store.YES, Field.Index.ANALYZED);
		Field resourceType = new Field(IndexContants.FIELD_RESOURCE_TYPE, getResourceType(), Field.Store.YES, Field.Index.NO);
		Field fieldCreatorId = new Field(IndexContants.FIELD_CREATOR_ID, getCreatorId(), Field.Store.YES, Field.Index.NOT_ANALYZED);
		Field fieldType = new Field(IndexContants.FIELD_FILE_TYPE, getFileType(), Field.Store.YES, Field.Index.NOT_ANALYZED);
		// The final argument true makes the field indexed, so numeric range queries can run on it.
		// A null or non-numeric createDate throws NumberFormatException here, before anything is
		// returned.
		NumericField createDate = new NumericField(IndexContants.FIELD_CREATE_DATE,Field.Store.YES,true);
		createDate.setLongValue(Long.valueOf(this.createDate));
		document.add(createDate);
		
		// Optional fields are added only when not blank, so documents without categories simply
		// lack these fields rather than holding empty values.
		if(!StringUtil.isBlank(getCategorysJson())){
			Field categorysJson = new Field(IndexContants.FIELD_CATEGORYS_JSON, getCategorysJson(), Field.Store.YES, Field.Index.ANALYZED);
			document.add(categorysJson);
		}
		
		if(!StringUtil.isBlank(getCategorys())){
			Field categorys = new Field(IndexContants.FIELD_CATEGORYS, getCategorys(), Field.Store.YES, Field.Index.NO);
			document.add(categorys);
		}
		
		Field fieldBody = new Field(IndexContants.FIELD_BODY, getFileBody(), Field.Store.YES, Field.Index.ANALYZED);
		// The boosts raise the score of matches in the title (65) well above matches in the body
		// (25). A term found in both counts the title match more heavily.
		fieldBody.setBoost(25);
		Field fieldTitle = new Field(IndexContants.FIELD_TITLE, getTitle(), Field.Store.YES, Field.Index.ANALYZED);
		fieldTitle.setBoost(65);
		
		// Disk and folder ids are optional and stored only, so they can be read back from a hit
		// but cannot be used as search terms.
		if(!StringUtil.isBlank(getDiskId())){
			Field fieldDiskId = new Field(IndexContants.FIELD_DISK_ID, getDiskId(), Field.Store.YES, Field.Index.NO);
			document.add(fieldDiskId);
		}
		if(!StringUtil.isBlank(getFolderId())){
			Field fieldFolderId = new Field(IndexContants.FIELD_FOLDER_ID, getFolderId(), Field.Store.YES, Field.Index.NO);
			document.add(fieldFolderId);
		}
		document.add(fieldId);
		document.add(fieldCreator);
		document.add(fieldCreatorId);
		document.add(fieldId4del);
		document.add(resourceType);
		document.add(fieldType);
		document.add(fieldPageCount);
		document.add(fieldTitle);
		document.add(fieldBody);

		return document;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileDelId() {
		return fileDelId;
	}

	public void setFileDelId(String fileDelId) {
		this.fileDelId = fileDelId;
	}

	public String getFileBody() {
		return fileBody;
	}

	public void setFileBody(String fileBody) {
		this.fileBody = fileBody;
	}

	public String getFilePageCount() {
		return filePageCount;
	}

	public void setFilePageCount(String filePageCount) {
		this.filePageCount = filePageCount;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getDiskId() {
		return diskId;
	}

	public void setDiskId(String diskId) {
		this.diskId = diskId;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getCategorysJson() {
		return categorysJson;
	}

	public void setCategorysJson(String categorysJson) {
		this.categorysJson = categorysJson;
	}

	public String getCategorys() {
		return categorys;
	}

	public void setCategorys(String categorys) {
		this.categorys = categorys;
	}
	
}
