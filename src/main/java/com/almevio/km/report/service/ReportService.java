package com.almevio.km.report.service;

import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * Null filters come from omitted request parameters. The export methods write a whole workbook to
 * outputStream and leave closing it to the caller.
 */
public interface ReportService {
    /**
     * 查询报表记录数目
     * @param region
     * @param operationType
     * @param deptId
     * @param userId
     * @param startTime
     * @param endTime
     * @return
     * @throws Exception
     */
    long queryTotal(Integer region, Integer operationType, String deptId, String userId, Date startTime, Date endTime) throws Exception;

    /**
     * 导出表格
     * @param region
     * @param operationType
     * @param deptId
     * @param userId
     * @param startTime
     * @param endTime
     * @param outputStream
     */
    void exportToExcel(Integer region, Integer operationType, String deptId, String userId, Date startTime, Date endTime, OutputStream outputStream) throws Exception;

    /**
     * 导出标签报表
     * @param categoryName
     * @param userIds
     * @param beginTime
     * @param endTime
     * @throws Exception
     */
    void exportToListFile(String categoryName, List<String> userIds, Date beginTime, Date endTime, OutputStream outputStream) throws Exception;
}
