/*
 * Keeps a Lucene 3.6 index of file titles in one fixed directory and finds documents related to a
 * given title. Titles are split into keywords by the shared Chinese analyzer. addIndex stores the
 * title, URL and keyword string as one document, rebuildIndex empties the index and re-adds every
 * file FileService lists, and queryRelatedDocument searches for each keyword of a title. Each
 * operation opens and closes its own directory and writer or reader, so no Lucene handle is kept
 * between calls.
 */
package com.almevio.km.knowledge.engine;

import cn.myapps.common.util.PropertyUtil;
import cn.myapps.common.util.SpringApplicationContextUtil;

import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.knowledge.analyzer.ChineseAnalyzerFactory;
import com.almevio.km.knowledge.constant.IndexConstants;
import com.almevio.km.knowledge.constant.KnowledgeConstants;
import com.almevio.km.knowledge.model.DocumentInfo;
import com.almevio.km.knowledge.model.IDocument;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class KnowledgeMapEngine implements ApplicationContextAware {

	private static ApplicationContext applicationContext;
	
	private KnowledgeMapEngine() {
		
	}

	/**
	 * Resolved once at class load from PropertyUtil.getPath(), so a later change to that path is
	 * not seen.
	 */
	private static final String INDEX_DIRECTORY = PropertyUtil.getPath() + "/uploads/kms/INDEX/FILE_NAME_INDEX";

	/**
	 * Removes every document, and the deletion is committed when the writer closes in the finally
	 * block. An exception while opening or deleting is printed and swallowed, but one thrown by
	 * close still propagates.
	 */
	public static void deleteAllIndex() throws Exception{
		IndexWriter indexWriter = null;
		Directory directory = null;
		try {
			directory = FSDirectory.open(new File(INDEX_DIRECTORY));
			IKAnalyzer ikAnalyzer = new IKAnalyzer(true);
			IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_36,ikAnalyzer);
			indexWriter = new IndexWriter(directory, config);
			indexWriter.deleteAll();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (indexWriter != null) {
				indexWriter.close();
			}
			if (directory != null) {
				directory.close();
			}
		}
	}
	
	
	/**
	 * The index must be emptied first because addIndex only appends; without that step every entry
	 * would be duplicated. Each file then opens and closes its own writer.
	 */
	public static void rebuildIndex() throws Exception{
		deleteAllIndex();
		FileService fileService = SpringApplicationContextUtil.getBean(FileService.class); 
		List<FileEntity> listFiles = fileService.listFile(null, null, null, null);
		for(FileEntity fileEntity : listFiles){
			// Example: "report.v2.pdf" gives nameDot 9 and title "report.v2"; ".bashrc" gives
			// nameDot 0 and keeps the whole name.
			int nameDot = fileEntity.getName().lastIndexOf(".");// 同其他添加索引处, 标题不带扩展名
			String title = nameDot > 0 ? fileEntity.getName().substring(0, nameDot) : fileEntity.getName();
			String url = fileEntity.getUrl();
			addIndex(title, url);
		}
	}
	
	
	public static void updateIndex(IDocument documentInfo) throws Exception{
		
	}
	
	
	/**
	 * Builds the stored keyword string by segmenting the title with the default Chinese analyzer,
	 * so callers pass only the title and URL.
	 */
	public static void addIndex(String title,String url) throws Exception {
		String keyWords = ChineseAnalyzerFactory.getDefaultInstance().participleToString(title);
		addIndex(new DocumentInfo(url, title, keyWords));
	}

	/**
	 * Appends one document; the config's default open mode creates the index on first use and
	 * appends after that. Closing the writer in each call commits the document at once.
	 */
	public static void addIndex(IDocument documentInfo) throws Exception{
		IndexWriter indexWriter = null;
		Directory directory = null;
		try {
			File file = new File(INDEX_DIRECTORY);
			if(!file.exists()) {
				file.mkdir();
			}
			directory = FSDirectory.open(file);
			Document luceneDocument = documentInfo.toLuceneDocument();
			IKAnalyzer ikAnalyzer = new IKAnalyzer(true);
			IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_36,ikAnalyzer);
			indexWriter = new IndexWriter(directory, config);
			indexWriter.addDocument(luceneDocument);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (indexWriter != null) {
				indexWriter.close();
			}
			if (directory != null) {
				directory.close();
			}
		}
	}

	/**
	 * number limits the hits per keyword, not the total: three keywords with number 5 can give up
	 * to fifteen hits before duplicates merge. excludeUrl must be non-null because equals is
	 * called on it; a null raises an exception that is printed, and the search stops with what was
	 * already collected.
	 */
	public static Collection<Map<String, String>> queryRelatedDocument(String title, String excludeUrl, int number) throws Exception{
		Collection<Map<String, String>> result = new HashSet<Map<String,String>>();
		IndexReader indexReader = null;
		IndexSearcher indexSearcher = null;
		Directory directory = null;

		try {
			Collection<String> keyWords = ChineseAnalyzerFactory.getDefaultInstance().participle(title);
			File file = new File(INDEX_DIRECTORY);
			if(!file.exists()) {
				file.mkdir();
			}
			directory = FSDirectory.open(file);
			indexReader = IndexReader.open(directory);
			indexSearcher = new IndexSearcher(indexReader);
			for(String key : keyWords){
				// An exact term match on the analyzed keyWords field, so a keyword only hits
				// documents whose keyword string produced that same token at index time.
				Query query = new TermQuery(new Term("keyWords",key));
				TopDocs topDocs = indexSearcher.search(query, number);
				System.out.println("查询结果的总条数："+topDocs.totalHits);
				for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
					Map<String, String> resultMap = new HashMap<String, String>();
					Document document = indexSearcher.doc(scoreDoc.doc);
					resultMap.put(KnowledgeConstants.KEY_WORD, key);
					resultMap.put(IndexConstants.FIELD_URL, document.get(IndexConstants.FIELD_URL));
					resultMap.put(IndexConstants.FIELD_KEYWORDS, document.get(IndexConstants.FIELD_KEYWORDS));
					resultMap.put(IndexConstants.FIELD_TITLE, document.get(IndexConstants.FIELD_TITLE));
					if(!resultMap.isEmpty() && !excludeUrl.equals(resultMap.get(IndexConstants.FIELD_URL))){
						result.add(resultMap);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// the reader may not exist yet when no index has been built
			if (indexSearcher != null) {
				indexSearcher.close();
			}
			if (indexReader != null) {
				indexReader.close();
			}
			if (directory != null) {
				directory.close();
			}
		}
		// Keeps one entry per URL. When several keywords hit the same document, which keyWord
		// survives depends on the HashSet's iteration order.
		Map<String, Map<String, String>> filterResult = new HashMap<String, Map<String,String>>();
		for (Map<String, String> elementMap : result) {
			filterResult.put(elementMap.get(IndexConstants.FIELD_URL), elementMap);
		}
		return filterResult.values();
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		KnowledgeMapEngine.applicationContext = applicationContext;
	}
}
