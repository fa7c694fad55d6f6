/*
 * JDBC data access for stage rows in the KMS_STAGE table, shared by the database-specific
 * subclasses. Create and update bind every column from a Stage through a PreparedStatementSetter,
 * find reads one row by ID, remove deletes by ID, and listStagesByTeamId returns a team's stages
 * in display order. Rows become Stage objects through two copies of the same column mapping,
 * setProperties for find and StageRowMapper for lists, so a new column must be added to the SQL
 * and to both.
 */
package com.almevio.km.tkm.stage.dao;

import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.utils.DateUtil;
import com.almevio.km.tkm.stage.model.Stage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public abstract class AbstractStageDAO extends AbstractJdbcBaseDAO {

	private final static Logger log = LoggerFactory.getLogger(AbstractStageDAO.class);
	
	public AbstractStageDAO(){
		super();
		// Sets the inherited table name; every statement below builds its table reference through
		// getFullTableName.
		this.tableName = "KMS_STAGE";
	}
	
	@Override
	public IEntity create(IEntity entity) throws Exception {
		final Stage stage = (Stage) entity;
		// Placeholder indices in the setter must follow this column list; the ID is written as the
		// entity holds it and is not generated here.
		String sql = "INSERT INTO "+getFullTableName()+" (ID,NAME,TEAM_ID,FOLDER_ID,COMMENTS,ORDER_NO,CREATE_DATE) VALUES (?,?,?,?,?,?,?)";
		log.debug("{}", sql);
		jdbcTemplate.update(sql, new PreparedStatementSetter() {
			public void setValues(PreparedStatement stmt) throws SQLException {
				stmt.setString(1, stage.getId());
				stmt.setString(2, stage.getName());
				stmt.setString(3, stage.getTeamId());
				stmt.setString(4, stage.getFolderId());
				stmt.setString(5, stage.getComments());
				stmt.setInt(6, stage.getOrderNo());
				stmt.setTimestamp(7, DateUtil.getTimestampByDate(stage.getCreateDate()));
			}
		});
		// The affected-row count is ignored and the same entity instance is returned.
		return entity;
	}

	@Override
	public IEntity find(String id) throws Exception {
		String sql = "SELECT * FROM "+getFullTableName()+" WHERE ID=?";
		log.debug("{}", sql);
		try {
			Stage stage = jdbcTemplate.query(sql, new Object[] { id }, 	new ResultSetExtractor<Stage>() {
				@Override
				public Stage extractData(ResultSet rs) throws SQLException, DataAccessException {
					Stage o = null;
					// Only the first row is read; with no match the extractor returns null, so
					// callers get null rather than an exception.
					if (rs.next()) {
						o = new Stage();
						setProperties(o, rs);
					}
					return o;
				}
			});
			return stage;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public void remove(String id) throws Exception {
		String sql = "DELETE FROM "+getFullTableName()+" WHERE ID=?";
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
		final Stage stage = (Stage) entity;
		// ID is the seventh placeholder, after the six SET values; an ID with no row updates
		// nothing and raises no error.
		String sql = "UPDATE "+getFullTableName()+" SET NAME=?,TEAM_ID=?,FOLDER_ID=?,COMMENTS=?,ORDER_NO=?,CREATE_DATE=? WHERE ID=?";
		log.debug("{}", sql);
		jdbcTemplate.update(sql, new PreparedStatementSetter() {
			public void setValues(PreparedStatement stmt) throws SQLException {
				stmt.setString(1, stage.getName());
				stmt.setString(2, stage.getTeamId());
				stmt.setString(3, stage.getFolderId());
				stmt.setString(4, stage.getComments());
				stmt.setInt(5, stage.getOrderNo());
				stmt.setTimestamp(6, DateUtil.getTimestampByDate(stage.getCreateDate()));
				stmt.setString(7, stage.getId());
			}
		});
		return entity;
	}
	
	public List<Stage> listStagesByTeamId(String id){
		// Sorts by ORDER_NO, then newest first within a tie: orders 1, 999 and 999 list the 1
		// stage, then the two 999 stages by descending create date.
		String sql = "SELECT * FROM "+getFullTableName()+" WHERE TEAM_ID=? ORDER BY ORDER_NO ASC,CREATE_DATE DESC";
		log.debug("{}", sql);
		List<Stage> stages = jdbcTemplate.query(sql, new Object[]{id}, new StageRowMapper());
		return stages;
	}
	
	void setProperties(Stage stage, ResultSet rs) {
		try {
			stage.setId(rs.getString("ID"));
			stage.setName(rs.getString("NAME"));
			stage.setTeamId(rs.getString("TEAM_ID"));
			stage.setFolderId(rs.getString("FOLDER_ID"));
			stage.setComments(rs.getString("COMMENTS"));
			// getInt yields 0 for a NULL ORDER_NO; getTimestamp yields null for a NULL date.
			stage.setOrderNo(rs.getInt("ORDER_NO"));
			stage.setCreateDate(rs.getTimestamp("CREATE_DATE"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same mapping as setProperties, applied to each row of listStagesByTeamId.
	 */
	private static class StageRowMapper implements RowMapper<Stage> {

		@Override
		public Stage mapRow(ResultSet rs, int rowNum) throws SQLException {
			Stage stage = new Stage();
			stage.setId(rs.getString("ID"));
			stage.setName(rs.getString("NAME"));
			stage.setTeamId(rs.getString("TEAM_ID"));
			stage.setFolderId(rs.getString("FOLDER_ID"));
			stage.setComments(rs.getString("COMMENTS"));
			stage.setOrderNo(rs.getInt("ORDER_NO"));
			stage.setCreateDate(rs.getTimestamp("CREATE_DATE"));
			return stage;
		}
	}

}
