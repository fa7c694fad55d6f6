/*
 * Checks who may download, preview or edit by probing the file endpoints as different users. The
 * cases cover a department disk, a personal disk, and team disks whose open rights are set when
 * the team is created. A last case calls OperationService directly, twice, and reads KMS_OPERATION
 * to confirm that the operation catalogue holds no duplicates.
 */
package com.almevio.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almevio.km.permission.operation.service.OperationService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 权限判断 (下载、预览、编辑接口背后): 超级管理员、本部门网盘、个人网盘、团队网盘; 操作目录
 */
class PrivilegeTest extends PermissionTestSupport {

    @Autowired
    private OperationService operationService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void superAdminOwnDepartmentAndOwnPersonalDiskAreAllowed() throws Exception {
        String deptDisk = departmentDisk("dept-rd");
        String deptFile = upload("u-wangwu", deptDisk, deptDisk);
        // Each of the three codes gives the same answer for a given user on the department file.
        for (String code : new String[] {"1", "2", "3"}) {
            assertTrue(allowed("u-zhangsan", code, deptFile));
            assertTrue(allowed("u-admin", code, deptFile));
            assertFalse(allowed("u-zhaoliu", code, deptFile));
        }

        String personal = personalDisk("u-wangwu");
        String ownFile = upload("u-wangwu", personal, personal);
        assertTrue(allowed("u-wangwu", "1", ownFile));
        assertTrue(allowed("u-admin", "1", ownFile));
        // A user who passes on the department disk is still refused on someone else's personal
        // disk, while u-admin passes.
        assertFalse(allowed("u-zhangsan", "1", ownFile));
    }

    @Test
    void teamDisksAllowCreatorMembersAndTheTeamsOpenRights() throws Exception {
        // This team opens preview at department level and nothing at company level. u-zhaoliu
        // joins as a member with type 2.
        String team = team("u-zhangsan", Collections.singletonList(member("u-zhaoliu", 2)), new String[] {"preview"},
                new String[0]);
        String file = upload("u-zhangsan", team, team);
        assertTrue(allowed("u-zhangsan", "1", file));
        assertTrue(allowed("u-zhaoliu", "1", file));
        assertTrue(allowed("u-wangwu", "2", file));   // creator's department may preview
        assertFalse(allowed("u-wangwu", "1", file));
        assertFalse(allowed("u-lisi", "2", file));

        // The second team reverses that: no department rights, but download opened to the whole
        // company.
        String openTeam = team("u-zhangsan", Collections.emptyList(), new String[0], new String[] {"download"});
        String openFile = upload("u-zhangsan", openTeam, openTeam);
        assertTrue(allowed("u-lisi", "1", openFile));  // whole company may download
        assertFalse(allowed("u-lisi", "2", openFile));
    }

    @Test
    void operationCatalogueIsSeededOnce() throws Exception {
        // Called twice, so the check below can show that the second run added nothing.
        operationService.initOperations();
        operationService.initOperations();
        assertEquals(4, operationService.findShareOperation().getCode());
        // Only codes that appear exactly once are listed, so any duplicated code would drop out of
        // the expected list 1, 2, 3, 4, 8.
        assertEquals(Arrays.asList(1, 2, 3, 4, 8), jdbcTemplate.queryForList(
                "SELECT CODE FROM KMS_OPERATION GROUP BY CODE HAVING COUNT(*) = 1 ORDER BY CODE", Integer.class));
    }
}
