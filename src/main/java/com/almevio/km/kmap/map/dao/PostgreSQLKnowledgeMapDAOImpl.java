/*
 * Provides the PostgreSQL version of the knowledge-map DAO, registered only when
 * spring.datasource.db-type is POSTGRESQL. It adds LIMIT/OFFSET paging and the next serial
 * sequence number.
 */
package com.almevio.km.kmap.map.dao;

import com.almevio.km.kmap.map.model.KnowledgeMap;

import java.sql.SQLException;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue = "POSTGRESQL")
public class PostgreSQLKnowledgeMapDAOImpl extends AbstractKnowledgeMapDAO implements KnowledgeMapDAO{

	@Override
	public int countBySerialNumber(String serialNumber) throws Exception {
		// Fetches the newest matching row by CREATE_DATE. With no match the method returns 1.
		String sql="SELECT * FROM KMS_MAP WHERE SERIAL_NUMBER LIKE ? ORDER BY CREATE_DATE DESC LIMIT 1";
		List<KnowledgeMap> maps=jdbcTemplate.query(sql, new Object[] {"%"+serialNumber+"%"}, new KnowledgeMapRowMapper());
		if(maps.size()==0) {
			return 1;
		}
		// The digits after the first eight characters are incremented, so a tail of "0042" gives
		// 43.
		int number=Integer.valueOf(maps.get(0).getSerialNumber().substring(8));
		number++;
		return number;
	}
	
	@Override
	public String buildLimitString(String sql, int page, int lines, String orderByField, String orderByMode)
			throws SQLException {
		// Passing Integer.MAX_VALUE as lines returns the SQL unpaged.
		if (lines == Integer.MAX_VALUE)
			return sql;

		// Gives the number of rows to skip. For example, page 3 with 10 lines gives OFFSET 20
		// LIMIT 10, which is rows 21 to 30.
		int to = (page - 1) * lines;
		StringBuffer pagingSelect = new StringBuffer(100);
		pagingSelect.append("SELECT * FROM (");
		pagingSelect.append(sql);
		// The order field and mode are pasted into the SQL text, so callers must pass a column
		// name and ASC or DESC.
		pagingSelect.append(
				" ) AS TB ORDER BY TB."+orderByField+" "+orderByMode+" LIMIT " + lines + " OFFSET " + to);
		return pagingSelect.toString();
	}
}
