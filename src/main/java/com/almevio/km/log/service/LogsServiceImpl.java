/*
 * Spring transactional service that answers both log queries by passing the arguments to the one
 * queryLogs method of the injected LogsDAO.
 */
package com.almevio.km.log.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.log.dao.LogsDAO;
import com.almevio.km.log.model.Logs;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class LogsServiceImpl extends AbstractBaseService implements
		LogsService {
	
	@Autowired
	private LogsDAO dao;

	public LogsDAO getDao() {
		return dao;
	}

	@Override
	public DataPackage<Logs> queryMyLogs(String keyword, Integer operation,
			String userId, int linesPerPage, int pageNo) throws Exception {
		
		// The user's own view is the same DAO query with the department and both date bounds
		// passed as null. The keyword goes into the DAO's name position.
		return getDao().queryLogs(keyword, operation, userId, null, null, null, linesPerPage, pageNo);
	}
	
	public DataPackage<Logs> queryLogs(String name, Integer operation, String userId,
			String deptId, Date logDateFrom, Date logDateTo, int linesPerPage, int pageNo) throws Exception {
		return getDao().queryLogs(name, operation, userId, deptId, logDateFrom, logDateTo, linesPerPage, pageNo);
	}
	
	
	
}
