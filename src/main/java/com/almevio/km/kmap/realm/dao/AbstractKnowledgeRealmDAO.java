/*
 * Data access for knowledge realm rows through the inherited Spring JdbcTemplate. Create and
 * update share setStmtProperties, which binds NAME, ORDER_NO, DOMAIN_ID and ID as parameters 1 to
 * 4, so both SQL strings must list their placeholders in that order. Every read maps rows by
 * column name through setProperties, either directly in find or through KnowledgeRealmRowMapper.
 * Failures while running a statement are printed and rethrown. SQLExceptions raised inside the two
 * helpers are printed and not passed on. The domain-scoped queries filter on DOMAIN_ID and sort by
 * ORDER_NO ascending.
 */
package com.almevio.km.kmap.realm.dao;

import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.kmap.realm.model.KnowledgeRealm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public abstract class AbstractKnowledgeRealmDAO extends AbstractJdbcBaseDAO implements KnowledgeRealmDAO {
    private static final Logger log = LoggerFactory
            .getLogger(AbstractKnowledgeRealmDAO.class);

    public AbstractKnowledgeRealmDAO() {
        // Sets the inherited tableName to KMS_REALM; every statement below names its table through
        // getFullTableName.
        super.tableName = "KMS_REALM";
    }

    @Override
    public IEntity create(final IEntity entity) throws Exception {
        final KnowledgeRealm realm = (KnowledgeRealm) entity;
        StringBuffer sql = new StringBuffer();
        sql.append(" INSERT INTO ").append(getFullTableName());
        // Column order here must match the parameter indexes in setStmtProperties: 1 NAME, 2
        // ORDER_NO, 3 DOMAIN_ID, 4 ID.
        sql.append(" (  NAME, ORDER_NO,DOMAIN_ID,ID )  values  ( ?, ?, ?, ?) ");
        log.debug("{}", sql.toString());
        try {
            jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement stmt)
                        throws SQLException {
                    setStmtProperties(stmt, realm);
                }
            });
            // Returns the same instance it was given, with no generated key read back, so the
            // caller must set the ID before calling.
            return realm;
        } catch (Exception exception) {
            exception.printStackTrace();
            throw exception;
        }

    }

    @Override
    public IEntity find(String id) throws Exception {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT * FROM ").append(getFullTableName());
        sql.append(" WHERE id=?");
        log.debug("{}", sql.toString());
        try {
            return jdbcTemplate.query(sql.toString(), new Object[]{id},
                    new ResultSetExtractor<KnowledgeRealm>() {
                        @Override
                        public KnowledgeRealm extractData(ResultSet rs)
                                throws SQLException, DataAccessException {
                            KnowledgeRealm u = null;
                            // Only the first matching row is read; when nothing matches, u stays
                            // null and null is returned.
                            if (rs.next()) {
                                u = new KnowledgeRealm();
                                setProperties(u, rs);
                            }
                            return u;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    @Override
    public void remove(String id) throws Exception {

        StringBuffer sql = new StringBuffer();
        sql.append(" DELETE FROM ").append(getFullTableName());
        sql.append(" WHERE id=?");
        log.debug("{}", sql.toString());
        try {
            jdbcTemplate.update(sql.toString(), new Object[]{id});
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public IEntity update(final IEntity entity) throws Exception {
        final KnowledgeRealm realm = (KnowledgeRealm) entity;
        StringBuffer sql = new StringBuffer();
        sql.append(" UPDATE ").append(getFullTableName());
        sql.append(" SET ");
        // Reuses setStmtProperties, so ID must be the fourth placeholder: it lands in the WHERE
        // clause and the first three go to SET.
        sql.append(" NAME = ? , ORDER_NO = ? , DOMAIN_ID = ? WHERE ID = ? ");


        log.debug("{}", sql.toString());
        try {
            jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement stmt)
                        throws SQLException {
                    setStmtProperties(stmt, realm);

                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
            throw exception;
        }
        return entity;
    }

    public DataPackage<KnowledgeRealm> queryRealms(String domainId, int pageNo,
                                                   int linesPerPage) throws Exception {
        DataPackage<KnowledgeRealm> dataPackage = new DataPackage<KnowledgeRealm>();

        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ").append(getFullTableName()).append(" WHERE DOMAIN_ID = ?");
        // The page query gets its paging and ORDER_NO ascending sort from buildLimitString; the
        // unpaged sql is kept for the count.
        String dataSql = buildLimitString(sql.toString(), pageNo, linesPerPage, "ORDER_NO", "ASC");
        // The count wraps the unpaged query, so it covers the whole domain. For example, 23 realms
        // with 10 per page gives a count of 23, while the page holds at most 10 rows.
        String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") TB";
        List<KnowledgeRealm> listRealms = jdbcTemplate.query(dataSql, new Object[]{domainId},
                new KnowledgeRealmRowMapper());
        // The wrapped query still has one placeholder, which domainId fills.
        int count = jdbcTemplate.queryForObject(countSql, Integer.class, domainId);
        dataPackage.setRowCount(count);
        dataPackage.setDatas(listRealms);
        dataPackage.setLinesPerPage(linesPerPage);
        dataPackage.setPageNo(pageNo);
        return dataPackage;
    }

    public List<KnowledgeRealm> listRealms(String domainId) {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ").append(getFullTableName()).append(" WHERE DOMAIN_ID = ? ORDER BY ORDER_NO ASC");
        List<KnowledgeRealm> listRealms = jdbcTemplate.query(sql.toString(), new Object[]{domainId},
                new KnowledgeRealmRowMapper());
        return listRealms;
    }

    /**
     * Declared as an inner class, not static, because mapRow calls the instance method
     * setProperties.
     */
    public class KnowledgeRealmRowMapper implements RowMapper<KnowledgeRealm> {
        @Override
        public KnowledgeRealm mapRow(ResultSet rs, int rowNum)
                throws SQLException {
            KnowledgeRealm realm = new KnowledgeRealm();
            setProperties(realm, rs);
            return realm;
        }
    }

    private void setStmtProperties(PreparedStatement stmt,
                                   KnowledgeRealm realm) {
        try {
            stmt.setString(1, realm.getName());
            stmt.setInt(2, realm.getOrderNo());
            stmt.setString(3, realm.getDomainId());
            stmt.setString(4, realm.getId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads columns by name, so the column order of SELECT * does not matter. A NULL ORDER_NO
     * comes back as 0, because getInt returns 0 for SQL NULL.
     */
    private void setProperties(KnowledgeRealm realm, ResultSet rs) {

        try {
            realm.setName(rs.getString("NAME"));
            realm.setOrderNo(rs.getInt("ORDER_NO"));
            realm.setDomainId(rs.getString("DOMAIN_ID"));
            realm.setId(rs.getString("ID"));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
