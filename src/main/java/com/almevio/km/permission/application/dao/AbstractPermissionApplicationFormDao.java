/*
 * Stores permission application forms in the KMS_PERMISSION_APP_FORM table through Spring's
 * JdbcTemplate, with insert, update, delete and lookup by ID, plus three paged listing queries.
 * Writes bind values through one shared setter, and reads fill forms through setProperties or
 * PermissionApplicationFormRowMapper. Each listing query first collects the team ids of members
 * whose type is 1. It then builds IN lists with one placeholder per value, adding those values to
 * a parameter list in the same order. A paged data query and a COUNT over the same unpaged SQL run
 * with that list, and both results go back in a DataPackage.
 */
package com.almevio.km.permission.application.dao;

import cn.myapps.common.util.StringUtil;

import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.utils.DateUtil;
import com.almevio.km.permission.application.model.PermissionApplicationForm;
import com.almevio.km.tkm.member.model.Member;
import com.almevio.km.user.model.KmsUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public abstract class  AbstractPermissionApplicationFormDao extends AbstractJdbcBaseDAO{

	private static final Logger log = LoggerFactory.getLogger(AbstractPermissionApplicationFormDao.class);
	
	public AbstractPermissionApplicationFormDao() {
		
		// Every statement in this class reaches its table through getFullTableName, which reads
		// this name.
		this.tableName="KMS_PERMISSION_APP_FORM";
	}
	public IEntity create(IEntity entity) throws Exception {
		final PermissionApplicationForm applicationForm=(PermissionApplicationForm)entity;
		// The column order here must match the indexes in setStmtProperties, where ID is bound
		// last as parameter 17.
		String sql="INSERT INTO " + getFullTableName() + " (USER_ID,USER_NAME,RESOURCE_ID,RESOURCE_NAME,RESOURCE_TYPE,FILE_OBJECT_TYPE,RESOURCE_OWNER_ID,DOWNLOAD,PREVIEW,EDIT,APPROVERS,APPROVER_IDS,REASON,REJECT_REASON,CREATE_DATE,STATUS,ID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		log.debug("{}", sql);
		
		try {
			jdbcTemplate.update(sql,
					new PreparedStatementSetter(){
							@Override
							public void setValues(PreparedStatement stmt)throws SQLException {
								setStmtProperties( stmt, applicationForm);
								
							}
						});
		} finally {
			
		}
		return entity;
	}
	
	/**
	 * Binds the 17 parameters shared by create and update: the 16 data columns in one fixed order,
	 * then ID. Because ID comes last, the same binding fills both the INSERT's final column and
	 * the UPDATE's WHERE ID=? placeholder. If a column is added or moved here, both SQL strings
	 * must change to match.
	 */
	private void setStmtProperties(PreparedStatement stmt, PermissionApplicationForm applicationForm) {
		try {
			stmt.setString(1, applicationForm.getUserId());
			stmt.setString(2, applicationForm.getUserName());
			stmt.setString(3, applicationForm.getResourceId());
			stmt.setString(4, applicationForm.getResourceName());
			stmt.setInt(5, applicationForm.getResourceType());
			stmt.setInt(6, applicationForm.getFileObjectType());
			stmt.setString(7, applicationForm.getResourceOwnerId());
			stmt.setBoolean(8, applicationForm.isDownload());
			stmt.setBoolean(9, applicationForm.isPreview());
			stmt.setBoolean(10, applicationForm.isEdit());
			stmt.setString(11, applicationForm.getApprovers());
			stmt.setString(12, applicationForm.getApproverIds());
			stmt.setString(13, applicationForm.getReason());
			stmt.setString(14, applicationForm.getRejectReason());
			// CREATE_DATE is stored as a SQL timestamp converted from the form's date.
			stmt.setTimestamp(15, DateUtil.getTimestampByDate(applicationForm.getCreateDate()));
			stmt.setInt(16, applicationForm.getStatus());
			stmt.setString(17, applicationForm.getId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public IEntity find(String id) throws Exception {
		String sql="SELECT * FROM " + getFullTableName() + " WHERE ID=?";
		log.debug("{}", sql);
		try {
			// The extractor reads only the first row and returns null when no row matches, so
			// callers get null for an unknown id.
			final PermissionApplicationForm permissionApplicationForm =jdbcTemplate.query(sql, new Object[]{id},new ResultSetExtractor<PermissionApplicationForm>(){
				
					@Override
					public PermissionApplicationForm extractData(ResultSet rs)throws SQLException, DataAccessException {
						PermissionApplicationForm u = null;
						if (rs.next()) {
							u = new PermissionApplicationForm();
							setProperties( u, rs);
						}
						return u;
					}
					
				});
			return  permissionApplicationForm;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			
		}
	}
	
	/**
	 * Copies one result-set row into the given form by column name, using the same mapping as
	 * PermissionApplicationFormRowMapper. The caller must already have moved the cursor onto a
	 * row, as find does with rs.next().
	 */
	void setProperties(PermissionApplicationForm applicationForm, ResultSet rs) {
		try {
			applicationForm.setId(rs.getString("ID"));
			applicationForm.setUserId(rs.getString("USER_ID"));
			applicationForm.setUserName(rs.getString("USER_NAME"));
			applicationForm.setResourceId(rs.getString("RESOURCE_ID"));
			applicationForm.setResourceName(rs.getString("RESOURCE_NAME"));
			applicationForm.setResourceType(rs.getInt("RESOURCE_TYPE"));
			applicationForm.setFileObjectType(rs.getInt("FILE_OBJECT_TYPE"));
			applicationForm.setResourceOwnerId(rs.getString("RESOURCE_OWNER_ID"));
			applicationForm.setDownload(rs.getBoolean("DOWNLOAD"));
			applicationForm.setPreview(rs.getBoolean("PREVIEW"));
			applicationForm.setEdit(rs.getBoolean("EDIT"));
			applicationForm.setApprovers(rs.getString("APPROVERS"));
			applicationForm.setApproverIds(rs.getString("APPROVER_IDS"));
			applicationForm.setReason(rs.getString("REASON"));
			applicationForm.setRejectReason(rs.getString("REJECT_REASON"));
			applicationForm.setCreateDate(rs.getTimestamp("CREATE_DATE"));
			applicationForm.setStatus(rs.getInt("STATUS"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void remove(String id) throws Exception {
		String sql = "DELETE FROM " + getFullTableName() + " WHERE ID=?";

		try {
			log.debug("{}", sql);
			jdbcTemplate.update(sql, new Object[] { id });
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {

		}
	}
	public IEntity update(IEntity entity) throws Exception {
		final PermissionApplicationForm applicationForm=(PermissionApplicationForm)entity;
		// The SET list keeps the same column order as the INSERT in create, so setStmtProperties
		// can be reused unchanged, with the id landing on WHERE ID=?.
		String sql="UPDATE "+getFullTableName()+" SET USER_ID=?,USER_NAME=?,RESOURCE_ID=?,RESOURCE_NAME=?,RESOURCE_TYPE=?,FILE_OBJECT_TYPE=?,RESOURCE_OWNER_ID=?,DOWNLOAD=?,PREVIEW=?,EDIT=?,APPROVERS=?,APPROVER_IDS=?,REASON=?,REJECT_REASON=?,CREATE_DATE=?,STATUS=? WHERE ID=?";
		log.debug("{}", sql);
		
		try {
			jdbcTemplate.update(sql, new PreparedStatementSetter() {
				
				@Override
				public void setValues(PreparedStatement stmt) throws SQLException {
					setStmtProperties(stmt, applicationForm);
					
				}
			});

		} finally {
			
		}
		return entity;
	}
	
	
	
	
	/**
	 * Lists forms with STATUS=0 for resources the user manages, either the user's default
	 * department or teams where the member type is 1. If the user manages neither, no query runs
	 * and an empty DataPackage is returned.
	 */
	public DataPackage<PermissionApplicationForm> queryMyPendingApplicationForms(KmsUser user,boolean isDeparmentManage,List<Member> members,int linesPerPage, int pageNo) throws Exception {
		DataPackage<PermissionApplicationForm> dataPackage=new DataPackage<PermissionApplicationForm>();
		ArrayList<String> parameters=new ArrayList<String>();
		List<String> listTeamIdByMembersManage=new ArrayList<String>();
		StringBuffer sql = new StringBuffer();
		for (Member member : members) {
			if (member.getType() == 1) {
				listTeamIdByMembersManage.add(member.getTeamId());
			}
		}
		// The IN list below needs at least one owner id, so the query is built only when at least
		// one source exists.
		if(isDeparmentManage||listTeamIdByMembersManage.size()>0){
			
			sql.append("SELECT * FROM " + getFullTableName() + " WHERE 1=1");
			sql.append(" AND RESOURCE_OWNER_ID IN (");
			if(isDeparmentManage){
				sql.append("?,");
				parameters.add(user.getDefaultDepartment());
			}
			for (String teamId : listTeamIdByMembersManage) {
				
				sql.append("?,");
				parameters.add(teamId);
			}
			// Drops the trailing comma after the last placeholder. For example, with a department
			// and two teams the clause becomes "IN (?,?,?)" and the parameters are [department,
			// team1, team2].
			sql.setLength(sql.length()-1);
			sql.append(")");
			
			// Department ownership pairs with resource type 0 and team ownership with type 1.
			// Department only gives "IN (0)" after the comma is trimmed, teams only gives "IN
			// (1)", and both give "IN (0,1)".
			sql.append(" AND RESOURCE_TYPE IN (");
		    if(isDeparmentManage){
		    	sql.append("0,");
		    }
		    if(listTeamIdByMembersManage.size()>0){
		    	
		    	sql.append(1);
		    }else{
		    	sql.setLength(sql.length()-1);
		    }
		    sql.append(")");
		    sql.append(" AND STATUS=0");
			String dataSql=buildLimitString(sql.toString(),pageNo,linesPerPage,"CREATE_DATE","DESC");
			// The count wraps the unpaged SQL, so the same parameter array fits both statements.
			String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ")  TB";
			List<PermissionApplicationForm> listApplicationForm=jdbcTemplate.query(dataSql,  parameters.toArray(),new PermissionApplicationFormRowMapper());
	    	int count=jdbcTemplate.queryForObject(countSql, parameters.toArray(), Integer.class);
	    	dataPackage.setRowCount(count);
			dataPackage.setDatas(listApplicationForm);
			dataPackage.setLinesPerPage(linesPerPage);
			dataPackage.setPageNo(pageNo);
		}
		return dataPackage;
		
	}
	/**
	 * 用户查看自己申请的权限申请单（不含自己管理的资源）
	 */
	public DataPackage<PermissionApplicationForm> queryMyApplicationForms(KmsUser user,boolean isDeparmentManage,List<Member> members,int linesPerPage, int pageNo)
			throws Exception {
		DataPackage<PermissionApplicationForm> dataPackage=new DataPackage<PermissionApplicationForm>();
		ArrayList<String> parameters=new ArrayList<String>();
		StringBuffer sql = new StringBuffer();
		List<String> listTeamIdByMembersManage=new ArrayList<String>();
		for (Member member : members) {
			// Unlike the other two listing queries, this one skips members whose team id is blank.
			if (member.getType() == 1 && !StringUtil.isBlank(member.getTeamId())) {
				listTeamIdByMembersManage.add(member.getTeamId());
			}
		}
		sql.append("SELECT * FROM " + getFullTableName() + " WHERE USER_ID=?");
		parameters.add(user.getId());
		// Forms on resources the user manages are excluded. Without any managed owner, every form
		// the user submitted is listed.
		if(isDeparmentManage||listTeamIdByMembersManage.size()>0){
			
			sql.append(" AND RESOURCE_OWNER_ID NOT IN (");
			if(isDeparmentManage){
				sql.append("?,");
				parameters.add(user.getDefaultDepartment());
			}
			for (String teamId : listTeamIdByMembersManage) {
				
				sql.append("?,");
				parameters.add(teamId);
			}
			sql.setLength(sql.length()-1);
			sql.append(")");
		}
		String dataSql=buildLimitString(sql.toString(),pageNo,linesPerPage,"CREATE_DATE","DESC");
		// The data query is paged and ordered by CREATE_DATE descending, while the total counts
		// every matching row.
		String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") AS TB";
		List<PermissionApplicationForm> listApplicationForm=jdbcTemplate.query(dataSql,  parameters.toArray(),new PermissionApplicationFormRowMapper());
    	int count=jdbcTemplate.queryForObject(countSql, parameters.toArray(), Integer.class);
    	dataPackage.setRowCount(count);
		dataPackage.setDatas(listApplicationForm);
		dataPackage.setLinesPerPage(linesPerPage);
		dataPackage.setPageNo(pageNo);
		return dataPackage;
	}
	/**
	 * 查询出自己管理相关的已处理权限申请单及自己的申请单
	 */
	
	public DataPackage<PermissionApplicationForm> queryMyCopeApplicationForms(KmsUser user,boolean isDeparmentManage,List<Member> members,int linesPerPage, int pageNo)
			throws Exception {
		DataPackage<PermissionApplicationForm> dataPackage=new DataPackage<PermissionApplicationForm>();
		ArrayList<String> parameters=new ArrayList<String>();
		List<String> listTeamIdByMembersManage=new ArrayList<String>();
		StringBuffer sql = new StringBuffer();
		for (Member member : members) {
			if (member.getType() == 1) {
				listTeamIdByMembersManage.add(member.getTeamId());
			}
		}
		sql.append("SELECT * FROM " + getFullTableName() + " WHERE 1=1");
		// This block adds the placeholders first, so its parameters must come before the user id
		// added further down.
		if(isDeparmentManage||listTeamIdByMembersManage.size()>0){
			sql.append(" AND RESOURCE_OWNER_ID IN (");
			if(isDeparmentManage){
				sql.append("?,");
				parameters.add(user.getDefaultDepartment());
			}
			for (String teamId : listTeamIdByMembersManage) {
				
				sql.append("?,");
				parameters.add(teamId);
			}
			sql.setLength(sql.length()-1);
			sql.append(")");
			
			sql.append(" AND (");
			sql.append("RESOURCE_TYPE IN (");
		    if(isDeparmentManage){
		    	sql.append("0,");
		    }
		    if(listTeamIdByMembersManage.size()>0){
		    	
		    	sql.append(1);
		    }else{
		    	sql.setLength(sql.length()-1);
		    }
		    sql.append(")");
		    sql.append(" AND STATUS!=0");
		    sql.append(")");
		}
		// 已有管理条件时以 or 连接自己的申请条件
		if(sql.toString().contains("AND")){
			sql.append(" or (");
		}else{
			sql.append(" and (");
		}
		sql.append("USER_ID=?");
		parameters.add(user.getId());
		// The user's own forms leave out managed owners so a form counted in the managed branch is
		// not counted again here.
		if(isDeparmentManage||listTeamIdByMembersManage.size()>0){
			sql.append(" AND RESOURCE_OWNER_ID NOT IN (");
			if(isDeparmentManage){
				sql.append("?,");
				parameters.add(user.getDefaultDepartment());
			}
			for (String teamId : listTeamIdByMembersManage) {
				
				sql.append("?,");
				parameters.add(teamId);
			}
			sql.setLength(sql.length()-1);
			sql.append(")");
		}
		// This closes the parenthesis opened by " or (" or " and (" above.
		sql.append(")");
		String dataSql=buildLimitString(sql.toString(),pageNo,linesPerPage,"CREATE_DATE","DESC");
		String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") TB";
		List<PermissionApplicationForm> listApplicationForm=jdbcTemplate.query(dataSql,  parameters.toArray(),new PermissionApplicationFormRowMapper());
    	int count=jdbcTemplate.queryForObject(countSql, parameters.toArray(), Integer.class);
    	dataPackage.setRowCount(count);
		dataPackage.setDatas(listApplicationForm);
		dataPackage.setLinesPerPage(linesPerPage);
		dataPackage.setPageNo(pageNo);
		return dataPackage;
	}
	
	/**
	 * A static nested class, so the paged queries can create it without a DAO instance. The column
	 * mapping is the same as setProperties, and any column change must be made in both places.
	 */
	public static class PermissionApplicationFormRowMapper implements RowMapper<PermissionApplicationForm>{

		@Override
		public PermissionApplicationForm mapRow(ResultSet rs, int rowNum)throws SQLException {
			
			PermissionApplicationForm applicationForm=new PermissionApplicationForm();
			
			try {
				applicationForm.setId(rs.getString("ID"));
				applicationForm.setUserId(rs.getString("USER_ID"));
				applicationForm.setUserName(rs.getString("USER_NAME"));
				applicationForm.setResourceId(rs.getString("RESOURCE_ID"));
				applicationForm.setResourceName(rs.getString("RESOURCE_NAME"));
				applicationForm.setResourceType(rs.getInt("RESOURCE_TYPE"));
				applicationForm.setFileObjectType(rs.getInt("FILE_OBJECT_TYPE"));
				applicationForm.setResourceOwnerId(rs.getString("RESOURCE_OWNER_ID"));
				applicationForm.setDownload(rs.getBoolean("DOWNLOAD"));
				applicationForm.setPreview(rs.getBoolean("PREVIEW"));
				applicationForm.setEdit(rs.getBoolean("EDIT"));
				applicationForm.setApprovers(rs.getString("APPROVERS"));
				applicationForm.setApproverIds(rs.getString("APPROVER_IDS"));
				applicationForm.setReason(rs.getString("REASON"));
				applicationForm.setRejectReason(rs.getString("REJECT_REASON"));
				applicationForm.setCreateDate(rs.getTimestamp("CREATE_DATE"));
				applicationForm.setStatus(rs.getInt("STATUS"));
			}catch (SQLException e) {
				e.printStackTrace();
			}
			
			return applicationForm;
		
		}
		
	}
}
