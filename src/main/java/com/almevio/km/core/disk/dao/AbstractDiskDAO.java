/*
 * JDBC access to the KMS_DISK table through the inherited jdbcTemplate; subclasses supply only the
 * database-specific paging SQL via buildLimitString. Reads map rows to Disk either through
 * DiskRowMapper for lists or through setProperties inside single-row extractors. Writes bind their
 * parameters through setStmtProperties. Query exceptions are printed and rethrown to the caller.
 */
package com.almevio.km.core.disk.dao;

import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.utils.StringUtil;
import com.almevio.km.core.disk.model.Disk;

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

public abstract class AbstractDiskDAO extends AbstractJdbcBaseDAO implements DiskDAO {

	private static final Logger log = LoggerFactory.getLogger(AbstractDiskDAO.class);

	public AbstractDiskDAO() {
		this.tableName = "KMS_DISK";
	}

	@Override
	public List<Disk> listDisksByType(int type, String domainId) throws Exception {
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT * FROM ");
		sql.append(getFullTableName());
		sql.append(" WHERE TYPE = ? ");
		params.add(type);
		// A blank domainId drops the domain filter, so disks of that type from every domain are
		// returned.
		if (!StringUtil.isBlank(domainId)) {
			sql.append(" AND DOMAIN_ID=?");
			params.add(domainId);
		}
		sql.append(" ORDER BY ORDER_NO ASC  ");
		log.debug("{}", sql.toString());
		try {
			return this.jdbcTemplate.query(sql.toString(), new DiskRowMapper(), params.toArray());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}
	
	@Override
	public Disk findDiskByOwnerId(String ownerId) throws Exception {

		String sql = "SELECT * FROM " + this.getFullTableName() + " WHERE OWNER_ID=?";
		log.debug("{}", sql);
		try {
			// Only the first matching row is mapped; with no match the extractor returns null.
			Disk disk = this.jdbcTemplate.query(sql, new Object[] { ownerId }, new ResultSetExtractor<Disk>() {

				@Override
				public Disk extractData(ResultSet rs) throws SQLException, DataAccessException {
					Disk u = null;
					if (rs.next()) {
						u = new Disk();
						setProperties(u, rs);
					}
					return u;
				}
			});
			return disk;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	

	@Override
	public IEntity create(final IEntity entity) throws Exception {
		final Disk disk = (Disk) entity;
		StringBuffer sql = new StringBuffer();
		sql.append(" INSERT INTO ").append(getFullTableName());
		// The column list ends with ID so its six placeholders line up with the binding order in
		// setStmtProperties.
		sql.append(" (  ORDER_NO, NAME, TYPE, OWNER_ID, DOMAIN_ID, ID ) ");
		sql.append(" values ");
		sql.append(" (  ?, ?, ?, ?, ?, ? ) ");

		log.debug("{}", sql.toString());

		try {
			this.jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {

				@Override
				public void setValues(PreparedStatement stmt) throws SQLException {
					setStmtProperties(stmt, disk);
				}
			});
		} catch (Exception e) {
			throw e;
		}
		return entity;
	}

	@Override
	public IEntity find(String id) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT * FROM ");
		sql.append(getFullTableName());
		sql.append(" WHERE id=?");
		log.debug("{}", sql);
		try {
			Disk disk = this.jdbcTemplate.query(sql.toString(), new Object[] { id }, new ResultSetExtractor<Disk>() {

				@Override
				public Disk extractData(ResultSet rs) throws SQLException, DataAccessException {
					Disk u = null;
					// With no row for this id, null is returned; DiskController.update checks for
					// that null.
					if (rs.next()) {
						u = new Disk();
						setProperties(u, rs);
					}
					return u;
				}
			});
			return disk;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public void remove(final String pk) throws Exception {

		StringBuffer sql = new StringBuffer();
		sql.append(" DELETE FROM ");
		sql.append(getFullTableName());
		sql.append(" WHERE id=?");
		log.debug("{}", sql);
		try {
			// Deletes at most one row; an unknown id changes nothing and raises no error.
			this.jdbcTemplate.update(sql.toString(), new Object[] { pk });
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public IEntity update(IEntity entity) throws Exception {
		final Disk disk = (Disk) entity;
		StringBuffer sql = new StringBuffer();
		sql.append(" UPDATE ");
		sql.append(getFullTableName());
		sql.append(" SET ");
		// SET lists the same five columns in the same order as the INSERT, with ID last in WHERE,
		// so setStmtProperties serves both statements. Every column is overwritten, so callers
		// must pass a fully populated Disk.
		sql.append(" ORDER_NO = ? , NAME = ? , TYPE = ? , OWNER_ID = ? , DOMAIN_ID = ? ");
		sql.append(" WHERE ID = ? ");
		log.debug("{}", sql.toString());
		try {
			this.jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {

				@Override
				public void setValues(PreparedStatement stmt) throws SQLException {
					setStmtProperties(stmt, disk);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return entity;
	}

	@Override
	public DataPackage<Disk> listDisksByType(int type, String domainId, int linesPerPage, int pageNo) throws Exception {
		DataPackage<Disk> dataPackage = new DataPackage<Disk>();
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT * FROM ");
		sql.append(getFullTableName());
		sql.append(" WHERE TYPE = ? ");
		params.add(type);
		if (!StringUtil.isBlank(domainId)) {
			sql.append(" AND DOMAIN_ID=?");
			params.add(domainId);
		}
		int counts = 0;
		log.debug("{}", sql.toString());
		
		// The count wraps the filtered query without paging, so rowCount is the total of all
		// matches. With 25 matches and 10 lines per page, the page data holds at most 10 rows, yet
		// rowCount is 25.
		String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") TB";
		// Ordering and paging are added by the subclass's buildLimitString, which is why no ORDER
		// BY is appended to sql here.
		String dataSql = buildLimitString(sql.toString(), pageNo, linesPerPage, "ORDER_NO", "ASC");
		List<Disk> list = new ArrayList<Disk>();
		try {
			// Both queries take the same parameter array, since the count reuses the same WHERE
			// clause.
			list = this.jdbcTemplate.query(dataSql.toString(), new DiskRowMapper(), params.toArray());
			counts = (this.jdbcTemplate.queryForObject(countSql, Integer.class, params.toArray()));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		dataPackage.setDatas(list);
		dataPackage.setLinesPerPage(linesPerPage);
		dataPackage.setPageNo(pageNo);
		dataPackage.setRowCount(counts);
		return dataPackage;
	}

	/**
	 * Binds parameters 1 to 6 as ORDER_NO, NAME, TYPE, OWNER_ID, DOMAIN_ID, ID. An SQLException
	 * while binding is printed and not rethrown, so the statement still runs.
	 */
	private void setStmtProperties(PreparedStatement stmt, Disk disk) {
		try {
			stmt.setInt(1, disk.getOrderNo());
			stmt.setString(2, disk.getName());
			stmt.setInt(3, disk.getType());
			stmt.setString(4, disk.getOwnerId());
			stmt.setString(5, disk.getDomainId());
			stmt.setString(6, disk.getId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Package-private copy of a row into an existing Disk, used by the single-row extractors. A
	 * failing column read is printed and leaves the later fields unset.
	 */
	void setProperties(Disk disk, ResultSet rs) {
		try {
			disk.setId(rs.getString("ID"));
			disk.setName(rs.getString("NAME"));
			disk.setType(rs.getInt("TYPE"));
			disk.setDomainId(rs.getString("DOMAIN_ID"));
			disk.setOwnerId(rs.getString("OWNER_ID"));
			disk.setOrderNo(rs.getInt("ORDER_NO"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps each row to a new Disk for the list queries; unlike setProperties, it lets
	 * SQLExceptions propagate to jdbcTemplate.
	 */
	private class DiskRowMapper implements RowMapper<Disk> {

		@Override
		public Disk mapRow(ResultSet rs, int rowNum) throws SQLException {
			Disk disk = new Disk();
			disk.setOrderNo(rs.getInt("ORDER_NO"));
			disk.setName(rs.getString("NAME"));
			disk.setId(rs.getString("ID"));
			disk.setType(rs.getInt("TYPE"));
			disk.setDomainId(rs.getString("DOMAIN_ID"));
			disk.setOwnerId(rs.getString("OWNER_ID"));
			return disk;
		}

	}

}
