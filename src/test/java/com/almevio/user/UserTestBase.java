/*
 * Base for the user tests that need their own users. tempUser inserts a T_USER row in domain
 * dom-almevio and records its id. After each test, removeTempUsers deletes those rows together
 * with the KMS_FOLDER and KMS_DISK rows keyed by the same id.
 */
package com.almevio.user;

import com.almevio.KmsTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 用户相关测试的基类: 临时用户写入 obpm-runtime 替身的 T_USER (域 dom-almevio), 测试后连同其个人网盘删除,
 * 以免改动其他测试共用的种子用户。
 */
abstract class UserTestBase extends KmsTestBase {

    @Autowired
    protected JdbcTemplate jdbc;

    /**
     * One list per test instance; JUnit Jupiter creates a new instance for each test method by
     * default, so the list is never cleared.
     */
    private final List<String> tempUsers = new ArrayList<>();

    protected static String unique() {
        // First 8 characters of a random UUID, used to keep names, ids and department ids apart
        // between runs.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * 临时用户, 账号与 id 相同; password 为明文 (替身按明文比较非散列的密码), 可为 null
     */
    protected String tempUser(String name, String departmentId, String roleIds, String password) {
        String id = "u-t" + unique();
        // STATUS 1, PERMISSION_TYPE public and ORDER_NO 1000 are fixed. Being public matters
        // because ContactPickerTest shows private users are left out of the picker.
        jdbc.update("INSERT INTO T_USER (ID, NAME, LOGINNO, PASSWORD, DOMAINID, DEFAULT_DEPARTMENT, ROLE_IDS, STATUS,"
                + " PERMISSION_TYPE, ORDER_NO) VALUES (?, ?, ?, ?, 'dom-almevio', ?, ?, 1, 'public', 1000)",
                id, name, id, password, departmentId, roleIds);
        tempUsers.add(id);
        return id;
    }

    @AfterEach
    void removeTempUsers() {
        for (String id : tempUsers) {
            jdbc.update("DELETE FROM T_USER WHERE ID = ?", id);
            // Folders are deleted by DISK_ID before the disk row. A user who never got a disk
            // simply deletes no rows here.
            jdbc.update("DELETE FROM KMS_FOLDER WHERE DISK_ID = ?", id);
            jdbc.update("DELETE FROM KMS_DISK WHERE ID = ?", id);
        }
    }
}
