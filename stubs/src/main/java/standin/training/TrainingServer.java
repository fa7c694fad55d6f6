/*
 * Stand-in for the outside training server ("webtraining10") whose course list CourseServiceImpl reads with
 * GET <kms.training.url><CourseName> (…/webtraining10/Entry.aspx?Action=GetCourseList&CourseName=...). That server cannot be
 * had; this plain program answers the same XML, <courses><course courseid name lector hour/>…</courses>, from the data file
 * training-courses.xml on the classpath (stubs/src/main/resources), keeping the courses whose name contains CourseName.
 * Port: setting "training.port" (system property, environment TRAINING_PORT or application.properties), default 8092.
 */
package standin.training;

import cn.myapps.common.util.PropertyUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TrainingServer {

    /** 课程列表入口 (CourseServiceImpl 的地址) */
    public static final String ENTRY_PATH = "/webtraining10/Entry.aspx";

    private static final String DATA_FILE = "training-courses.xml";

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Course> courses;

    /** 课程数据文件中的一门课 */
    private static final class Course {
        final String courseid;
        final String name;
        final String lector;
        final String hour;

        Course(String courseid, String name, String lector, String hour) {
            this.courseid = courseid;
            this.name = name;
            this.lector = lector;
            this.hour = hour;
        }
    }

    private TrainingServer(HttpServer server, ExecutorService executor, List<Course> courses) {
        this.server = server;
        this.executor = executor;
        this.courses = courses;
    }

    public static void main(String[] args) {
        TrainingServer trainingServer = start(port());
        System.out.println("training stand-in listening on http://127.0.0.1:" + trainingServer.getPort() + ENTRY_PATH);
    }

    /**
     * 在回环地址的 port 端口上启动 (0 = 任一空闲端口)
     */
    public static TrainingServer start(int port) {
        List<Course> courses = loadCourses();
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "training-standin");
                t.setDaemon(true);
                return t;
            });
            TrainingServer trainingServer = new TrainingServer(server, executor, courses);
            server.createContext("/", trainingServer::handle);
            server.setExecutor(executor);
            server.start();
            return trainingServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private static int port() {
        String port = System.getProperty("training.port");
        if (port == null || port.trim().isEmpty()) {
            port = System.getenv("TRAINING_PORT");
        }
        if (port == null || port.trim().isEmpty()) {
            port = PropertyUtil.getProp("application").getProperty("training.port", "8092");
        }
        return Integer.parseInt(port.trim());
    }

    private static List<Course> loadCourses() {
        try (InputStream in = TrainingServer.class.getClassLoader().getResourceAsStream(DATA_FILE)) {
            if (in == null) {
                throw new IllegalStateException(DATA_FILE + " is not on the classpath");
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList nodes = factory.newDocumentBuilder().parse(in).getDocumentElement().getChildNodes();
            List<Course> courses = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element el = (Element) node;
                    courses.add(new Course(el.getAttribute("courseid"), el.getAttribute("name"), el.getAttribute("lector"),
                            el.getAttribute("hour")));
                }
            }
            return Collections.unmodifiableList(courses);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!ENTRY_PATH.equalsIgnoreCase(exchange.getRequestURI().getPath())) {
                send(exchange, 404, "text/plain; charset=utf-8", "not found");
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain; charset=utf-8", "method not allowed");
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (!"GetCourseList".equals(query.get("Action"))) {
                send(exchange, 400, "text/plain; charset=utf-8", "unknown Action");
                return;
            }
            send(exchange, 200, "text/xml; charset=utf-8", courseListXml(query.get("CourseName")));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /**
     * 名称包含 courseName (不分大小写) 的课程; courseName 为空时全部
     */
    private String courseListXml(String courseName) {
        String wanted = courseName == null ? "" : courseName.trim().toLowerCase(Locale.ROOT);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<courses>\n");
        for (Course course : courses) {
            if (wanted.isEmpty() || course.name.toLowerCase(Locale.ROOT).contains(wanted)) {
                xml.append("  <course courseid=\"").append(escape(course.courseid))
                        .append("\" name=\"").append(escape(course.name))
                        .append("\" lector=\"").append(escape(course.lector))
                        .append("\" hour=\"").append(escape(course.hour)).append("\"/>\n");
            }
        }
        return xml.append("</courses>\n").toString();
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.putIfAbsent(name.trim(), value);
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
