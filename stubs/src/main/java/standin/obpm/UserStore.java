/*
 * Part of the stand-in for the myapps platform server "obpm-runtime" (see ObpmRuntimeServer): its users, kept, as the platform
 * kept them, in the table T_USER of the KMS database (KMS joins KMS_FILE.CREATOR_ID = T_USER.ID for its contributor count).
 * Plain JDBC, unquoted upper-case names. The table (and any of its columns) is made when missing and seeded when empty.
 * ROLE_IDS holds the user's role ids separated by commas; PASSWORD holds a PBKDF2 hash.
 */
package standin.obpm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

class UserStore {

    /** 列及其类型 (ID 在建表时给出) */
    private static final String[][] COLUMNS = {
            {"NAME", "VARCHAR(200)"},
            {"NAME_LETTER", "VARCHAR(100)"},
            {"LOGINNO", "VARCHAR(100)"},
            {"PASSWORD", "VARCHAR(400)"},
            {"DOMAINID", "VARCHAR(100)"},
            {"DEFAULT_DEPARTMENT", "VARCHAR(100)"},
            {"ROLE_IDS", "VARCHAR(2000)"},
            {"EMAIL", "VARCHAR(200)"},
            {"EMAIL_PUBLIC", "BOOLEAN"},
            {"TELEPHONE", "VARCHAR(100)"},
            {"TELEPHONE_PUBLIC", "BOOLEAN"},
            {"TELEPHONE2", "VARCHAR(100)"},
            {"TELEPHONE_PUBLIC2", "BOOLEAN"},
            {"PERMISSION_TYPE", "VARCHAR(20)"},
            {"STATUS", "INTEGER"},
            {"AVATAR", "VARCHAR(1000)"},
            {"CALENDAR_TYPE", "VARCHAR(100)"},
            {"FAVORITE_CONTACTS", "TEXT"},
            {"ORDER_NO", "INTEGER"},
    };

    private static final String SELECT = "SELECT ID, NAME, NAME_LETTER, LOGINNO, DOMAINID, DEFAULT_DEPARTMENT, ROLE_IDS, EMAIL,"
            + " EMAIL_PUBLIC, TELEPHONE, TELEPHONE_PUBLIC, TELEPHONE2, TELEPHONE_PUBLIC2, PERMISSION_TYPE, STATUS, AVATAR,"
            + " CALENDAR_TYPE, FAVORITE_CONTACTS FROM T_USER";

    /** /usersetups/detail 可改的属性 (JSON 名) 与列 */
    static final Map<String, String> EDITABLE = new LinkedHashMap<>();

    static {
        EDITABLE.put("name", "NAME");
        EDITABLE.put("nameLetter", "NAME_LETTER");
        EDITABLE.put("email", "EMAIL");
        EDITABLE.put("emailPublic", "EMAIL_PUBLIC");
        EDITABLE.put("telephone", "TELEPHONE");
        EDITABLE.put("telephonePublic", "TELEPHONE_PUBLIC");
        EDITABLE.put("telephone2", "TELEPHONE2");
        EDITABLE.put("telephonePublic2", "TELEPHONE_PUBLIC2");
        EDITABLE.put("permissionType", "PERMISSION_TYPE");
        EDITABLE.put("avatar", "AVATAR");
        EDITABLE.put("calendarType", "CALENDAR_TYPE");
        EDITABLE.put("favoriteContacts", "FAVORITE_CONTACTS");
    }

    private static final int PBKDF2_ITERATIONS = 10000;

    /** T_USER 的一行 */
    static final class UserRecord {
        String id;
        String name;
        String nameLetter;
        String loginno;
        String domainid;
        String defaultDepartment;
        List<String> roleIds = new ArrayList<>();
        String email;
        boolean emailPublic;
        String telephone;
        boolean telephonePublic;
        String telephone2;
        boolean telephonePublic2;
        String permissionType;
        int status;
        String avatar;
        String calendarType;
        String favoriteContacts;
    }

