/*
 * Covers team creation, update, search and deletion, stages with comments, and member listing, as
 * the fixed users u-zhangsan (creator), u-wangwu (type-1 member), u-zhaoliu (type-0 member),
 * u-lisi (outsider) and u-admin. Creating a team also creates a type-2 disk and a root folder that
 * both carry the team's id; the tests check these rows through JDBC. team() is static so that
 * SubscriptionTest builds the same body. Most checks read rowCount or data fields from call
 * responses; the 403 cases use exchange to see the status.
 */
package com.almevio.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almevio.KmsTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 团队、阶段、成员 (jobs 1-3 of issue 9)
 */
class TeamTest extends KmsTestBase {

    /**
     * Used to inspect KMS_DISK, KMS_FOLDER and KMS_MEMBER rows and to backdate a team's
     * CREATE_DATE.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /** u-zhangsan 建团队: 王五是团队管理员 (type 1), 赵六是普通成员 */
    static Map<String, Object> team(String name) {
        // Department permission is "preview" and company permission an empty list; membersOfATeam
        // removes both keys to build a team without them.
        Map<String, Object> team = new HashMap<>();
        team.put("name", name);
        team.put("deptPermission", Arrays.asList("preview"));
        team.put("compPermission", Arrays.asList());
        team.put("members", Arrays.asList(member("u-wangwu", "王五", 1), member("u-zhaoliu", "赵六", 0)));
        return team;
    }

    static Map<String, Object> member(String userId, String name, int type) {
        Map<String, Object> member = new HashMap<>();
        member.put("userId", userId);
        member.put("name", name);
        member.put("type", type);
        return member;
    }

    /**
     * Returns the total rowCount for page 1 of 10 lines; query is appended unencoded after the
     * paging parameters.
     */
    private int rowCount(String userId, String query) throws Exception {
        return call(HttpMethod.GET, userId, "/api/kms/teams?linesPerPage=10&pageNo=1&" + query, null)
                .at("/data/rowCount").asInt();
    }

