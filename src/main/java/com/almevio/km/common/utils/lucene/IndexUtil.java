/*
 * Adds, replaces and deletes single documents, and clears whole indexes, in Lucene 3.6 indexes on
 * disk. Each call opens its own IndexWriter on the folder the caller supplies, does one change,
 * commits and closes the writer. Writers are never kept between calls. The three per-document
 * methods are static synchronized, so within one JVM they run one at a time on the class lock.
 * Lucene allows only one open writer per index folder. All methods share one IK analyzer, which
 * must match the analyzer used at query time for analyzed fields to be found.
 */
package com.almevio.km.common.utils.lucene;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wltea.analyzer.lucene.IKAnalyzer;

/**
 * 文件描述: lucene 索引 <br>
 */
public class IndexUtil {

	private static final Logger log = LoggerFactory.getLogger(IndexUtil.class);
	private static final Map<Integer, String> INDEX_PATH_MAP = new HashMap<Integer, String>();
	private static final String KM_INDEX_PREFIX = "/INDEX";
	static {
		INDEX_PATH_MAP.put(1, KM_INDEX_PREFIX + "/DISK");
		INDEX_PATH_MAP.put(4, KM_INDEX_PREFIX + "/KNOWLEDGE_MAP");
		INDEX_PATH_MAP.put(2, KM_INDEX_PREFIX + "/TEAM");
	}
	// 使用ik分词（智能切分模式）
	private final static Analyzer luceneAnalyzer = new IKAnalyzer(true);

	/**
	 * 方法说明: 添加索引 <br>
	 * 输入参数: IndexDocument <br>
	 * 返回类型: void <br>
	 */
	public synchronized static void addIndex(IndexDocument document) throws Exception {
		long start = System.currentTimeMillis();
		log.debug("{}", "创建索引开始");
		IndexWriter indexWriter = null;
		try {
			File indexDir = new File(document.getDirectory());
			Directory dir = null;
			dir = FSDirectory.open(indexDir);
			IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_36, luceneAnalyzer);
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			indexWriter = new IndexWriter(dir, iwc);
			indexWriter.addDocument(document.getDocument());
			// Without this commit, the change would still be written by close() in Lucene 3.6.
			// Committing explicitly makes the change durable before the close attempt, whose own
			// failure is only printed.
			indexWriter.commit();
		} catch (IOException e) {
			e.printStackTrace();
			// IOExceptions are printed and rethrown. Other exceptions, such as a
			// NumberFormatException from getDocument, propagate without printing. In both cases
			// the finally block still closes the writer and logs the elapsed time.
			throw e;
		} finally {
			try {
				if (indexWriter != null)
					indexWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			long end = System.currentTimeMillis();
			log.debug("{}", "创建索引结束：创建时间：" + (end - start) + "ms");
		}
	}

	/**
	 * 方法说明: 更新索引 <br>
	 * 输入参数: IndexDocument <br>
	 * 返回类型: void <br>
	 */
	public synchronized static void updateIndex(IndexDocument document) throws Exception {
		long start = System.currentTimeMillis();
		log.debug("{}", "更新索引开始");
		IndexWriter indexWriter = null;
		try {
			File indexDir = new File(document.getDirectory());
			Directory dir = null;
			dir = FSDirectory.open(indexDir);
			IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_36, luceneAnalyzer);
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			indexWriter = new IndexWriter(dir, iwc);
			String fileDelId = document.getFileDelId();
			Term term = new Term(IndexContants.FIELD_DEL_ID, fileDelId);
			indexWriter.updateDocument(term, document.getDocument());
			indexWriter.commit();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (indexWriter != null)
					indexWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			long end = System.currentTimeMillis();
			log.debug("{}", "更新索引结束：更新时间：" + (end - start) + "ms");
		}
	}

	/**
	 * 方法说明: 删除索引 <br>
	 * 输入参数: IndexDocument <br>
	 * 返回类型: void <br>
	 */
	public synchronized static void deleteIndex(IndexDocument document) throws Exception {
		long start = System.currentTimeMillis();
		log.debug("{}", "删除索引开始");
		IndexWriter indexWriter = null;
		try {
			File indexDir = new File(document.getDirectory());
			Directory dir = null;
			dir = FSDirectory.open(indexDir);
			IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_36, luceneAnalyzer);
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			indexWriter = new IndexWriter(dir, iwc);
			Term term = new Term(IndexContants.FIELD_DEL_ID, document.getFileDelId());
			indexWriter.deleteDocuments(term);
			// 这里保证只要文档被删除那么索引文件被合并
			indexWriter.forceMergeDeletes();
			indexWriter.commit();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (indexWriter != null)
					indexWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			long end = System.currentTimeMillis();
			log.debug("{}", "删除索引结束：删除时间：" + (end - start) + "ms");
		}
	}

	/**
	 * 方法说明: 删除所有实体文件夹下的索引文件 <br>
	 * 输入参数: 索引目录 <br>
	 * 返回类型: void <br>
	 */
	public static void deleteDirectoryIndex(String directory) {
		IndexWriter indexWriter = null;
		try {
			File indexDir = new File(directory);
			Directory dir = null;
			dir = FSDirectory.open(indexDir);
			IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_36, luceneAnalyzer);
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			indexWriter = new IndexWriter(dir, iwc);
			indexWriter.deleteAll();
			indexWriter.commit();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (indexWriter != null)
					indexWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
