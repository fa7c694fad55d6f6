/*
 * Supplies the PostgreSQL form of paged SQL to the shared user-subscription DAO logic by
 * delegating to PostgreSQLPaging. The bean exists only when spring.datasource.db-type is
 * POSTGRESQL.
 */
package com.almevio.km.sub.subscription.dao;

import com.almevio.km.common.dao.PostgreSQLPaging;

import java.sql.SQLException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

/**
 * 用户关注 DAO 层 PostgreSQL 数据访问类。
 */
@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue = "POSTGRESQL")
public class PostgreSQLSubscriptionDaoImpl extends AbstractSubscriptionDao implements
        SubscriptionDao {

    /**
     * Passes every argument through unchanged, so PostgreSQLPaging alone decides the paging SQL.
     */
    @Override
    protected String buildLimitString(String sql, int page, int pageSize,
            String orderField, String orderMode) throws SQLException {
        return PostgreSQLPaging.buildLimitString(sql, page, pageSize, orderField, orderMode);
    }
}
