package com.almevio.km.log.dao;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.log.model.Logs;

import java.util.Date;
import java.util.List;

/**
 * DAO 日志层接口
 * 
 */
public interface LogsDAO extends IDAO {
    /**
     * 查询日志记录
     */
    DataPackage<Logs> queryLogs(String keyWord, Integer operation, String userId, String deptId, Date startDate,
            Date endDate, int linesPerPage, int pageNo) throws Exception;

    /**
     * 按部门，按日期查询，查询日志记录总数
     */
    long queryTotal(Integer region, Integer operationType, String deptId, String userId, Date startDate, Date endDate)
            throws Exception;

    /**
     * 按部门，按日期查询日志
     */
    List<Logs> query(Integer region, Integer operationType, String deptId, String userId, Date startDate, Date endDate)
            throws Exception;
}
