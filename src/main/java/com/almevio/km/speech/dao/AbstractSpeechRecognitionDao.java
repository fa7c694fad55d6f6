/*
 * Provides JDBC access to the KMS_IFLYTEK_TASK table, where each row is one transcription task
 * keyed by its task id. Writes bind fields through PreparedStatementSetter callbacks. The
 * single-row lookups return the first matching row or null, and queryByUserId returns one page
 * plus a total count. The two setProperties overloads hold the column mapping that every read and
 * the insert depend on.
 */
package com.almevio.km.speech.dao;

import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.utils.DateUtil;
import com.almevio.km.speech.model.IflyTek;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public abstract class AbstractSpeechRecognitionDao extends AbstractJdbcBaseDAO {

	private static final Logger log = LoggerFactory.getLogger(AbstractSpeechRecognitionDao.class);

	public AbstractSpeechRecognitionDao() {
		// Every statement here builds its table name through getFullTableName from this value.
		this.tableName = "KMS_IFLYTEK_TASK";
	}

	@Override
	public IEntity create(IEntity entity) throws Exception {
		final IflyTek iflytek = (IflyTek) entity;
		// The column order here must match the parameter indexes 1–6 in
		// setProperties(PreparedStatement, IflyTek); changing one requires changing the other.
		String sql = "INSERT INTO " + this.getFullTableName() + "(ID,FILE_NAME,CREATE_DATE,TEXT,FILE_LENGTH,USER_ID) VALUES (?,?,?,?,?,?)";
		log.debug("{}", sql);
		try {
			jdbcTemplate.update(sql, new PreparedStatementSetter() {
				public void setValues(PreparedStatement stmt) throws SQLException {
					setProperties(stmt, iflytek);
				}
			});
		} catch (Exception e) {
			throw e;
		}
		return entity;
	}

	@Override
	public IEntity find(String id) throws Exception {
		String sql = "SELECT * FROM " + this.getFullTableName() + " WHERE ID=?";
		log.debug("{}", sql);
		try {
			// Reads at most the first row and returns null when no row has this ID; the
			// controller's getText expects a record.
			IflyTek iflytek = jdbcTemplate.query(sql, new Object[] { id }, new ResultSetExtractor<IflyTek>() {
				@Override
				public IflyTek extractData(ResultSet rs) throws SQLException, DataAccessException {
					IflyTek u = null;
					if (rs.next()) {
						u = new IflyTek();
						setProperties(u, rs);
					}
					return u;
				}
			});
			return iflytek;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public void remove(String id) throws Exception {
		String sql = "DELETE FROM " + this.getFullTableName() + " WHERE ID=?";
		try {
			log.debug("{}", sql);
			jdbcTemplate.update(sql, new Object[] { id });
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public IEntity update(IEntity entity) throws Exception {
		final IflyTek iflytek = (IflyTek) entity;
		String sql = "UPDATE " + this.getFullTableName()
				+ " SET FILE_NAME=?,CREATE_DATE=?,TEXT=?,FILE_LENGTH=?,USER_ID=? WHERE ID=?";
		log.debug("{}", sql);
		try {
			jdbcTemplate.update(sql, new PreparedStatementSetter() {
				public void setValues(PreparedStatement stmt) throws SQLException {
					stmt.setString(1, iflytek.getFileName());
					stmt.setTimestamp(2, DateUtil.getTimestampByDate(iflytek.getCreateDate()));
					stmt.setString(3, iflytek.getText());
					stmt.setLong(4, iflytek.getFileLength());
					stmt.setString(5, iflytek.getUserId());
					stmt.setString(6, iflytek.getId());
				}
			});
		} catch (Exception e) {
			throw e;
		}
		return entity;
	}

	public DataPackage<IflyTek> queryByUserId(String userId, int pageNo, int linesPerPage) throws Exception {
		DataPackage<IflyTek> dataPackage = new DataPackage<IflyTek>();
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ").append(this.getFullTableName());
		sql.append(" WHERE USER_ID=?");
		// 排序
		String dataSql = this.buildLimitString(sql.toString(), pageNo, linesPerPage, "CREATE_DATE", "DESC");
		// Counts the unpaged query with the same single userId parameter to give the total row
		// count.
		String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") TB";
		// 查询数据
		List<IflyTek> tekList = jdbcTemplate.query(dataSql, new Object[] { userId }, new IflyTekRowMapper());
		// 查询数据总数
		int count = jdbcTemplate.queryForObject(countSql, new Object[] { userId }, Integer.class);
		dataPackage.setRowCount(count);
		dataPackage.setDatas(tekList);
		dataPackage.setLinesPerPage(linesPerPage);
		dataPackage.setPageNo(pageNo);
		return dataPackage;
	}

	/**
	 * 查询出已存在相同文件
	 * 
	 * @param fileName
	 * @param size
	 * @param userId
	 * @return
	 */
	public IflyTek getByFileNameAndSizeAndUserId(String fileName, long size, String userId) throws Exception {
		List<Object> params = new ArrayList<>();
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ").append(this.getFullTableName());
		// "1=1" lets each optional filter be appended with AND. A blank name, a size of 0 or a
		// blank userId each drops its filter. For example, ("a.wav", 2048, "") matches that name
		// and size for any user.
		sql.append(" WHERE 1=1");
		if (!StringUtils.isBlank(fileName)) {
			sql.append(" AND FILE_NAME=?");
			params.add(fileName);
		}
		if (size != 0) {
			sql.append(" AND FILE_LENGTH=?");
			params.add(size);
		}
		if (!StringUtils.isBlank(userId)) {
			sql.append(" AND USER_ID=?");
			params.add(userId);
		}
		try {
			// Only the first matching row is returned, and no ORDER BY fixes which one that is.
			IflyTek iflytek = jdbcTemplate.query(sql.toString(), params.toArray(), new ResultSetExtractor<IflyTek>() {
				@Override
				public IflyTek extractData(ResultSet rs) throws SQLException, DataAccessException {
					IflyTek u = null;
					if (rs.next()) {
						u = new IflyTek();
						setProperties(u, rs);
					}
					return u;
				}
			});
			return iflytek;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Parameter indexes follow the column list of the INSERT in create; SQLExceptions are printed
	 * rather than propagated.
	 */
	void setProperties(PreparedStatement stmt, IflyTek iflytek) {
		try {
			stmt.setString(1, iflytek.getId());
			stmt.setString(2, iflytek.getFileName());
			stmt.setTimestamp(3, DateUtil.getTimestampByDate(iflytek.getCreateDate()));
			stmt.setString(4, iflytek.getText());
			stmt.setLong(5, iflytek.getFileLength());
			stmt.setString(6, iflytek.getUserId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps columns by name, so it works with the SELECT * queries whatever the column order.
	 */
	void setProperties(IflyTek iflytek, ResultSet rs) {
		try {
			iflytek.setId(rs.getString("ID"));
			iflytek.setFileName(rs.getString("FILE_NAME"));
			iflytek.setCreateDate(rs.getTimestamp("CREATE_DATE"));
			iflytek.setText(rs.getString("TEXT"));
			iflytek.setFileLength(rs.getLong("FILE_LENGTH"));
			iflytek.setUserId(rs.getString("USER_ID"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * As a non-static inner class it reuses the outer setProperties, so it is created from a DAO
	 * instance.
	 */
	public class IflyTekRowMapper implements RowMapper<IflyTek> {
		@Override
		public IflyTek mapRow(ResultSet rs, int rowNum) throws SQLException {
			IflyTek tek = new IflyTek();
			setProperties(tek, rs);
			return tek;
		}
	}
}
