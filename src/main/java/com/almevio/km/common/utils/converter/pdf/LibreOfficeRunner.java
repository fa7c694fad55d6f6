/*
 * Runs LibreOffice as a child process, either to convert documents to PDF or to drive a Python-UNO
 * script. The number of concurrent processes is capped by a queue of slot numbers. acquire builds
 * the queue and a profile root directory on first use, and each process gets its slot's own
 * profile directory. release puts the slot back in a finally block. convertToPdf copies the input
 * into a private work directory and builds the command from the configured setting. It then runs
 * the process and moves the result onto the target through replaceFile. Settings are looked up
 * through setting each time they are used.
 */
package com.almevio.km.common.utils.converter.pdf;

import cn.myapps.common.util.PropertyUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LibreOffice 无界面方式 (headless) 的运行器: Office 文档转 PDF, 以及运行 Python-UNO 脚本
 * (com.aspose.words 的替代类用它编辑 Word 文档)。
 * <p>
 * 设置 (类路径 application.properties, 在 Spring 之外读取):
 * <ul>
 * <li>kms.office.command: 转换命令, 默认 {@value #DEFAULT_COMMAND}; 第一个词是 LibreOffice 程序,
 * &lt;dir&gt; 换成输出目录, &lt;file&gt; 换成源文件; 没有 &lt;file&gt; 时整条设置只当作程序 (及其参数),
 * 后面接上默认命令的参数</li>
 * <li>kms.office.python: 运行 UNO 脚本的 Python (要有 uno 模块, Debian 的 python3-uno), 默认 /usr/bin/python3</li>
 * <li>kms.office.timeout: 一次运行的最长秒数, 默认 300, 超时即结束进程</li>
 * <li>kms.office.max-parallel: 同时运行的 LibreOffice 数, 默认 CPU 数 (至多 4)</li>
 * </ul>
 * 每个同时运行的 LibreOffice 有自己的用户配置目录 (-env:UserInstallation), 所以可以并行。
 */
public final class LibreOfficeRunner {

    private static final Logger log = LoggerFactory.getLogger(LibreOfficeRunner.class);

    /**
     * Keys in the application properties, read through setting; a blank value counts as unset.
     */
    public static final String COMMAND_KEY = "kms.office.command";
    public static final String PYTHON_KEY = "kms.office.python";
    public static final String TIMEOUT_KEY = "kms.office.timeout";
    public static final String PARALLEL_KEY = "kms.office.max-parallel";

    /**
     * Also used when the command setting tokenizes to nothing. Its first token, soffice, is the
     * program.
     */
    public static final String DEFAULT_COMMAND = "soffice --headless --norestore --convert-to pdf --outdir <dir> <file>";

    private static final List<String> DEFAULT_ARGS = Arrays.asList("--headless", "--norestore", "--convert-to", "pdf",
            "--outdir", "<dir>", "<file>");

    /** CAD 文件: 没有转换器, 拒绝 */
    private static final Set<String> CAD_TYPES = new HashSet<String>(Arrays.asList("dwg", "dwt", "dws", "dxf"));

    /** 金山 WPS 的扩展名换成 LibreOffice 认识的 (内容与之兼容) */
    private static final Map<String, String> TYPE_ALIASES = new HashMap<String, String>();

    static {
        // Only the extension of the copied file changes, so LibreOffice chooses its import filter
        // from the aliased name; for example, an .et file is copied as source.xls.
        TYPE_ALIASES.put("wps", "doc");
        TYPE_ALIASES.put("wpt", "dot");
        TYPE_ALIASES.put("et", "xls");
        TYPE_ALIASES.put("ett", "xlt");
        TYPE_ALIASES.put("dps", "ppt");
        TYPE_ALIASES.put("dpt", "pot");
    }

    /** 网页用 Writer 打开 (默认的 Writer/Web 导出 PDF 时丢掉标题并多出空白页) */
    private static final Set<String> HTML_TYPES = new HashSet<String>(Arrays.asList("html", "htm", "xhtml"));

    /**
     * Added right after the profile option, ahead of all configured arguments, and only for the
     * HTML types.
     */
    private static final String HTML_IN_FILTER = "--infilter=HTML (StarWriter)";

    /** 空闲的配置目录编号 */
    private static BlockingQueue<Integer> slots;

    /**
     * Parent of one slot-N profile directory per slot. It is created once in init and removed by a
     * shutdown hook.
     */
    private static File profileRoot;

    private LibreOfficeRunner() {
    }

    /**
     * 转为 PDF。PDF 直接拷贝; CAD 文件拒绝; 其他交给 LibreOffice。已有的 outputFile 被替换 (转换期间源文件变了时不替换)。
     *
     * @param inputFile  源文件
     * @param outputFile PDF 文件, 需要时建立上级目录
     * @throws Exception 源文件不存在、类型不支持、LibreOffice 打不开或超时
     */
    public static void convertToPdf(File inputFile, File outputFile) throws Exception {
        // A null input, a missing path or a directory fails before any temporary directory is
        // created.
        if (inputFile == null || !inputFile.isFile()) {
            throw new FileNotFoundException("源文件不存在: " + inputFile);
        }
        String type = extension(inputFile.getName());
        if (CAD_TYPES.contains(type)) {
            throw new UnsupportedOperationException("CAD 文件不能转换为 PDF: " + inputFile.getName());
        }
        // PDFs bypass LibreOffice and are copied, not moved, so the input file stays where it is.
        if ("pdf".equals(type)) {
            replaceFile(inputFile, outputFile, false);
            return;
        }
        // Each call has its own work directory with in and out subdirectories, so concurrent
        // conversions never see each other's files.
        File work = Files.createTempDirectory("kms-office-").toFile();
        try {
            File inDir = new File(work, "in");
            File outDir = new File(work, "out");
            inDir.mkdirs();
            outDir.mkdirs();
            String alias = TYPE_ALIASES.containsKey(type) ? TYPE_ALIASES.get(type) : type;
            // The input is renamed to a fixed base name so the output is always out/source.pdf
            // whatever the original name; for example, Plan.WPS becomes source.doc. A name without
            // an extension becomes plain "source".
            File source = new File(inDir, alias.isEmpty() ? "source" : "source." + alias);

            List<String> tokens = tokenize(setting(COMMAND_KEY, DEFAULT_COMMAND));
            if (tokens.isEmpty()) {
                tokens = tokenize(DEFAULT_COMMAND);
            }
            boolean template = false;
            for (String token : tokens) {
                template |= token.contains("<file>");
            }
            // Only the non-template list is copied, because it is the only one that gets
            // DEFAULT_ARGS appended; the template case just reads its view of tokens.
            List<String> args = template ? tokens.subList(1, tokens.size()) : new ArrayList<String>(tokens.subList(1, tokens.size()));
            if (!template) {
                args.addAll(DEFAULT_ARGS);
            }
            // Blocks until a slot is free; the finally block returns the slot even when the run
            // fails or times out.
            Integer slot = acquire();
            try {
                // 轮到时才拷贝, 排队期间源文件的改动 (如在线编辑存回) 不会丢
                Files.copy(inputFile.toPath(), source.toPath(), StandardCopyOption.REPLACE_EXISTING);
                List<String> command = new ArrayList<String>();
                command.add(tokens.get(0));
                // The per-slot profile comes right after the program, so two parallel processes
                // never share a LibreOffice user profile.
                command.add("-env:UserInstallation=" + profileUrl(slot));
                if (HTML_TYPES.contains(alias)) {
                    command.add(HTML_IN_FILTER);
                }
                for (String arg : args) {
                    // Placeholders are replaced inside each argument, so forms like --outdir=<dir>
                    // also work.
                    command.add(arg.replace("<dir>", outDir.getAbsolutePath()).replace("<file>", source.getAbsolutePath()));
                }
                run(command, work, slot);
            } finally {
                release(slot);
            }
            // This is checked after the slot is released. A zero-length file counts as no output,
            // and the error message carries the tail of office.log.
            File pdf = new File(outDir, "source.pdf");
            if (!pdf.isFile() || pdf.length() == 0) {
                throw new IOException("LibreOffice 没有生成 PDF: " + inputFile.getName() + logTail(work));
            }
            // Files.mismatch returns -1 only when both files have identical content. Here it
            // compares the current input with the copy taken when the slot was obtained.
            if (Files.mismatch(inputFile.toPath(), source.toPath()) != -1) {
                return; // 转换期间源文件变了: 旧内容的 PDF 不替换目标, 由改动之后的转换生成
            }
            // The PDF is moved rather than copied, because the work directory is deleted right
            // after.
            replaceFile(pdf, outputFile, true);
        } finally {
            // deleteTree logs its failures instead of throwing them, so cleanup cannot replace the
            // conversion's own exception.
            deleteTree(work);
        }
    }

    /**
     * 运行 Python-UNO 脚本: python script --soffice &lt;LibreOffice 程序&gt; --profile &lt;配置目录 URL&gt; args...
     * 脚本自己启动并结束 LibreOffice。
     *
     * @param script 脚本文件
     * @param args   其余参数
     * @throws Exception 脚本失败 (退出码非 0) 或超时
     */
    public static void runUnoScript(File script, List<String> args) throws Exception {
        List<String> tokens = tokenize(setting(COMMAND_KEY, DEFAULT_COMMAND));
        // Only the program from the conversion command is passed to the script; if there is no
        // token, the program is "soffice".
        String program = tokens.isEmpty() ? "soffice" : tokens.get(0);
        // /usr/bin/python3 is preferred when it is executable; otherwise python3 is looked up on
        // the PATH. A kms.office.python setting overrides both.
        String defaultPython = new File("/usr/bin/python3").canExecute() ? "/usr/bin/python3" : "python3";
        // The work directory only serves as the process working directory and the place for
        // office.log.
        File work = Files.createTempDirectory("kms-uno-").toFile();
        Integer slot = acquire();
        try {
            List<String> command = new ArrayList<String>();
            command.add(setting(PYTHON_KEY, defaultPython));
            command.add(script.getAbsolutePath());
            command.add("--soffice");
            command.add(program);
            command.add("--profile");
            command.add(profileUrl(slot));
            // Caller arguments come last, after the fixed --soffice and --profile pairs.
            command.addAll(args);
            run(command, work, slot);
        } finally {
            release(slot);
            deleteTree(work);
        }
    }

    /**
     * 用 produced 替换 target: 先写到 target 旁的临时文件, 再改名, 读者不会看到写了一半的文件
     *
     * @param produced 新文件
     * @param target   目标文件, 需要时建立上级目录
     * @param move     true 时移走 produced, 否则拷贝
     */
    public static void replaceFile(File produced, File target, boolean move) throws IOException {
        // The path is made absolute so that a bare name such as a.pdf still has a parent directory
        // for the temporary file.
        File dest = target.getAbsoluteFile();
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The temporary file is placed next to the target so the rename stays on one file system.
        // The leading dot and the UUID keep concurrent replacements of the same target apart.
        File tmp = new File(parent, "." + dest.getName() + "." + UUID.randomUUID() + ".tmp");
        try {
            if (move) {
                Files.move(produced.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.copy(produced.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            try {
                // If the file system rejects ATOMIC_MOVE with an IOException, a plain replacing
                // move follows.
                Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file no longer exists, so this only clears
            // leftovers of a failed step.
            Files.deleteIfExists(tmp.toPath());
        }
    }

    /** 小写的扩展名, 没有时为 "" */
    static String extension(String name) {
        // Only the part after the last dot counts: "a.tar.GZ" gives "gz", while "README" and "a."
        // both give "".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static void run(List<String> command, File work, Integer slot) throws Exception {
        // The timeout is re-read on every run. A non-numeric value throws NumberFormatException
        // before any process is started.
        long timeout = Long.parseLong(setting(TIMEOUT_KEY, "300").trim());
        File logFile = new File(work, "office.log");
        log.debug("LibreOffice: {}", command);
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(work);
        // Standard error is merged into standard output and both go to office.log. This way no
        // pipe can fill up and block the process, and logTail can quote the output.
        builder.redirectErrorStream(true);
        builder.redirectOutput(logFile);
        Process process = builder.start();
        // 没有输入
        process.getOutputStream().close();
        if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
            kill(process);
            // 被中断的配置目录可能已损坏, 下次重建
            deleteTree(new File(profileRoot, "slot-" + slot));
            throw new IOException("LibreOffice 超时 (" + timeout + " 秒): " + command + logTail(work));
        }
        // exitValue is valid here because waitFor returned true.
        if (process.exitValue() != 0) {
            throw new IOException("LibreOffice 失败 (退出码 " + process.exitValue() + "): " + command + logTail(work));
        }
    }

    private static void kill(Process process) throws InterruptedException {
        // Child processes of the program are killed first; destroying only the direct process
        // could leave them running.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
        // Waits at most ten seconds and does not throw if the process is still alive afterwards.
        process.waitFor(10, TimeUnit.SECONDS);
    }

    private static String logTail(File work) {
        File logFile = new File(work, "office.log");
        if (!logFile.isFile() || logFile.length() == 0) {
            return "";
        }
        try (RandomAccessFile raf = new RandomAccessFile(logFile, "r")) {
            // At most the last 2000 bytes are read; for example, a 5000-byte log is read from
            // offset 3000.
            long start = Math.max(0, raf.length() - 2000);
            byte[] bytes = new byte[(int) (raf.length() - start)];
            raf.seek(start);
            raf.readFully(bytes);
            return "\n" + new String(bytes, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            // A read failure gives "" so the message about the real failure still goes out.
            return "";
        }
    }

    /**
     * Synchronized, with the null check first, so the queue and profile root are built only once
     * even when the first runs start at the same time. slots is set last, after the queue is full.
     */
    private static synchronized void init() throws IOException {
        if (slots != null) {
            return;
        }
        int cpus = Runtime.getRuntime().availableProcessors();
        // The default is the CPU count clamped to 1 through 4, so 8 CPUs give 4 and 2 CPUs give 2.
        // A configured value is taken as given, except that 0 or less becomes 1.
        int parallel = Integer.parseInt(setting(PARALLEL_KEY, String.valueOf(Math.max(1, Math.min(4, cpus)))).trim());
        parallel = Math.max(1, parallel);
        profileRoot = Files.createTempDirectory("kms-office-profiles-").toFile();
        final File root = profileRoot;
        // The hook captures root in a final local and deletes every slot profile when the JVM
        // exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(root)));
        // The capacity equals the slot count. Every release returns a slot taken earlier, so add
        // never finds the queue full.
        BlockingQueue<Integer> queue = new ArrayBlockingQueue<Integer>(parallel);
        for (int i = 0; i < parallel; i++) {
            queue.add(i);
        }
        slots = queue;
    }

    private static Integer acquire() throws IOException, InterruptedException {
        init();
        // take waits for another run to release a slot and throws InterruptedException if the
        // thread is interrupted.
        return slots.take();
    }

    private static void release(Integer slot) {
        slots.add(slot);
    }

    private static String profileUrl(Integer slot) {
        // -env:UserInstallation expects a file URL rather than a plain path; the slot directory
        // itself is not created here.
        return new File(profileRoot, "slot-" + slot).toPath().toUri().toString();
    }

    private static String setting(String key, String defaultValue) {
        Properties props = PropertyUtil.getProp("application");
        String value = props.getProperty(key);
        // Null, empty or whitespace-only values fall back to the default; any other value is
        // trimmed.
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    /** 按空白分词, 双引号内的空白不分 */
    static List<String> tokenize(String command) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean inToken = false;
        for (char c : command.toCharArray()) {
            if (c == '"') {
                // Quote characters are dropped and only toggle quoting. A quote in the middle of a
                // word joins the quoted part to it, so ab"c d"e gives one token, abc de.
                quoted = !quoted;
                // A quote also starts a token, so "" alone yields one empty token.
                inToken = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inToken) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    inToken = false;
                }
            } else {
                current.append(c);
                inToken = true;
            }
        }
        // The last token is flushed here. An unclosed quote keeps everything after it in one
        // token.
        if (inToken) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    static void deleteTree(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        try {
            // Files are deleted as they are visited, and each directory only after its contents,
            // so every directory is empty when it is removed.
            Files.walkFileTree(dir.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
                    Files.deleteIfExists(d);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // Errors are logged rather than thrown, because callers use this in finally blocks and
            // in a shutdown hook.
            log.warn("删除临时目录失败: {} ({})", dir, e.toString());
        }
    }
}
