/*
 * Reads and writes privilege grants stored in KMS_PRIVILEGE and four link tables, the resource,
 * operation, dept and user sets, through the inherited Spring jdbcTemplate. Each lookup joins a
 * privilege row to its resource set, its operation set and either its dept set or its user set. It
 * keeps only privileges whose date window contains the current time, or that have no dates at all.
 * It matches the resource against every non-blank id in its path plus its own id. The CRUD methods
 * handle only the privilege row itself, and the create and delete set methods maintain the link
 * rows keyed by PRIVILEGE_ID.
 */
package com.almevio.km.permission.privilege.dao;

import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.exception.ForbiddenException;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.utils.DateUtil;
import com.almevio.km.common.utils.StringUtil;
import com.almevio.km.core.file.model.FileObject;
import com.almevio.km.permission.privilege.model.Privilege;
import com.almevio.km.permission.privilege.model.PrivilegeInfo;
import com.almevio.km.permission.privilege.service.PrivilegeServiceImpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

abstract public class AbstractPrivilegeDAO extends AbstractJdbcBaseDAO {

	private final static Logger log = LoggerFactory
			.getLogger(AbstractPrivilegeDAO.class);

	/**
	 * Names the privilege table for the base class. The CRUD methods and findPrivilegeByAuthId
	 * reach it through getFullTableName, while the link tables are named inline after getSchema().
	 */
	public AbstractPrivilegeDAO() {
		super();
		tableName = "KMS_PRIVILEGE";
	}

