/*
 * Stand-in for com.aspose.words.Document (Aspose.Words cannot be had). It records what the caller asks
 * (documents inserted by a DocumentBuilder, accepting revisions); save(String) hands the work on to LibreOffice
 * headless, which runs the Python-UNO script com/aspose/words/kms-insert-document.py shipped beside this class
 * (through com.almevio.km.common.utils.converter.pdf.LibreOfficeRunner: command from the setting kms.office.command).
 */
package com.aspose.words;

import com.almevio.km.common.utils.converter.pdf.LibreOfficeRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Document {

    private static final String SCRIPT = "kms-insert-document.py";

    private final File file;

    /** 由 DocumentBuilder 插入到文档开头的文档, 按最终的先后顺序 */
    final List<Document> insertedAtStart = new ArrayList<Document>();

    private boolean acceptRevisions;

    /**
     * 打开 Word 文档 (doc, docx 等)
     *
     * @param fileName 文件路径
     * @throws Exception 文件不存在
     */
    public Document(String fileName) throws Exception {
        file = new File(fileName).getAbsoluteFile();
        if (!file.isFile()) {
            throw new FileNotFoundException(fileName);
        }
    }

    File getFile() {
        return file;
    }

    /**
     * 接受全部修订
     */
    public void acceptAllRevisions() throws Exception {
        // Only a flag is set in this stub and the revisions are accepted when save runs, whereas
        // Aspose.Words accepts them in the open document at once.
        acceptRevisions = true;
    }

    /**
     * 保存, 格式由扩展名决定 (已有的文件被替换)
     *
     * @param fileName 文件路径
     * @throws Exception LibreOffice 失败
     */
    public void save(String fileName) throws Exception {
        File target = new File(fileName).getAbsoluteFile();
        String sourceType = extension(file);
        String targetType = extension(target);
        // In this case the stub copies the source file byte for byte, whereas Aspose.Words writes
        // the document anew from its own model.
        if (insertedAtStart.isEmpty() && !acceptRevisions && sourceType.equals(targetType)) {
            if (!target.equals(file)) {
                LibreOfficeRunner.replaceFile(file, target, false);
            }
            return;
        }
        File work = Files.createTempDirectory("kms-words-").toFile();
        try {
            File script = new File(work, SCRIPT);
            try (InputStream in = Document.class.getResourceAsStream(SCRIPT)) {
                if (in == null) {
                    throw new IOException("missing resource com/aspose/words/" + SCRIPT);
                }
                Files.copy(in, script.toPath());
            }
            // 都在工作目录里处理: LibreOffice 的锁文件与中间文件不落在数据目录中
            File source = new File(work, "source" + suffix(sourceType));
            Files.copy(file.toPath(), source.toPath());
            File output = new File(work, "output" + suffix(targetType));
            List<String> args = new ArrayList<String>();
            args.add("--source");
            args.add(source.getAbsolutePath());
            args.add("--output");
            args.add(output.getAbsolutePath());
            for (int i = 0; i < insertedAtStart.size(); i++) {
                File template = insertedAtStart.get(i).getFile();
                File copy = new File(work, "template-" + i + suffix(extension(template)));
                Files.copy(template.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                args.add("--template");
                args.add(copy.getAbsolutePath());
            }
            if (acceptRevisions) {
                args.add("--accept-revisions");
            }
            LibreOfficeRunner.runUnoScript(script, args);
            if (!output.isFile() || output.length() == 0) {
                throw new IOException("LibreOffice 没有保存文档: " + fileName);
            }
            LibreOfficeRunner.replaceFile(output, target, true);
        } finally {
            deleteTree(work);
        }
    }

    private static String extension(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String suffix(String type) {
        return type.isEmpty() ? "" : "." + type;
    }

    private static void deleteTree(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        dir.delete();
    }
}
