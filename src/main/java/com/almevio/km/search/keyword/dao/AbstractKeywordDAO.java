/*
 * Stores and reads search keyword records in the KMS_KEYWORD table through Spring's JdbcTemplate.
 * Create, update, find and remove each work on one row by ID and bind their values by position.
 * Create and update share one binder whose five positions match both statements' column order. The
 * paged listing groups records by their text, so each distinct keyword appears once. A second
 * count query over the same grouped SQL fills the row total of the returned DataPackage.
 */
package com.almevio.km.search.keyword.dao;

import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.utils.DateUtil;
import com.almevio.km.search.keyword.model.Keyword;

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

public abstract class AbstractKeywordDAO extends AbstractJdbcBaseDAO {

	private final static Logger log = LoggerFactory.getLogger(AbstractKeywordDAO.class);

	public AbstractKeywordDAO() {
		tableName = "KMS_KEYWORD";
	}

	/**
	 * A blank userId lists the keywords of all users; otherwise only that creator's keywords are
	 * listed. The same parameter array binds both the page query and the count query, since the
	 * count wraps the same WHERE clause.
	 */
	public DataPackage<Keyword> queryKeywords(String userId, String orderByField, String orderMode, int pageNo, int linesPerPage) throws Exception {
		DataPackage<Keyword> dataPackage = new DataPackage<Keyword>();

		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		sql.append(" SELECT MAX(ID) ID,MAX(CREATE_DATE) CREATE_DATE,CONTENT FROM ").append(getTableName());
		sql.append(" WHERE 1=1");
		if (!StringUtils.isBlank(userId)) {
			sql.append(" AND CREATOR_ID=?");
			params.add(userId);
		}
		// Grouping by CONTENT folds repeated searches for one text into a single row carrying the
		// largest ID and the latest CREATE_DATE, so sorting on CREATE_DATE sorts on each text's
		// most recent use.
		sql.append(" GROUP BY CONTENT");
		// 获取总数的SQL
		String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") TB";
		// 加上排序位置
		String limitString = buildLimitString(sql.toString(), pageNo, linesPerPage, orderByField, orderMode);
		List<Keyword> list = new ArrayList<Keyword>();
		int counts = 0;
		log.debug("{}", limitString);
		try {
			list = jdbcTemplate.query(limitString, params.toArray(), new KeyWordRowMapper());
			// The count runs over the grouped query, so it counts distinct texts, not stored rows:
			// three searches for one text and one for another give 2.
			counts = jdbcTemplate.queryForObject(countSql, params.toArray(), Integer.class);
		} catch (DataAccessException e) {
			// On a DataAccessException the trace is printed and the method still returns a
			// package: an empty list and 0, or the page rows with 0 if only the count failed.
			e.printStackTrace();
		}
		// 总行数
		dataPackage.setDatas(list);
		dataPackage.setLinesPerPage(linesPerPage);
		dataPackage.setPageNo(pageNo);
		dataPackage.setRowCount(counts);
		return dataPackage;
	}

	public IEntity create(IEntity entity) throws Exception {
		final Keyword keyword = (Keyword) entity;
		StringBuffer sql = new StringBuffer();
		sql.append(" INSERT INTO ");
		sql.append(getFullTableName());
		// The column order must match setStmtProperties: CREATOR, CREATOR_ID, CONTENT and
		// CREATE_DATE bind to positions 1 to 4, and ID binds to 5.
		sql.append(" (  CREATOR, CREATOR_ID, CONTENT, CREATE_DATE, ID )  values  (  ?, ?, ?, ?, ? ) ");
		log.debug("{}", sql.toString());

		try {
			jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
				public void setValues(PreparedStatement stmt) throws SQLException {
					setStmtProperties(stmt, keyword);
				}
			});

			return keyword;
		} catch (Exception exception) {
			exception.printStackTrace();
			throw exception;
		}
	}

	public IEntity find(String id) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT * FROM ");
		sql.append(getFullTableName());
		sql.append(" WHERE id=?");
		log.debug("{}", sql.toString());

		try {
			return jdbcTemplate.query(sql.toString(), new Object[] { id }, new ResultSetExtractor<Keyword>() {
				@Override
				public Keyword extractData(ResultSet rs) throws SQLException, DataAccessException {
					Keyword u = null;
					// Only the first matching row is read, and the method returns null when none
					// matches.
					if (rs.next()) {
						u = new Keyword();
						setProperties(u, rs);
					}
					return u;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void remove(String id) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append(" DELETE FROM ");
		sql.append(getFullTableName());
		sql.append(" WHERE id=?");
		log.debug("{}", sql.toString());

		try {
			jdbcTemplate.update(sql.toString(), new Object[] { id });
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public IEntity update(IEntity entity) throws Exception {
		final Keyword keyword = (Keyword) entity;

		StringBuffer sql = new StringBuffer();
		sql.append(" UPDATE ");
		sql.append(getFullTableName());
		// The SET list keeps the insert's column order so setStmtProperties can be reused, with ID
		// at position 5 landing in the WHERE clause.
		sql.append(" SET  CREATOR = ? , CREATOR_ID = ? , CONTENT = ? , CREATE_DATE = ?  WHERE ID = ? ");
		log.debug("{}", sql.toString());

		try {
			jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
				public void setValues(PreparedStatement stmt) throws SQLException {
					setStmtProperties(stmt, keyword);
				}
			});

			return entity;
		} catch (Exception exception) {
			exception.printStackTrace();
			throw exception;
		}
	}

	private void setStmtProperties(PreparedStatement stmt, Keyword keyword) {
		try {
			stmt.setString(1, keyword.getCreator());
			stmt.setString(2, keyword.getCreatorId());
			stmt.setString(3, keyword.getContent());
			stmt.setTimestamp(4, DateUtil.getTimestampByDate(keyword.getCreateDate()));
			stmt.setString(5, keyword.getId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills every stored column for find; CREATE_DATE is read with getDate here, while the listing
	 * mapper reads it with getTimestamp.
	 */
	private void setProperties(Keyword keyWord, ResultSet rs) {
		try {
			keyWord.setCreator(rs.getString("CREATOR"));
			keyWord.setCreatorId(rs.getString("CREATOR_ID"));
			keyWord.setId(rs.getString("ID"));
			keyWord.setContent(rs.getString("CONTENT"));
			keyWord.setCreateDate(rs.getDate("CREATE_DATE"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps rows of the grouped listing, which selects only ID, CREATE_DATE and CONTENT, so creator
	 * fields stay unset on listed keywords.
	 */
	private static class KeyWordRowMapper implements RowMapper<Keyword> {
		@Override
		public Keyword mapRow(ResultSet rs, int rowNum) throws SQLException {
			Keyword keyWord = new Keyword();
			keyWord.setId(rs.getString("ID"));
			keyWord.setContent(rs.getString("CONTENT"));
			keyWord.setCreateDate(rs.getTimestamp("CREATE_DATE"));
			return keyWord;
		}
	}
}
