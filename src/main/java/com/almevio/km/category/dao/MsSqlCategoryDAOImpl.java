/*
 * Supplies the MSSQL variants of the category file count and the page wrapping. This repository is
 * active only when spring.datasource.db-type is MSSQL.
 */
package com.almevio.km.category.dao;

import com.almevio.km.category.model.Category;
import com.almevio.km.category.model.CategoryFileCount;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue = "MSSQL")
public class MsSqlCategoryDAOImpl extends AbstractCategoryDAO implements CategoryDAO{
	@Override
	public List<CategoryFileCount> listFileCategoryCount(List<Category> categoryList) throws Exception {
		StringBuffer sql = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		List<CategoryFileCount> fileCategoryCounts = null;
		if(categoryList.size() > 0 ) {
			for (Category category : categoryList){
				sql.append(" SELECT ?").append(" categoryName,");
				params.add(category.getName());
		        sql.append(" COUNT(*)  count");
		        sql.append(" FROM KMS_FILE WHERE ").append("CATEGORYS LIKE ?");
		        params.add("%" + category.getName() + "%");
		        sql.append(" UNION ALL");
		 	}
			// Cuts the trailing "UNION ALL", keeping one space before ORDER BY sorts the pairs by
			// count, highest first.
			sql.setLength(sql.length() - 9);
			sql.append(" ORDER BY count desc");
			fileCategoryCounts = jdbcTemplate.query(sql.toString(),new AbstractCategoryDAO.FileCategoryCountRowMapper(),params.toArray());
		}
		return fileCategoryCounts;
	}
	
	@Override
	protected String buildLimitString(String sql, int page, int lines,String orderByField,String orderByMode) throws SQLException {
		if (lines==Integer.MAX_VALUE) return sql;

		StringBuffer pagingSelect = new StringBuffer();
		pagingSelect.append("SELECT TOP " + lines + " * FROM (");
		pagingSelect.append("SELECT ROW_NUMBER() OVER (ORDER BY ").append(orderByField).append(" ").append(orderByMode).append(") AS ROWNUMBER, TABNIC.* FROM (");	
		pagingSelect.append(sql);
		pagingSelect.append(") TABNIC) TableNickname ");
		pagingSelect.append("WHERE ROWNUMBER>"+lines*(page-1));
		return pagingSelect.toString();
	}
}
