/*
 * Carries one tag name and the number of files counted under it, as one row of a per-tag
 * statistics result.
 */
package com.almevio.km.category.model;

import java.io.Serializable;

/**
 * 标签下的文件数量统计。
 */
public class CategoryFileCount implements Serializable {

    private static final long serialVersionUID = 6129370051284113425L;

    /** 标签名称 */
    private String categoryName;

    /** 文件数量 */
    private int count;

    public CategoryFileCount() {
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * A plain int set by the caller; nothing here checks that it is not negative.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
