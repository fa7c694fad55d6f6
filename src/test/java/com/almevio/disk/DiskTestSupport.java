/*
 * Shared setup steps for the disk, folder and tag tests. Each helper drives the running service
 * over HTTP as the admin user. Where the answer lacks what a test needs, it reads the KMS tables
 * through the injected JdbcTemplate. customDisk and departmentDisk yield a disk id that doubles as
 * the disk's root folder id, which folder and emptyFile then take as their parent, so a disk must
 * exist before its folders, and a folder before its files.
 */
package com.almevio.disk;

import cn.myapps.common.util.PropertyUtil;

import com.almevio.KmsTestBase;
import com.almevio.km.common.utils.FileUtil;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 网盘、目录、标签测试的共用步骤 (issue 5)
 */
abstract class DiskTestSupport extends KmsTestBase {

    /**
     * Injected by Spring; departmentDisk and count read rows straight from the database with it
     * instead of going through the API.
     */
    @Autowired
    protected JdbcTemplate jdbc;

    protected static String unique(String prefix) {
        // Appends the first eight characters of a random UUID, which are all hex digits, with no
        // separator, e.g. "树3f9a0c12", so names made on repeated runs do not collide.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** 新建自定义网盘 (type 9), 返回 id (= 根目录 id) */
    protected String customDisk(String name) throws Exception {
        Map<String, Object> disk = new HashMap<>();
        disk.put("name", name);
        disk.put("orderNo", 1);
        return call(HttpMethod.POST, "u-admin", "/api/kms/new/disk", disk).at("/data/id").asText();
    }

    /** 部门网盘 (没有时新建), 返回 id */
    protected String departmentDisk(String deptId) throws Exception {
        // The POST is sent only for its side effect of making the department disk if it is
        // missing. The id is then looked up by owner and type 1, and queryForObject throws unless
        // exactly one row matches.
        call(HttpMethod.POST, "u-admin", "/api/kms/disks/departments", new String[] {deptId});
        return jdbc.queryForObject("SELECT ID FROM KMS_DISK WHERE OWNER_ID = ? AND TYPE = 1", String.class, deptId);
    }

    /** 在 parentId 下新建目录, 返回新目录 */
    protected JsonNode folder(String diskId, String parentId, String name) throws Exception {
        Map<String, Object> folder = new HashMap<>();
        folder.put("name", name);
        folder.put("folderId", parentId);
        return call(HttpMethod.POST, "u-admin", "/api/kms/disks/" + diskId + "/folders", folder).get("data");
    }

    /** 在目录中新建空文件 (文件部分的接口), 返回文件 id */
    protected String emptyFile(String diskId, String folderId) throws Exception {
        return call(HttpMethod.POST, "u-admin", "/api/kms/disks/" + diskId + "/folders/" + folderId, null)
                .at("/data/id").asText();
    }

    /** 网盘在数据根目录下的文件夹 */
    protected static File diskDirectory(String diskId) {
        // Joins the data root and the upload folder constant as one string, then takes the disk id
        // as the last path segment.
        return new File(PropertyUtil.getPath() + FileUtil.UPLOAD_FOLDER_PATH, diskId);
    }

    protected int count(String sql, Object... args) {
        // The Integer result is unboxed to int, so a query whose single value is SQL NULL throws a
        // NullPointerException here.
        return jdbc.queryForObject(sql, Integer.class, args);
    }
}
