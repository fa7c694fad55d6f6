/*
 * Stand-in for "obpm-runtime", the myapps platform server that KMS calls through the Feign client
 * com.almevio.conf.DepartmentAPI (users, departments, roles, domain). That server cannot be had. This plain program (JDK
 * HttpServer + Jackson + JDBC, not a Spring application) serves exactly the DepartmentAPI endpoints the code calls, at the
 * paths written there ("//department" included), answering ResultWarp JSON {errcode, errmsg, data} (the two
 * watermark calls answer plain strings; the role assignment answers nothing).
 *
 * - The caller is read from the accessToken cookie that FeignConfig sends, with the same tokens as the Security stand-in
 *   (secret: setting kms.token-secret).
 * - The application KMAPPID, the four KM roles, the domain and the departments come from obpm-runtime-seed.json (ObpmSeed);
 *   the users live in the platform's table T_USER of the KMS database (UserStore), seeded from the same file when empty.
 * - Settings (system property, environment variable in Spring's form, or classpath application.properties):
 *   obpm.port (default 8090), spring.datasource.url / username / password, myapps.feign-path (path base, normally empty),
 *   obpm.log-requests (default false). The data root for the watermark calls is PropertyUtil.getPath(), shared with KMS.
 *
 * Start: mvn spring-boot:run -Dstart-class=standin.obpm.ObpmRuntimeServer; tests: ObpmRuntimeServer.start(port).
 */
package standin.obpm;

