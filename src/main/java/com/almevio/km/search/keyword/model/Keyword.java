/*
 * Stores one search that a user ran: the text searched, who searched, the searcher's ID and when,
 * as a plain entity with getters and setters.
 */
package com.almevio.km.search.keyword.model;

import com.almevio.km.common.model.IEntity;

import java.util.Date;

/**
 * 搜索关键字 (表 KMS_KEYWORD)
 */
public class Keyword implements IEntity {

	private static final long serialVersionUID = 4052217641427385514L;

	// 主键
	private String id;
	// 搜索内容
	private String content;
	// 搜索人
	private String creator;
	// 搜索人ID
	private String creatorId;
	// 搜索时间
	private Date createDate;

	public Keyword() {
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	/**
	 * Returns the stored Date itself, so a caller that changes it changes this record's search
	 * time.
	 */
	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
}
