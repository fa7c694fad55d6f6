/*
 * Stores and loads KnowledgeMap rows in the KMS_MAP table through the inherited jdbcTemplate, and
 * leaves paging SQL and serial-number lookup to the database-specific subclasses. Insert and
 * update share setStmtProperties, so both SQL texts must list their columns in the order of its
 * fifteen parameters, with ID last. Reads go through setProperties, either directly in find or
 * through KnowledgeMapRowMapper. Flow and approver histories live in JSON text columns and are
 * parsed back only when non-blank. Each paged query builds one filtered SELECT and wraps it twice,
 * once through buildLimitString for the page and once in COUNT(*) for the total, binding the same
 * parameters to both.
 */
package com.almevio.km.kmap.map.dao;

import cn.myapps.common.model.role.Role;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.utils.DateUtil;
import com.almevio.km.common.utils.JsonUtil;
import com.almevio.km.kmap.map.model.ApproverHistory;
import com.almevio.km.kmap.map.model.KnowledgeMap;
import com.almevio.km.kmap.map.model.KnowledgeMapFlowHistory;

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

public abstract class AbstractKnowledgeMapDAO extends AbstractJdbcBaseDAO implements KnowledgeMapDAO {

	private static final Logger log = LoggerFactory.getLogger(AbstractKnowledgeMapDAO.class);

	
	public AbstractKnowledgeMapDAO() {
		// The subclasses' countBySerialNumber queries write this same table name literally.
		this.tableName = "KMS_MAP";
	}
	
