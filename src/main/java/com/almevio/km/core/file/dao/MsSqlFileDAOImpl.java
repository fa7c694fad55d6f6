/*
 * Provides the MSSQL-dialect file DAO queries, registered only when spring.datasource.db-type is
 * MSSQL: size totals, per-disk view and download sums, an uploader ranking, and paging. Paging
 * numbers the inner query's rows with ROW_NUMBER() OVER the validated sort, keeps rows past the
 * earlier pages and takes one page with TOP. listByContributionFileCount reuses that paging as a
 * top-N limit. The size and statistics queries address KMS_FILE without a schema prefix.
 */
package com.almevio.km.core.file.dao;

import com.almevio.km.core.file.model.ContributionFileCount;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue = "MSSQL")
public class MsSqlFileDAOImpl extends AbstractFileDAO implements FileDAO {

	@Override
	protected String buildLimitString(String sql, int page, int lines, String orderbyField, String orderbyMode) throws SQLException {
		// Integer.MAX_VALUE disables paging and returns the query unchanged.
		if (lines == Integer.MAX_VALUE) {
			return sql;
		}		
		StringBuffer pagingSelect = new StringBuffer();
		// Example: page 3 with 10 lines keeps ROWNUMBER > 20 and TOP 10 takes rows 21 to 30; the
		// outer ORDER BY ROWNUMBER keeps the sort order in the output.
		pagingSelect.append("SELECT TOP " + lines + " * FROM (");
		// The sort column goes into the OVER clause; orderField throws SQLException for a null,
		// blank or non-identifier field, so a sort column is required here.
		pagingSelect.append("SELECT ROW_NUMBER() OVER (ORDER BY ").append(orderField(orderbyField)).append(" ").append(orderMode(orderbyMode)).append(") AS ROWNUMBER, TABNIC.* FROM (");
		pagingSelect.append(sql);
		pagingSelect.append(") TABNIC) TableNickname ");
		pagingSelect.append("WHERE ROWNUMBER>" + (lines * (page - 1)) + " ORDER BY ROWNUMBER");
		return pagingSelect.toString();
	}
	
	@Override
	protected  String buildLimitString(String sql, int page, int lines, String[] orderbyField, String[] orderbyMode) throws SQLException {
		if (lines == Integer.MAX_VALUE) {
			return sql;
		}		
		StringBuffer pagingSelect = new StringBuffer();
		pagingSelect.append("SELECT TOP " + lines + " * FROM (");
		pagingSelect.append("SELECT ROW_NUMBER() OVER (ORDER BY ");
		
		int length = orderbyField.length;
		// Each field pairs with the mode at the same index, so orderbyMode needs at least as many
		// entries; only the last pair omits the comma.
		for(int index=0; index<length; index++){
			if(index == length-1 ){				
				pagingSelect.append(orderField(orderbyField[index])).append(" ").append(orderMode(orderbyMode[index]));
			}else{				
				pagingSelect.append(orderField(orderbyField[index])).append(" ").append(orderMode(orderbyMode[index])).append(",");
			}
		}
		
		pagingSelect.append(") AS ROWNUMBER, TABNIC.* FROM (");
		pagingSelect.append(sql);
		pagingSelect.append(") TABNIC) TableNickname ");
		pagingSelect.append("WHERE ROWNUMBER>" + (lines * (page - 1)) + " ORDER BY ROWNUMBER");
		return pagingSelect.toString();
	}

	@Override
	public long countFilesSizesByFileIds(String[] folderIds, String[] fileIds) throws Exception {
		long sumSize = 0;
		/*
		 * 首先计算所有文件夹的容量
		 */
		for(String folderId : folderIds) {
			String sql = "SELECT SUM(DIMENSION) FROM KMS_FILE WHERE PATH LIKE ?";
			long allSizeByFolderId = 0;
			try {
				// A folder with no matching PATH gives a null SUM that cannot unbox to long; the
				// exception is printed and the folder adds 0.
				allSizeByFolderId = jdbcTemplate.queryForObject(sql, new Object[] {"%" + folderId +"%"}, Long.class);
			}catch(Exception e) {
				e.printStackTrace();
			}
			sumSize += allSizeByFolderId;
		}
		/*
		 * 计算文件容量
		 */
		StringBuffer fileSql = new StringBuffer();
		ArrayList<String> fileIdsParams = new ArrayList<String>();
		// Skipped for an empty id array; otherwise one placeholder per id, with COALESCE making an
		// unmatched list count 0.
		if(fileIds.length!=0) {
			fileSql.append("SELECT COALESCE(SUM(DIMENSION),0) FROM KMS_FILE WHERE ID IN (");
			for(String fileId : fileIds) {
				fileSql.append("?").append(",");
				fileIdsParams.add(fileId);
			}
			// Removes the last comma: two ids give IN (?,?).
			fileSql.setLength(fileSql.length()-1);
			fileSql.append(")");
			long allSizeByFilderIds = jdbcTemplate.queryForObject(fileSql.toString(), fileIdsParams.toArray(), Long.class);
			sumSize += allSizeByFilderIds;
		}
		
		return sumSize;
	}
	@Override
	public Map<String,Object> getViewsAndDowloadsWithNumbersByDiskId(String diskId) throws Exception {
		String sql = "SELECT SUM(VIEWS) views,SUM(DOWNLOADS) downloads "
				+ "FROM KMS_FILE "
				+ "WHERE DISK_ID=?";
		// Aggregating without GROUP BY always yields one row, so get(0) exists; the sums are null
		// if no file matches.
		List<Map<String,Object>> numbers = jdbcTemplate.queryForList(sql, diskId);
		return numbers.get(0);
	}
	/**
	 * 统计用户上传的文件数量
	 */
	@Override
	public List<ContributionFileCount> listByContributionFileCount(int topCount) throws Exception {
		StringBuffer sql = new StringBuffer();
		List<ContributionFileCount> lists = new ArrayList<ContributionFileCount>();
		sql.append("SELECT TU.NAME USERNAME,COUNT(KF.ID) FILEUPLOADCOUNT");
		sql.append(" FROM ").append(getTableName()).append(" KF").append(" JOIN ")
						   .append(getSchema()).append("T_USER TU ON KF.CREATOR_ID=TU.ID GROUP BY TU.NAME");
		// Page 1 with topCount lines gives ROWNUMBER > 0 plus TOP topCount, i.e. the topCount
		// names with the most files; Integer.MAX_VALUE returns every group unsorted.
		String bildLimit = buildLimitString(sql.toString(), 1, topCount, "fileUploadCount", "desc");
		lists = jdbcTemplate.query(bildLimit, new ContributionFileCountRowMapper());
		return lists;
	}

	private static String orderField(String field) throws SQLException {
		// Accepts only an optionally double-quoted identifier of letters, digits, underscores and
		// dots starting with a letter or underscore; spaces, commas or parentheses make it throw.
		if (field == null || !field.matches("\"?[A-Za-z_][A-Za-z0-9_.]*\"?")) {
			throw new SQLException("Invalid order by field: " + field);
		}
		return field;
	}

	private static String orderMode(String mode) throws SQLException {
		// Null or blank gives empty text, so ordering is ascending by default; ASC or DESC in any
		// case is kept trimmed, other text throws.
		if (mode == null || mode.trim().isEmpty()) {
			return "";
		}
		String trimmed = mode.trim();
		if (trimmed.equalsIgnoreCase("ASC") || trimmed.equalsIgnoreCase("DESC")) {
			return trimmed;
		}
		throw new SQLException("Invalid order by mode: " + mode);
	}
}
