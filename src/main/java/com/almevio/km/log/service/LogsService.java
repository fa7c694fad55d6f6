/*
 * Declares the log queries built on IService for Logs: one for a user's own logs and a wider one
 * that adds department and date range. Both are paged by lines per page and page number and return
 * a DataPackage.
 */
package com.almevio.km.log.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.service.IService;
import com.almevio.km.log.model.Logs;

import java.util.Date;

public abstract interface LogsService extends IService<Logs>{
	
	public abstract DataPackage<Logs> queryMyLogs(String name, Integer operation, String userId,
                                                  int linesPerPage, int pageNo) throws Exception;
	public abstract DataPackage<Logs> queryLogs(String name, Integer operation, String userId, String deptId,
			Date logDateFrom, Date logDateTo, int linesPerPage, int pageNo) throws Exception;
}