    @Test
    void teamsAreCreatedChangedFoundAndDeleted() throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String name = "团队" + UUID.randomUUID().toString().substring(0, 8);
        JsonNode created = call(HttpMethod.POST, "u-zhangsan", "/api/kms/teams", team(name)).get("data");
        String id = created.get("id").asText();
        String serial = created.get("serialNumber").asText();
        // The serial must be today's yyyyMMdd followed by exactly three digits.
        assertTrue(serial.matches(today + "\\d{3}"), serial);
        // The disk shares the team id and has TYPE 2, and exactly one folder with no parent (the
        // root) sits on it.
        assertEquals(id, created.get("diskId").asText());
        assertEquals(2, jdbcTemplate.queryForObject("SELECT TYPE FROM KMS_DISK WHERE ID=?", Integer.class, id));
        assertEquals(1, jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM KMS_FOLDER WHERE DISK_ID=? AND FOLDER_ID IS NULL", Integer.class, id));
        String next = call(HttpMethod.GET, "u-admin", "/api/kms/teams/serialNumber", null).get("data").asText();
        // Compared as numbers: the next serial issued must exceed the one just assigned.
        assertTrue(Long.parseLong(next) > Long.parseLong(serial), next + " after " + serial);

        Map<String, Object> changed = team(name);
        changed.put("serialNumber", serial);
        changed.put("description", "改过");
        Map<String, Object> admin = member("u-wangwu", "王五", 1);
        admin.put("teamId", id);
        changed.put("members", Arrays.asList(admin));
        call(HttpMethod.PUT, "u-zhangsan", "/api/kms/teams/" + id, changed);
        JsonNode renamed = call(HttpMethod.PUT, "u-zhangsan", "/api/kms/teams/" + id + "/name?teamName=" + name + "新", null);
        assertEquals(name + "新", renamed.at("/data/name").asText());
        JsonNode one = call(HttpMethod.GET, "u-wangwu", "/api/kms/teams/" + id, null).get("data");
        assertEquals("改过", one.get("description").asText());
        assertEquals(1, one.get("members").size());
        assertEquals("张三", one.get("creator").asText());
        assertEquals(false, one.get("subscription").asBoolean());

        // isMyTeams counts the caller's teams: u-wangwu is still a member, u-zhaoliu was dropped
        // by the update.
        assertEquals(1, rowCount("u-wangwu", "isMyTeams=true&teamName=" + name));
        assertEquals(0, rowCount("u-zhaoliu", "isMyTeams=true&teamName=" + name));
        // The dept-rd filter together with the serial finds the team, while dept-mkt finds none.
        assertEquals(1, rowCount("u-admin", "isMyTeams=false&departmentId=dept-rd&serialNumber=" + serial + "&teamName=" + name));
        assertEquals(0, rowCount("u-admin", "isMyTeams=false&departmentId=dept-mkt&teamName=" + name));
        // The query must still succeed with errcode 0.
        assertEquals(0, call(HttpMethod.GET, "u-admin", "/api/kms/teams?isMyTeams=false&departmentId=dept-none&linesPerPage=10&pageNo=1",
                null).get("errcode").asInt()); // 没有用户的部门
        assertTrue(call(HttpMethod.GET, "u-wangwu", "/api/kms/myTeams", null).get("data").findValuesAsText("id").contains(id));
        JsonNode modules = call(HttpMethod.GET, "u-wangwu", "/api/kms/realmAndTeam", null);
        // Both the realm and team flags must be true for u-wangwu.
        assertTrue(modules.get("realm").asBoolean() && modules.get("team").asBoolean());
        // An empty linesPerPage gives the same errmsg as the empty pageNo case in
        // KnowledgeMapTest.
        assertEquals("每页显示的条数为空或者现在页数为空",
                call(HttpMethod.GET, "u-admin", "/api/kms/teams?isMyTeams=false&linesPerPage=&pageNo=1", null).get("errmsg").asText());

        // Outsider u-lisi gets 403, while type-1 member u-wangwu may delete; deletion also removes
        // the disk and member rows.
        assertEquals(403, exchange(HttpMethod.DELETE, "u-lisi", "/api/kms/teams", new String[] { id }).getStatusCodeValue());
        assertEquals(200, exchange(HttpMethod.DELETE, "u-wangwu", "/api/kms/teams", new String[] { id }).getStatusCodeValue());
        assertEquals(404, exchange(HttpMethod.GET, "u-zhangsan", "/api/kms/teams/" + id, null).getStatusCodeValue());
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM KMS_DISK WHERE ID=?", Integer.class, id));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM KMS_MEMBER WHERE TEAM_ID=?", Integer.class, id));
    }

    @Test
    void stagesAreFoldersOfTheTeamWithComments() throws Exception {
        String id = call(HttpMethod.POST, "u-zhangsan", "/api/kms/teams", team("阶段团队" + UUID.randomUUID()))
                .at("/data/id").asText();
        Map<String, Object> stage = new HashMap<>();
        stage.put("teamId", id);
        stage.put("name", "立项");
        JsonNode first = call(HttpMethod.POST, "u-zhangsan", "/api/kms/stages", stage).get("data");
        // A stage created without orderNo gets 999, and its folder's parent FOLDER_ID is the team
        // id, i.e. the team's root folder.
        assertEquals(999, first.get("orderNo").asInt());
        assertEquals(id, jdbcTemplate.queryForObject("SELECT FOLDER_ID FROM KMS_FOLDER WHERE ID=?", String.class,
                first.get("folderId").asText()));
        // The second stage is given orderNo 1, which sorts it before the first one's 999.
        stage.put("name", "结项");
        stage.put("orderNo", 1);
        String second = call(HttpMethod.POST, "u-zhangsan", "/api/kms/stages", stage).at("/data/id").asText();
        String stageId = first.get("id").asText();
        assertEquals(Arrays.asList("结项", "立项"), names(id));

        Map<String, Object> comment = new HashMap<>();
        // An empty comment is refused with 400.
        comment.put("content", "");
        assertEquals(400, exchange(HttpMethod.POST, "u-zhaoliu", "/api/kms/stages/" + stageId + "/comments", comment)
                .getStatusCodeValue());
        comment.put("content", "赵六的意见");
        call(HttpMethod.POST, "u-zhaoliu", "/api/kms/stages/" + stageId + "/comments", comment);
        JsonNode comments = call(HttpMethod.GET, "u-lisi", "/api/kms/stages/" + stageId, null).at("/data/commentList");
        // creator holds the member's display name, not the user id.
        assertEquals("赵六", comments.get(0).get("creator").asText());
        String commentUrl = "/api/kms/stages/" + stageId + "/comments/" + comments.get(0).get("id").asText();
        // u-lisi may not delete the comment, while u-wangwu may.
        assertEquals(403, exchange(HttpMethod.DELETE, "u-lisi", commentUrl, null).getStatusCodeValue());
        call(HttpMethod.DELETE, "u-wangwu", commentUrl, null);
        assertEquals(0, call(HttpMethod.GET, "u-lisi", "/api/kms/stages/" + stageId, null).at("/data/commentList").size());

        // Giving the first stage orderNo 0 moves it ahead of the stage with orderNo 1.
        Map<String, Object> change = new HashMap<>();
        change.put("id", stageId);
        change.put("name", "立项改");
        change.put("orderNo", 0);
        assertEquals(403, exchange(HttpMethod.PUT, "u-lisi", "/api/kms/stages", change).getStatusCodeValue());
        call(HttpMethod.PUT, "u-zhangsan", "/api/kms/stages", change);
        assertEquals(Arrays.asList("立项改", "结项"), names(id));

        assertEquals(403, exchange(HttpMethod.DELETE, "u-lisi", "/api/kms/stages", new String[] { second }).getStatusCodeValue());
        // u-admin deletes both stages, after which only the root folder (FOLDER_ID null) is left
        // on the team disk.
        call(HttpMethod.DELETE, "u-admin", "/api/kms/stages", new String[] { second, stageId });
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM KMS_FOLDER WHERE DISK_ID=? AND FOLDER_ID IS NOT NULL",
                Integer.class, id));
    }

    /**
     * Stage names in the order the endpoint returns them, read as member u-zhaoliu.
     */
    private List<String> names(String teamId) throws Exception {
        return call(HttpMethod.GET, "u-zhaoliu", "/api/kms/teams/" + teamId + "/stages", null).get("data")
                .findValuesAsText("name");
    }

    /** 东八区: 结束日刚过零点, 结束日当天建的团队仍在结果中 */
    @Test
    void theEndDayCountsInTheServerZone() throws Exception {
        String name = "时区团队" + UUID.randomUUID();
        String id = call(HttpMethod.POST, "u-zhangsan", "/api/kms/teams", team(name)).at("/data/id").asText();
        // SimpleDateFormat parses in the JVM's default zone, so the stored time and both bounds
        // share one zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Creation is set to 08:00 on the day after beginTime, and endTime is 00:30 of that same
        // day, so the team is counted only if the end bound covers the whole end day.
        jdbcTemplate.update("UPDATE KMS_TEAM SET CREATE_DATE=? WHERE ID=?",
                new Timestamp(format.parse("2020-01-02 08:00").getTime()), id);
        assertEquals(1, rowCount("u-zhangsan", "isMyTeams=true&teamName=" + name + "&beginTime="
                + format.parse("2020-01-01 00:00").getTime() + "&endTime=" + format.parse("2020-01-02 00:30").getTime()));
    }

    @Test
    void membersOfATeam() throws Exception {
        Map<String, Object> team = team("成员团队" + UUID.randomUUID());
        // Both permission keys are left out of the request.
        team.remove("deptPermission"); // 没有设权限的团队
        team.remove("compPermission");
        String id = call(HttpMethod.POST, "u-zhangsan", "/api/kms/teams", team).at("/data/id").asText();
        JsonNode members = call(HttpMethod.GET, "u-lisi", "/api/kms/teams/" + id + "/members", null).get("data");
        assertEquals(2, members.size());
        for (JsonNode member : members) {
            assertEquals(id, member.get("teamId").asText());
            // Only u-wangwu, added with type 1, may come back as type 1; u-zhaoliu must be 0.
            assertEquals("u-wangwu".equals(member.get("userId").asText()) ? 1 : 0, member.get("type").asInt());
        }
        // JsonNode.get returns null only when the field is missing, so an unknown team must yield
        // an answer without a data field.
        assertEquals(null, call(HttpMethod.GET, "u-lisi", "/api/kms/teams/no-such-team/members", null).get("data"));
    }
}
