/*
 * Shared steps for the permission tests. They create or find disks, folders and teams, upload a
 * text file, build grant bodies, and turn a permission question into an HTTP status. The returned
 * ids chain together: a disk id is also its root folder id and a team id is its disk id, so tests
 * pass the same value as both disk and parent. Every request goes out as the named user through
 * the call, exchange and cookie helpers of KmsTestBase.
 */
package com.almevio.permission;

import com.almevio.KmsTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 权限测试的共用步骤: 网盘、目录、团队、上传, 以及文件接口上的权限判断 (下载/预览/编辑)
 */
abstract class PermissionTestSupport extends KmsTestBase {

    protected static String unique(String prefix) {
        // Appends 8 hex characters of a random UUID, e.g. folder-1a2b3c4d.
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** 部门网盘 (没有时新建); 其 id 即根目录 id */
    protected String departmentDisk(String deptId) throws Exception {
        // Creation is requested first and its result is ignored. The disk is then found by ownerId
        // in a single listing page of up to 1000 department disks.
        call(HttpMethod.POST, "u-admin", "/api/kms/disks/departments", new String[] {deptId});
        for (JsonNode disk : call(HttpMethod.GET, "u-admin", "/api/kms/disks/departments?linesPerPage=1000&pageNo=1", null)
                .at("/data/datas")) {
            if (deptId.equals(disk.path("ownerId").asText())) {
                return disk.get("id").asText();
            }
        }
        // Reached when no disk in that page belongs to the department.
        throw new IllegalStateException("no disk of " + deptId);
    }

    /** 个人网盘 (首次读取个人信息时建立); 其 id 即用户 id */
    protected String personalDisk(String userId) throws Exception {
        // The call is made only for its side effect of creating the disk; the response is
        // discarded.
        call(HttpMethod.GET, userId, "/api/kms/users/myprofile", null);
        return userId;
    }

    /** 团队 (creatorId 建), 返回团队 id = 网盘 id = 根目录 id */
    protected String team(String creatorId, List<Map<String, Object>> members, String[] deptPermission,
                          String[] compPermission) throws Exception {
        Map<String, Object> team = new HashMap<>();
        // Each team gets a unique name, so repeated runs do not collide.
        team.put("name", unique("iss8-team"));
        team.put("members", members);
        team.put("deptPermission", deptPermission);
        team.put("compPermission", compPermission);
        return call(HttpMethod.POST, creatorId, "/api/kms/teams", team).at("/data/id").asText();
    }

    protected static Map<String, Object> member(String userId, int type) {
        Map<String, Object> member = new HashMap<>();
        member.put("userId", userId);
        // The name field is filled with the user id itself.
        member.put("name", userId);
        member.put("type", type);
        return member;
    }

    protected String folder(String userId, String diskId, String parentId) throws Exception {
        Map<String, Object> folder = new HashMap<>();
        // folderId is the parent, and for a top-level folder it is the disk id.
        folder.put("folderId", parentId);
        folder.put("name", unique("folder"));
        return call(HttpMethod.POST, userId, "/api/kms/disks/" + diskId + "/folders", folder).at("/data/id").asText();
    }

    /** 上传一个文本文件, 返回文件 id */
    protected String upload(String userId, String diskId, String folderId) throws Exception {
        // The content is "text of " followed by the name, encoded in UTF-8.
        String name = unique("doc") + ".txt";
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie(userId));
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Overriding getFilename gives the part a file name, which a plain ByteArrayResource
        // lacks.
        form.add("files", new ByteArrayResource(("text of " + name).getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        form.add("folderId", folderId);
        form.add("diskId", diskId);
        String answer = rest.exchange("/api/kms/upload", HttpMethod.POST, new HttpEntity<>(form, headers), String.class)
                .getBody();
        return JSON.readTree(answer).at("/data/0/fileId").asText();
    }

    /** 该用户能否对文件做 code 的操作 (1 下载, 2 预览, 3 编辑), 经文件接口判断 */
    protected boolean allowed(String userId, String code, String fileId) {
        // Code 1 maps to the batch download check with an empty folderIds list, code 2 to the
        // preview check, and any other code to the edit check.
        String url = "1".equals(code) ? "/api/kms/downloadAble?folderIds=&fileIds=" + fileId
                : "2".equals(code) ? "/api/kms/previewAble/files/" + fileId
                : "/api/kms/editAble/files/" + fileId;
        // Only status 200 counts; any other status reads as not allowed.
        return exchange(HttpMethod.GET, userId, url, null).getStatusCodeValue() == 200;
    }

    /** 授权 (授权接口) 的请求体 */
    protected static Map<String, Object> grant(String resourceId, int resourceType, int scope, String[] targetIds,
                                               String[] operations, String startDate, String endDate) {
        Map<String, Object> grant = new HashMap<>();
        grant.put("resourceId", resourceId);
        grant.put("resourceType", resourceType);
        grant.put("scope", scope);
        grant.put("targetId", targetIds);
        // targetName repeats the ids joined with commas, e.g. u-lisi or dept-mkt.
        grant.put("targetName", String.join(",", targetIds));
        grant.put("operations", operations);
        // Without a start date the grant is sent with timeLimitType 1. With one, it is sent with
        // timeLimitType 2 and both dates.
        grant.put("timeLimitType", startDate == null ? "1" : "2");
        grant.put("startDate", startDate);
        grant.put("endDate", endDate);
        return grant;
    }

    protected static boolean contains(JsonNode datas, String id) {
        // Scans the JSON array in order. An item with no id field reads as an empty string and
        // never matches a non-empty id.
        for (JsonNode item : datas) {
            if (id.equals(item.path("id").asText())) {
                return true;
            }
        }
        return false;
    }
}
