/*
 * Extends FileObject with a file's type, access URL and origin, plus per-file counters and
 * last-event dates for views, downloads, shares and collects. It also carries like and dislike
 * counts, a category string with a JSON form for display, and the last edit date. Every field is
 * set and read only through plain accessors.
 */
package com.almevio.km.core.file.model;

import java.util.Date;

import net.sf.json.JSONArray;

@SuppressWarnings("all")
public class FileEntity extends FileObject {

	/**
	 * Fixed so serialized instances stay compatible when the class is rebuilt.
	 */
	private static final long serialVersionUID = -8889561607410372921L;

	/** 附件来源类型-上传 */
	public static final int ORIGIN_TYPE_UPLOAD = 1;

	/** 附件来源类型-分享 */
	public static final int ORIGIN_TYPE_SHARED = 2;

	/** 附件来源类型-归档 */
	public static final int ORIGIN_TYPE_ARCHIVE = 3;

	private String type;// 类型

	private String url;// 访问路径

	// 源附件类型
	private int originType;
	// 源附件ID
	private String originId;
	// 访问次数
	private long views;
	// 最近访问时间
	private Date lastViewDate;
	// 下载(次数)
	private long downloads = 0;
	// 最近下载时间
	private Date lastDownloadDate;
	// 分享(次数)
	private long shares = 0;
	// 最近分享时间
	private Date lastShareDate;
	// 收藏(次数)
	private long collects = 0;
	// 最近收藏时间
	private Date lastCollectDate;

	// 分类
	private String categorys;
	// 用来在前端展示文档标签
	private JSONArray categorysJson;
	// 最近编辑时间
	private Date lastEditDate;
	// 点赞数
	private long good;
	// 点踩数
	private long bad;

	public long getGood() {
		return good;
	}

	public void setGood(long good) {
		this.good = good;
	}

	public long getBad() {
		return bad;
	}

	public void setBad(long bad) {
		this.bad = bad;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getOriginType() {
		return originType;
	}

	/**
	 * Any int is accepted; nothing here checks it against the three ORIGIN_TYPE constants.
	 */
	public void setOriginType(int originType) {
		this.originType = originType;
	}

	public String getOriginId() {
		return originId;
	}

	public void setOriginId(String originId) {
		this.originId = originId;
	}

	public long getViews() {
		return views;
	}

	public void setViews(long views) {
		this.views = views;
	}

	public Date getLastViewDate() {
		return lastViewDate;
	}

	public void setLastViewDate(Date lastViewDate) {
		this.lastViewDate = lastViewDate;
	}

	/**
	 * downloads, shares and collects start at 0, as do views, good and bad by default.
	 */
	public long getDownloads() {
		return downloads;
	}

	public void setDownloads(long downloads) {
		this.downloads = downloads;
	}

	public Date getLastDownloadDate() {
		return lastDownloadDate;
	}

	public void setLastDownloadDate(Date lastDownloadDate) {
		this.lastDownloadDate = lastDownloadDate;
	}

	public long getShares() {
		return shares;
	}

	public void setShares(long shares) {
		this.shares = shares;
	}

	public Date getLastShareDate() {
		return lastShareDate;
	}

	public void setLastShareDate(Date lastShareDate) {
		this.lastShareDate = lastShareDate;
	}

	public long getCollects() {
		return collects;
	}

	public void setCollects(long collects) {
		this.collects = collects;
	}

	public Date getLastCollectDate() {
		return lastCollectDate;
	}

	public void setLastCollectDate(Date lastCollectDate) {
		this.lastCollectDate = lastCollectDate;
	}

	/**
	 * Equality is decided by FileObject alone, so the counters, dates and categories declared here
	 * never affect it. hashCode is inherited as well, which keeps the two consistent.
	 */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	public String getCategorys() {
		return categorys;
	}

	public void setCategorys(String categorys) {
		this.categorys = categorys;
	}

	public Date getLastEditDate() {
		return lastEditDate;
	}

	public void setLastEditDate(Date lastEditDate) {
		this.lastEditDate = lastEditDate;
	}

	/**
	 * Kept separately from categorys; setting one does not update the other.
	 */
	public JSONArray getCategorysJson() {
		return categorysJson;
	}

	public void setCategorysJson(JSONArray categorysJson) {
		this.categorysJson = categorysJson;
	}


}
