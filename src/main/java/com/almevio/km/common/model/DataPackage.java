/*
 * Carries one page of query results together with the total row count, the page size and the page
 * number. The page count is derived from these fields, which are public and can also be set
 * directly.
 */
package com.almevio.km.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 分页数据包
 *
 * @param <E> 数据类型
 */
public class DataPackage<E> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 总行数 */
    public int rowCount;

    /** 每页行数 */
    public int linesPerPage;

    /** 当前页 (从1开始) */
    public int pageNo;

    /** 当前页的数据 */
    public List<E> datas = new ArrayList<>();

    public DataPackage() {
    }

    public List<E> getDatas() {
        return datas;
    }

    public void setDatas(List<E> datas) {
        this.datas = datas;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getLinesPerPage() {
        return linesPerPage;
    }

    public void setLinesPerPage(int linesPerPage) {
        this.linesPerPage = linesPerPage;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    /**
     * 总页数
     */
    public int getPageCount() {
        // A zero or negative page size gives 0 pages instead of dividing by zero.
        if (linesPerPage <= 0) {
            return 0;
        }
        // The count is rounded up so a partly filled last page still counts; for example, 21 rows
        // at 10 per page gives ceil(2.1) = 3.
        return (int) Math.ceil((double) rowCount / linesPerPage);
    }
}