    /** 用户查询条件; null 表示不限 */
    static final class Filter {
        String domainId;
        String departmentId;
        String loginno;
        String name;
        String roleId;
    }

    /** 一页用户与总数 */
    static final class Page {
        final int rowCount;
        final List<UserRecord> users;

        Page(int rowCount, List<UserRecord> users) {
            this.rowCount = rowCount;
            this.users = users;
        }
    }

    private final String url;
    private final String username;
    private final String password;

    UserStore(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(url, username, password);
    }

    /**
     * 建表 (缺少时)、补列 (缺少时); 表为空时写入种子用户
     */
    void init(List<ObpmSeed.SeedUser> seedUsers) throws SQLException {
        try (Connection conn = connect()) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("CREATE TABLE IF NOT EXISTS T_USER (ID VARCHAR(100) NOT NULL PRIMARY KEY)");
                for (String[] column : COLUMNS) {
                    stmt.execute("ALTER TABLE T_USER ADD COLUMN IF NOT EXISTS " + column[0] + " " + column[1]);
                }
            }
            int count;
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM T_USER")) {
                rs.next();
                count = rs.getInt(1);
            }
            if (count > 0) {
                return;
            }
            conn.setAutoCommit(false);
            try {
                insert(conn, seedUsers);
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * 种子用户恢复为种子文件中的样子 (角色、密码、资料); 其他用户不动
     */
    void reseed(List<ObpmSeed.SeedUser> seedUsers) throws SQLException {
        try (Connection conn = connect()) {
            conn.setAutoCommit(false);
            try {
                try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM T_USER WHERE ID = ?")) {
                    for (ObpmSeed.SeedUser user : seedUsers) {
                        stmt.setString(1, user.id);
                        stmt.addBatch();
                    }
                    stmt.executeBatch();
                }
                insert(conn, seedUsers);
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        }
    }

    private static void insert(Connection conn, List<ObpmSeed.SeedUser> seedUsers) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO T_USER (ID, NAME, NAME_LETTER, LOGINNO, PASSWORD,"
                + " DOMAINID, DEFAULT_DEPARTMENT, ROLE_IDS, EMAIL, EMAIL_PUBLIC, TELEPHONE, TELEPHONE_PUBLIC, TELEPHONE2,"
                + " TELEPHONE_PUBLIC2, PERMISSION_TYPE, STATUS, AVATAR, CALENDAR_TYPE, FAVORITE_CONTACTS, ORDER_NO)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            int orderNo = 0;
            for (ObpmSeed.SeedUser user : seedUsers) {
                int i = 1;
                stmt.setString(i++, user.id);
                stmt.setString(i++, user.name);
                stmt.setString(i++, user.nameLetter);
                stmt.setString(i++, user.loginno);
                stmt.setString(i++, user.password == null ? null : hash(user.password));
                stmt.setString(i++, user.domainid);
                stmt.setString(i++, user.defaultDepartment);
                stmt.setString(i++, String.join(",", user.roleIds));
                stmt.setString(i++, user.email);
                stmt.setBoolean(i++, user.emailPublic);
                stmt.setString(i++, user.telephone);
                stmt.setBoolean(i++, user.telephonePublic);
                stmt.setString(i++, user.telephone2);
                stmt.setBoolean(i++, user.telephonePublic2);
                stmt.setString(i++, user.permissionType);
                stmt.setInt(i++, user.status);
                stmt.setString(i++, user.avatar);
                stmt.setString(i++, user.calendarType);
                stmt.setString(i++, user.favoriteContacts);
                stmt.setInt(i, orderNo++);
                stmt.addBatch();
            }
            stmt.executeBatch();
        }
    }

    UserRecord find(String id) throws SQLException {
        if (id == null) {
            return null;
        }
        try (Connection conn = connect(); PreparedStatement stmt = conn.prepareStatement(SELECT + " WHERE ID = ?")) {
            stmt.setString(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? row(rs) : null;
            }
        }
    }

    /**
     * 按条件查询一页用户; pageNo 从 1 起, lines 为每页行数
     */
    Page query(Filter filter, int pageNo, int lines) throws SQLException {
        StringBuilder where = new StringBuilder(" WHERE DOMAINID = ?");
        List<String> args = new ArrayList<>();
        args.add(filter.domainId);
        if (filter.departmentId != null) {
            where.append(" AND DEFAULT_DEPARTMENT = ?");
            args.add(filter.departmentId);
        }
        if (filter.loginno != null) {
            where.append(" AND LOWER(LOGINNO) LIKE ? ESCAPE '\\'");
            args.add("%" + likeEscape(filter.loginno.toLowerCase()) + "%");
        }
        if (filter.name != null) {
            where.append(" AND LOWER(NAME) LIKE ? ESCAPE '\\'");
            args.add("%" + likeEscape(filter.name.toLowerCase()) + "%");
        }
        if (filter.roleId != null) {
            where.append(" AND (',' || COALESCE(ROLE_IDS, '') || ',') LIKE ? ESCAPE '\\'");
            args.add("%," + likeEscape(filter.roleId) + ",%");
        }
        try (Connection conn = connect()) {
            int rowCount;
            try (PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM T_USER" + where)) {
                set(stmt, args);
                try (ResultSet rs = stmt.executeQuery()) {
                    rs.next();
                    rowCount = rs.getInt(1);
                }
            }
            List<UserRecord> users = new ArrayList<>();
            try (PreparedStatement stmt = conn.prepareStatement(SELECT + where
                    + " ORDER BY ORDER_NO, LOGINNO, ID LIMIT ? OFFSET ?")) {
                int next = set(stmt, args);
                stmt.setLong(next++, lines);
                stmt.setLong(next, (long) (pageNo - 1) * lines);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        users.add(row(rs));
                    }
                }
            }
            return new Page(rowCount, users);
        }
    }

    /**
     * 这些用户的 KM 角色改为 roleIds (其他角色 id 保留); 未知用户时抛 IllegalArgumentException, 不改任何人
     */
    void setRoles(Collection<String> userIds, Collection<String> roleIds, Set<String> kmRoleIds) throws SQLException {
        try (Connection conn = connect()) {
            conn.setAutoCommit(false);
            try {
                for (String userId : userIds) {
                    List<String> current;
                    try (PreparedStatement stmt = conn.prepareStatement("SELECT ROLE_IDS FROM T_USER WHERE ID = ? FOR UPDATE")) {
                        stmt.setString(1, userId);
                        try (ResultSet rs = stmt.executeQuery()) {
                            if (!rs.next()) {
                                throw new IllegalArgumentException("用户不存在: " + userId);
                            }
                            current = split(rs.getString(1));
                        }
                    }
                    Set<String> roles = new LinkedHashSet<>();
                    for (String roleId : current) {
                        if (!kmRoleIds.contains(roleId)) {
                            roles.add(roleId);
                        }
                    }
                    roles.addAll(roleIds);
                    try (PreparedStatement stmt = conn.prepareStatement("UPDATE T_USER SET ROLE_IDS = ? WHERE ID = ?")) {
                        stmt.setString(1, String.join(",", roles));
                        stmt.setString(2, userId);
                        stmt.executeUpdate();
                    }
                }
                conn.commit();
            } catch (SQLException | RuntimeException e) {
                conn.rollback();
                throw e;
            }
        }
    }

    boolean checkPassword(String userId, String plain) throws SQLException {
        try (Connection conn = connect();
             PreparedStatement stmt = conn.prepareStatement("SELECT PASSWORD FROM T_USER WHERE ID = ?")) {
            stmt.setString(1, userId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() && matches(plain, rs.getString(1));
            }
        }
    }

    void setPassword(String userId, String plain) throws SQLException {
        try (Connection conn = connect();
             PreparedStatement stmt = conn.prepareStatement("UPDATE T_USER SET PASSWORD = ? WHERE ID = ?")) {
            stmt.setString(1, hash(plain));
            stmt.setString(2, userId);
            stmt.executeUpdate();
        }
    }

    /**
     * 改用户的资料; values 的键为 EDITABLE 中的 JSON 名, 值为 String、Boolean 或 null
     */
    void update(String userId, Map<String, Object> values) throws SQLException {
        if (values.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("UPDATE T_USER SET ");
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!args.isEmpty()) {
                sql.append(", ");
            }
            sql.append(EDITABLE.get(entry.getKey())).append(" = ?");
            args.add(entry.getValue());
        }
        sql.append(" WHERE ID = ?");
        try (Connection conn = connect(); PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
            int i = 1;
            for (Object arg : args) {
                if (arg == null) {
                    stmt.setNull(i++, Types.VARCHAR);
                } else if (arg instanceof Boolean) {
                    stmt.setBoolean(i++, (Boolean) arg);
                } else {
                    stmt.setString(i++, arg.toString());
                }
            }
            stmt.setString(i, userId);
            stmt.executeUpdate();
        }
    }

    private static int set(PreparedStatement stmt, List<String> args) throws SQLException {
        int i = 1;
        for (String arg : args) {
            stmt.setString(i++, arg);
        }
        return i;
    }

    private static UserRecord row(ResultSet rs) throws SQLException {
        UserRecord user = new UserRecord();
        user.id = rs.getString("ID");
        user.name = rs.getString("NAME");
        user.nameLetter = rs.getString("NAME_LETTER");
        user.loginno = rs.getString("LOGINNO");
        user.domainid = rs.getString("DOMAINID");
        user.defaultDepartment = rs.getString("DEFAULT_DEPARTMENT");
        user.roleIds = split(rs.getString("ROLE_IDS"));
        user.email = rs.getString("EMAIL");
        user.emailPublic = rs.getBoolean("EMAIL_PUBLIC");
        user.telephone = rs.getString("TELEPHONE");
        user.telephonePublic = rs.getBoolean("TELEPHONE_PUBLIC");
        user.telephone2 = rs.getString("TELEPHONE2");
        user.telephonePublic2 = rs.getBoolean("TELEPHONE_PUBLIC2");
        user.permissionType = rs.getString("PERMISSION_TYPE");
        int status = rs.getInt("STATUS");
        user.status = rs.wasNull() ? 1 : status;
        user.avatar = rs.getString("AVATAR");
        user.calendarType = rs.getString("CALENDAR_TYPE");
        user.favoriteContacts = rs.getString("FAVORITE_CONTACTS");
        return user;
    }

    private static List<String> split(String ids) {
        List<String> list = new ArrayList<>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    list.add(id.trim());
                }
            }
        }
        return list;
    }

    private static String likeEscape(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /** pbkdf2$<次数>$<盐 Base64>$<散列 Base64> */
    static String hash(String plain) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        Base64.Encoder b64 = Base64.getEncoder();
        return "pbkdf2$" + PBKDF2_ITERATIONS + "$" + b64.encodeToString(salt) + "$"
                + b64.encodeToString(pbkdf2(plain, salt, PBKDF2_ITERATIONS));
    }

    /** 存的不是 pbkdf2 散列时 (别处写入的行) 按明文比较 */
    static boolean matches(String plain, String stored) {
        if (plain == null || stored == null) {
            return false;
        }
        String[] parts = stored.split("\\$");
        if (parts.length != 4 || !"pbkdf2".equals(parts[0])) {
            return MessageDigest.isEqual(plain.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
        }
        Base64.Decoder b64 = Base64.getDecoder();
        byte[] expected = b64.decode(parts[3]);
        byte[] actual = pbkdf2(plain, b64.decode(parts[2]), Integer.parseInt(parts[1]));
        return MessageDigest.isEqual(expected, actual);
    }

    private static byte[] pbkdf2(String plain, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(plain.toCharArray(), salt, iterations, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            spec.clearPassword();
        }
    }
}
