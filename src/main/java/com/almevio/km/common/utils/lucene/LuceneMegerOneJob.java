/*
 * A Quartz job that compacts each of three on-disk Lucene indexes into a single segment. It loops
 * over a fixed map of index subpaths and builds each full path from PropertyUtil.getPath(). For
 * each one it opens a writer, calls forceMerge(1), commits and closes the writer. A failure on one
 * index is logged and does not stop the others. DisallowConcurrentExecution keeps Quartz from
 * starting a run while the previous one is still going. The job does not take IndexUtil's class
 * lock. If IndexUtil is writing to the same folder when the job tries to open its writer, Lucene's
 * write lock makes that open fail, and the error is logged.
 */
package com.almevio.km.common.utils.lucene;

import cn.myapps.common.util.PropertyUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wltea.analyzer.lucene.IKAnalyzer;

/**
 * 文件描述: LuceneMegerOneJob 定时任务 <br>
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class LuceneMegerOneJob extends Job {

	public static final Logger LOG = LoggerFactory.getLogger(LuceneMegerOneJob.class);
	private static final Map<Integer, String> INDEX_PATH_MAP = new HashMap<Integer, String>();
	private static final String KM_INDEX_PREFIX = "/INDEX";

	static {
		INDEX_PATH_MAP.put(1, KM_INDEX_PREFIX + "/DISK");
		INDEX_PATH_MAP.put(4, KM_INDEX_PREFIX + "/KNOWLEDGE_MAP");
		INDEX_PATH_MAP.put(2, KM_INDEX_PREFIX + "/TEAM");
	}

	// 使用ik分词（智能切分模式）
	private final static Analyzer luceneAnalyzer = new IKAnalyzer(true);

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		LOG.debug("{}", "********************* lucene merger One begin ********************");
		// Iteration order follows the HashMap, not the numeric keys, so the order in which indexes
		// are merged is not fixed.
		for (Integer key : INDEX_PATH_MAP.keySet()) {
			IndexWriter indexWriter = null;
			try {
				// For key 1 this gives "<base>/uploads/kms///INDEX/DISK". java.io.File collapses
				// the repeated separators.
				File indexDir = new File(PropertyUtil.getPath()+"/uploads/kms/" + "/" + INDEX_PATH_MAP.get(key));
				Directory dir = null;
				dir = FSDirectory.open(indexDir);
				IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_36, luceneAnalyzer);
				iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
				indexWriter = new IndexWriter(dir, iwc);
				// Merges all segments into one and blocks until done, which speeds up searching.
				// The run time and temporary disk use grow with the index size.
				indexWriter.forceMerge(1);
				indexWriter.commit();
				// Logged once for each index that merges without error, not once per run.
				LOG.debug("{}", "********************* lucene merger One End ********************");
			} catch (Exception e) {
				LOG.error("lucene merger One: ", e);
			} finally {
				if (indexWriter != null) {
					try {
						indexWriter.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
