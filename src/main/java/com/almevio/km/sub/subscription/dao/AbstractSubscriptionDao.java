/*
 * Stores and reads subscription rows in the KMS_SUBSCRIPTION table through Spring's JdbcTemplate,
 * each row linking a user id to a content id with the content's name, type and creation time.
 * Writes bind values through setStmtProperties, reads map rows back through setProperties or
 * SubscriptionRowMapper, and every statement takes its table from getFullTableName. Beyond generic
 * create, find, update and remove, it answers lookups by user, by content and by the user–content
 * pair, plus a paged listing per user.
 */
package com.almevio.km.sub.subscription.dao;

import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.utils.DateUtil;
import com.almevio.km.sub.subscription.model.Subscription;
import com.almevio.km.user.model.KmsUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractSubscriptionDao extends AbstractJdbcBaseDAO implements SubscriptionDao {

	private static final Logger log = LoggerFactory.getLogger(AbstractSubscriptionDao.class);

	/**
	 * The table name set here is what getFullTableName builds every statement from.
	 */
	public AbstractSubscriptionDao() {
		this.tableName = "KMS_SUBSCRIPTION";
	}

	@Override
	public IEntity create(IEntity entity) throws Exception {
		final Subscription subscription = (Subscription) entity;
		// Columns are listed in the order setStmtProperties binds them, with ID last; the ID is
		// written exactly as the entity holds it, so the caller supplies it.
		String sql = "INSERT INTO " + getFullTableName()
				+ " (USER_ID,CONTENT_ID,CONTENT_NAME,CONTENT_TYPE,CREATE_DATE,ID) VALUES (?,?,?,?,?,?)";
		log.debug("{}", sql);
		try {
			jdbcTemplate.update(sql, new PreparedStatementSetter() {
				public void setValues(PreparedStatement stmt) throws SQLException {
					setStmtProperties(stmt, subscription);
				}
			});
			return entity;
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public IEntity find(String id) throws Exception {
		String sql = "SELECT * FROM " + getFullTableName() + " WHERE ID=?";
		log.debug("{}", sql);
		try {
			// The extractor maps at most the first row and yields null when no row has the id, so
			// callers get null rather than an exception.
			Subscription subscription = jdbcTemplate.query(sql, new Object[] { id },
					new ResultSetExtractor<Subscription>() {
						@Override
						public Subscription extractData(ResultSet rs) throws SQLException, DataAccessException {
							Subscription u = null;
							if (rs.next()) {
								u = new Subscription();
								setProperties(u, rs);
							}
							return u;
						}
					});
			return subscription;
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

	@Transactional
	public void deleteByUserIdAndContentId(String userId, String contentId) throws Exception {
		String sql = "DELETE FROM " + getFullTableName() + " WHERE USER_ID=? AND CONTENT_ID=?";
		log.debug("{}", sql);
		jdbcTemplate.update(sql, new Object[] { userId, contentId });
	}

	@Override
	public IEntity update(IEntity entity) throws Exception {
		final Subscription subscription = (Subscription) entity;
		// ID sits last in the WHERE clause, so the same six-parameter binder used by create fits
		// here: parameters one to five set the columns and the sixth selects the row.
		String sql = "UPDATE " + getFullTableName()
				+ " SET USER_ID=?,CONTENT_ID=?,CONTENT_NAME=?,CONTENT_TYPE=?,CREATE_DATE=? WHERE ID=?";
		log.debug("{}", sql);
		try {
			jdbcTemplate.update(sql, new PreparedStatementSetter() {
				public void setValues(PreparedStatement stmt) throws SQLException {
					setStmtProperties(stmt, subscription);
				}
			});
			return entity;
		} catch (Exception e) {
			throw e;
		}
	}

	public List<String> listUserIdByContentId(String resourceOwnerId) throws Exception {
		// Despite the parameter name, the value is matched against CONTENT_ID, giving the ids of
		// every user subscribed to that content.
		String sql = "SELECT USER_ID FROM " + getFullTableName() + " WHERE CONTENT_ID=?";
		List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[] { resourceOwnerId });
		List<String> list = queryForListToList(maps);
		return list;
	}

	public DataPackage<Subscription> querySubscription(String userId, int linesPerPage, int pageNo) throws Exception {
		DataPackage<Subscription> dataPackage = new DataPackage<>();
		String sql = "SELECT * FROM " + getFullTableName() + " WHERE USER_ID=?";
		// Paging and newest-first order by CREATE_DATE are added by buildLimitString, while the
		// count wraps the unpaged base query, so rowCount is the user's total rows rather than one
		// page's size; both statements bind the same userId.
		String dataSql = buildLimitString(sql, pageNo, linesPerPage, "CREATE_DATE",
				"DESC");
		String countSql = "SELECT COUNT(*) FROM (" + sql + ") AS TB";
		List<Subscription> subscriptionList = jdbcTemplate.query(dataSql,
				new Object[] { userId }, new SubscriptionRowMapper());
		int count = jdbcTemplate.queryForObject(countSql, new Object[] { userId }, Integer.class);
		dataPackage.setRowCount(count);
		dataPackage.setDatas(subscriptionList);
		dataPackage.setLinesPerPage(linesPerPage);
		dataPackage.setPageNo(pageNo);
		return dataPackage;
	}

	private List<String> queryForListToList(List<Map<String, Object>> maps) {
		List<String> objects = new ArrayList<String>();
		for (Map<String, Object> map : maps) {
			// Rows whose USER_ID is null are dropped, so the list can be shorter than the rows
			// found.
			String temp = (String) map.get("USER_ID");
			if (temp != null) {
				objects.add(temp);
			}
		}
		return objects;
	}

	public boolean isSubscription(String contentId, KmsUser user) throws Exception {
		String sql = "SELECT * FROM " + getFullTableName() + " WHERE CONTENT_ID=? AND USER_ID=?";
		List<Subscription> subscriptions = jdbcTemplate.query(sql, new Object[] { contentId, user.getId() },
				new SubscriptionRowMapper());
		// Any number of matching rows counts as subscribed, so duplicate rows for the same pair
		// still give true.
		if (subscriptions.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Parameter positions match both the INSERT column list and the UPDATE SET list followed by
	 * WHERE ID, so this order must change together with those statements.
	 */
	private void setStmtProperties(PreparedStatement stmt, Subscription content) {
		try {
			stmt.setString(1, content.getUserId());
			stmt.setString(2, content.getContentId());
			stmt.setString(3, content.getContentName());
			stmt.setInt(4, content.getContentType());
			stmt.setTimestamp(5, DateUtil.getTimestampByDate(content.getCreateDate()));
			stmt.setString(6, content.getId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used by the single-row extractors; it reads the same columns as SubscriptionRowMapper, which
	 * the list queries use instead.
	 */
	void setProperties(Subscription content, ResultSet rs) {
		try {
			content.setId(rs.getString("ID"));
			content.setUserId(rs.getString("USER_ID"));
			content.setContentId(rs.getString("CONTENT_ID"));
			content.setContentName(rs.getString("CONTENT_NAME"));
			content.setContentType(rs.getInt("CONTENT_TYPE"));
			content.setCreateDate(rs.getTimestamp("CREATE_DATE"));
		} catch (SQLException e) {
			e.printStackTrace();			
		}
	}

	public static class SubscriptionRowMapper implements RowMapper<Subscription> {
		@Override
		public Subscription mapRow(ResultSet rs, int rowNum) throws SQLException {
			Subscription content = new Subscription();
			try {
				content.setId(rs.getString("ID"));
				content.setUserId(rs.getString("USER_ID"));
				content.setContentId(rs.getString("CONTENT_ID"));
				content.setContentName(rs.getString("CONTENT_NAME"));
				content.setContentType(rs.getInt("CONTENT_TYPE"));
				content.setCreateDate(rs.getTimestamp("CREATE_DATE"));
			} catch (SQLException e) {
				e.printStackTrace();
			}

			return content;
		}
	}

	public Subscription findByContentId(String contentId) throws Exception {
		// Content may have many subscribers, but only the first row is mapped and there is no
		// ORDER BY, so which user's subscription comes back is left to the database; null means
		// the content has no subscription.
		String sql = "SELECT * FROM " + getFullTableName() + " WHERE CONTENT_ID=?";
		log.debug("{}", sql);
		try {
			Subscription subscription = jdbcTemplate.query(sql, new Object[] { contentId },
					new ResultSetExtractor<Subscription>() {
						@Override
						public Subscription extractData(ResultSet rs) throws SQLException, DataAccessException {
							Subscription u = null;
							if (rs.next()) {
								u = new Subscription();
								setProperties(u, rs);
							}
							return u;
						}
					});
			return subscription;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public List<Subscription> listByContentId(String contentId) throws Exception {
		String sql = "SELECT * FROM " + getFullTableName() + " WHERE CONTENT_ID=?";
		log.debug("{}", sql);
		// Unlike findByContentId, this returns every subscription for the content, or an empty
		// list when there is none.
		return jdbcTemplate.query(sql, new Object[] { contentId }, new SubscriptionRowMapper());
	}
}
