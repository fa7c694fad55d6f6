/*
 * Declares one advice entry point for each user action that is written to the operation log. Each
 * method receives the AspectJ join point of the intercepted call and reads that call's arguments
 * from it.
 */
package com.almevio.km.log.aspect;

import org.aspectj.lang.JoinPoint;

/**
 * Implemented by LogsAspectImpl, whose annotations bind each method to the service or controller
 * call it intercepts.
 */
public interface LogsAspect {
	//上传
	void createUploadLogs(JoinPoint joinPoint) throws Exception;
	//分享
	void createShareLogs(JoinPoint joinPoint) throws Exception;
	//下载
	void createDownloadLogs(JoinPoint joinPoint) throws Exception;
	//多下载
	void createMultiDownloadLogs(JoinPoint joinPoint) throws Exception;
	//预览
	void createPreviewLogs(JoinPoint joinPoint) throws Exception;
	//收藏
	void createCollectLogs(JoinPoint joinPoint) throws Exception;
	//知识地图发布
	void createKMapReleaseLogs(JoinPoint joinPoint) throws Exception;
	//知识地图删除
	void createKMapDeleteLogs(JoinPoint joinPoint) throws Exception;
	//文件移动
	void createFileMoveLogs(JoinPoint joinPoint) throws Exception;
	//目录移动
	void createFolderMoveLogs(JoinPoint joinPoint) throws Exception;
	//文件和目录移动
	void createFileObjectsMoveLogs(JoinPoint joinPoint) throws Exception;
	//删除文件
	void createFileDeleteLogs(JoinPoint joinPoint) throws Exception;
	//删除目录
	void createFolderDeleteLogs(JoinPoint joinPoint) throws Exception;
	//删除文件目录
	void createFileObjectsDeleteLogs(JoinPoint joinPoint) throws Exception;
	//收藏到文件夹
	void createCollectToFolderLogs(JoinPoint joinPoint) throws Exception;
	//分享给个人
	void createShareFileToPerson(JoinPoint joinPoint) throws Exception;
}
