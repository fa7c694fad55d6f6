package com.almevio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 启动: 表已建好, 安全过滤器已注册
 */
class StartupTest extends KmsTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void startMakesTablesAndGuardsTheApi() {
        assertEquals(29, jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = current_schema() AND table_name LIKE 'kms\\_%'",
                Integer.class));
        assertEquals("boolean", jdbcTemplate.queryForObject(
                "SELECT data_type FROM information_schema.columns WHERE table_name = 'kms_file_history' AND column_name = 'tmp'",
                String.class));
        assertEquals(401, rest.getForEntity("/api/kms/categorys", String.class).getStatusCodeValue());
        assertEquals(401, rest.getForEntity("/api/kms/files/x/knowledgemap", String.class).getStatusCodeValue());
    }
}
