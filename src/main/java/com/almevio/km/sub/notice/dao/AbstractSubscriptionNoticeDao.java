/*
 * Stores subscription notices in a JDBC table through the inherited jdbcTemplate. It supports
 * single-row insert, update, lookup and delete by id, queries and deletes by resource id or
 * content id, and a paged listing per user. Both writes use setStmtProperties, which binds all
 * nine columns with ID last. Reads turn rows into SubscriptionNotice objects either through
 * setProperties inside a ResultSetExtractor or through the nested SubscriptionNoticeRowMapper.
 */
package com.almevio.km.sub.notice.dao;

import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.utils.DateUtil;
import com.almevio.km.sub.notice.model.SubscriptionNotice;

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

public abstract class AbstractSubscriptionNoticeDao extends AbstractJdbcBaseDAO implements SubscriptionNoticeDao {
	private static final Logger log = LoggerFactory.getLogger(AbstractSubscriptionNoticeDao.class);
	
	/**
	 * Sets the inherited tableName, which getFullTableName uses to build the SQL in most methods
	 * here.
	 */
	public AbstractSubscriptionNoticeDao(){
		tableName = "KMS_SUBSCRIPTION_NOTICE";
	}
	
	/**
	 * 保存用户关注消息
	 * @param entity
	 * @return
	 * @throws Exception
	 */
	@Override
	public IEntity create(IEntity entity) throws Exception{
		final SubscriptionNotice notice = (SubscriptionNotice)entity;

		// The column order here matches the parameter indexes in setStmtProperties: the eight data
		// columns come first and ID is ninth. Because of this, the same setter also serves the
		// UPDATE, where ID is the WHERE parameter.
		String sql = "INSERT INTO "+getFullTableName()+" "
				+ "(USER_ID,RESOURCE_ID,RESOURCE_NAME,CONTENT_TYPE,CONTENT_ID,CONTENT_NAME,CREATE_DATE,IS_READ,ID) "
				+ "VALUES (?,?,?,?,?,?,?,?,?)";
		log.debug("{}",sql);
		try {
			jdbcTemplate.update(sql, new PreparedStatementSetter()
			{
				@Override
				public void setValues(PreparedStatement stmt) throws SQLException
				{
					setStmtProperties(stmt, notice);
				}
			});
			// Returns the same entity object that was passed in, and the update count from
			// jdbcTemplate is not checked.
			return entity;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * 通过id查询SubscriptionNotice对象
	 * @param id id
	 * @return
	 * @throws Exception
	 */
	@Override
	public IEntity find(String id) throws Exception{
		String sql = "SELECT * FROM "+getFullTableName()+" WHERE ID=?";
		log.debug("{}",sql);
		try {
			SubscriptionNotice notice = jdbcTemplate.query(sql, new Object[] { id }, 
			         new ResultSetExtractor<SubscriptionNotice>(){
						@Override
						public SubscriptionNotice extractData(ResultSet rs) throws SQLException, DataAccessException {
							SubscriptionNotice u = null;
							// Only the first row is read. When no row matches the ID, the
							// extractor returns null, and find passes that null on to the caller.
							if (rs.next()){
								u = new SubscriptionNotice();
								setProperties(u, rs);
							}
							return  u;
						}
			    });
			return notice;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	@Override
	public void remove(String id) throws Exception{
		String sql = "DELETE FROM "+getFullTableName()+" WHERE ID=?";
		try {
			log.debug("{}",sql);
			// Deleting an id that matches no row is not an error here; the update simply affects
			// zero rows.
			jdbcTemplate.update(sql,new Object[] { id });
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	@Override
	public IEntity update(IEntity entity) throws Exception{
		final SubscriptionNotice notice = (SubscriptionNotice)entity;
		String sql = "UPDATE "+getFullTableName()+" "
					+ "SET USER_ID=?,RESOURCE_ID=?,RESOURCE_NAME=?,CONTENT_TYPE=?,CONTENT_ID=?,CONTENT_NAME=?,CREATE_DATE=?,IS_READ=? "
					+ "WHERE ID=?";
		log.debug("{}",sql);
		try {
			// Rebinding every field means each column is overwritten from the object, not only the
			// ones the caller changed.
			jdbcTemplate.update(sql, new PreparedStatementSetter()
			{
				public void setValues(PreparedStatement stmt) throws SQLException
				{
					setStmtProperties(stmt, notice);
				}
			});
			return entity;
		}catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 根据资源id获取该资源的关注消息
	 * @param resourceId
	 * @return
	 */
	public SubscriptionNotice findSubscriptionByResourceId(String resourceId) throws Exception{
		String sql = "SELECT * FROM "+getFullTableName()+" WHERE RESOURCE_ID=?";
		log.debug("{}", sql);
		try {
			SubscriptionNotice notice = jdbcTemplate.query(sql, new Object[] { resourceId },
			         new ResultSetExtractor<SubscriptionNotice>(){
						@Override
						public SubscriptionNotice extractData(ResultSet rs) throws SQLException, DataAccessException {
							SubscriptionNotice u = null;
							// Several notices can share a resource id (one per subscriber), but
							// only the first row is mapped. A null result means none exist, and
							// the service uses this to choose between creating and regenerating
							// notices.
							if (rs.next()){
								u =  new SubscriptionNotice();
							    setProperties(u, rs);
							}
							return  u;
						}
			    });
			return notice;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public DataPackage<SubscriptionNotice> querySubscriptionNotices(String userId,int linesPerPage, int pageNo) throws Exception {
		DataPackage<SubscriptionNotice> dataPackage = new DataPackage<SubscriptionNotice>();
		
		String sql = "SELECT * FROM KMS_SUBSCRIPTION_NOTICE WHERE USER_ID=?";
		// The page SQL is built by the inherited buildLimitString from pageNo and linesPerPage,
		// with CREATE_DATE and DESC given as the ordering.
		String dataSql = buildLimitString(sql, pageNo, linesPerPage, "CREATE_DATE", "DESC");
		// The count wraps the unpaged query, so rowCount is the user's total across all pages
		// rather than the size of the returned page.
		String countSql = "SELECT COUNT(*) FROM (" + sql + ")  TB";

		List<SubscriptionNotice> subscriptionNoticeList = jdbcTemplate.query(dataSql,new Object[] { userId }, new SubscriptionNoticeRowMapper());
		// Both queries bind the same single userId parameter. queryForObject is unboxed into an
		// int, so the count query must yield exactly one row.
		int count = jdbcTemplate.queryForObject(countSql, new Object[] { userId }, Integer.class);

		dataPackage.setRowCount(count);
		dataPackage.setDatas(subscriptionNoticeList);
		dataPackage.setLinesPerPage(linesPerPage);
		dataPackage.setPageNo(pageNo);
		return dataPackage;
	}

	public List<SubscriptionNotice> ListSubscriptionNoticByContentId(String contentId) throws Exception {
		String sql = "SELECT * FROM "+getFullTableName()+" WHERE CONTENT_ID=?";
		List<SubscriptionNotice> subscriptionNotics = jdbcTemplate.query(sql, new Object[] { contentId }, new SubscriptionNoticeRowMapper());
		return  subscriptionNotics;
	}

	/**
	 * 通过资源id删除关注信息
	 * @param resourceId
	 * @throws Exception
	 */
	public void deleteByResourceId(String resourceId) throws Exception {
		String sql = "DELETE FROM "+getFullTableName()+" WHERE RESOURCE_ID=?";
		// Removes every notice for the resource, which means all subscribers' copies at once.
		jdbcTemplate.update(sql,new Object[] { resourceId });
	}
	
	/**
	 * 设置SubscriptionNotice对象属性值
	 * @param stmt
	 * @param notice
	 */
    private void setStmtProperties(PreparedStatement stmt, SubscriptionNotice notice){
		try {
			// Indexes 1 to 9 must stay aligned with the column lists in both create and update.
			stmt.setString(1, notice.getUserId());
			stmt.setString(2, notice.getResourceId());
			stmt.setString(3, notice.getResourceName());
			stmt.setInt(4, notice.getContentType());
			stmt.setString(5, notice.getContentId());
			stmt.setString(6, notice.getContentName());
			stmt.setTimestamp(7, DateUtil.getTimestampByDate(notice.getCreateDate()));
			stmt.setBoolean(8, notice.isRead());
			stmt.setString(9, notice.getId());
		} catch( SQLException e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置SubscriptionNotice属性值
	 * @param notice
	 * @param rs
	 */
    void setProperties(SubscriptionNotice notice, ResultSet rs){
		// Mirrors SubscriptionNoticeRowMapper column by column. Under JDBC rules, a NULL
		// CONTENT_TYPE reads as 0 and a NULL IS_READ reads as false.
		try {
			notice.setId(rs.getString("ID"));
			notice.setUserId(rs.getString("USER_ID"));
			notice.setResourceId(rs.getString("RESOURCE_ID"));
			notice.setResourceName(rs.getString("RESOURCE_NAME"));
			notice.setContentType(rs.getInt("CONTENT_TYPE"));
			notice.setContentId(rs.getString("CONTENT_ID"));
			notice.setContentName(rs.getString("CONTENT_NAME"));
			notice.setCreateDate(rs.getTimestamp("CREATE_DATE"));
			notice.setRead(rs.getBoolean("IS_READ"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * RowMapper used by the list queries. It maps the same columns as setProperties, so a new
	 * column must be added in both places.
	 */
	public static class SubscriptionNoticeRowMapper implements RowMapper<SubscriptionNotice> {
		@Override
		public SubscriptionNotice mapRow(ResultSet rs, int rowNum) throws SQLException {
			SubscriptionNotice notice = new SubscriptionNotice();
			try {
				notice.setId(rs.getString("ID"));
				notice.setUserId(rs.getString("USER_ID"));
				notice.setResourceId(rs.getString("RESOURCE_ID"));
				notice.setResourceName(rs.getString("RESOURCE_NAME"));
				notice.setContentType(rs.getInt("CONTENT_TYPE"));
				notice.setContentId(rs.getString("CONTENT_ID"));
				notice.setContentName(rs.getString("CONTENT_NAME"));
				notice.setCreateDate(rs.getTimestamp("CREATE_DATE"));
				notice.setRead(rs.getBoolean("IS_READ"));
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return notice;
		}
	}

}
