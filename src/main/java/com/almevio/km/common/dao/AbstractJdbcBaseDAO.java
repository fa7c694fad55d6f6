/*
 * Provides shared JDBC plumbing for DAOs: Spring injects a JdbcTemplate, a static block resolves
 * the database schema once when the class loads, and helpers prefix a subclass's table name with
 * that schema. Subclasses set tableName and implement buildLimitString to page queries.
 */
package com.almevio.km.common.dao;

import cn.myapps.common.util.DbUtil;
import cn.myapps.common.util.SpringApplicationContextUtil;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Base DAO for JDBC template
 */

public abstract class AbstractJdbcBaseDAO implements IDAO {

    @Autowired
    public JdbcTemplate jdbcTemplate;

    protected String tableName;

    public static String Schema;

    // Resolve the database schema once from the context's JdbcTemplate
    static {
        try {
            JdbcTemplate bean = SpringApplicationContextUtil.getBean(JdbcTemplate.class);
            String dbName = DbUtil.getDBType(bean.getDataSource().getConnection());
            // If either lookup throws SQLException, Schema stays null, so getSchema returns an
            // empty prefix and table names stay unqualified.
            Schema = DbUtil.getSchema(bean.getDataSource().getConnection(), dbName);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    protected abstract String buildLimitString(String sql, int offset, int limit,
                                               String field, String param) throws SQLException;

    protected String getTableName() {
        return tableName;
    }

    public String getFullTableName() {

        // For example, Schema "KM" and tableName "doc" give "KM.DOC". A null tableName makes
        // toUpperCase throw here.
        return getSchema() + getTableName().toUpperCase();
    }

    public String getSchema() {

        if (Schema != null) {
            return Schema + ".";
        } else {
            return "";
        }
    }

}
