package com.almevio.km.permission.privilege.dao;

import java.sql.SQLException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

/**
 * Registered as the privilege DAO only when spring.datasource.db-type is MSSQL, so exactly one
 * database-specific implementation is active.
 */
@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue = "MSSQL")
public class MsSqlPrivilegeDAOImpl extends AbstractPrivilegeDAO implements PrivilegeDAO {
	/**
	 * 创建limit 语句
	 * 
	 * @param sql
	 *            传入sql
	 * @param page
	 *            当前页码
	 * @param lines
	 *            每页行数
	 * @param orderbyFile
	 *            排序字段
	 * @param orderbyMode
	 *            排序模式
	 * @return SQL语句
	 * @throws SQLException
	 */
	protected String buildLimitString(String sql, int page, int lines, String orderbyFile, String orderbyMode)
			throws SQLException {

		return null;

	}
}
