/*
 * Stores and reads team membership rows in KMS_MEMBER with Spring's JdbcTemplate, each row holding
 * ID, NAME, TYPE, TEAM_ID and USER_ID. The constructor sets the table name that every query takes
 * through getFullTableName(). create, find, update and remove each work on one row by ID, while
 * the list and count methods filter by team, user and TYPE. The database-specific subclasses
 * override none of these queries, so all of this SQL is shared across database types.
 */
package com.almevio.km.tkm.member.dao;

import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.tkm.member.model.Member;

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

public abstract class AbstractMemberDAO extends
		AbstractJdbcBaseDAO {

	private static final Logger log = LoggerFactory.getLogger(AbstractMemberDAO.class);

	/**
	 * The table name has to be set here because every method below concatenates getFullTableName()
	 * into its SQL.
	 */
	public AbstractMemberDAO() {
		super();
		this.tableName = "KMS_MEMBER";
	}

	public IEntity create(IEntity entity) throws Exception {
		final Member member = (Member) entity;
		String sql = "INSERT INTO " + getFullTableName()
				+ " (ID,NAME,TYPE,TEAM_ID,USER_ID) values (?,?,?,?,?)";
		log.debug("{}", sql);
		try {
			// Placeholders are bound in the order of the column list, so ID is parameter 1 and
			// USER_ID is parameter 5. TYPE is bound as an int. The same entity object is returned
			// unchanged.
			jdbcTemplate.update(sql, new PreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement stmt) throws SQLException {
					stmt.setString(1, member.getId());
					stmt.setString(2, member.getName());
					stmt.setInt(3, member.getType());
					stmt.setString(4, member.getTeamId());
					stmt.setString(5, member.getUserId());
				}
			});
		} catch (Exception e) {
			throw e;
		}
		return entity;
	}

	/**
	 * Returns the row whose ID matches, mapped through setProperties, or null when no row matches.
	 */
	public IEntity find(String id) throws Exception {
		String sql = "SELECT * FROM " + getFullTableName() + " WHERE id=?";
		log.debug("{}", sql);
		Member member = null;
		try {
			member = jdbcTemplate.query(sql, new Object[] { id },
					new ResultSetExtractor<Member>() {
						@Override
						public Member extractData(ResultSet rs) throws SQLException,
								DataAccessException {
							Member u = null;
							// Only the first row is read, so any further rows with the same ID are
							// ignored.
							if (rs.next()) {
								u = new Member();
								setProperties(u, rs);
							}
							return u;
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return member;
	}

	/**
	 * Deleting an ID that has no row affects zero rows and raises nothing here.
	 */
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

	public IEntity update(IEntity entity) throws Exception {
		final Member member = (Member) entity;
		String sql = "UPDATE " + getFullTableName()
				+ " SET NAME=?,TYPE=?,TEAM_ID=?,USER_ID=? WHERE ID=?";
		log.debug("{}", sql);
		try {
			// ID is bound last, as parameter 5, because it fills the WHERE clause after the four
			// SET values. An ID that matches no row updates nothing, and the entity is still
			// returned.
			jdbcTemplate.update(sql, new PreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement stmt) throws SQLException {
					stmt.setString(1, member.getName());
					stmt.setInt(2, member.getType());
					stmt.setString(3, member.getTeamId());
					stmt.setString(4, member.getUserId());
					stmt.setString(5, member.getId());
				}
			});
		} catch (Exception e) {
			throw e;
		}
		return entity;
	}

	/**
	 * Maps every row of the team through MemberRowMapper. JdbcTemplate returns an empty list, not
	 * null, when the team has no rows.
	 */
	public List<Member> listMembersByTeamId(String id) {
		String sql = "SELECT * FROM " + getFullTableName() + " WHERE TEAM_ID=?";
		log.debug("{}", sql);
		List<Member> members = jdbcTemplate.query(sql, new Object[] { id },
				new MemberRowMapper());
		return members;
	}
	
	/**
	 * Counts the user's rows with TYPE 1, and filters by TEAM_ID only when teamId is not blank.
	 * WHERE 1=1 lets each optional clause start with AND, and parameters are added in placeholder
	 * order. For example, teamId "t1" and userId "u1" give "WHERE 1=1 AND TEAM_ID=? AND USER_ID=?
	 * AND TYPE=1" with [t1, u1]. A blank teamId drops the team clause, so the result is true if
	 * the user has TYPE 1 in any team.
	 */
	public boolean isTeamAdmin(String teamId,String userId) throws Exception{
		StringBuffer sql = new StringBuffer();
		List<String> lists = new ArrayList<String>();
		sql.append("SELECT COUNT(*) FROM " + getFullTableName() + " WHERE 1=1");
		if(!StringUtils.isBlank(teamId)){
			sql.append(" AND TEAM_ID=?");
			lists.add(teamId);
		}
		sql.append(" AND USER_ID=? AND TYPE=1");
		lists.add(userId);
		log.debug("{}", sql);
		int count = jdbcTemplate.queryForObject(sql.toString(), lists.toArray(), Integer.class);
		return count > 0;
	}
	
	/**
	 * Returns all membership rows for one user, across teams, and an empty list when there are
	 * none.
	 */
	public List<Member> membersByUserId(String userId) throws Exception{
		String sql = "SELECT * FROM " + getFullTableName() + " WHERE USER_ID=?";
		List<Member> members = jdbcTemplate.query(sql, new Object[] { userId },
				new MemberRowMapper());
		return members;
	}

	/**
	 * Copies the five columns by name onto an existing member for find. It mirrors
	 * MemberRowMapper, so a new column has to be added in both places.
	 */
	void setProperties(Member member, ResultSet rs) {
		try {
			member.setId(rs.getString("ID"));
			member.setName(rs.getString("NAME"));
			member.setType(rs.getInt("TYPE"));
			member.setTeamId(rs.getString("TEAM_ID"));
			member.setUserId(rs.getString("USER_ID"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new Member for each row in the list queries. Unlike setProperties, it lets an
	 * SQLException from a column read propagate.
	 */
	private static class MemberRowMapper implements RowMapper<Member> {
		@Override
		public Member mapRow(ResultSet rs, int rowNum) throws SQLException {
			Member member = new Member();
			member.setId(rs.getString("ID"));
			member.setName(rs.getString("NAME"));
			member.setType(rs.getInt("TYPE"));
			member.setTeamId(rs.getString("TEAM_ID"));
			member.setUserId(rs.getString("USER_ID"));
			return member;
		}
	}
}
