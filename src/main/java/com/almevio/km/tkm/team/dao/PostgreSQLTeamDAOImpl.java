/*
 * Supplies the PostgreSQL-specific parts of team persistence, and is registered only when
 * spring.datasource.db-type is POSTGRESQL. Those parts are the next serial number and the
 * LIMIT/OFFSET paging used by the queries in AbstractTeamDAO.
 */
package com.almevio.km.tkm.team.dao;

import com.almevio.km.tkm.team.model.Team;

import java.sql.SQLException;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

/**
 * PostgreSQL数据库下使用的团队Dao类
 */
@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue = "POSTGRESQL")
public class PostgreSQLTeamDAOImpl extends AbstractTeamDAO implements TeamDAO {

    /**
     * 取流水号匹配的最新创建的团队，返回其序号加1，没有匹配的团队时返回1
     * @param serialNumber    流水号前缀
     * @return
     * @throws Exception
     */
    @Override
    public int countBySerialNumber(String serialNumber) throws Exception {
        // The prefix is matched anywhere in SERIAL_NUMBER, and only the newest matching team by
        // CREATE_DATE is read.
        String sql = "SELECT * FROM KMS_TEAM WHERE SERIAL_NUMBER LIKE ? ORDER BY CREATE_DATE DESC LIMIT 1";

        List<Team> teams = jdbcTemplate.query(sql, new Object[]{"%" + serialNumber + "%"}, new AbstractTeamDAO.TeamRowMapper());
        if (teams.size() == 0)
            return 1;
        // Everything after the first eight characters must parse as a number; for a stored value
        // whose tail is 0012 this parses 12 and returns 13.
        int number = Integer.valueOf(teams.get(0).getSerialNumber().substring(8));
        number++;
        return number;
    }

    /**
     * 处理分页
     * @param sql
     *            被分页的SQL
     * @param page
     *            页码
     * @param lines
     *            每页记录条数
     * @param orderByField
     *            按哪个字段排序
     * @param orderByMode
     *            排序模式 asc or desc
     * @return
     * @throws SQLException
     */
    @Override
    public String buildLimitString(String sql, int page, int lines, String orderByField, String orderByMode) throws SQLException {
        // Integer.MAX_VALUE lines means no paging: the statement comes back unwrapped and
        // unordered.
        if (lines == Integer.MAX_VALUE) {
            return sql;
        } else {
            // Rows to skip before the page, so page must be at least 1; page 3 with 10 lines gives
            // OFFSET 20.
            int to = (page - 1) * lines;
            StringBuffer pagingSelect = new StringBuffer(100);
            pagingSelect.append("SELECT * FROM (");
            pagingSelect.append(sql);
            pagingSelect.append(" ) AS TB ORDER BY TB." + orderByField + " " + orderByMode + " LIMIT " + lines + " OFFSET " + to);
            return pagingSelect.toString();
        }
    }
}
