package com.almevio.km.speech.dao;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.speech.model.IflyTek;

/**
 * Adds to IDAO the speech task queries: paging one user's records and finding an already uploaded
 * file.
 */
public interface SpeechRecognitionDao extends IDAO {

	/**
	 * 根据userId查询
	 * 
	 * @param userId
	 * @param pageNo
	 * @param linesPerPage
	 * @return
	 * @throws Exception
	 */
	DataPackage<IflyTek> queryByUserId(String userId, int pageNo, int linesPerPage) throws Exception;

	/**
	 * 根据FileName和size和userId查询文件是否存在
	 * 
	 * @param fileName
	 * @param size
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	IflyTek getByFileNameAndSizeAndUserId(String fileName, long size, String userId) throws Exception;
}
