/*
 * Folder data access for PostgreSQL, active only when spring.datasource.db-type is POSTGRESQL.
 * Besides the shared batch update of last modify dates, it pages a select by wrapping it in an
 * outer query with ORDER BY, LIMIT and OFFSET. The order field and mode are checked before they
 * are concatenated into that SQL.
 */
package com.almevio.km.core.folder.dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

/**
 * 文件夹 DAO 层 数据访问类。
 * 
 */
@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue ="POSTGRESQL")
public class PostgreSQLFolderDAOImpl extends AbstractFolderDAO implements
		FolderDAO {

	@Override
	public void updateLastModifyDate(List<String> folderIds, Date time)
			throws Exception {
		if (folderIds.isEmpty()) {
			return;
		}
		StringBuffer sql = new StringBuffer();
		List<Object> parameter = new ArrayList<Object>();
		sql.append("UPDATE " + getFullTableName() + " SET LAST_MODIFY_DATE=?");
		parameter.add(time);
		if (folderIds.size() > 0) {
			sql.append(" WHERE ID IN (");
			for (String folderId : folderIds) {
				sql.append("?,");
				parameter.add(folderId);
			}
			sql.setLength(sql.length() - 1);
			sql.append(")");
		}
		jdbcTemplate.update(sql.toString(), parameter.toArray());
	}

	@Override
	protected String buildLimitString(String sql, int page, int pageSize,
			String orderField, String orderMode) throws SQLException {
		// A page size of Integer.MAX_VALUE means no paging: the select comes back unwrapped, with
		// no ORDER BY.
		if (pageSize == Integer.MAX_VALUE) {
			return sql;
		}
		// Rows to skip for a 1-based page: page 3 with size 20 skips 40.
		int to = (page - 1) * pageSize;
		StringBuffer pagingSelect = new StringBuffer(100);
		pagingSelect.append("SELECT * FROM (");
		pagingSelect.append(sql);
		pagingSelect.append(" ) AS TB ORDER BY TB." + checkOrderField(orderField) + " "
				+ checkOrderMode(orderMode) + " LIMIT " + pageSize + " OFFSET " + to);
		return pagingSelect.toString();
	}

	private static String checkOrderField(String orderField) throws SQLException {
		// Only a plain identifier such as CREATE_DATE passes; dots, spaces or quotes throw
		// SQLException.
		if (orderField == null || !orderField.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new SQLException("Invalid order field: " + orderField);
		}
		return orderField;
	}

	private static String checkOrderMode(String orderMode) throws SQLException {
		if (orderMode == null) {
			throw new SQLException("Invalid order mode: null");
		}
		String mode = orderMode.trim();
		// An empty mode is accepted and adds no direction, leaving PostgreSQL's default ascending
		// order.
		if (mode.isEmpty() || mode.equalsIgnoreCase("ASC")
				|| mode.equalsIgnoreCase("DESC")) {
			return mode;
		}
		throw new SQLException("Invalid order mode: " + orderMode);
	}

}
