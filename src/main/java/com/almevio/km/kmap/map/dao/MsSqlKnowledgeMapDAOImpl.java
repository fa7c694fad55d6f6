/*
 * Provides the SQL Server version of the knowledge-map DAO, registered only when
 * spring.datasource.db-type is MSSQL. It adds TOP/ROW_NUMBER paging and the next serial sequence
 * number.
 */
package com.almevio.km.kmap.map.dao;

import com.almevio.km.kmap.map.model.KnowledgeMap;

import java.sql.SQLException;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue = "MSSQL")
public class MsSqlKnowledgeMapDAOImpl extends AbstractKnowledgeMapDAO implements KnowledgeMapDAO {

	@Override
	protected String buildLimitString(String sql, int page, int lines, String orderByFile, String orderByMode)
			throws SQLException {
		// Passing Integer.MAX_VALUE as lines turns paging off, and the SQL is returned with no
		// wrapping and no ordering.
		if (lines == Integer.MAX_VALUE)
			return sql;

		StringBuffer pagingSelect = new StringBuffer();
		pagingSelect.append("SELECT TOP " + lines + " * FROM (");
		// ROW_NUMBER numbers the rows in the requested order, and the outer filter skips earlier
		// pages. For example, page 3 with 10 lines keeps ROWNUMBER > 20, and TOP 10 then takes up
		// to ten of those rows.
		pagingSelect.append("SELECT ROW_NUMBER() OVER (ORDER BY "+orderByFile+" "+orderByMode+") AS ROWNUMBER, TABNIC.* FROM (");
		pagingSelect.append(sql);
		pagingSelect.append(") TABNIC) TableNickname ");
		pagingSelect.append("WHERE ROWNUMBER>" + lines * (page - 1));
		return pagingSelect.toString();
	}
	
	@Override
	public int countBySerialNumber(String serialNumber) throws Exception {
		// Looks for the most recently created row whose serial contains the given text. If none
		// matches, it returns 1.
		String sql="SELECT TOP 1 * FROM KMS_MAP WHERE SERIAL_NUMBER LIKE ? ORDER BY CREATE_DATE DESC";
		List<KnowledgeMap> maps=jdbcTemplate.query(sql, new Object[] {"%"+serialNumber+"%"}, new KnowledgeMapRowMapper());
		if(maps.size()==0) {
			return 1;
		}
		// Parses the characters from index 8 onward as an int and adds one. For example, a serial
		// whose tail after eight characters is "0042" gives 43.
		int number=Integer.valueOf(maps.get(0).getSerialNumber().substring(8));
		number++;
		return number;
	}


}
