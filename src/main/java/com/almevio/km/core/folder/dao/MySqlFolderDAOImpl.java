/*
 * Folder data access for MySQL, active only when spring.datasource.db-type is MYSQL. Common folder
 * queries come from AbstractFolderDAO; this class adds a batch update of last modify dates, and
 * its paging hook returns null.
 */
package com.almevio.km.core.folder.dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

/**
 * 文件夹 DAO 层 数据访问类。
 * 
 */
@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue ="MYSQL")
public class MySqlFolderDAOImpl extends AbstractFolderDAO implements FolderDAO {
	
	@Override
	public void updateLastModifyDate(List<String> folderIds, Date time)
			throws Exception {
		// Stops on an empty id list, since without ids the WHERE clause below is skipped and the
		// UPDATE would cover the whole table.
		if (folderIds.isEmpty()) {
			return;
		}
		StringBuffer sql = new StringBuffer();
		List<Object> parameter = new ArrayList<Object>();
		sql.append("UPDATE " + getFullTableName() + " SET LAST_MODIFY_DATE=?");
		parameter.add(time);
		if (folderIds.size() > 0) {
			sql.append(" WHERE ID IN (");
			for (String folderId : folderIds) {
				sql.append("?,");
				parameter.add(folderId);
			}
			// Cuts the comma after the last placeholder; one id yields IN (?).
			sql.setLength(sql.length() - 1);
			sql.append(")");
		}
		jdbcTemplate.update(sql.toString(), parameter.toArray());
	}

	@Override
	protected String buildLimitString(String querySelectSQL, int page,
			int pageSize, String orderField, String orderMode)
			throws SQLException {
		return null;
	}

}
