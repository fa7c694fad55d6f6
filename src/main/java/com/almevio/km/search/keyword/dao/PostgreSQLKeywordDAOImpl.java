/*
 * Gives the keyword DAO its PostgreSQL paging; the bean exists only when spring.datasource.db-type
 * is POSTGRESQL.
 */
package com.almevio.km.search.keyword.dao;

import com.almevio.km.common.dao.PostgreSQLPaging;

import java.sql.SQLException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

/**
 * 搜索关键字 DAO 层 数据访问类 (PostgreSQL)。
 * 
 */
@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue = "POSTGRESQL")
public class PostgreSQLKeywordDAOImpl extends AbstractKeywordDAO implements KeywordDAO {

	/**
	 * Passes SQL, page, page size and ordering unchanged to PostgreSQLPaging, which builds the
	 * paged query.
	 */
	@Override
	protected String buildLimitString(String sql, int page, int pageSize,
	        String orderField, String orderMode) throws SQLException {
	    return PostgreSQLPaging.buildLimitString(sql, page, pageSize, orderField, orderMode);
	}
}