import cn.myapps.common.util.PropertyUtil;
import cn.myapps.common.util.Security;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObpmRuntimeServer {

    static final String SEED_FILE = "obpm-runtime-seed.json";

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Route> routes = new ArrayList<>();
    private final ObpmSeed seed;
    private final UserStore users;
    private final String basePath;
    private final boolean logRequests;
    private HttpServer server;
    private ExecutorService executor;

    /** 错误回答: HTTP 状态、errcode、errmsg */
    private static final class Answer extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final int errcode;

        Answer(int status, int errcode, String errmsg) {
            super(errmsg);
            this.status = status;
            this.errcode = errcode;
        }
    }

    private interface Handler {
        void handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    /** 一次请求: 交换、路径参数、查询参数、请求体 */
    private final class Call {
        final HttpExchange exchange;
        final Matcher path;
        private Map<String, String> query;

        Call(HttpExchange exchange, Matcher path) {
            this.exchange = exchange;
            this.path = path;
        }

        String pathParam(int group) {
            String value = path.group(group);
            return value == null ? "" : value;
        }

        String queryParam(String name) {
            if (query == null) {
                query = parseQuery(exchange.getRequestURI().getRawQuery());
            }
            return query.get(name);
        }

        JsonNode body() throws IOException {
            try (InputStream in = exchange.getRequestBody()) {
                byte[] bytes = in.readAllBytes();
                if (bytes.length == 0) {
                    return MissingNode.getInstance();
                }
                try {
                    return mapper.readTree(bytes);
                } catch (IOException e) {
                    throw new Answer(400, 400, "请求体不是 JSON: " + e.getMessage());
                }
            }
        }

        /** accessToken 中的用户 id; 没有或无效时为 null */
        String callerId() {
            List<String> headers = exchange.getRequestHeaders().get("Cookie");
            if (headers != null) {
                for (String header : headers) {
                    for (String part : header.split(";")) {
                        int eq = part.indexOf('=');
                        if (eq > 0 && "accessToken".equals(part.substring(0, eq).trim())) {
                            return Security.getUserIdFromToken(part.substring(eq + 1).trim());
                        }
                    }
                }
            }
            return null;
        }

        /** 调用者 (T_USER 中的用户); 没有有效令牌或用户不存在时回答 401 */
        UserStore.UserRecord caller() throws SQLException {
            String userId = callerId();
            if (userId == null) {
                throw new Answer(401, 401, "未登录或令牌无效");
            }
            UserStore.UserRecord user = users.find(userId);
            if (user == null) {
                throw new Answer(401, 401, "用户不存在: " + userId);
            }
            return user;
        }
    }

    private ObpmRuntimeServer(ObpmSeed seed, UserStore users, String basePath, boolean logRequests) {
        this.seed = seed;
        this.users = users;
        this.basePath = basePath;
        this.logRequests = logRequests;
        route("GET", "/api/runtime/users/myprofile", this::myprofile);
        route("GET", "/api/authtime/user/([^/]+)", this::userById);
        route("POST", "/api/authtime/domain/([^/]+)/users", this::queryUsers);
        route("PUT", "/api/authtime/domain/user/role/auth", this::setRoles);
        // "//department" 照 DepartmentAPI 所写; id 可为空 (没有默认部门的用户)
        route("GET", "/api/authtime/+department(?:/([^/]*))?", this::departmentById);
        route("GET", "/api/authtime/domain/([^/]+)/department/root", this::rootDepartment);
        route("GET", "/api/authtime/domain/([^/]+)/department/([^/]+)/subdepartments", this::subDepartments);
        route("GET", "/api/runtime/department/list", this::departmentList);
        route("GET", "/api/authtime/domain/([^/]+)", this::domain);
        route("GET", "/api/authtime/application/([^/]+)/roles", this::roles);
        route("GET", "/api/runtime/([^/]+)/getUploadFieldWaterMark", this::uploadFieldWaterMark);
        route("GET", "/api/runtime/([^/]+)/fileDownloadWithWaterMark", this::fileDownloadWithWaterMark);
        route("POST", "/api/runtime/usersetups/detail", this::updateDetail);
        route("POST", "/api/runtime/usersetups/password", this::updatePassword);
    }

    private void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler));
    }

    public static void main(String[] args) {
        ObpmRuntimeServer server = start(Integer.parseInt(setting("obpm.port", "8090")));
        System.out.println("obpm-runtime stand-in listening on http://127.0.0.1:" + server.getPort());
    }

    /**
     * 读种子、准备 T_USER, 在回环地址的 port 端口上启动 (0 = 任一空闲端口)
     */
    public static ObpmRuntimeServer start(int port) {
        // 没有令牌密钥时现在就失败, 而不是每个请求都 401
        Security.getToken(null);
        ObjectMapper mapper = new ObjectMapper();
        ObpmSeed seed = ObpmSeed.load(SEED_FILE, mapper);
        UserStore users = new UserStore(setting("spring.datasource.url", "jdbc:postgresql://127.0.0.1:5432/kms"),
                setting("spring.datasource.username", "postgres"), setting("spring.datasource.password", ""));
        try {
            users.init(seed.users);
        } catch (SQLException e) {
            throw new IllegalStateException("obpm-runtime stand-in: cannot prepare T_USER: " + e.getMessage(), e);
        }
        String basePath = setting("myapps.feign-path", "").trim();
        while (basePath.endsWith("/")) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        ObpmRuntimeServer runtime = new ObpmRuntimeServer(seed, users, basePath,
                Boolean.parseBoolean(setting("obpm.log-requests", "false")));
        try {
            runtime.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("obpm-runtime stand-in: cannot listen on port " + port, e);
        }
        runtime.executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "obpm-runtime-standin");
            t.setDaemon(true);
            return t;
        });
        runtime.server.createContext("/", runtime::handle);
        runtime.server.setExecutor(runtime.executor);
        runtime.server.start();
        return runtime;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * 种子用户 (T_USER 中) 恢复为种子文件中的样子: 角色、密码、资料; 其他用户不动. 供测试在改角色、改密码之后还原.
     */
    public void reseed() {
        try {
            users.reseed(seed.users);
        } catch (SQLException e) {
            throw new IllegalStateException("obpm-runtime stand-in: cannot reseed T_USER: " + e.getMessage(), e);
        }
    }

    /**
     * 设置: 系统属性, 再环境变量 (Spring 的写法: 大写, '.' 换 '_', 去掉 '-'), 再类路径 application.properties
     */
    static String setting(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key.toUpperCase(Locale.ROOT).replace('.', '_').replace("-", ""));
        }
        if (value == null) {
            Properties props = PropertyUtil.getProp("application");
            value = props.getProperty(key);
        }
        return value == null ? defaultValue : value;
    }

    // ------------------------------------------------------------------ 分派与回答

    private void handle(HttpExchange exchange) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            if (!basePath.isEmpty()) {
                if (!path.startsWith(basePath + "/")) {
                    throw new Answer(404, 404, "no such endpoint: " + path);
                }
                path = path.substring(basePath.length());
            }
            boolean known = false;
            for (Route route : routes) {
                Matcher matcher = route.pattern.matcher(path);
                if (matcher.matches()) {
                    known = true;
                    if (route.method.equals(method)) {
                        route.handler.handle(new Call(exchange, matcher));
                        return;
                    }
                }
            }
            throw known ? new Answer(405, 405, "method not allowed: " + method + " " + path)
                    : new Answer(404, 404, "no such endpoint: " + path);
        } catch (Answer answer) {
            tryResult(exchange, answer.status, answer.errcode, answer.getMessage(), null);
        } catch (Exception e) {
            System.err.println("obpm-runtime stand-in: " + method + " " + path + " failed: " + e);
            e.printStackTrace();
            tryResult(exchange, 500, 500, String.valueOf(e), null);
        } finally {
            if (logRequests) {
                System.out.println("obpm-runtime stand-in: " + method + " " + exchange.getRequestURI() + " -> "
                        + exchange.getResponseCode());
            }
            exchange.close();
        }
    }

    private void tryResult(HttpExchange exchange, int status, int errcode, String errmsg, Object data) {
        try {
            result(exchange, status, errcode, errmsg, data);
        } catch (IOException | RuntimeException e) {
            // 回答已开始 (头已发出) 时无法再回答错误
        }
    }

    /** ResultWarp JSON {errcode, errmsg, data} */
    private void result(HttpExchange exchange, int status, int errcode, String errmsg, Object data) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("errcode", errcode);
        body.put("errmsg", errmsg);
        body.put("data", data);
        send(exchange, status, "application/json;charset=UTF-8", mapper.writeValueAsBytes(body));
    }

    private void ok(Call call, Object data) throws IOException {
        result(call.exchange, 200, 0, "ok", data);
    }

    /** 按 id 找不到时: data 为 null */
    private void notFound(Call call, String errmsg) throws IOException {
        result(call.exchange, 200, 404, errmsg, null);
    }

    private static void text(Call call, String text) throws IOException {
        send(call.exchange, 200, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8).trim();
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.putIfAbsent(name, value);
        }
        return params;
    }

    // ------------------------------------------------------------------ JSON 形状

    private Map<String, Object> userJson(UserStore.UserRecord user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("name", user.name);
        json.put("nameLetter", user.nameLetter);
        json.put("loginno", user.loginno);
        json.put("calendarType", user.calendarType);
        json.put("avatar", user.avatar);
        json.put("avatarUri", user.avatar);
        json.put("defaultDepartment", user.defaultDepartment);
        json.put("domainid", user.domainid);
        json.put("status", user.status);
        json.put("email", user.email);
        json.put("favoriteContacts", user.favoriteContacts);
        json.put("telephone", user.telephone);
        json.put("telephone2", user.telephone2);
        json.put("telephonePublic", user.telephonePublic);
        json.put("telephonePublic2", user.telephonePublic2);
        json.put("emailPublic", user.emailPublic);
        json.put("permissionType", user.permissionType == null ? "public" : user.permissionType);
        List<Object> roles = new ArrayList<>();
        for (String roleId : user.roleIds) {
            ObpmSeed.Role role = seed.role(roleId);
            if (role != null) {
                roles.add(roleJson(role));
            }
        }
        json.put("roles", roles);
        return json;
    }

    private static Map<String, Object> roleJson(ObpmSeed.Role role) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", role.id);
        json.put("name", role.name);
        json.put("roleNo", role.roleNo);
        json.put("applicationid", role.applicationid);
        json.put("parentId", role.parentId);
        json.put("status", role.status);
        return json;
    }

    private static Map<String, Object> departmentJson(ObpmSeed.Department dept) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", dept.id);
        json.put("name", dept.name);
        json.put("code", dept.code);
        json.put("level", dept.level);
        if (dept.superior == null) {
            json.put("superior", null);
        } else {
            Map<String, Object> superior = new LinkedHashMap<>();
            superior.put("id", dept.superior);
            json.put("superior", superior);
        }
        return json;
    }

    private static Map<String, Object> domainJson(ObpmSeed.Domain domain) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", domain.id);
        json.put("name", domain.name);
        List<Object> configs = new ArrayList<>();
        for (ObpmSeed.ModuleConfig config : domain.systemModuleConfigJson) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("appId", config.appId);
            c.put("enable", config.enable);
            configs.add(c);
        }
        json.put("systemModuleConfigJson", configs);
        return json;
    }

    // ------------------------------------------------------------------ 用户

    /** GET /api/runtime/users/myprofile → Profile {id, domainId, domainName} of the caller */
    private void myprofile(Call call) throws Exception {
        UserStore.UserRecord user = call.caller();
        ObpmSeed.Domain domain = seed.domain(user.domainid);
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("id", user.id);
        profile.put("domainId", user.domainid);
        profile.put("domainName", domain == null ? null : domain.name);
        ok(call, profile);
    }

    /** GET /api/authtime/user/{id} → User */
    private void userById(Call call) throws Exception {
        UserStore.UserRecord user = users.find(call.pathParam(1));
        if (user == null) {
            notFound(call, "用户不存在: " + call.pathParam(1));
        } else {
            ok(call, userJson(user));
        }
    }

    /**
     * POST /api/authtime/domain/{domainid}/users, body {departmentid, loginno, roleid, name, currpage, lines} (int or String,
     * each optional) → DataPackage<User>
     */
    private void queryUsers(Call call) throws Exception {
        JsonNode body = call.body();
        if (!body.isMissingNode() && !body.isObject()) {
            throw new Answer(400, 400, "请求体应为 JSON 对象");
        }
        UserStore.Filter filter = new UserStore.Filter();
        filter.domainId = call.pathParam(1);
        filter.departmentId = param(body, "departmentid");
        filter.loginno = param(body, "loginno");
        filter.roleId = param(body, "roleid");
        filter.name = param(body, "name");
        int pageNo = Math.max(1, intParam(body, "currpage", 1));
        int lines = intParam(body, "lines", 0);
        UserStore.Page page = users.query(filter, pageNo, lines > 0 ? lines : Integer.MAX_VALUE);
        List<Object> datas = new ArrayList<>();
        for (UserStore.UserRecord user : page.users) {
            datas.add(userJson(user));
        }
        int linesPerPage = lines > 0 ? lines : page.rowCount;
        Map<String, Object> dataPackage = new LinkedHashMap<>();
        dataPackage.put("rowCount", page.rowCount);
        dataPackage.put("linesPerPage", linesPerPage);
        dataPackage.put("pageNo", pageNo);
        dataPackage.put("pageCount", linesPerPage <= 0 ? 0 : (int) ((page.rowCount + (long) linesPerPage - 1) / linesPerPage));
        dataPackage.put("datas", datas);
        ok(call, dataPackage);
    }

    /** 文本或数字参数; 没有、null 或空白时为 null */
    private static String param(JsonNode body, String name) {
        JsonNode node = body.get(name);
        if (node == null || node.isNull() || node.isContainerNode()) {
            return null;
        }
        String value = node.asText().trim();
        return value.isEmpty() ? null : value;
    }

    private static int intParam(JsonNode body, String name, int defaultValue) {
        String value = param(body, name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Answer(400, 400, name + " 不是整数: " + value);
        }
    }

    /** PUT /api/authtime/domain/user/role/auth {"userIds":[..],"roleIds":[..]}: these users' KM roles become roleIds */
    private void setRoles(Call call) throws Exception {
        JsonNode body = call.body();
        List<String> userIds = stringList(body, "userIds");
        List<String> roleIds = stringList(body, "roleIds");
        Set<String> kmRoleIds = new HashSet<>();
        for (ObpmSeed.Role role : seed.roles) {
            kmRoleIds.add(role.id);
        }
        for (String roleId : roleIds) {
            if (!kmRoleIds.contains(roleId)) {
                throw new Answer(400, 400, "角色不存在: " + roleId);
            }
        }
        try {
            users.setRoles(userIds, roleIds, kmRoleIds);
        } catch (IllegalArgumentException e) {
            throw new Answer(400, 400, e.getMessage());
        }
        call.exchange.sendResponseHeaders(204, -1);
    }

    private static List<String> stringList(JsonNode body, String name) {
        JsonNode node = body.get(name);
        if (node == null || !node.isArray()) {
            throw new Answer(400, 400, name + " 应为数组");
        }
        List<String> list = new ArrayList<>();
        for (Iterator<JsonNode> it = node.elements(); it.hasNext(); ) {
            JsonNode element = it.next();
            if (element.isNull() || element.isContainerNode()) {
                throw new Answer(400, 400, name + " 的元素应为字符串");
            }
            list.add(element.asText());
        }
        return list;
    }

    /** POST /api/runtime/usersetups/password {oldPassword, newpassword, confirmPassword}, each encoded as UserSetupController does */
    private void updatePassword(Call call) throws Exception {
        UserStore.UserRecord caller = call.caller();
        JsonNode body = call.body();
        String oldPassword = decodePassword(body.get("oldPassword"));
        String newPassword = decodePassword(body.get("newpassword"));
        String confirmPassword = decodePassword(body.get("confirmPassword"));
        if (oldPassword == null || newPassword == null || confirmPassword == null) {
            result(call.exchange, 200, 1, "密码缺少或编码不对", null);
        } else if (newPassword.isEmpty()) {
            result(call.exchange, 200, 1, "新密码不能为空", null);
        } else if (!newPassword.equals(confirmPassword)) {
            result(call.exchange, 200, 1, "两次输入的新密码不一致", null);
        } else if (!users.checkPassword(caller.id, oldPassword)) {
            result(call.exchange, 200, 1, "原密码不正确", null);
        } else {
            users.setPassword(caller.id, newPassword);
            ok(call, "ok");
        }
    }

    /**
     * UserSetupController 的编码还原: Base64 串的前两个字符被移到了末尾; null 表示缺少或无法解码
     */
    static String decodePassword(JsonNode node) {
        if (node == null || !node.isTextual() || node.asText().length() < 2) {
            return null;
        }
        String value = node.asText();
        String base64 = value.substring(value.length() - 2) + value.substring(0, value.length() - 2);
        try {
            return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** POST /api/runtime/usersetups/detail, the browser's JSON: updates the caller's own details (UserStore.EDITABLE) */
    private void updateDetail(Call call) throws Exception {
        UserStore.UserRecord caller = call.caller();
        JsonNode body = call.body();
        if (!body.isObject()) {
            throw new Answer(400, 400, "请求体应为 JSON 对象");
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : UserStore.EDITABLE.keySet()) {
            JsonNode node = body.get(key);
            if (node == null || node.isContainerNode()) {
                continue;
            }
            if (key.endsWith("Public") || key.endsWith("Public2")) {
                values.put(key, node.isBoolean() ? node.booleanValue() : Boolean.parseBoolean(node.asText()));
            } else {
                values.put(key, node.isNull() ? null : node.asText());
            }
        }
        Object name = values.get("name");
        if (values.containsKey("name") && (name == null || name.toString().trim().isEmpty())) {
            result(call.exchange, 200, 1, "姓名不能为空", null);
            return;
        }
        Object permissionType = values.get("permissionType");
        if (values.containsKey("permissionType") && !"public".equals(permissionType) && !"private".equals(permissionType)) {
            result(call.exchange, 200, 1, "permissionType 只能是 public 或 private", null);
            return;
        }
        users.update(caller.id, values);
        ok(call, "ok");
    }

    // ------------------------------------------------------------------ 部门与域

    /** GET /api/authtime//department/{id} → Department; empty or unknown id → data null */
    private void departmentById(Call call) throws Exception {
        ObpmSeed.Department dept = seed.department(call.pathParam(1));
        if (dept == null) {
            notFound(call, "部门不存在: " + call.pathParam(1));
        } else {
            ok(call, departmentJson(dept));
        }
    }

    /** GET /api/authtime/domain/{domainid}/department/root → the root department of the domain */
    private void rootDepartment(Call call) throws Exception {
        for (ObpmSeed.Department dept : seed.departments) {
            if (Objects.equals(dept.domainId, call.pathParam(1)) && dept.superior == null) {
                ok(call, departmentJson(dept));
                return;
            }
        }
        notFound(call, "域没有根部门: " + call.pathParam(1));
    }

    /** GET /api/authtime/domain/{domainid}/department/{departmentid}/subdepartments → direct sub-departments */
    private void subDepartments(Call call) throws Exception {
        List<Object> list = new ArrayList<>();
        for (ObpmSeed.Department dept : seed.departments) {
            if (Objects.equals(dept.domainId, call.pathParam(1)) && Objects.equals(dept.superior, call.pathParam(2))) {
                list.add(departmentJson(dept));
            }
        }
        ok(call, list);
    }

    /** GET /api/runtime/department/list → the departments of the caller's domain */
    private void departmentList(Call call) throws Exception {
        UserStore.UserRecord caller = call.caller();
        List<Object> list = new ArrayList<>();
        for (ObpmSeed.Department dept : seed.departments) {
            if (Objects.equals(dept.domainId, caller.domainid)) {
                list.add(departmentJson(dept));
            }
        }
        ok(call, list);
    }

    /** GET /api/authtime/domain/{id} → Domain (by id; findDomainByName shares the URL, so a name serves too) */
    private void domain(Call call) throws Exception {
        String key = call.pathParam(1);
        ObpmSeed.Domain domain = seed.domain(key);
        if (domain == null) {
            for (ObpmSeed.Domain d : seed.domains) {
                if (Objects.equals(d.name, key)) {
                    domain = d;
                }
            }
        }
        if (domain == null) {
            notFound(call, "域不存在: " + key);
        } else {
            ok(call, domainJson(domain));
        }
    }

    /** GET /api/authtime/application/{applicationId}/roles?currpage&pagelines → List<Role> of the application */
    private void roles(Call call) throws Exception {
        List<Object> list = new ArrayList<>();
        for (ObpmSeed.Role role : seed.roles) {
            if (Objects.equals(role.applicationid, call.pathParam(1))) {
                list.add(roleJson(role));
            }
        }
        int pageNo = Math.max(1, parseInt(call.queryParam("currpage"), 1));
        int lines = parseInt(call.queryParam("pagelines"), 0);
        if (lines > 0) {
            long from = Math.min(list.size(), (long) (pageNo - 1) * lines);
            long to = Math.min(list.size(), from + lines);
            list = new ArrayList<>(list.subList((int) from, (int) to));
        }
        ok(call, list);
    }

    private static int parseInt(String value, int defaultValue) {
        try {
            return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new Answer(400, 400, "不是整数: " + value);
        }
    }

    // ------------------------------------------------------------------ 水印

    /**
     * GET /api/runtime/{applicationId}/getUploadFieldWaterMark?waterMarkSetting=<JSON> → plain text: the watermark text for the
     * caller, or "" when the setting turns the watermark off
     */
    private void uploadFieldWaterMark(Call call) throws Exception {
        JsonNode setting = setting(call.queryParam("waterMarkSetting"));
        text(call, watermarkEnabled(setting) ? watermarkText(setting, optionalCaller(call)) : "");
    }

    /**
     * GET /api/runtime/{applicationId}/fileDownloadWithWaterMark?filename&filepath&waterMarkSetting → plain text: the absolute
     * path (under the data root) of a watermarked copy of the file's PDF; the file itself when it has no PDF
     */
    private void fileDownloadWithWaterMark(Call call) throws Exception {
        String filepath = call.queryParam("filepath");
        if (filepath == null || filepath.trim().isEmpty()) {
            throw new Answer(400, 400, "filepath 缺少");
        }
        String root = PropertyUtil.getPath();
        Path rootPath = Paths.get(root).normalize();
        String relative = filepath.replace('\\', '/').replaceFirst("^/+", "");
        Path sourcePath = rootPath.resolve(relative).normalize();
        if (!sourcePath.startsWith(rootPath)) {
            throw new Answer(400, 400, "filepath 不在数据目录下: " + filepath);
        }
        File source = sourcePath.toFile();
        File pdf = findPdf(source);
        if (pdf == null) {
            if (!source.isFile()) {
                throw new Answer(404, 404, "文件不存在: " + filepath);
            }
            text(call, source.getPath());
            return;
        }
        JsonNode setting = setting(call.queryParam("waterMarkSetting"));
        if (!watermarkEnabled(setting)) {
            text(call, pdf.getPath());
            return;
        }
        File target = new File(root, "uploads/temp/watermark/" + UUID.randomUUID() + ".pdf");
        target.getParentFile().mkdirs();
        stamp(pdf, target, watermarkText(setting, optionalCaller(call)));
        text(call, target.getPath());
    }

    /** 文件本身 (PDF)、同名 .pdf, 或旁边 PDF 目录中的同名 .pdf (KMS 转换结果的位置) */
    private static File findPdf(File source) {
        String name = source.getName();
        String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        File[] candidates = {
                source,
                new File(source.getParentFile(), base + ".pdf"),
                new File(new File(source.getParentFile(), "PDF"), base + ".pdf"),
        };
        for (File candidate : candidates) {
            if (candidate.isFile() && candidate.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                return candidate;
            }
        }
        return null;
    }

    private UserStore.UserRecord optionalCaller(Call call) throws SQLException {
        String userId = call.callerId();
        return userId == null ? null : users.find(userId);
    }

    private JsonNode setting(String waterMarkSetting) {
        if (waterMarkSetting == null || waterMarkSetting.trim().isEmpty()) {
            return MissingNode.getInstance();
        }
        try {
            return mapper.readTree(waterMarkSetting);
        } catch (IOException e) {
            throw new Answer(400, 400, "waterMarkSetting 不是 JSON: " + e.getMessage());
        }
    }

    private static boolean watermarkEnabled(JsonNode setting) {
        for (String key : new String[]{"enable", "enabled"}) {
            JsonNode node = setting.get(key);
            if (node != null && !node.isNull() && !node.asBoolean(true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 设置中的水印文字 (text / content / waterMarkText / template), 默认 "{name} {date}"; 占位符 {name} {loginno} {date}
     * {time} 换成调用者与当前时间
     */
    private static String watermarkText(JsonNode setting, UserStore.UserRecord caller) {
        String template = "{name} {date}";
        for (String key : new String[]{"text", "content", "waterMarkText", "template"}) {
            JsonNode node = setting.get(key);
            if (node != null && node.isTextual() && !node.asText().trim().isEmpty()) {
                template = node.asText();
                break;
            }
        }
        Date now = new Date();
        return template.replace("{name}", caller == null || caller.name == null ? "" : caller.name)
                .replace("{loginno}", caller == null || caller.loginno == null ? "" : caller.loginno)
                .replace("{date}", new SimpleDateFormat("yyyy-MM-dd").format(now))
                .replace("{time}", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now))
                .trim();
    }

    /** 每页中央斜放半透明的水印文字 */
    private static void stamp(File pdf, File target, String text) throws Exception {
        PdfReader reader = new PdfReader(pdf.getPath());
        try (FileOutputStream out = new FileOutputStream(target)) {
            PdfStamper stamper = new PdfStamper(reader, out);
            BaseFont font = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
            PdfGState state = new PdfGState();
            state.setFillOpacity(0.25f);
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                Rectangle size = reader.getPageSizeWithRotation(i);
                PdfContentByte over = stamper.getOverContent(i);
                over.saveState();
                over.setGState(state);
                over.beginText();
                over.setFontAndSize(font, 36);
                over.setColorFill(Color.GRAY);
                over.showTextAligned(Element.ALIGN_CENTER, text, size.getWidth() / 2, size.getHeight() / 2, 45);
                over.endText();
                over.restoreState();
            }
            stamper.close();
        } finally {
            reader.close();
        }
    }
}
