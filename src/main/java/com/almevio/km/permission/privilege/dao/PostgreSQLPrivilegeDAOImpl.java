/*
 * Supplies the PostgreSQL paging step for the shared privilege DAO; Spring creates this bean only
 * when spring.datasource.db-type is POSTGRESQL.
 */
package com.almevio.km.permission.privilege.dao;

import com.almevio.km.common.dao.PostgreSQLPaging;

import java.sql.SQLException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

/**
 * PostgreSQL数据库下使用的权限Dao类
 */
@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue = "POSTGRESQL")
public class PostgreSQLPrivilegeDAOImpl extends AbstractPrivilegeDAO implements PrivilegeDAO {

    /**
     * Wraps the given SQL with page, size and ordering by handing all five arguments unchanged to
     * PostgreSQLPaging.
     */
    @Override
    protected String buildLimitString(String sql, int page, int pageSize,
            String orderField, String orderMode) throws SQLException {
        return PostgreSQLPaging.buildLimitString(sql, page, pageSize, orderField, orderMode);
    }
}
