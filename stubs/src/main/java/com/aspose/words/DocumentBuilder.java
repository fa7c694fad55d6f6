/*
 * Stand-in for com.aspose.words.DocumentBuilder (Aspose.Words cannot be had): only moving to the document start
 * and inserting another document there. The insertions are recorded on the Document and done by LibreOffice when
 * the Document is saved (see Document).
 */
package com.aspose.words;

public class DocumentBuilder {

    private final Document document;

    /** 插入位置: 在已插入到开头的文档之后的第几个 */
    private int position;

    /**
     * 光标在文档开头
     */
    public DocumentBuilder(Document doc) throws Exception {
        if (doc == null) {
            throw new IllegalArgumentException("doc is null");
        }
        this.document = doc;
        this.position = 0;
    }

    /**
     * 光标移到文档开头
     */
    public void moveToDocumentStart() {
        position = 0;
    }

    /**
     * 在光标处插入整个文档, 光标移到插入内容之后
     *
     * @param srcDoc           被插入的文档
     * @param importFormatMode 1 = 保持源格式 (KEEP_SOURCE_FORMATTING); 插入的文档总是保持自己的格式
     */
    public void insertDocument(Document srcDoc, int importFormatMode) throws Exception {
        if (srcDoc == null) {
            throw new IllegalArgumentException("srcDoc is null");
        }
        document.insertedAtStart.add(position, srcDoc);
        position++;
    }
}
