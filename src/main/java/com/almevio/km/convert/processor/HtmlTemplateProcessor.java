/*
 * Reads an HTML template from disk as UTF-8 with jsoup. Each element with a data-variable
 * attribute gets its text replaced by the map value of that name. Each table with data-dynamic
 * gets one appended row per entry of the list stored under its name. The document is then
 * serialized back to a string.
 */
package com.almevio.km.convert.processor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlTemplateProcessor {
	
	/**
	 * 填充HTML模板
	 */
	public String fillHtmlTemplate(String htmlFilePath, Map<String, Object> data) {
        try {
            // 加载HTML模板
            File input = new File(htmlFilePath);
            Document doc = Jsoup.parse(input, "UTF-8");

            // 填充变量
            Elements vars = doc.select("[data-variable]");
            for (Element element : vars) {
                String variableName = element.attr("data-variable");
                Object value = data.get(variableName);
                if (value != null) {
                    // text() replaces all existing children; a key absent from the map leaves the
                    // template's placeholder content unchanged.
                    element.text(value.toString());
                }
            }

            // 填充表格数据
            Elements tables = doc.select("table[data-dynamic]");
            for (Element table : tables) {
                String tableName = table.attr("data-dynamic");
                // The value must be a List of Maps; any other type throws ClassCastException,
                // which the IOException handler does not catch.
                List<Map<String, String>> tableData = (List<Map<String, String>>) data.get(tableName);
                if (tableData != null) {
                    for (Map<String, String> rowData : tableData) {
                        Element row = table.appendElement("tr");
                        for (String key : rowData.keySet()) {
                            // Cells follow the map's key iteration order, so a LinkedHashMap keeps
                            // column order while a HashMap does not.
                            row.appendElement("td").text(rowData.get(key));
                        }
                    }
                }
            }

            return doc.outerHtml();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
