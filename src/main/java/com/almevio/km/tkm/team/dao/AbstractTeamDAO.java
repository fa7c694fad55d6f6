/*
 * Implements JDBC persistence for teams through the inherited jdbcTemplate, leaving serial-number
 * counting and paging SQL to database-specific subclasses. Create and update share one static
 * binder that writes ten parameters in a fixed order. Reads share one row-to-Team reader, and the
 * two permission arrays are stored as JSON array text. queryTeams builds a filtered statement and
 * its parameter list side by side, then runs it twice: wrapped by the subclass's buildLimitString
 * for one page, and wrapped in COUNT(*) for the total. Its department filter asks the department
 * API for that department's users and matches teams they created.
 */
package com.almevio.km.tkm.team.dao;

import cn.myapps.common.util.StringUtil;
import cn.myapps.util.json.JsonTmpUtil;

import com.almevio.conf.DepartmentAPI;
import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.model.ResultWarp;
import com.almevio.km.common.utils.DateUtil;
import com.almevio.km.tkm.team.model.Team;
import com.almevio.login.model.User;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import net.sf.json.JSONArray;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public abstract class AbstractTeamDAO extends AbstractJdbcBaseDAO {

	/**
	 * Used only by the department filter in queryTeams, to load the current user's domain and the
	 * users of a department.
	 */
	@Autowired
	DepartmentAPI userAPI;

	private static final Logger log = LoggerFactory.getLogger(AbstractTeamDAO.class);

	/**
	 * 构造方法
	 */
	public AbstractTeamDAO() {
		super();
		// KMS_TEAM is the table name given to the base class; listMyTeams and the subclass serial
		// query name the table directly instead.
		tableName = "KMS_TEAM";
	}

	@Override
	public IEntity create(final IEntity entity) throws Exception {
		final Team team = (Team) entity;
		// Column order here matches the parameter positions in setProperties, with ID last; the
		// UPDATE below relies on the same order, so a new column must be added to both statements
		// and the binder together.
		String sql = "INSERT INTO " + getFullTableName()
				+ " (NAME,SERIAL_NUMBER,DESCRIPTION,CREATOR_ID,CREATOR,"
				+ "CREATE_DATE,DEPT_PERMISSION,COMP_PERMISSION,DISK_ID,ID) VALUES (?,?,?,?,?,?,?,?,?,?)";
		log.debug("{}", sql);
		try {
			jdbcTemplate.update(sql, new PreparedStatementSetter() {

				@Override
				public void setValues(PreparedStatement stmt) throws SQLException {
					AbstractTeamDAO.setProperties(stmt, team);
				}
			});
		} catch (Exception e) {
			throw e;
		}

		return entity;
	}

	@Override
	public IEntity find(String id) throws Exception {
		String sql = "SELECT * FROM " + getFullTableName() + " WHERE ID=?";
		log.debug("{}", sql);
		try {
			Team team = jdbcTemplate.query(sql, new Object[] { id }, new ResultSetExtractor<Team>() {

				@Override
				public Team extractData(ResultSet rs) throws SQLException, DataAccessException {
					// Only the first row is read, and null is returned when no row matches, so
					// callers must handle a missing team.
					Team u = null;
					if (rs.next()) {
						u = new Team();
						setProperties(u, rs);
					}
					return u;
				}
			});

			return team;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public void remove(String id) throws Exception {
		String sql = "DELETE FROM " + getFullTableName() + " WHERE ID=?";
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
		final Team team = (Team) entity;
		// Every column is overwritten from the entity, including CREATOR, CREATOR_ID and
		// CREATE_DATE, so the team passed in must carry those values or they are written as null.
		String sql = "UPDATE " + getFullTableName()
				+ " SET NAME=?,SERIAL_NUMBER=?,DESCRIPTION=?,CREATOR_ID=?,CREATOR=?,CREATE_DATE=?,DEPT_PERMISSION=?,"
				+ "COMP_PERMISSION=?,DISK_ID=? WHERE ID=?";
		log.debug("{}", sql);
		try {
			jdbcTemplate.update(sql, new PreparedStatementSetter() {

				@Override
				public void setValues(PreparedStatement stmt) throws SQLException {
					AbstractTeamDAO.setProperties(stmt, team);

				}
			});
		} catch (Exception e) {
			throw e;
		}

		return entity;
	}

	public DataPackage<Team> queryTeams(String serialNumber, String creator, String departmentId, String name,
			Date beginTime, Date endTime, String userId, boolean isMyTeams, int linesPerPage, int pageNo)
			throws Exception {
		DataPackage<Team> dataPackage = new DataPackage<>();
		StringBuffer sql = new StringBuffer();
		ArrayList<Object> listParameter = new ArrayList<>();
		// 设置查询的表名的别名为KT
		sql.append("SELECT KT.* FROM ").append(getFullTableName()).append(" KT").append(" WHERE 1=1");
		// Placeholders and listParameter entries are appended in lockstep, so each branch must add
		// its values in the same order as its question marks.
		if (isMyTeams) {
			sql.append(" AND (KT.CREATOR_ID=?");
			sql.append(" OR KT.ID IN(SELECT KM.TEAM_ID FROM KMS_MEMBER KM WHERE KM.USER_ID=?))");
			listParameter.add(userId);
			listParameter.add(userId);
		}
		if (!StringUtils.isBlank(serialNumber)) {
			sql.append(" AND KT.SERIAL_NUMBER LIKE ?");
			listParameter.add("%" + serialNumber + "%");
		}
		if (!StringUtils.isBlank(creator)) {
			sql.append(" AND KT.CREATOR LIKE ?");
			listParameter.add("%" + creator + "%");
		}
		if (!StringUtils.isBlank(departmentId)) {
			// userId is the caller's id and is used here only to find the domain; the department's
			// users are read from page 1 with at most 1000 lines, so any further users fall
			// outside the filter.
			ResultWarp<User> userRw = userAPI.getUserById(userId);
			User userVo = userRw.getData();
			HashMap param = new HashMap<>();
			param.put("departmentid", departmentId);
			param.put("currpage", "1");
			param.put("lines", "1000");

			ResultWarp<DataPackage<User>> usersRw = userAPI.queryUsers(userVo.getDomainid(), param);
			String userids = "";
			// One placeholder per user id; three users give ?,?,? once the trailing comma is cut.
			for (User uservo : usersRw.getData().getDatas()) {
				userids += "?,";
				listParameter.add(uservo.getId());
			}

			// 部门没有用户时不匹配任何团队
			userids = userids.isEmpty() ? "NULL" : userids.substring(0, userids.length() - 1);

			sql.append(" AND KT.CREATOR_ID IN (" + userids + ")");
		}

		if (!StringUtils.isBlank(name)) {
			sql.append(" AND KT.NAME LIKE ?");
			listParameter.add("%" + name + "%");
		}
		// The controller sets both dates or neither.
		if (beginTime != null || endTime != null) {
			// 判断beginTime和endTime是否是同一天,是同一天的话就将 00：00：00和23：59：59设置一下时间
			long time = endTime.getTime();
			// Shifts endTime by the default zone's raw offset, rounds down to whole days and
			// shifts back, giving local midnight. With an offset of 28,800,000 ms and endTime
			// 1,000,000,000 ms: 1,028,800,000 / 86,400,000 = 11, times 86,400,000 = 950,400,000,
			// minus the offset gives zero = 921,600,000 and twelve = 1,007,999,999.
			long zero = (time + TimeZone.getDefault().getRawOffset()) / (1000 * 3600 * 24) * (1000 * 3600 * 24) - TimeZone.getDefault().getRawOffset();
			long twelve = zero + 24 * 60 * 60 * 1000 - 1;
			// The dates count as equal only when their text forms match to the second; then the
			// whole day of endTime is searched, otherwise beginTime is kept and only endTime is
			// stretched to the last millisecond of its day.
			if (beginTime.toString().equals(endTime.toString())) {
				beginTime = new Date(zero);
				endTime = new Date(twelve);
			} else {
				endTime = new Date(twelve);
			}

			sql.append(" AND KT.CREATE_DATE BETWEEN ? AND ?");
			listParameter.add(beginTime);
			listParameter.add(endTime);
		}
		// 处理分页
		String dataSql = buildLimitString(sql.toString(), pageNo, linesPerPage, "CREATE_DATE","DESC");
		// 计算总数
		String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") TB";
		// 执行查询
		List<Team> listTeam = jdbcTemplate.query(dataSql, listParameter.toArray(), new TeamRowMapper());
		// The count wraps the unpaged statement, so it reports all matching teams; both queries
		// reuse the same parameter array.
		int count = jdbcTemplate.queryForObject(countSql, listParameter.toArray(), Integer.class);
		dataPackage.setRowCount(count);
		dataPackage.setDatas(listTeam);
		dataPackage.setLinesPerPage(linesPerPage);
		dataPackage.setPageNo(pageNo);
		return dataPackage;
	}

	/**
	 * 查询用户的所有团队
	 * 
	 * @param userId
	 *            用户ID
	 * @return
	 * @throws Exception
	 */
	public List<Team> listMyTeams(String userId) throws Exception {
		StringBuffer sql = new StringBuffer();
		// Unlike queryTeams, this applies no paging or ordering; a team is returned if the user
		// created it or has a KMS_MEMBER row for it.
		sql.append("SELECT KT.* FROM KMS_TEAM KT WHERE 1=1");
		sql.append(" AND KT.CREATOR_ID = ?");
		sql.append(" OR KT.ID IN(SELECT KM.TEAM_ID FROM KMS_MEMBER KM WHERE KM.USER_ID=?)");
		// 执行查询
		List<Team> list = jdbcTemplate.query(sql.toString(), new Object[] { userId, userId },
				new TeamRowMapper());

		return list;
	}

	/**
	 * 设置记录到预处理语句
	 * 
	 * @param stmt
	 * @param team
	 */
	private static void setProperties(PreparedStatement stmt, Team team) {

		// Positions 1 to 10 must follow the column lists of both INSERT and UPDATE; ID is tenth,
		// serving as the new key on insert and as the WHERE value on update.
		try {
			stmt.setString(1, team.getName());
			stmt.setString(2, team.getSerialNumber());
			stmt.setString(3, team.getDescription());
			stmt.setString(4, team.getCreatorId());
			stmt.setString(5, team.getCreator());
			stmt.setTimestamp(6, DateUtil.getTimestampByDate(team.getCreateDate()));
			// Permission arrays are written as JSON array text, and a null array is stored as
			// null.
			stmt.setString(7, array2String(team.getDeptPermission()));
			stmt.setString(8, array2String(team.getCompPermission()));
			stmt.setString(9, team.getDiskId());
			// where条件
			stmt.setString(10, team.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 设置记录集到对象
	 * 
	 * 
	 * 
	 */
	private static void setProperties(Team team, ResultSet rs) {

		try {

			team.setId(rs.getString("ID"));
			team.setName(rs.getString("NAME"));
			team.setSerialNumber(rs.getString("SERIAL_NUMBER"));
			team.setDescription(rs.getString("DESCRIPTION"));
			team.setCreatorId(rs.getString("CREATOR_ID"));
			team.setCreator(rs.getString("CREATOR"));
			team.setCreateDate(rs.getTimestamp("CREATE_DATE"));
			team.setDeptPermission(string2Array(rs.getString("DEPT_PERMISSION")));
			team.setCompPermission(string2Array(rs.getString("COMP_PERMISSION")));
			team.setDiskId(rs.getString("DISK_ID"));
		} catch (SQLException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Shared by the list queries here and by subclasses, so every multi-row read maps columns
	 * through the same reader as find.
	 */
	public static class TeamRowMapper implements RowMapper<Team> {

		@Override
		public Team mapRow(ResultSet rs, int rowNum) throws SQLException {

			Team team = new Team();

			setProperties(team, rs);

			return team;
		}

	}

	/**
	 * json字符串转数据
	 * 
	 * @param str
	 * @return
	 */
	private static String[] string2Array(String str) {
		// A null or blank column gives a null array, not an empty one; otherwise the JSON array
		// text is parsed and copied into a String array of the same size.
		String[] result = null;
		if (!StringUtil.isBlank(str)) {
			JSONArray array = JsonTmpUtil.fromObject(str);
			result = new String[array.size()];
			array.toArray(result);
		}
		return result;
	}

	/**
	 * 数组转JSON字符串
	 * 
	 * @param arrays
	 * @return
	 */
	private static String array2String(String[] arrays) {
		if (arrays != null) {
			JSONArray array = JsonTmpUtil.fromObject(arrays);
			return array.toString();
		}
		return null;
	}

}