	/**
	 * Returns the distinct operation ids that a department holds on a resource, directly or
	 * through any id listed in the resource's path.
	 */
	public String[] getOperationsByResourceIdAndDeptId(FileObject resource,
			String deptId) throws Exception{
		List<Object> listParameter = new ArrayList<Object>();
		
		// One Date instance fills both window placeholders, so the start and end comparisons use
		// the same instant.
		Date date = new Date();
		listParameter.add(date);
		listParameter.add(date);
		// The parameter order must match the placeholder order in the SQL: two dates, the dept id,
		// then the IN list.
		listParameter.add(deptId);
		
		StringBuffer querys = new StringBuffer();
		// Example: with path "/a/b", splitting gives an empty first segment, then a and b. If the
		// empty segment is skipped as blank, querys becomes " ? , ? ," and a and b are added.
		String[] split = resource.getPath().split("/");
		for (String fileId : split) {
			if (!StringUtil.isBlank(fileId)) {
				querys.append(" ? ,");
				listParameter.add(fileId);
			}
		}
		// The final placeholder is always present and binds the resource's own id. The IN list is
		// therefore never empty, even when the path has no usable segments, giving " ? , ? ,?" for
		// the example above.
		querys.append("?");
		listParameter.add(resource.getId());
		String inSql = querys.toString();

		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT operationSet.OPERATION_ID ");
		sql.append(" FROM ");
		// getSchema() is appended directly before each table name with no separator, so its value
		// must carry its own trailing separator or be empty.
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_RESOURCE_SET resourceSet , ");
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_OPERATION_SET operationSet , ");
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_DEPT_SET deptSet, ");
		sql.append(" ").append(getSchema()).append("KMS_PRIVILEGE privilege ");

		sql.append(" WHERE  resourceSet.PRIVILEGE_ID = operationSet.PRIVILEGE_ID  "
				+ "AND  operationSet.PRIVILEGE_ID = deptSet.PRIVILEGE_ID "
				+ "AND privilege.ID = resourceSet.PRIVILEGE_ID ");
		// A privilege counts when now lies between START_DATE and END_DATE inclusive, or when both
		// are NULL. Under SQL NULL comparison, a row with only one of the two dates NULL never
		// matches.
		sql.append(" AND ((privilege.START_DATE <= ?  AND privilege.END_DATE >= ? ) "
				+ "OR (privilege.START_DATE IS NULL AND privilege.END_DATE IS NULL ))");
		sql.append(" AND deptSet.DEPT_ID = ?");
		sql.append(" AND resourceSet.RESOURCE_ID  in (").append(inSql)
				.append(")");
		// Grouping collapses duplicates that arise when several privileges, or several path
		// entries, grant the same operation, so each id appears once.
		sql.append(" GROUP BY operationSet.OPERATION_ID ");
		
		// Only the SQL text is logged; the bound parameter values are not.
		log.debug("{}",sql);

		try {
			List<String> list = jdbcTemplate.queryForList(sql.toString(),listParameter.toArray(), String.class);
			String[] result = new String[list.size()];
			list.toArray(result);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	
	/**
	 * Same query as the dept variant, but joins KMS_PRIVILEGE_USER_SET and filters on USER_ID,
	 * binding userId third.
	 */
	public String[] getOperationsByResourceIdAndUserId(FileObject resource,
			String userId) throws Exception{
		List<Object> listParameter = new ArrayList<Object>();
		
		Date date = new Date();
		listParameter.add(date);
		listParameter.add(date);
		listParameter.add(userId);
		
		StringBuffer querys = new StringBuffer();
		String[] split = resource.getPath().split("/");
		for (String fileId : split) {
			if (!StringUtil.isBlank(fileId)) {
				querys.append(" ? ,");
				listParameter.add(fileId);
			}
		}
		querys.append("?");
		listParameter.add(resource.getId());
		String inSql = querys.toString();

		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT operationSet.OPERATION_ID ");
		sql.append(" FROM ");
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_RESOURCE_SET resourceSet , ");
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_OPERATION_SET operationSet , ");
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_USER_SET userSet, ");
		sql.append(" ").append(getSchema()).append("KMS_PRIVILEGE privilege ");

		sql.append(" WHERE  resourceSet.PRIVILEGE_ID = operationSet.PRIVILEGE_ID  "
				+ "AND  operationSet.PRIVILEGE_ID = userSet.PRIVILEGE_ID "
				+ "AND privilege.ID = resourceSet.PRIVILEGE_ID ");
		sql.append(" AND ((privilege.START_DATE <= ?  AND privilege.END_DATE >= ? ) "
				+ "OR (privilege.START_DATE IS NULL AND privilege.END_DATE IS NULL ))");
		sql.append(" AND userSet.USER_ID = ?");
		sql.append(" AND resourceSet.RESOURCE_ID  in (").append(inSql)
				.append(")");
		sql.append(" GROUP BY operationSet.OPERATION_ID ");
		
		log.debug("{}",sql);
		try {
			List<String> list = jdbcTemplate.queryForList(sql.toString(),listParameter.toArray(), String.class);
			String[] result = new String[list.size()];
			list.toArray(result);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Answers whether a department holds one specific operation on the resource or on any id in
	 * its path. It is true when at least one joined row survives all filters.
	 */
	public boolean isPrivilegedByResourceAndDeptIdAndOperationCode(
			FileObject resource, String deptId,	String operationCode) throws ForbiddenException,
			Exception {
		
		
		List<Object> listParameter = new ArrayList<Object>();
		
		Date date = new Date();
		listParameter.add(date);
		listParameter.add(date);
		// operationCode is bound before deptId because the OPERATION_ID condition precedes the
		// DEPT_ID condition in the SQL.
		listParameter.add(operationCode);
		listParameter.add(deptId);
		
		
		StringBuffer querys = new StringBuffer();
		String[] split = resource.getPath().split("/");
		for (String fileId : split) {
			if (!StringUtil.isBlank(fileId)) {
				querys.append(" ? ,");
				listParameter.add(fileId);
			}
		}
		querys.append("?");
		listParameter.add(resource.getId());
		String inSql = querys.toString();

		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT COUNT(*) ");
		sql.append(" FROM ");
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_RESOURCE_SET resourceSet , ");
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_OPERATION_SET operationSet , ");
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_DEPT_SET deptSet, ");
		sql.append(" ").append(getSchema()).append("KMS_PRIVILEGE privilege ");

		sql.append(" WHERE  resourceSet.PRIVILEGE_ID = operationSet.PRIVILEGE_ID  "
				+ "AND  operationSet.PRIVILEGE_ID = deptSet.PRIVILEGE_ID "
				+ "AND privilege.ID = resourceSet.PRIVILEGE_ID ");
		sql.append(" AND ((privilege.START_DATE <= ?  AND privilege.END_DATE >= ? ) "
				+ "OR (privilege.START_DATE IS NULL AND privilege.END_DATE IS NULL ))");
		sql.append(" AND operationSet.OPERATION_ID = ?");
		sql.append(" AND deptSet.DEPT_ID = ?");
		sql.append(" AND resourceSet.RESOURCE_ID  in (").append(inSql)
				.append(")");
		log.debug("{}",sql);
		try {
			// COUNT(*) always returns one row, so queryForObject yields a number. Zero means no
			// matching grant, and any positive count is treated as permission.
			int	counts = jdbcTemplate.queryForObject(sql.toString(),listParameter.toArray(), Integer.class);
			return counts > 0;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	
	/**
	 * User counterpart of the dept check, joining KMS_PRIVILEGE_USER_SET. operationCode is bound
	 * before userId to follow the condition order.
	 */
	public boolean isPrivilegedByResourceAndUserIdAndOperationCode(
			FileObject resource, String userId,String operationCode)
			throws ForbiddenException, Exception {
		List<Object> listParameter = new ArrayList<Object>();
		
		Date date = new Date();
		listParameter.add(date);
		listParameter.add(date);
		listParameter.add(operationCode);
		listParameter.add(userId);
		
		StringBuffer querys = new StringBuffer();
		String[] split = resource.getPath().split("/");
		for (String fileId : split) {
			if (!StringUtil.isBlank(fileId)) {
				querys.append(" ? ,");
				listParameter.add(fileId);
			}
		}
		querys.append("?");
		listParameter.add(resource.getId());
		String inSql = querys.toString();

		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT COUNT(*) ");
		sql.append(" FROM ");
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_RESOURCE_SET resourceSet , ");
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_OPERATION_SET operationSet , ");
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_USER_SET userSet, ");
		sql.append(" ").append(getSchema()).append("KMS_PRIVILEGE privilege ");

		sql.append(" WHERE  resourceSet.PRIVILEGE_ID = operationSet.PRIVILEGE_ID  "
				+ "AND  operationSet.PRIVILEGE_ID = userSet.PRIVILEGE_ID "
				+ "AND privilege.ID = resourceSet.PRIVILEGE_ID ");
		sql.append(" AND ((privilege.START_DATE <= ?  AND privilege.END_DATE >= ? ) "
				+ "OR (privilege.START_DATE IS NULL AND privilege.END_DATE IS NULL ))");
		sql.append(" AND operationSet.OPERATION_ID = ?");
		sql.append(" AND userSet.USER_ID = ?");
		sql.append(" AND resourceSet.RESOURCE_ID  in (").append(inSql)
				.append(")");
		log.debug("{}",sql);
		try {
			int	counts = jdbcTemplate.queryForObject(sql.toString(),listParameter.toArray(), Integer.class);
			return counts > 0;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	
	/**
	 * Returns (resource id, operation id) pairs granted to the department and to the user,
	 * combined with UNION ALL so that rows present in both halves appear twice. A null resource
	 * drops the resource filter entirely, returning every in-window grant for that dept and user
	 * on all resources.
	 */
	public List<PrivilegeInfo> getPrivilegeInfoByResourceIdAndDeptIdAndUserId(
			FileObject resource, String deptId, String userId) throws Exception {
		
		Date date = new Date();
		
		// An empty array lets both loops below run zero times when resource is null.
		String[] split = new String[]{};
		if(resource != null)
			split = resource.getPath().split("/");
		
		// Each half of the union needs its own copy of the dates, principal id and path ids,
		// because the placeholders repeat. Two parameter lists are built and concatenated later in
		// the same order as the halves.
		List<Object> deptParams = new ArrayList<Object>();
		deptParams.add(date);
		deptParams.add(date);
		deptParams.add(deptId);
		
		StringBuffer deptQuerys = new StringBuffer();
		for (String fileId : split) {
			if (!StringUtil.isBlank(fileId)) {
				deptQuerys.append(" ? ,");
				deptParams.add(fileId);
			}
		}
		// The resource's own id is added only when a resource exists. For a null resource
		// deptInSql stays empty, which is how the IN clause is suppressed below.
		if(resource != null){
			deptQuerys.append("?");
			deptParams.add(resource.getId());
		}
		String deptInSql = deptQuerys.toString();
		
		List<Object> userParams = new ArrayList<Object>();
		userParams.add(date);
		userParams.add(date);
		userParams.add(userId);
		
		StringBuffer userQuerys = new StringBuffer();
		for (String fileId : split) {
			if (!StringUtil.isBlank(fileId)) {
				userQuerys.append(" ? ,");
				userParams.add(fileId);
			}
		}
		if(resource != null){
			userQuerys.append("?");
			userParams.add(resource.getId());
		}
		String userInSql = userQuerys.toString();

		StringBuffer sql = new StringBuffer();
		// The aliases RESOURCEID and OPERATIONID name the union's result columns, since a UNION
		// takes its column names from the first SELECT. That is why the second SELECT needs no
		// aliases.
		sql.append(" SELECT RESOURCESET.RESOURCE_ID AS RESOURCEID , OPERATIONSET.OPERATION_ID AS OPERATIONID");
		sql.append(" FROM ");
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_RESOURCE_SET resourceSet , ");
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_OPERATION_SET operationSet , ");
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_DEPT_SET deptSet, ");
		sql.append(" ").append(getSchema()).append("KMS_PRIVILEGE privilege ");
		sql.append(" WHERE  resourceSet.PRIVILEGE_ID = operationSet.PRIVILEGE_ID  "
				+ "AND  operationSet.PRIVILEGE_ID = deptSet.PRIVILEGE_ID "
				+ "AND privilege.ID = resourceSet.PRIVILEGE_ID ");
		sql.append(" AND ((privilege.START_DATE <= ?  AND privilege.END_DATE >= ? ) "
				+ "OR (privilege.START_DATE IS NULL AND privilege.END_DATE IS NULL ))");
		sql.append(" AND deptSet.DEPT_ID = ?");
		// An empty IN list would be invalid SQL, so the clause is added only when at least one
		// placeholder was built.
		if(deptInSql.length() != 0)
			sql.append(" AND resourceSet.RESOURCE_ID  in (").append(deptInSql).append(")");
		
		sql.append(" UNION ALL ");
		
		sql.append(" SELECT resourceSet.RESOURCE_ID , operationSet.OPERATION_ID ");
		sql.append(" FROM ");
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_RESOURCE_SET resourceSet , ");
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_OPERATION_SET operationSet , ");
		sql.append(" ").append(getSchema())
				.append("KMS_PRIVILEGE_USER_SET userSet, ");
		sql.append(" ").append(getSchema()).append("KMS_PRIVILEGE privilege ");

		sql.append(" WHERE  resourceSet.PRIVILEGE_ID = operationSet.PRIVILEGE_ID  "
				+ "AND  operationSet.PRIVILEGE_ID = userSet.PRIVILEGE_ID "
				+ "AND privilege.ID = resourceSet.PRIVILEGE_ID ");
		sql.append(" AND ((privilege.START_DATE <= ?  AND privilege.END_DATE >= ? ) "
				+ "OR (privilege.START_DATE IS NULL AND privilege.END_DATE IS NULL ))");
		sql.append(" AND userSet.USER_ID = ?");
		// Mirrors the dept half. For a given call both halves either include or omit the IN
		// clause, because both depend on the same resource.
		if(userInSql.length() != 0)
			sql.append(" AND resourceSet.RESOURCE_ID  in (").append(userInSql).append(")");
		
		List<Object> params = new ArrayList<Object>();
		// Dept parameters come first because the dept SELECT precedes the user SELECT in the text.
		params.addAll(deptParams);
		params.addAll(userParams);
		log.debug("{}",sql);

		List<PrivilegeInfo> list = new ArrayList<PrivilegeInfo>();
		try {
			list.addAll(jdbcTemplate.query(sql.toString(),params.toArray(),new PrivilegeInfoRowMapper()));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		return list;
	}
	
	/**
	 * Reads the union's aliased columns by label. JDBC label lookup is case-insensitive, so
	 * "resourceId" finds RESOURCEID. The operation id is stored as the info's code.
	 */
	private static class PrivilegeInfoRowMapper implements RowMapper<PrivilegeInfo> {
		@Override
		public PrivilegeInfo mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			PrivilegeInfo privilege  = new PrivilegeInfo();
			privilege.setResourceId(rs.getString("resourceId"));
			privilege.setCode(rs.getString("operationId"));
			return privilege;
		}
	}


	/**
	 * Loads the privilege whose AUTH_ID matches, or null when none does.
	 */
	public Privilege findPrivilegeByAuthId(final String authId)
			throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT * FROM ");
		sql.append(getFullTableName());
		sql.append(" WHERE AUTH_ID=?");
		log.debug("{}",sql);
		
		try {
			Privilege privilege= jdbcTemplate.query(sql.toString(),new Object[]{authId},new ResultSetExtractor<Privilege>() {
				@Override
				public Privilege extractData(ResultSet rs)
						throws SQLException, DataAccessException {
					// Only the first row is mapped. If several privileges share the AUTH_ID, the
					// rest are ignored and which one is returned depends on the database's row
					// order.
					Privilege u = null;
					if(rs.next()){
						u = new Privilege();
						setProperties(u,rs);
					}
					return u;
				}
			});
			return privilege;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}


	/**
	 * Inserts the privilege row and returns the same entity object it was given. The entity must
	 * be a Privilege, or the cast throws ClassCastException.
	 */
	public IEntity create(final IEntity entity) throws Exception {
		Privilege privilege = (Privilege) entity;
		StringBuffer _sql = new StringBuffer();
		_sql.append(" INSERT INTO ").append(getFullTableName());
		_sql.append(" ( ");
			// The column order here must match the parameter indexes in setStmtProperties: end
			// date 1, auth id 2, start date 3, id 4.
			_sql.append(" END_DATE, AUTH_ID, START_DATE, ID ");
		_sql.append(" ) ");
		_sql.append(" values ");
		_sql.append(" ( ");
			_sql.append(" ?, ?, ?, ? ");
		_sql.append(" ) ");
		String sql = _sql.toString();
		log.debug("{}", sql);
		try {
			try {
				jdbcTemplate.update(sql,
					new PreparedStatementSetter() {
						public void setValues(PreparedStatement stmt) throws SQLException {
							setStmtProperties(stmt, privilege);
						}
					});
			} catch (Exception e) {
				throw e;
			}
		} catch (Throwable e) {
			throw e;
		}
		return entity;
	}
		

	/**
	 * Loads a privilege by primary key, returning null when no row matches. Like
	 * findPrivilegeByAuthId, it maps only the first row through setProperties.
	 */
	public IEntity find(String id) throws Exception {
		StringBuffer _sql = new StringBuffer();
		_sql.append(" SELECT * FROM ").append(getFullTableName()).append(" WHERE id=? ");		
		String sql = _sql.toString();
		log.debug("{}",sql);
		try {
			Privilege u = jdbcTemplate.query(sql,new Object[]{id},new ResultSetExtractor<Privilege>() {
				@Override
				public Privilege extractData(ResultSet rs) throws SQLException,
						DataAccessException {
					Privilege u = null;
					if(rs.next()){
						u = new Privilege();
						setProperties(u, rs);
					}
					return u;
				}
			});
			return u;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}


	/**
	 * Deletes only the KMS_PRIVILEGE row. Link rows in the four set tables are removed by the
	 * deletePrivilege...SetByCasecade methods, which the caller must invoke separately.
	 */
	public void remove(final String pk) throws Exception {
		StringBuffer _sql = new StringBuffer();
		_sql.append(" DELETE FROM ").append(getFullTableName()).append(" WHERE id=? ");		
		String sql = _sql.toString();	
		try {
			try {
				log.debug("{}",sql);
				jdbcTemplate.update(sql,new Object[]{pk});
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		} catch (Throwable e) {
			throw e;
		}
	}


	/**
	 * Reuses setStmtProperties, which works because the SET list and the WHERE place the same four
	 * values in the same order as the insert: END_DATE, AUTH_ID, START_DATE, then ID.
	 */
	public IEntity update(final IEntity entity) throws Exception {
		final Privilege privilege = (Privilege) entity;
		StringBuffer _sql  = new StringBuffer();
		_sql.append(" UPDATE ").append(getFullTableName());
		_sql.append(" SET ");
		_sql.append(" END_DATE = ? , AUTH_ID = ? , START_DATE = ? ");
		_sql.append(" WHERE ID = ? ");		
		String sql = _sql.toString();
		log.debug("{}",sql);

		try {
			try {
				jdbcTemplate.update(sql,new PreparedStatementSetter() {
					public void setValues(PreparedStatement stmt)
							throws SQLException {
						setStmtProperties(stmt, privilege);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		} catch (Throwable e) {
			throw e;
		} 
		// Returns the passed entity unchanged. The row count from update is not checked, so a
		// missing ID goes unnoticed.
		return entity;
	}
	
	/**
	 * Inserts one resource link row. The resource type is bound as an int, unlike the string ids.
	 */
	public void createPrivilegeResourceSet(final PrivilegeServiceImpl.PrivilegeResourceSet set) throws Exception {
		StringBuffer sql = new StringBuffer(); 
		sql.append(" INSERT INTO ").append(getSchema()).append("KMS_PRIVILEGE_RESOURCE_SET");
		sql.append(" ( PRIVILEGE_ID ,RESOURCE_ID ,RESOURCE_TYPE  )");
		sql.append(" values ").append(" (?,?,?) ");
		log.debug("{}",sql);
		try {
			jdbcTemplate.update(sql.toString(),new PreparedStatementSetter(){
				@Override
				public void setValues(PreparedStatement stmt)
						throws SQLException {
					stmt.setString(1, set.getPrivilegeId());
					stmt.setString(2, set.getResourceId());
					stmt.setInt(3, set.getResourceType());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Inserts all dept links in one JDBC batch. getBatchSize reports the list size, and setValues
	 * is called once per index from 0 to size minus 1, reading the element at i.
	 */
	public void createPrivilegeDeptSet(final List<PrivilegeServiceImpl.PrivilegeDeptSet> set) throws Exception {
		StringBuffer sql = new StringBuffer(); 
		sql.append(" INSERT INTO ");
		sql.append(" ").append(getSchema()).append("KMS_PRIVILEGE_DEPT_SET ");
		sql.append(" ( PRIVILEGE_ID ,DEPT_ID  )");
		sql.append(" values ").append(" (?,?) ");
		log.debug("{}",sql);
		getJdbcTemplate().batchUpdate(sql.toString(), new BatchPreparedStatementSetter() {
			 
	        public void setValues(PreparedStatement ps, int i) throws SQLException {
	            ps.setString(1, set.get(i).getPrivilegeId());
	            ps.setString(2, set.get(i).getDeptId());
	        }
	 
	        public int getBatchSize() {
	            return set.size();
	        }
	    });
	}
	
	/**
	 * Batch insert of user links, with the same index-driven setter pattern as the dept batch.
	 */
	public void createPrivilegeUserSet(final List<PrivilegeServiceImpl.PrivilegeUserSet> set) throws Exception {
		
		StringBuffer sql = new StringBuffer(); 
		sql.append(" INSERT INTO ");
		sql.append(" ").append(getSchema()).append("KMS_PRIVILEGE_USER_SET ");
		sql.append(" ( PRIVILEGE_ID ,USER_ID  )");
		sql.append(" values ").append(" (?,?) ");
		log.debug("{}",sql);
		getJdbcTemplate().batchUpdate(sql.toString(), new BatchPreparedStatementSetter() {
			 
	        public void setValues(PreparedStatement ps, int i) throws SQLException {
	            ps.setString(1, set.get(i).getPrivilegeId());
	            ps.setString(2, set.get(i).getUserId());
	        }
	 
	        public int getBatchSize() {
	            return set.size();
	        }
	    });
	}
	
	/**
	 * Batch insert of operation links. The table name follows getSchema() with no leading space,
	 * unlike the dept and user inserts, which is harmless since " INSERT INTO " already ends in a
	 * space.
	 */
	public void createPrivilegeOperationSet(final List<PrivilegeServiceImpl.PrivilegeOperationSet> set) throws Exception {
		StringBuffer sql = new StringBuffer(); 
		sql.append(" INSERT INTO ");
		sql.append(getSchema()).append("KMS_PRIVILEGE_OPERATION_SET");
		sql.append(" (PRIVILEGE_ID , OPERATION_ID  )");
		sql.append(" values ").append(" (?,?) ");
		log.debug("{}",sql);
		getJdbcTemplate().batchUpdate(sql.toString(), new BatchPreparedStatementSetter() {
			 
	        public void setValues(PreparedStatement ps, int i) throws SQLException {
	            ps.setString(1, set.get(i).getPrivilegeId());
	            ps.setString(2, set.get(i).getOperationId());
	        }
	 
	        public int getBatchSize() {
	            return set.size();
	        }
	    });
	}
	
	/**
	 * Removes every resource link for the given privilege id. The four delete-set methods differ
	 * only in the table they target.
	 */
	public void deletePrivilegeResourceSetByCasecade(String PrivilegeId) throws Exception{
		StringBuffer _sql = new StringBuffer();
		_sql.append(" DELETE FROM ").append(getSchema()).append("KMS_PRIVILEGE_RESOURCE_SET ").append(" WHERE PRIVILEGE_ID = ?");		
		String sql = _sql.toString();	
		try {
			log.debug("{}",sql);
			jdbcTemplate.update(sql,new Object[]{PrivilegeId});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}	
	}
	
	public void deletePrivilegeUserSetByCasecade(String PrivilegeId) throws Exception{
		StringBuffer _sql = new StringBuffer();
		_sql.append(" DELETE FROM ").append(getSchema()).append("KMS_PRIVILEGE_USER_SET ").append(" WHERE PRIVILEGE_ID = ?");		
		String sql = _sql.toString();	
		try {
			log.debug("{}",sql);
			jdbcTemplate.update(sql,new Object[]{PrivilegeId});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}	
	}
	
	public void deletePrivilegeDeptSetByCasecade(String PrivilegeId) throws Exception{
		StringBuffer _sql = new StringBuffer();
		_sql.append(" DELETE FROM ").append(getSchema()).append("KMS_PRIVILEGE_DEPT_SET ").append(" WHERE PRIVILEGE_ID = ?");		
		String sql = _sql.toString();	
		try {
			log.debug("{}",sql);
			jdbcTemplate.update(sql,new Object[]{PrivilegeId});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}	
	}
	
	public void deletePrivilegeOperationSetByCasecade(String PrivilegeId) throws Exception{
		StringBuffer _sql = new StringBuffer();
		_sql.append(" DELETE FROM ").append(getSchema()).append("KMS_PRIVILEGE_OPERATION_SET ").append(" WHERE PRIVILEGE_ID = ?");		
		String sql = _sql.toString();	
		try {
			log.debug("{}",sql);
			jdbcTemplate.update(sql,new Object[]{PrivilegeId});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}	
	}
	

	/**
	 * Binds the four privilege values by position for both create and update. Dates pass through
	 * DateUtil.getTimestampByDate before being set as timestamps.
	 */
	private void setStmtProperties(PreparedStatement stmt, Privilege privilege) {
		try {
			stmt.setTimestamp(1, DateUtil.getTimestampByDate(privilege.getEndDate()));
			stmt.setString(2, privilege.getAuthId());
			stmt.setTimestamp(3, DateUtil.getTimestampByDate(privilege.getStartDate()));
			stmt.setString(4, privilege.getId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Copies the four KMS_PRIVILEGE columns, matched by name, into the given Privilege. It is used
	 * by the extractors in find and findPrivilegeByAuthId.
	 */
	void setProperties(Privilege privilege, ResultSet rs) {
		try {
			privilege.setEndDate(rs.getTimestamp("END_DATE"));
			privilege.setId(rs.getString("ID"));
			privilege.setAuthId(rs.getString("AUTH_ID"));
			privilege.setStartDate(rs.getTimestamp("START_DATE"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps the same four columns as setProperties, but reads the dates with getDate rather than
	 * getTimestamp.
	 */
	private static class PrivilegeRowMapper implements RowMapper<Privilege> {
		@Override
		public Privilege mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			Privilege privilege = new Privilege();
			privilege.setEndDate(rs.getDate("END_DATE"));
			privilege.setId(rs.getString("ID"));
			privilege.setAuthId(rs.getString("AUTH_ID"));
			privilege.setStartDate(rs.getDate("START_DATE"));
			return privilege;
		}
	}
}
