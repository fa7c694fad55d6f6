/*
 * Wraps a query in an outer SELECT that adds ORDER BY, LIMIT and OFFSET for PostgreSQL. Sort field
 * and direction are checked before they are pasted into the SQL text.
 */
package com.almevio.km.common.dao;

import java.sql.SQLException;

/**
 * PostgreSQL 分页语句 (与 PostgreSQLFolderDAOImpl 等的 buildLimitString 相同)
 */
public class PostgreSQLPaging {

	/**
	 * @param page 页码, 从1开始
	 * @param pageSize 每页行数, Integer.MAX_VALUE 表示不分页
	 */
	public static String buildLimitString(String sql, int page, int pageSize,
			String orderField, String orderMode) throws SQLException {
		// Integer.MAX_VALUE means no paging: the query comes back unchanged, and the order
		// arguments are not checked.
		if (pageSize == Integer.MAX_VALUE) {
			return sql;
		}
		// Page numbers start at 1. For example, page 3 with 20 rows gives OFFSET 40 and ends with
		// ORDER BY TB.NAME DESC LIMIT 20 OFFSET 40.
		int to = (page - 1) * pageSize;
		StringBuffer pagingSelect = new StringBuffer(100);
		pagingSelect.append("SELECT * FROM (");
		pagingSelect.append(sql);
		pagingSelect.append(" ) AS TB ORDER BY TB." + checkOrderField(orderField) + " "
				+ checkOrderMode(orderMode) + " LIMIT " + pageSize + " OFFSET " + to);
		return pagingSelect.toString();
	}

	private static String checkOrderField(String orderField) throws SQLException {
		// Only a single plain identifier is accepted, so nothing but a column name can reach the
		// ORDER BY clause.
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
		// A blank mode is allowed and leaves PostgreSQL's default ascending order.
		if (mode.isEmpty() || mode.equalsIgnoreCase("ASC")
				|| mode.equalsIgnoreCase("DESC")) {
			return mode;
		}
		throw new SQLException("Invalid order mode: " + orderMode);
	}
}
