/*
 * Supplies the Oracle variants of the category file count and the page wrapping. This repository
 * is active only when spring.datasource.db-type is ORACLE.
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
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue = "ORACLE")
public class OracleCategoryDAOImpl extends AbstractCategoryDAO implements CategoryDAO{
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
			sql.setLength(sql.length() - 9);
			sql.append(" ORDER BY count desc");
			fileCategoryCounts = jdbcTemplate.query(sql.toString(),new AbstractCategoryDAO.FileCategoryCountRowMapper(),params.toArray());
		}
		return fileCategoryCounts;
	}
	
	@Override
	protected 	String  buildLimitString(String sql,int page,int lines,String orderbyFile,String orderbyMode) throws SQLException {
			if (lines==Integer.MAX_VALUE) return sql;
			int from=((page-1)*lines);
			int to = page*lines;
			StringBuffer pagingSelect = new StringBuffer(100);
			pagingSelect.append("select *  FROM " + " ( select row_.*, rownum rownum_ " + " FROM " + " ( ");
			pagingSelect.append(sql);
		    // 先排序再按 rownum 截取
		    if(orderbyFile!=null&&!orderbyFile.trim().equals("")){
		    	pagingSelect.append(" order by ");
		    	pagingSelect.append(orderbyFile);
		    	pagingSelect.append(" ");
		    	pagingSelect.append(orderbyMode);
		    }
			// ROWNUM is assigned as rows are returned, so the upper bound is applied here. The
			// lower bound needs the rownum_ alias from the outer level.
			pagingSelect.append(" ) row_ where rownum <= ");
			pagingSelect.append(to);
			pagingSelect.append(") where rownum_ > ");
			pagingSelect.append(from);
		    // Keeps the page in its numbered order after the outer filter.
		    pagingSelect.append(" order by rownum_");
		    return pagingSelect.toString();
	}
}
