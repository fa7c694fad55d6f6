/*
 * Supplies the file DAO queries for the ORACLE setting of spring.datasource.db-type: size totals,
 * per-disk view and download sums, an uploader ranking, a paged count of files per creator, and
 * rownum-based paging. Paging nests three selects: the innermost sorts the caller's query, the
 * middle one numbers rows and keeps rownum up to the page's end, and the outer one drops earlier
 * pages through the rownum_ alias. getAllUserUploadFileCount feeds its grouped query through the
 * single-column paging method, so its sort column also passes orderField.
 */
package com.almevio.km.core.file.dao;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.core.file.model.ContributionFileCount;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue = "ORACLE")
public class OracleFileDAOImpl extends AbstractFileDAO implements FileDAO {
	@Override
	public long countFilesSizesByFileIds(String[] folderIds, String[] fileIds) throws Exception {
		long sumSize = 0;
		/*
		 * 首先计算所有文件夹的容量
		 */
		for(String folderId : folderIds) {
			String sql = "SELECT SUM(DIMENSION) FROM " + getSchema() + "KMS_FILE WHERE PATH LIKE ?";
			long allSizeByFolderId = 0;
			try {
				// A folder id found in no PATH gives a null SUM; unboxing it throws, the catch
				// prints it and the folder adds 0.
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
		// Skipped when no file ids are given; COALESCE makes an unmatched list contribute 0.
		if(fileIds.length!=0) {
			fileSql.append("SELECT COALESCE(SUM(DIMENSION),0) FROM ").append(getSchema()).append("KMS_FILE WHERE ID IN (");
			for(String fileId : fileIds) {
				fileSql.append("?").append(",");
				fileIdsParams.add(fileId);
			}
			// Removes the trailing comma so the list reads IN (?,?,...).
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
				+ "FROM " + getSchema() + "KMS_FILE WHERE DISK_ID=?";
		// An ungrouped aggregate always returns one row, so get(0) exists; sums are null for a
		// disk with no files.
		List<Map<String,Object>> numbers = jdbcTemplate.queryForList(sql,diskId);
		return numbers.get(0);
	}

	@Override
	protected String buildLimitString(String sql, int page, int lines, String[] orderbyField, String[] orderbyMode) throws SQLException {
		// Integer.MAX_VALUE returns the query unchanged, unsorted and unpaged.
		if(lines == Integer.MAX_VALUE){
			return sql;
		}

		// Example: page 2 with 10 lines gives from 10 and to 20, so the middle select keeps rownum
		// <= 20 and the outer keeps rownum_ > 10, rows 11 to 20.
		int from = (page - 1) * lines;
		int to = (page * lines);
		StringBuffer pagingSelect = new StringBuffer(100);
		
		pagingSelect.append("select *  FROM  ( select T.*, rownum rownum_ " 
		 		   		+ " FROM  ( select * FROM ( ");
        
		pagingSelect.append(sql);
		pagingSelect.append(" ) ");
        // 先排序再按rownum截取
        int length = orderbyField.length;
        // An empty field array leaves the rows unsorted; otherwise fields and modes pair by index,
        // so orderbyMode must be at least as long.
        if(length>0) {
        	pagingSelect.append(" order by ");
        	for(int index=0; index<length; index++){
				if(index == length-1 ){				
					pagingSelect.append(orderField(orderbyField[index])).append(" ").append(orderMode(orderbyMode[index]));
				}else{				
					pagingSelect.append(orderField(orderbyField[index])).append(" ").append(orderMode(orderbyMode[index])).append(",");
				}
			}	
		}
		pagingSelect.append(" ) T where rownum <= ");
        pagingSelect.append(to);
        
        // rownum is assigned as rows are returned, so filtering it with > alone would return
        // nothing; the middle select materialises it as rownum_ for the outer filter to skip
        // earlier pages.
        pagingSelect.append(") where rownum_ > ");
        pagingSelect.append(from);
		return pagingSelect.toString(); 
	}

	@Override
	protected String buildLimitString(String sql, int page, int lines, String orderbyFile, String orderbyMode) throws SQLException {
		if (lines == Integer.MAX_VALUE) {
			return sql;
		}
		int from = (page - 1) * lines;
		int to = (page * lines);
		StringBuffer pagingSelect = new StringBuffer(100);
 		pagingSelect.append("select *  FROM  ( select row_.*, rownum rownum_ " + " FROM  ( select * FROM ( ");
		pagingSelect.append(sql);
		pagingSelect.append(" ) ");
		// 先排序再按rownum截取
		if (orderbyFile!=null && !orderbyFile.trim().equals("")) {
			// ORDER BY is added only for a non-blank field; a field failing orderField throws
			// SQLException.
			pagingSelect.append(" order by ");
			pagingSelect.append(orderField(orderbyFile));
			pagingSelect.append(" ");
		}
		pagingSelect.append(orderMode(orderbyMode));
		pagingSelect.append(" ) row_ where rownum <= ");
		pagingSelect.append(to);
		pagingSelect.append(") where rownum_ > ");
		pagingSelect.append(from);
		return pagingSelect.toString();
	}
	/**
	 * 统计文件上传用户数量
	 */
	@Override
	public List<ContributionFileCount> listByContributionFileCount(int topCount) throws Exception {
		StringBuffer sql = new StringBuffer();
		List<ContributionFileCount> lists = new ArrayList<ContributionFileCount>();
		
		// ROWNUM is applied after grouping and sorting, so the top users are returned
		sql.append("SELECT * FROM (");
		sql.append("SELECT TU.NAME USERNAME,COUNT(KF.ID) FILEUPLOADCOUNT");
		sql.append(" FROM ").append(getTableName()).append(" KF").append(" JOIN ")
						   .append(getSchema()).append("T_USER TU ON KF.CREATOR_ID=TU.ID GROUP BY TU.NAME");
		sql.append(" ORDER BY FILEUPLOADCOUNT DESC");
		sql.append(") WHERE ROWNUM <= ?");
		// topCount binds the ROWNUM cap; a value of 0 or less returns no rows.
		lists = jdbcTemplate.query(sql.toString(),new Object[]{topCount}, new ContributionFileCountRowMapper());
		return lists;
	}

	private static String orderField(String field) throws SQLException {
		// Accepts an optionally double-quoted identifier of letters, digits, underscores and dots
		// starting with a letter or underscore, such as "count"; anything else throws.
		if (field == null || !field.matches("\"?[A-Za-z_][A-Za-z0-9_.]*\"?")) {
			throw new SQLException("Invalid order by field: " + field);
		}
		return field;
	}

	private static String orderMode(String mode) throws SQLException {
		// Null or blank gives empty text and default ascending order; only ASC or DESC in any case
		// passes, trimmed.
		if (mode == null || mode.trim().isEmpty()) {
			return "";
		}
		String trimmed = mode.trim();
		if (trimmed.equalsIgnoreCase("ASC") || trimmed.equalsIgnoreCase("DESC")) {
			return trimmed;
		}
		throw new SQLException("Invalid order by mode: " + mode);
	}
	
	@Override
	public DataPackage getAllUserUploadFileCount(int linesPerPage, int pageNo) throws Exception{
    	DataPackage dataPackage = new DataPackage();
    	StringBuffer sql = new StringBuffer();
    	sql.append("SELECT COUNT(*) AS \"count\", KMS_FILE.CREATOR_ID  AS \"name\", \'\' AS \"avatar\" from KMS_FILE ");
    	sql.append("  ");
    	sql.append(" GROUP BY KMS_FILE.CREATOR_ID ");
    	// The unpaged query is run only to count groups, so rowCount is the number of distinct
    	// CREATOR_ID values, not of files.
    	List<Map<String, Object>> list = jdbcTemplate.queryForList(sql.toString());
    	
    	// The same SQL is paged by the quoted "count" alias, which orderField accepts because
    	// quotes are allowed, largest counts first; "name" carries the creator id and "avatar" a
    	// constant ''.
    	List<Map<String, Object>> maps = jdbcTemplate.queryForList(buildLimitString(sql.toString(), pageNo,
    			linesPerPage, "\"count\"", "DESC"));
    	
    	// rowCount, pageNo and linesPerPage describe the whole result, while datas holds only the
    	// current page's rows.
    	dataPackage.setRowCount(list.size());
    	dataPackage.setPageNo(pageNo);
    	dataPackage.setLinesPerPage(linesPerPage);
    	dataPackage.setDatas(maps);
    	
    	return dataPackage;
    }
}
