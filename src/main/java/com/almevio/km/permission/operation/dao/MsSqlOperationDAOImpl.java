/*
 * Registers the operation DAO as a repository only when spring.datasource.db-type is MSSQL, and
 * inherits all of its statements from the abstract operation DAO.
 */
package com.almevio.km.permission.operation.dao;

import java.sql.SQLException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue = "MSSQL")
public class MsSqlOperationDAOImpl extends AbstractOperationDAO implements OperationDAO {

	@Override
	protected String buildLimitString(String sql, int page, int lines, String orderbyFile, String orderbyMode)
			throws SQLException {
		return null;
	}
}
