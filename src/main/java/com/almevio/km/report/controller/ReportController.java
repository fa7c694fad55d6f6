/*
 * Exposes report endpoints under /api/kms: a JSON count of log records and two spreadsheet
 * downloads. Each handler turns optional millisecond timestamp strings into Dates and passes the
 * filters to ReportService. The export handlers set the attachment headers first, then hand the
 * response output stream to the service, which writes the workbook into it.
 */
package com.almevio.km.report.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.report.service.ReportService;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(path = "/api/kms")
public class ReportController extends AbstractBaseController {
    @Autowired
    private ReportService service;

    /**
     * Lets the service be set directly, for example in a test, besides field injection.
     */
    public void setService(ReportService service) {
        this.service = service;
    }

    @GetMapping(path = "/reports/query", produces = "application/json;charset=UTF-8")
    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    public Resource query(@RequestParam(name="region",required = false) Integer region,
                          @RequestParam(name="operationType") Integer operationType,
                          @RequestParam(name="deptId",required = false) String deptId,
                          @RequestParam(name="userId",required = false) String userId,
                          @RequestParam(name="startDate",required = false) String startDate,
                          @RequestParam(name="endDate",required = false) String endDate) throws Exception {
        // Each bound stays null when its parameter is absent or blank.
        Date beginDate2=null;
        Date endDate2=null;
        if(!StringUtils.isBlank(startDate)){
            // Floors the start timestamp to local midnight. Adding the default zone's raw offset
            // shifts the value to local time, integer division by 86,400,000 drops the time of
            // day, and subtracting the offset shifts it back. With an offset of 28,800,000 (+8h),
            // input 1,000,000,000 becomes 1,028,800,000, then 11 days, then 950,400,000, and
            // finally 921,600,000. The raw offset ignores daylight saving. A non-numeric value
            // throws NumberFormatException.
            long zero = (Long.valueOf(startDate) + TimeZone.getDefault().getRawOffset()) / (1000 * 3600 * 24) * (1000 * 3600 * 24) - TimeZone.getDefault().getRawOffset();
            beginDate2=new Date(Long.valueOf(zero));
        }
        if(!StringUtils.isBlank(endDate)){
            long zero = (Long.valueOf(endDate) + TimeZone.getDefault().getRawOffset()) / (1000 * 3600 * 24) * (1000 * 3600 * 24) - TimeZone.getDefault().getRawOffset();
            // Moves to the last millisecond of that local day, 86,399,999 ms after midnight, so
            // the whole end day falls inside the range.
            long twelve = zero+24*60*60*1000-1;
            endDate2=new Date(Long.valueOf(twelve));
        }
        long total = service.queryTotal(region,operationType,deptId,userId,beginDate2,endDate2);
        return success("ok", total);
    }

    @GetMapping(path = "/reports/export")
    public void export(
            @RequestParam(name="region",required = false) Integer region,
            @RequestParam(name="operationType") Integer operationType,
            @RequestParam(name="deptId",required = false) String deptId,
            @RequestParam(name="userId",required = false) String userId,
            @RequestParam(name="startDate",required = false) String startDate,
            @RequestParam(name="endDate",required = false) String endDate,
            HttpServletResponse response) throws Exception {
        Date beginDate2=null;
        Date endDate2=null;
        // Unlike query, the export passes the timestamps as given, without aligning them to day
        // boundaries.
        if(!StringUtils.isBlank(startDate)){
            beginDate2=new Date(Long.valueOf(startDate));
        }
        if(!StringUtils.isBlank(endDate)){
            endDate2=new Date(Long.valueOf(endDate));
        }
        response.setContentType("appliction/excel");
        // The UTF-8 bytes of the file name are reread as ISO-8859-1, so the header carries the raw
        // UTF-8 bytes of the name.
        response.addHeader("Content-Disposition", "attachment;fileName=" + new String("报表.xls".getBytes("UTF-8"), "iso-8859-1"));
        // Headers are set before this call because the service writes the workbook into the
        // response body.
        service.exportToExcel(region,operationType,deptId,userId,beginDate2,endDate2,response.getOutputStream());
    }

    @GetMapping(path = "/category/report/export")
    public void categoryExport(@RequestParam(required = false) String categoryName,
                               @RequestParam(required = false) List<String> userIds,
                               @RequestParam(required = false) String beginTime, @RequestParam(required = false) String endTime,
                               HttpServletResponse response) throws Exception {
        Date beginTime1 = null;
        Date endTime1 = null;
        // Both bounds must be present. If either is blank, both stay null and the time filter is
        // passed as null.
        if(!StringUtils.isBlank(beginTime) && !StringUtils.isBlank(endTime)) {
            beginTime1=new Date(Long.valueOf(beginTime));
            endTime1=new Date(Long.valueOf(endTime));
        }
        response.setContentType("appliction/excel");
        response.addHeader("Content-Disposition", "attachment;fileName=" + new String("报表.xls".getBytes("UTF-8"), "iso-8859-1"));
        service.exportToListFile(categoryName,userIds,beginTime1,endTime1,response.getOutputStream());
    }
}
