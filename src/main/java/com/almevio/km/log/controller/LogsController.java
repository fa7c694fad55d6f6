/*
 * Exposes two read-only JSON endpoints under /api/kms, each returning one page of log records
 * wrapped by success with the message "ok". Each handler only forwards its request parameters to
 * LogsService and wraps the DataPackage it gets back. Filtering and paging happen in the service
 * and below.
 */
package com.almevio.km.log.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.log.model.Logs;
import com.almevio.km.log.service.LogsService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * 日志控制层
 * 
 */
@RestController
@RequestMapping(path = {"/api/kms"})
public class LogsController extends AbstractBaseController {

    // Filled by Spring at startup; the setter below lets code outside the container put in another
    // LogsService.
    @Autowired
    private LogsService logsService;

    public void setLogsService(LogsService logsService) {
        this.logsService = logsService;
    }

    /**
     * 查询我的日志
     * 
     * @param userId 用户ID
     * @param keyWord 关键字
     * @param operationType 操作类型
     * @param pageNo 页码
     * @param linesPerPage 每页行数
     * @throws Exception 
     */
    @GetMapping(path = { "/users/{userId}/logs" }, produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource queryMyLogs(@PathVariable(name = "userId") String userId,
                                @RequestParam(name = "keyWord", required = false) String keyWord,
                                @RequestParam(name = "operationType") Integer operationType,
                                @RequestParam(name = "pageNo") int pageNo,
                                @RequestParam(name = "linesPerPage") int linesPerPage)
                                        throws Exception {
        // The user comes from the path rather than a query parameter. operationType, pageNo and
        // linesPerPage are required, so Spring rejects a request lacking any of them before this
        // runs. The service takes linesPerPage before pageNo, the reverse of this method's
        // parameter order.
        DataPackage<Logs> dataPackage = logsService.queryMyLogs(keyWord, operationType, userId,
                linesPerPage, pageNo);
        return success("ok", dataPackage);
    }

    /**
     * 查询日志
     * 
     * @param userId 用户ID
     * @param deptId 部门ID
     * @param keyWord 关键字
     * @param operationType 操作类型
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @param pageNo 页码
     * @param linesPerPage 每页行数
     * @throws Exception
     */
    @GetMapping(path = { "/logs" }, produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource queryLogs(@RequestParam(name = "userId", required = false) String userId,
                              @RequestParam(name = "deptId", required = false) String deptId,
                              @RequestParam(name = "keyWord", required = false) String keyWord,
                              @RequestParam(name = "operationType", required = false) Integer operationType,
                              @RequestParam(name = "startDate", required = false) Date startDate,
                              @RequestParam(name = "endDate", required = false) Date endDate,
                              @RequestParam(name = "pageNo") int pageNo,
                              @RequestParam(name = "linesPerPage") int linesPerPage)
                                      throws Exception {
        // Every filter here is optional and is passed through as null when absent; only the two
        // paging values are required. Spring's binding converts startDate and endDate from request
        // strings. The service again takes linesPerPage before pageNo.
        DataPackage<Logs> dataPackage = logsService.queryLogs(keyWord, operationType, userId,
                deptId, startDate, endDate, linesPerPage, pageNo);
        return success("ok", dataPackage);
    }
}
