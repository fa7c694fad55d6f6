/*
 * PostgreSQL variant of the logs DAO. The bean exists only when spring.datasource.db-type equals
 * POSTGRESQL, and it supplies database-specific paging by passing buildLimitString to
 * PostgreSQLPaging.
 */
package com.almevio.km.log.dao;

import com.almevio.km.common.dao.PostgreSQLPaging;

import java.sql.SQLException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

/**
 * 日志 DAO 的 PostgreSQL 实现
 */
@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue = "POSTGRESQL")
public class PostgreSQLLogsDAOImpl extends AbstractLogsDAO implements LogsDAO {

	/**
	 * Passes all paging and ordering arguments through unchanged; the wrapped SQL comes from
	 * PostgreSQLPaging.
	 */
	@Override
	protected String buildLimitString(String sql, int page, int pageSize,
			String orderField, String orderMode) throws SQLException {
		return PostgreSQLPaging.buildLimitString(sql, page, pageSize, orderField, orderMode);
	}
}
