/*
 * Stores Operation rows in the KMS_OPERATION table through Spring's JdbcTemplate, and subclasses
 * are picked per database type. The lookups by code and by id each read at most one row into a new
 * Operation through setProperties and return null when no row matches. Create and update share
 * setStmtProperties, which binds code, description and id to parameters 1 to 3, so both statements
 * must list their columns in that order. Statement failures are rethrown to the caller, while
 * errors inside the two property helpers are printed and swallowed.
 */
package com.almevio.km.permission.operation.dao;

import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.permission.operation.model.Operation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public abstract class AbstractOperationDAO extends AbstractJdbcBaseDAO {

	private final static Logger log = LoggerFactory.getLogger(AbstractOperationDAO.class);

	public AbstractOperationDAO() {
		super();
		this.tableName = "KMS_OPERATION";
	}

	/**
	 * If several rows share the code, only the first row returned is mapped.
	 */
	public Operation findOperationByCode(final int code) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT * FROM ");
		sql.append(getFullTableName());
		sql.append(" WHERE CODE = ? ");
		log.debug("{}", sql);
		try {
			Operation operation = jdbcTemplate.query(sql.toString(), new Object[] { code },
					new ResultSetExtractor<Operation>() {
						public Operation extractData(ResultSet rs) throws SQLException, DataAccessException {
							Operation result = null;
							if (rs.next()) {
								result = new Operation();
								setProperties(result, rs);
							}
							return result;
						}
					});
			return operation;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public IEntity create(IEntity entity) throws Exception {
		final Operation operation = (Operation) entity;
		StringBuffer sql = new StringBuffer();
		sql.append(" INSERT INTO ");
		sql.append(getFullTableName());
		// The column order here matches the binding order in setStmtProperties: code, description,
		// id.
		sql.append(" (  CODE, DESCRIPTION, ID )  values  (  ?, ?, ? ) ");
		log.debug("{}", sql);
		try {
			jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {

				public void setValues(PreparedStatement stmt) throws SQLException {
					setStmtProperties(stmt, operation);
				}
			});
			// Returns the same entity that was passed in; nothing is read back from the database.
			return entity;
		} catch (Exception e) {
			throw e;
		}
	}

	public IEntity find(String pk) throws Exception {
		StringBuffer sqlBuilder = new StringBuffer();
		sqlBuilder.append(" SELECT * FROM ").append(getFullTableName()).append(" WHERE id=?");
		String sql = sqlBuilder.toString();
		log.debug("{}", sql);
		try {
			Operation operation = jdbcTemplate.query(sql, new Object[] { pk },
					new ResultSetExtractor<Operation>() {
						public Operation extractData(ResultSet rs) throws SQLException, DataAccessException {
							Operation result = null;
							if (rs.next()) {
								result = new Operation();
								setProperties(result, rs);
							}
							return result;
						}
					});
			return operation;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void remove(final String pk) throws Exception {
		StringBuffer sqlBuilder = new StringBuffer();
		sqlBuilder.append(" DELETE FROM ").append(getFullTableName()).append(" WHERE id=?");
		String sql = sqlBuilder.toString();
		try {
			log.debug("{}", sql);
			// The affected-row count is ignored, so an id with no row completes without error.
			jdbcTemplate.update(sql, new Object[] { pk });
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public IEntity update(IEntity entity) throws Exception {
		final Operation operation = (Operation) entity;
		StringBuffer sql = new StringBuffer();
		sql.append(" UPDATE ");
		sql.append(getFullTableName());
		// ID sits last as the WHERE parameter and matches the third binding, which lets update
		// reuse the same setter as insert.
		sql.append(" SET  CODE = ? , DESCRIPTION = ?  WHERE ID = ? ");
		log.debug("{}", sql);
		try {
			jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
				public void setValues(PreparedStatement stmt) throws SQLException {
					setStmtProperties(stmt, operation);
				}
			});
			return entity;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * A SQLException while binding is printed here and not passed to the caller.
	 */
	private void setStmtProperties(PreparedStatement stmt, final Operation operation) {
		try {
			stmt.setInt(1, operation.getCode());
			stmt.setString(2, operation.getDescription());
			stmt.setString(3, operation.getId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any read error is printed, and the fields after the failing one stay unset.
	 */
	void setProperties(final Operation operation, final ResultSet rs) {
		try {
			operation.setCode(rs.getInt("CODE"));
			operation.setDescription(rs.getString("DESCRIPTION"));
			operation.setId(rs.getString("ID"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the same three columns as setProperties, but lets a SQLException reach the caller.
	 */
	private static class OperationRowMapper implements RowMapper<Operation> {
		@Override
		public Operation mapRow(ResultSet rs, int rowNum) throws SQLException {
			Operation operation = new Operation();
			operation.setCode(rs.getInt("CODE"));
			operation.setDescription(rs.getString("DESCRIPTION"));
			operation.setId(rs.getString("ID"));
			return operation;
		}
	}
}
