/*
 * Registers the member DAO only when spring.datasource.db-type is DM. Every member query is
 * inherited unchanged from AbstractMemberDAO.
 */
package com.almevio.km.tkm.member.dao;

import java.sql.SQLException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Repository;

/**
 * Dmsql数据sql实现和DAO层实现类
 */

@Repository
@ConditionalOnProperty(name = "spring.datasource.db-type", havingValue = "DM")
public class DmSQLMemberDAOImpl extends AbstractMemberDAO implements MemberDAO{

	@Override
	protected String buildLimitString(String sql, int page, int lines, String orderByField, String orderByMode)
			throws SQLException {
		return null;
	}

}
