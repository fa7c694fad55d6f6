/*
 * Supplies the PostgreSQL-specific queries of the file DAO, using the jdbcTemplate, getSchema()
 * and getTableName() it inherits from AbstractFileDAO. It totals stored sizes for a mix of folders
 * and files, sums view and download counts for a disk, and ranks uploaders. It also wraps any
 * query in ORDER BY plus LIMIT/OFFSET paging, with each sort field and mode passed through
 * orderByClause first.
 */
package com.almevio.km.core.file.dao;

import com.almevio.km.core.file.model.ContributionFileCount;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

/**
 * Spring registers this bean only when spring.datasource.db-type equals POSTGRESQL.
 */
@Repository
@ConditionalOnProperty(name="spring.datasource.db-type",havingValue="POSTGRESQL")
public class PostgreSQLFileDAOImpl extends AbstractFileDAO implements FileDAO {

	private static final Pattern ORDER_FIELD_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/**
	 * Accepts a field only if it is a plain identifier, and a mode only if it is blank, ASC or
	 * DESC in any case; anything else throws SQLException. For ("CREATE_DATE", " desc ") it
	 * returns "CREATE_DATE desc", and a null mode gives "CREATE_DATE " with a trailing space.
	 */
	private static String orderByClause(String field, String mode) throws SQLException {
		if (field == null || !ORDER_FIELD_PATTERN.matcher(field).matches()) {
			throw new SQLException("Invalid order by field: " + field);
		}
		String m = mode == null ? "" : mode.trim();
		if (!m.isEmpty() && !"ASC".equalsIgnoreCase(m) && !"DESC".equalsIgnoreCase(m)) {
			throw new SQLException("Invalid order by mode: " + mode);
		}
		return field + " " + m;
	}

	@Override
	public long countFilesSizesByFileIds(String[] folderIds, String[] fileIds) throws Exception {
		
		long sumSize=0;
		// 查询文件夹总大小
		for (String folderId : folderIds) {
			String sql="SELECT SUM(DIMENSION) FROM " + getSchema() +"KMS_FILE WHERE PATH LIKE ?";
			long allSizeByFolderId=0;
			try {
				// A folder counts every file whose PATH contains its id anywhere. If the query
				// fails, including a null SUM that cannot unbox when nothing matches, the folder
				// adds 0 and the loop goes on.
				allSizeByFolderId = jdbcTemplate.queryForObject(sql, new Object[] { "%"+folderId+"%" },Long.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sumSize += allSizeByFolderId;
		}
		
		// sql计算文件总大小
		StringBuffer fileSql=new StringBuffer();
		List<String> fileIdsParams=new ArrayList<>();
		if(fileIds.length!=0) {
			// COALESCE turns an empty match into 0, so the result can unbox to long.
			fileSql.append("SELECT COALESCE(SUM(DIMENSION),0) FROM ").append(getSchema()).append("KMS_FILE WHERE ID IN (");
			for (String fileId : fileIds) {
				fileSql.append("?").append(",");
				fileIdsParams.add(fileId);
			}
			// Drops the trailing comma, so three ids give "IN (?,?,?)".
			fileSql.setLength(fileSql.length() - 1);
			fileSql.append(")");
			long allSizeByFilderIds=jdbcTemplate.queryForObject(fileSql.toString(),fileIdsParams.toArray(), Long.class);
			sumSize+=allSizeByFilderIds;
		}
		return sumSize;
	}

	@Override
	public Map<String, Object> getViewsAndDowloadsWithNumbersByDiskId(String diskId) throws Exception {
		String sql="SELECT SUM(VIEWS) AS views,SUM(DOWNLOADS) AS downloads " + 
				"FROM "+getSchema()+"KMS_FILE WHERE DISK_ID=?";
		List<Map<String, Object>> numbers=jdbcTemplate.queryForList(sql, new Object[] {diskId});
		// An aggregate without GROUP BY yields exactly one row, keyed views and downloads, with
		// null values when the disk has no files.
		return numbers.get(0);
	}
	
	@Override// 重写父类方法
	protected String buildLimitString(String sql, int page, int lines, String[] orderbyField, String[] orderbyMode)
			throws SQLException {
		// Integer.MAX_VALUE lines means unpaged: the query comes back unchanged and unsorted.
		if(lines==Integer.MAX_VALUE) {
			return sql;
		}
		// Number of rows to skip; page 3 with 20 lines skips 40 rows.
		int to = (page - 1) * lines;
		StringBuffer pagingSelect = new StringBuffer(100);
		pagingSelect.append("SELECT * FROM (");
		pagingSelect.append(sql);
		pagingSelect.append(" ) AS TB ORDER BY TB.");
		//遍历排序字段数组
		int length = orderbyField.length;
		// orderbyMode is read at the same index, so it must hold at least as many entries as
		// orderbyField.
		for (int i = 0; i < length; i++) {
			if(i==length-1) {
				pagingSelect.append(orderByClause(orderbyField[i], orderbyMode[i]));
			}else {
				pagingSelect.append(orderByClause(orderbyField[i], orderbyMode[i])).append(",");
			}
		}
		pagingSelect.append(" LIMIT "+lines+" OFFSET "+to);
		
		return pagingSelect.toString();
	}

	@Override
	public String buildLimitString(String sql,int page,int lines,String orderByField,String orderByMode) throws SQLException {
		if(lines==Integer.MAX_VALUE) {
			return sql;
		}
		int to = (page - 1) * lines;
		StringBuffer pagingSelect = new StringBuffer(100);
		pagingSelect.append("SELECT * FROM (");
		pagingSelect.append(sql);
		pagingSelect.append(" ) AS TB ORDER BY TB."+orderByClause(orderByField, orderByMode)+" LIMIT "+lines+" OFFSET "+to);
		return pagingSelect.toString();
	}
	
	@Override
	public List<ContributionFileCount> listByContributionFileCount(int topCount) throws Exception {
		StringBuffer sql = new StringBuffer();
		List<ContributionFileCount> lists = new ArrayList<>();
		sql.append(
				"SELECT TU.NAME USERNAME,COUNT(KF.ID) FILEUPLOADCOUNT");
		sql.append(" FROM ").append(getTableName()).append(" KF ").append("JOIN ").append(getSchema()).append("T_USER TU ").append("ON KF.CREATOR_ID=TU.ID ").append("GROUP BY TU.NAME");
		sql.append(" ORDER BY FILEUPLOADCOUNT DESC");
	    sql.append(" LIMIT ?");
		lists = this.jdbcTemplate.query(sql.toString(), new Object[] { topCount },
				new ContributionFileCountRowMapper());
		return lists;
	}
}
