/*
 * Registers the member DAO only when spring.datasource.db-type is MYSQL, and inherits every member
 * query unchanged from AbstractMemberDAO.
 */
package com.almevio.km.tkm.member.dao;

import java.sql.SQLException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue = "MYSQL")
public class MySqlMemberDAOImpl extends AbstractMemberDAO implements MemberDAO {

	@Override
	protected String buildLimitString(String sql, int page, int lines, String orderByField, String orderByMode)
			throws SQLException {
		return null;
	}

}
