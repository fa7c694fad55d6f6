/*
 * Creates grants on files and folders through the authorization endpoints and checks their effect
 * with allowed, which probes the download, preview and edit endpoints as the target user. Each
 * test starts from an empty team disk made by u-admin, so no other user passes without a grant,
 * and any access seen comes from the grant under test. Rows in KMS_PRIVILEGE keyed by AUTH_ID are
 * counted directly to confirm that an update rebuilds a grant's derived rows and a delete removes
 * them.
 */
package com.almevio.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 授权: 列出、新建、修改、删除对文件和目录的授权; 授权经文件接口生效
 */
class AuthorizationTest extends PermissionTestSupport {

    /**
     * Operation codes are sent as strings: 1 is download and 2 is preview, the same codes allowed
     * accepts.
     */
    private static final String[] DOWNLOAD = {"1"};
    private static final String[] PREVIEW = {"2"};

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /** 空团队 (u-admin 建, 无成员, 无公开权限) 的网盘: 只有授权决定谁能用 */
    private String emptyTeamDisk() throws Exception {
        // The team has no members and empty department and company permission arrays.
        return team("u-admin", Collections.emptyList(), new String[0], new String[0]);
    }

    /**
     * Creates the grant as u-admin and returns the new id from data.id.
     */
    private String create(String resourceId, Map<String, Object> grant) throws Exception {
        return call(HttpMethod.POST, "u-admin", "/api/kms/resources/" + resourceId + "/authorizations", grant)
                .at("/data/id").asText();
    }

    private JsonNode list(String resourceId, int linesPerPage) throws Exception {
        // linesPerPage lets a test force a one-row page to see which grant sorts first.
        return call(HttpMethod.GET, "u-admin", "/api/kms/resources/" + resourceId + "/authorizations?pageNo=1&linesPerPage="
                + linesPerPage, null).get("data");
    }

    /**
     * Counts the privilege rows derived from one grant, read straight from the table.
     */
    private int privilegeRows(String authorizationId) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM KMS_PRIVILEGE WHERE AUTH_ID = ?", Integer.class,
                authorizationId);
    }

    @Test
    void grantsOfAResourceAreListedNewestFirst() throws Exception {
        String disk = emptyTeamDisk();
        String file = upload("u-admin", disk, disk);
        // resourceType and scope follow the same pairing throughout these tests: resourceType 1
        // with a file and 2 with a folder or disk, scope 1 with a user id and 2 with a department
        // id.
        create(file, grant(file, 1, 1, new String[] {"u-lisi"}, DOWNLOAD, null, null));
        String newest = create(file, grant(file, 1, 2, new String[] {"dept-mkt"}, PREVIEW, null, null));
        // With one row per page and two grants, the single row shown must be the newer one.
        JsonNode page = list(file, 1);
        assertEquals(2, page.get("rowCount").asInt());
        assertEquals(1, page.get("datas").size());
        JsonNode shown = page.at("/datas/0");
        assertEquals(newest, shown.get("id").asText());
        assertEquals("dept-mkt", shown.at("/targetId/0").asText());
        assertEquals("2", shown.at("/operations/0").asText());
        // creator holds u-admin's display name, not the user id.
        assertEquals("王管理", shown.get("creator").asText());
    }

    @Test
    void aGrantOnAFolderReachesTheFilesUnderIt() throws Exception {
        String disk = emptyTeamDisk();
        String folder = folder("u-admin", disk, disk);
        String file = upload("u-admin", disk, folder);
        // This is checked before granting, so the later true result can only come from the folder
        // grant.
        assertFalse(allowed("u-lisi", "1", file));
        create(folder, grant(folder, 2, 1, new String[] {"u-lisi"}, DOWNLOAD, null, null));
        assertTrue(allowed("u-lisi", "1", file));
        // The grant covers download only, so preview stays denied, and a user not named in the
        // grant gets nothing.
        assertFalse(allowed("u-lisi", "2", file));
        assertFalse(allowed("u-zhaoliu", "1", file));
    }

    @Test
    void temporaryDepartmentGrantsCountOnlyWithinTheirDaysAndReachFromTheDiskRoot() throws Exception {
        String disk = emptyTeamDisk();
        // The file sits two folders below the root, so the grant on the disk has to reach through
        // nested folders.
        String file = upload("u-admin", disk, folder("u-admin", disk, folder("u-admin", disk, disk)));
        LocalDate today = LocalDate.now();
        // Dates are yyyy-MM-dd strings from LocalDate.toString. The marketing grant runs from
        // yesterday to tomorrow, while the research grant ended five days ago.
        create(disk, grant(disk, 2, 2, new String[] {"dept-mkt"}, PREVIEW, today.minusDays(1).toString(),
                today.plusDays(1).toString()));
        create(disk, grant(disk, 2, 2, new String[] {"dept-rd"}, PREVIEW, today.minusDays(10).toString(),
                today.minusDays(5).toString()));
        assertTrue(allowed("u-zhaoliu", "2", file));
        assertFalse(allowed("u-zhaoliu", "1", file));
        // u-wangwu's only path to the file is the expired research grant, so preview is refused.
        assertFalse(allowed("u-wangwu", "2", file));
    }

    @Test
    void updatingAGrantRebuildsItsPrivilege() throws Exception {
        String disk = emptyTeamDisk();
        String file = upload("u-admin", disk, disk);
        Map<String, Object> grant = grant(file, 1, 1, new String[] {"u-lisi"}, DOWNLOAD, null, null);
        String id = create(file, grant);
        // The PUT reuses the same body, now carrying the grant's id and preview in place of
        // download.
        grant.put("id", id);
        grant.put("operations", PREVIEW);
        JsonNode updated = call(HttpMethod.PUT, "u-admin", "/api/kms/resources/" + file + "/authorizations/" + id, grant);
        assertEquals("2", updated.at("/data/operations/0").asText());
        assertFalse(allowed("u-lisi", "1", file));
        assertTrue(allowed("u-lisi", "2", file));
        // A single privilege row remains, so the old download row was replaced, not kept next to
        // the new one.
        assertEquals(1, privilegeRows(id));
    }

    @Test
    void deletedGrantsNoLongerCount() throws Exception {
        String disk = emptyTeamDisk();
        String file = upload("u-admin", disk, disk);
        String id = create(file, grant(file, 1, 1, new String[] {"u-lisi"}, DOWNLOAD, null, null));
        assertTrue(allowed("u-lisi", "1", file));
        // The delete endpoint takes an array of grant ids and returns true in data.
        assertTrue(call(HttpMethod.DELETE, "u-admin", "/api/kms/authorizations", new String[] {id}).get("data").asBoolean());
        assertEquals(0, list(file, 10).get("rowCount").asInt());
        assertFalse(allowed("u-lisi", "1", file));
        // The grant's privilege rows disappear along with it, not just its listing.
        assertEquals(0, privilegeRows(id));
    }
}
