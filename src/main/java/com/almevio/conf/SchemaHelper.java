/*
 * Creates any missing KMS_* tables and indexes over one borrowed JDBC connection, which is closed
 * when init returns or fails.
 */
package com.almevio.conf;

import com.almevio.km.common.schema.dao.PostgreSQLSchemaDAO;

import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 建表: 创建缺少的 KMS_* 表、列和索引
 */
@Component
public class SchemaHelper {

    @Autowired
    private DataSource dataSource;

    public void init() throws Exception {
        try (Connection conn = dataSource.getConnection()) {
            PostgreSQLSchemaDAO schemaDAO = new PostgreSQLSchemaDAO(conn);
            // Tables are created first so the index step has tables to attach its indexes to.
            schemaDAO.initTables();
            schemaDAO.initIndex();
        }
    }
}