	@Override
	public IEntity create(IEntity entity) throws Exception {
		
		final KnowledgeMap map = (KnowledgeMap)entity;
		
		StringBuffer sql = new StringBuffer();
		sql.append(" INSERT INTO ");
		sql.append(getFullTableName());
		// This column order must match parameter indexes 1 to 15 in setStmtProperties. ID comes
		// last so the same setter also serves update, where the fifteenth placeholder is WHERE ID
		// = ?.
		sql.append(" ( TITLE, SERIAL_NUMBER, CONTENT, CREATOR, CREATOR_ID,"
				+"CREATE_DATE,LAST_MODIFY_DATE,REALM_ID,STATUS,FLOW_HISTORYS,APPROVERS,APPROVER_IDS,APPROVER_HISTORYS,LAST_OPERATION,ID ) "
				+" values  (?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");

		log.debug("{}", sql.toString());

		try {
			jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
				public void setValues(PreparedStatement stmt) throws SQLException {
					AbstractKnowledgeMapDAO.this.setStmtProperties(stmt, map);
				}
			});
		} catch (Exception exception) {
			exception.printStackTrace();
			// The exception is rethrown after printing, so callers still see the failed insert.
			throw exception;
		}
		// No ID is generated here; the caller must set it on the map before the insert, because
		// parameter 15 is read from it.
		return map;
	}

	@Override
	public IEntity find(String id) throws Exception {

		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT * FROM ");
		sql.append(getFullTableName());
		sql.append(" WHERE id=?");

		log.debug("{}", sql.toString());

		try {

			// The extractor reads at most the first row and returns null when no row has this id.
			return jdbcTemplate.query(sql.toString(), new Object[] { id }, new ResultSetExtractor<KnowledgeMap>() {
				@Override
				public KnowledgeMap extractData(ResultSet rs) throws SQLException, DataAccessException {
					KnowledgeMap u = null;
					if (rs.next()) {
						u = new KnowledgeMap();
						AbstractKnowledgeMapDAO.this.setProperties(u, rs);
					}
					return u;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	@Override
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

	@Override
	public IEntity update(IEntity entity) throws Exception {

		final KnowledgeMap map = (KnowledgeMap)entity;
		
		StringBuffer sql = new StringBuffer();
		sql.append(" UPDATE ");
		sql.append(getFullTableName());
		// The SET list follows the INSERT column order because create and update share one setter.
		// Every column, including CREATOR and CREATE_DATE, is overwritten from the entity, so
		// callers must pass a fully loaded map.
		sql.append(" SET TITLE=?, SERIAL_NUMBER=?, CONTENT=?, "+ "CREATOR=?, CREATOR_ID=?,"
				+"CREATE_DATE=?,LAST_MODIFY_DATE=?,REALM_ID=?,STATUS=?,FLOW_HISTORYS=?,APPROVERS=?,APPROVER_IDS=?,APPROVER_HISTORYS=?,LAST_OPERATION=? WHERE ID = ? ");
		log.debug("{}", sql.toString());
		
		try {
			jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
				public void setValues(PreparedStatement stmt) throws SQLException {
					AbstractKnowledgeMapDAO.this.setStmtProperties(stmt, map);
				}
			});
		} catch (Exception exception) {
			exception.printStackTrace();
			throw exception;
		}

		// Returns the same instance it was given; nothing is reloaded from the table.
		return entity;
	}

	/**
	 * Loads every row with no filter, order or paging.
	 */
	public List<KnowledgeMap> listByAll() throws Exception {
		String sql="select * from "+getFullTableName();
		List<KnowledgeMap> listKnowledgeMap=jdbcTemplate.query(sql, new KnowledgeMapRowMapper());
		return listKnowledgeMap;
	}

	/**
	 * Returns only rows in the realm whose status is "release". A non-blank title adds a substring
	 * match: for example, "plan" binds "%plan%". A null or blank title adds no filter. Pages are
	 * ordered by LAST_MODIFY_DATE, newest first.
	 */
	public DataPackage<KnowledgeMap> queryByRealmId(String realmId, String title, int pageNo, int linesPerPage) throws Exception {
		DataPackage<KnowledgeMap> dataPackage = new DataPackage<>();
		
		StringBuffer sql = new StringBuffer();
		List<Object> params = new ArrayList<>();
		sql.append("SELECT * FROM " + getFullTableName());
		sql.append(" WHERE REALM_ID=?");
		sql.append(" AND STATUS=?");
		params.add(realmId);
		params.add("release");
		if(!StringUtils.isBlank(title)) {
			sql.append(" AND TITLE LIKE ?");
			params.add("%"+title+"%");
		}
		
		String dataSql = this.buildLimitString(sql.toString(), pageNo, linesPerPage, "LAST_MODIFY_DATE", "DESC");
		// The count wraps the unpaged SQL, so rowCount is the total number of matches rather than
		// the size of one page. It must bind the same params array as the data query.
		String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") TB";
		
		List<KnowledgeMap> mapList = jdbcTemplate.query(dataSql , params.toArray(), new KnowledgeMapRowMapper());
		int count = jdbcTemplate.queryForObject(countSql, params.toArray(), Integer.class);
		
		dataPackage.setRowCount(count);
		dataPackage.setDatas(mapList);
		dataPackage.setLinesPerPage(linesPerPage);
		dataPackage.setPageNo(pageNo);
		
		return dataPackage;
	}

	public DataPackage<KnowledgeMap> queryByKnowledgeMapName(String mapName, int pageNo, int linesPerPage)
			throws Exception {
		DataPackage<KnowledgeMap> dataPackage = new DataPackage<KnowledgeMap>();
		
		StringBuffer sql = new StringBuffer();
		
		sql.append("SELECT * FROM " + getFullTableName());
		sql.append(" WHERE TITLE=?");
		
		// The title must match exactly, and pages are ordered by ID descending.
		String dataSql = this.buildLimitString(sql.toString(), pageNo, linesPerPage, "ID", "DESC");
		String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") AS TB";
		
		List<KnowledgeMap> mapList = jdbcTemplate.query(dataSql , new Object[]{mapName}, new KnowledgeMapRowMapper());
		int count = jdbcTemplate.queryForObject(countSql, new Object[]{mapName}, Integer.class);
		
		dataPackage.setRowCount(count);
		dataPackage.setDatas(mapList);
		dataPackage.setLinesPerPage(linesPerPage);
		dataPackage.setPageNo(pageNo);
		
		return dataPackage;
	}

	/**
	 * Selects rows whose APPROVER_IDS text contains userId anywhere as a substring and whose
	 * status is anything but "release". Results are ordered newest-modified first.
	 */
	public DataPackage<KnowledgeMap> queryPending(String userId, List<Role> roles, int pageNo, int linesPerPage)
			throws Exception {
		DataPackage<KnowledgeMap> dataPackage = new DataPackage<KnowledgeMap>();
		StringBuffer sql = new StringBuffer();

		List<String> params = new ArrayList<String>();

		// "WHERE 1=1" lets each condition start with AND.
		sql.append("SELECT * FROM " + getFullTableName()+" WHERE 1=1");
		sql.append(" AND APPROVER_IDS LIKE ?");
		params.add("%"+userId+"%");
		sql.append(" AND STATUS!=?");
		params.add("release");
		
		
		String dataSql = this.buildLimitString(sql.toString(), pageNo, linesPerPage,
				"LAST_MODIFY_DATE", "DESC");
		String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") TB";

		List<KnowledgeMap> mapList = jdbcTemplate.query(dataSql, params.toArray(), new KnowledgeMapRowMapper());
		int count = jdbcTemplate.queryForObject(countSql, params.toArray(), Integer.class);

		dataPackage.setRowCount(count);
		dataPackage.setDatas(mapList);
		dataPackage.setLinesPerPage(linesPerPage);
		dataPackage.setPageNo(pageNo);

		return dataPackage;
	}
	
	/**
	 * Binds the fifteen placeholders shared by the INSERT and UPDATE statements, serializing both
	 * history lists to JSON first.
	 */
	private void setStmtProperties(PreparedStatement stmt, KnowledgeMap map) {
		try {
			
			// A null or empty history list is stored as "[]" rather than null.
			String his = "[]";
			List<KnowledgeMapFlowHistory> hlist = map.getFlowHistorys();
			if (hlist != null && !hlist.isEmpty()) {
				his = JsonUtil.bean2Json(hlist);
			}
			
			String approverHistorys = "[]";
			List<ApproverHistory> ah = map.getApproverHistorys();
			if(ah != null && !ah.isEmpty()) {
				approverHistorys = JsonUtil.bean2Json(ah);
			}
			
			stmt.setString(1, map.getTitle());
			stmt.setString(2, map.getSerialNumber());
			stmt.setString(3, map.getContent());
			stmt.setString(4, map.getCreator());
			stmt.setString(5, map.getCreatorId());
			stmt.setTimestamp(6, DateUtil.getTimestampByDate(map.getCreateDate()));
			stmt.setTimestamp(7, DateUtil.getTimestampByDate(map.getLastModifyDate()));
			// getKnowledgeReamlId feeds the REALM_ID column, and setProperties reads it back
			// through setKnowledgeReamlId.
			stmt.setString(8, map.getKnowledgeReamlId());
			stmt.setString(9, map.getStatus());
			stmt.setString(10, his);
			stmt.setString(11, map.getApprovers());
			stmt.setString(12, map.getApproverIds());
			stmt.setString(13, approverHistorys);
			stmt.setString(14, map.getLastOperation());
			// ID is bound last so that one index serves both the INSERT's final column and the
			// UPDATE's WHERE clause.
			stmt.setString(15, map.getId());
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies columns into the map by name. A blank JSON column leaves that history list as
	 * KnowledgeMap's default. A parse failure is printed and leaves only that list unset, while
	 * the other fields keep the values already read.
	 */
	private void setProperties(KnowledgeMap map, ResultSet rs) {
		try {
			
			map.setId(rs.getString("ID"));
			map.setTitle(rs.getString("TITLE"));
			map.setSerialNumber(rs.getString("SERIAL_NUMBER"));
			map.setContent(rs.getString("CONTENT"));
			map.setCreator(rs.getString("CREATOR"));
			map.setCreatorId(rs.getString("CREATOR_ID"));
			map.setCreateDate(rs.getTimestamp("CREATE_DATE"));
			map.setLastModifyDate(rs.getTimestamp("LAST_MODIFY_DATE"));
			map.setKnowledgeReamlId(rs.getString("REALM_ID"));
			map.setStatus(rs.getString("STATUS"));
			map.setApprovers(rs.getString("APPROVERS"));
			map.setApproverIds(rs.getString("APPROVER_IDS"));
			String his = rs.getString("FLOW_HISTORYS");
			String ahis = rs.getString("APPROVER_HISTORYS");
			map.setLastOperation(rs.getString("LAST_OPERATION"));
			if (!StringUtils.isBlank(his)) {
				try {
					List<KnowledgeMapFlowHistory> khis = JsonUtil.json2List(his,
							new TypeReference<List<KnowledgeMapFlowHistory>>() {
							});
					map.setFlowHistorys(khis);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!StringUtils.isBlank(ahis)) {
				try {
					List<ApproverHistory> ahist = JsonUtil.json2List(ahis,
							new TypeReference<List<ApproverHistory>>() {
							});
					map.setApproverHistorys(ahist);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Is an inner, non-static class so that it can call the outer setProperties. It is therefore
	 * created inside instance methods, including those of the subclasses. Each row gets a fresh
	 * KnowledgeMap, and rowNum is not used.
	 */
	public class KnowledgeMapRowMapper implements RowMapper<KnowledgeMap>{
		
		@Override
		public KnowledgeMap mapRow(ResultSet rs, int rowNum) throws SQLException {
			
			KnowledgeMap map = new KnowledgeMap();
			AbstractKnowledgeMapDAO.this.setProperties(map, rs);
			return map;
		}
		
	}
	
}
