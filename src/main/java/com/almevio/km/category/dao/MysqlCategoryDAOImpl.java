/*
 * Supplies the MySQL variants of the page wrapping and the category file count. This repository is
 * active only when spring.datasource.db-type is MYSQL.
 */
package com.almevio.km.category.dao;

import com.almevio.km.category.model.Category;
import com.almevio.km.category.model.CategoryFileCount;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

/**分类MySql数据库实现类
 */
@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue = "MYSQL")
public class MysqlCategoryDAOImpl extends AbstractCategoryDAO implements CategoryDAO{
	 @Override
	public String buildLimitString(String sql, int page, int lines,String orderbyFile,String orderbyMode) throws SQLException {
			if (lines==Integer.MAX_VALUE) return sql;
			int to = (page-1)*lines;
			StringBuffer pagingSelect = new StringBuffer(100);
			pagingSelect.append("SELECT * FROM (");
			pagingSelect.append(sql);
			pagingSelect.append(" ) AS TB ORDER BY TB."+orderbyFile+" "+orderbyMode+" LIMIT " + to+","+lines);
		    return pagingSelect.toString();
	}
	@Override
	public List<CategoryFileCount> listFileCategoryCount(List<Category> categoryList) throws Exception {
		StringBuffer sql = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		List<CategoryFileCount> fileCategoryCounts = null;
		if(categoryList.size() > 0 ) {
			for (Category category : categoryList){
				sql.append(" SELECT ?").append(" categoryName,");
				params.add(category.getName());
		        sql.append(" COUNT(*) count");
		        sql.append(" FROM KMS_FILE WHERE FIND_IN_SET(?,CATEGORYS)");
		        params.add(category.getName());
		        sql.append(" UNION ALL");
		 	}
			// Removes "UNION ALL" from the last SELECT, so the union ends cleanly before ORDER BY.
			sql.setLength(sql.length() - 9);
			sql.append(" ORDER BY count desc;");
			fileCategoryCounts = jdbcTemplate.query(sql.toString(),new AbstractCategoryDAO.FileCategoryCountRowMapper(),params.toArray());
		}
		return fileCategoryCounts;
	}
}
