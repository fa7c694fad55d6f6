/*
 * Supplies the PostgreSQL form of paged SQL to the shared subscription-notice DAO logic by
 * delegating to PostgreSQLPaging. The bean exists only when spring.datasource.db-type is
 * POSTGRESQL.
 */
package com.almevio.km.sub.notice.dao;

import com.almevio.km.common.dao.PostgreSQLPaging;

import java.sql.SQLException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

/**
 * 关注消息 DAO 层 PostgreSQL 数据访问类。
 */
@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue = "POSTGRESQL")
public class PostgreSQLSubscriptionNoticeDaoImpl extends AbstractSubscriptionNoticeDao implements
        SubscriptionNoticeDao {

    /**
     * Passes every argument through unchanged, so PostgreSQLPaging alone decides the paging SQL.
     */
    @Override
    protected String buildLimitString(String sql, int page, int pageSize,
            String orderField, String orderMode) throws SQLException {
        return PostgreSQLPaging.buildLimitString(sql, page, pageSize, orderField, orderMode);
    }
}
