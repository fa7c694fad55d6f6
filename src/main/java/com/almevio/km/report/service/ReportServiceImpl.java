/*
 * Builds report data from the log DAO and the file service. queryTotal delegates to the DAO. Each
 * export fetches its rows and builds a single-sheet .xls workbook: a merged bold title row, a bold
 * header row, then one row per record numbered from 1. The workbook is written to the caller's
 * stream only at the end, and any failure is printed and rethrown.
 */
package com.almevio.km.report.service;

import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.log.dao.LogsDAO;
import com.almevio.km.log.model.Logs;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportServiceImpl implements ReportService {
    @Autowired
    private LogsDAO dao;

    @Autowired
    private FileService fileService;

    /**
     * The service methods read the DAO through this accessor rather than the field.
     */
    public LogsDAO getDao() {
        return dao;
    }

    @Override
    public long queryTotal(Integer region, Integer operationType, String deptId, String userId, Date startDate, Date endDate) throws Exception {
        return getDao().queryTotal(region,operationType,deptId,userId,startDate,endDate);
    }

    @Override
    public void exportToExcel(Integer region, Integer operationType, String deptId, String userId, Date startDate, Date endDate, OutputStream outputStream) throws Exception {
        try{
            // A null list still produces a workbook containing just the title and header rows.
            List<Logs> list=getDao().query(region,operationType,deptId,userId,startDate,endDate);
            // 创建Excel表头

            // 标题
            String[] titles = {
                    "序号","文件名","所属模块","部门", "用户", "行为类型", "操作时间",
            };
            HSSFWorkbook workbook =new HSSFWorkbook();
            // The 13-point style is for the title and the 12-point style for the headers; data
            // cells keep the default style.
            HSSFCellStyle style1 =createCellStyle(workbook,(short)13);
            HSSFCellStyle style2 =createCellStyle(workbook,(short)12);
            // Merges row 0 across columns 0 to 6 (titles.length - 1), so the title spans the
            // table.
            CellRangeAddress cellRangeAddress_1 = new CellRangeAddress(0, 0, 0, titles.length - 1);
            HSSFSheet sheet =  workbook.createSheet("数据列表");
            sheet.addMergedRegion(cellRangeAddress_1);
            // The default width of 25 is counted in characters and applies to every column.
            sheet.setDefaultColumnWidth(25);
            // 创建行,创建行是从0开始的,表格第一行创建的是大标题
            HSSFRow row_1 =sheet.createRow(0);
            // 第一行的第一个单元格
            HSSFCell _cell = row_1.createCell(0);
            _cell.setCellStyle(style1);
            _cell.setCellValue("数据列表");
            // 行 行号从0开始 第二行表头标题项
            HSSFRow row2 = sheet.createRow(1);

            // 遍历标题数据项
            for (int i = 0; i < titles.length; i++) {
                HSSFCell cell_02 = row2.createCell(i);
                cell_02.setCellStyle(style2);
                cell_02.setCellValue(titles[i]);
            }
            // 获取数据项
            if(list!=null){
                // Data starts at row 2, below the title and header rows. index is a separate
                // 1-based serial, so the first record gets serial 1 on row 2.
                int rowIndex = 2;
                int index=0;
                // A new formatter is made per export; it formats in the JVM's default time zone.
                SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (Logs logs : list) {
                    index++;
                    HSSFRow row = sheet.createRow(rowIndex++);
                    // 序号
                    row.createCell(0).setCellValue(index);
                    row.createCell(1).setCellValue(logs.getResourceName());
                    String regionStr="";
                    // Region codes 1 to 4 map to fixed labels; any other code leaves the cell
                    // empty.
                    if(1==logs.getRegion()){
                        regionStr="员工KM";
                    }else if(2==logs.getRegion()){
                        regionStr="部门KM";
                    }else if(3==logs.getRegion()){
                        regionStr="团队KM";
                    }else if(4==logs.getRegion()){
                        regionStr="专委会";
                    }
                    row.createCell(2).setCellValue(regionStr);
                    row.createCell(3).setCellValue(logs.getDeptName());
                    row.createCell(4).setCellValue(logs.getCreator());
                    String operationTypeStr="";
                    // Operation codes 5, 6, 8, 1, 2, 4, 10 and 9 map to labels; an unlisted code
                    // leaves the cell empty.
                    if(5==logs.getOperationType()){
                        operationTypeStr="上传";
                    }else if(6==logs.getOperationType()){
                        operationTypeStr="删除";
                    }else if(8==logs.getOperationType()){
                        operationTypeStr="收藏";
                    }else if(1==logs.getOperationType()){
                        operationTypeStr="下载";
                    }else if(2==logs.getOperationType()){
                        operationTypeStr="预览";
                    }else if(4==logs.getOperationType()){
                        operationTypeStr="分享";
                    }else if(10==logs.getOperationType()){
                        operationTypeStr="移动";
                    }else if(9==logs.getOperationType()){
                        operationTypeStr="地图发布";
                    }
                    row.createCell(5).setCellValue(operationTypeStr);
                    long time=logs.getCreateDate().getTime();
                    Date date=new Date(time);
                    System.out.println(date);
                    row.createCell(6).setCellValue(dateFormat.format(logs.getCreateDate()));
                }
            }
            // Nothing reaches the stream before this call, so a failure earlier leaves the
            // response body empty. The stream stays open for the caller.
            workbook.write(outputStream);
        }catch (Exception ex){
            // Rethrowing lets the exception reach the controller after the trace is printed.
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Description: 创建居中、加粗并使用指定字号的单元格样式 <br>
     */
    private HSSFCellStyle createCellStyle(HSSFWorkbook workbook,short fontSize) {
        // 设置样式
        HSSFCellStyle style =workbook.createCellStyle();
        // 水平居中
        style.setAlignment(HorizontalAlignment.CENTER);
        // Each call adds a new style and font to the workbook. That is why the exports create the
        // two styles once and reuse them, rather than creating one per cell.
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        HSSFFont font_1 =workbook.createFont();
        font_1.setBold(true);
        font_1.setFontHeightInPoints(fontSize);
        style.setFont(font_1);
        return style;
    }

    @Override
    public void exportToListFile(String categoryName, List<String> userIds, Date beginTime, Date endTime, OutputStream outputStream) throws Exception {
        try{
            // The category name, user ids and time range are passed through unchanged, and the
            // bounds may be null.
            List<FileEntity> list=fileService.listFile(categoryName,userIds,beginTime,endTime);
            // 创建Excel表头

            // 标题
            String[] titles = {
                    "序号","文件名","创建者", "上传时间", "标签",
            };
            HSSFWorkbook workbook =new HSSFWorkbook();
            HSSFCellStyle style1 =createCellStyle(workbook,(short)13);
            HSSFCellStyle style2 =createCellStyle(workbook,(short)12);
            // Merges row 0 across columns 0 to 4 to match the five headers.
            CellRangeAddress cellRangeAddress_1 = new CellRangeAddress(0, 0, 0, titles.length - 1);
            HSSFSheet sheet =  workbook.createSheet("标签报表");
            sheet.addMergedRegion(cellRangeAddress_1);
            sheet.setDefaultColumnWidth(25);
            // 创建行,创建行是从0开始的,表格第一行创建的是大标题
            HSSFRow row_1 =sheet.createRow(0);
            // 第一行的第一个单元格
            HSSFCell _cell = row_1.createCell(0);
            _cell.setCellStyle(style1);
            _cell.setCellValue("标签报表");
            // 行 行号从0开始 第二行表头标题项
            HSSFRow row2 = sheet.createRow(1);

            // 遍历标题数据项
            for (int i = 0; i < titles.length; i++) {
                HSSFCell cell_02 = row2.createCell(i);
                cell_02.setCellStyle(style2);
                cell_02.setCellValue(titles[i]);
            }
            // 获取数据项
            if(list!=null){
                int rowIndex = 2;
                int index=0;
                SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (FileEntity file : list) {
                    index++;
                    HSSFRow row = sheet.createRow(rowIndex++);
                    // 序号
                    row.createCell(0).setCellValue(index);
                    row.createCell(1).setCellValue(file.getName());
                    row.createCell(2).setCellValue(file.getCreator());
                    // A null create date would make format throw; the rows follow the order
                    // returned by listFile.
                    row.createCell(3).setCellValue(dateFormat.format(file.getCreateDate()));
                    // The category value is written as returned by getCategorys, without
                    // formatting.
                    row.createCell(4).setCellValue(file.getCategorys());
                }
            }
            // The workbook is written in one piece after all rows are built, as in exportToExcel.
            workbook.write(outputStream);
        }catch (Exception ex){
            ex.printStackTrace();
            throw ex;
        }
    }
}
