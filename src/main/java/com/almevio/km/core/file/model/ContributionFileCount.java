/*
 * Holds one leaderboard row, a user name and that user's uploaded file count, as returned by
 * listByContributionFileCount.
 */
package com.almevio.km.core.file.model;

public class ContributionFileCount {
	
	private String userName;// 用户名
	
	private int fileUploadCount;// 文件数目

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getFileUploadCount() {
		return fileUploadCount;
	}

	public void setFileUploadCount(int fileUploadCount) {
		this.fileUploadCount = fileUploadCount;
	}
	
}
