/*
 * Maintains and queries Lucene full-text indexes of stored files, with one index directory per
 * disk type under the upload root and type 8 split further into one subdirectory per user. Add,
 * update and delete each turn a FileEntity into an IndexDocument that names its target directory,
 * queue it as an IndexInstruction and then ask IndexInstructionExecutor to build, so the executor
 * writes to the index, not this class. Indexed text comes from a PDF rendition of the file:
 * getPdfFile converts the source on demand, getPdfSummary extracts text from at most the first 50
 * pages, and the rebuild path reads only PDFs that already exist. searchByIndex opens every
 * requested index read-only, combines the filters into one BooleanQuery and pages through the hits
 * in memory. All state is static, and the path map is filled once by the static initializer.
 */
package com.almevio.km.search.engine;

import cn.myapps.common.util.PropertyUtil;
import cn.myapps.common.util.SpringApplicationContextUtil;
import cn.myapps.util.FileEncryptAndDecrypt;
import cn.myapps.util.json.JsonTmpUtil;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.utils.StringUtil;
import com.almevio.km.common.utils.converter.pdf.Ceb2PdfUtils;
import com.almevio.km.common.utils.converter.pdf.PdfConverterUtil;
import com.almevio.km.common.utils.converter.pdf.Tif2Pdf;
import com.almevio.km.common.utils.lucene.IndexDocument;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.disk.service.DiskService;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.search.engine.index.IndexInstruction;
import com.almevio.km.search.engine.index.IndexInstructionExecutor;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class LuceneIndexBuilder {
	private final static Logger log = LoggerFactory.getLogger(LuceneIndexBuilder.class);
	/**
	 * 搜索引擎索引目录
	 */
	private final static String KM_INDEX_PREFIX = "/INDEX";  

	/**
	 * 各网盘类型对应的索引目录
	 */
	public final static Map<Integer, String> INDEX_PATH_MAP = new HashMap<Integer, String>();

	static {
		// Keys are the diskType codes callers pass in; a code missing here makes get return null,
		// and the concatenated path then ends in "null".
		INDEX_PATH_MAP.put(1, KM_INDEX_PREFIX + "/DISK");// 公共网盘
		INDEX_PATH_MAP.put(4, KM_INDEX_PREFIX + "/KNOWLEDGE_MAP");// 知识地图
		INDEX_PATH_MAP.put(2, KM_INDEX_PREFIX + "/TEAM");// 团队
		INDEX_PATH_MAP.put(9, KM_INDEX_PREFIX + "/NEW_DISK");// 个人网盘
		INDEX_PATH_MAP.put(8, KM_INDEX_PREFIX + "/PERSON");// 个人知识库检索结果集
	}
	 private static Map<Integer, IndexWriter> _indexWriters = new Hashtable<Integer, IndexWriter>();
     private static final Object _lock = new Object();

	/**
	 * 添加索引
	 * 
	 * @param fileEntity
	 *            文档对象
	 * @throws Exception
	 */
	public static void addIndex(FileEntity fileEntity, int diskType) throws Exception {
		// Any exception from building or queueing is printed and swallowed, so despite the throws
		// clause the caller is not told that indexing failed.
		try {
			
			// getIndexDocument may create the PDF rendition and, with encryption on, encrypt
			// files, so this call changes files on disk before anything is queued.
			IndexDocument document = getIndexDocument(fileEntity, diskType);
			// 添加指令
			IndexInstruction indexInstruction = new IndexInstruction(
					IndexInstruction.ACTION_INDEX_UPDATE, document);

			// buildIndex takes no arguments, so the instruction has to be queued before it is
			// called.
			IndexInstructionExecutor.addInstruction(indexInstruction);
			// 执行指令
			IndexInstructionExecutor.buildIndex();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 删除索引
	 * 
	 * @param fileEntity
	 *            文档对象
	 * @throws Exception
	 */
	public static void deleteIndex(FileEntity fileEntity,int diskType) throws Exception {
		try {
			// Hyphens are removed to form the entry key, e.g. id "ab-12-cd" becomes "ab12cd";
			// getIndexDocument derives the same key, so the delete targets the entry it wrote.
			String fileId = fileEntity.getId().replaceAll("-", "");
			String realPath = PropertyUtil.getPath() + "/uploads/kms/"
					+ INDEX_PATH_MAP.get(diskType);
			// The directory must match the one computed at indexing time, or the delete is applied
			// to a different index.
			if(diskType==8){//个人知识库的索引在文件创建者目录下
				realPath=realPath+File.separator+fileEntity.getCreatorId();
			}
			IndexDocument document = new IndexDocument();
			document.setFileDelId(fileId);
			document.setDirectory(realPath);
			// 添加指令
			IndexInstruction indexInstruction = new IndexInstruction(
					IndexInstruction.ACTION_INDEX_DELETE, document);
			IndexInstructionExecutor.addInstruction(indexInstruction);
			// 执行指令
			IndexInstructionExecutor.buildIndex();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 更新索引。
	 * 
	 * @param fileEntity
	 *            文档对象
	 * @throws Exception
	 */
	public static void updateIndex(FileEntity fileEntity,int diskType) throws Exception {
		try {
			String fileId = fileEntity.getId().replaceAll("-", "");
			IndexDocument document = getIndexDocument(fileEntity, diskType);
			// getIndexDocument already set the same hyphen-free key, so this assignment leaves the
			// value unchanged.
			document.setFileDelId(fileId);
			// 添加指令
			IndexInstruction indexInstruction = new IndexInstruction(
					IndexInstruction.ACTION_INDEX_UPDATE, document);
			IndexInstructionExecutor.addInstruction(indexInstruction);
			// 执行指令
			IndexInstructionExecutor.buildIndex();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 重建全部的索引。
	 * 
	 * @throws Exception
	 */
	public static void rebuildAllIndex() throws Exception {
		// Only disk type 1 is rebuilt, with an empty domainId passed through to listDisksByType.
		rebuildIndex(1, "");
	}

	/**
	 * 重建索引。
	 * 
	 * @param diskType
	 * @throws Exception
	 */
	public static void rebuildIndex(int diskType,String domainId) throws Exception {
		// clearIndex opens the index at the type's root path, without the per-user segment used
		// for type 8.
		clearIndex(diskType);
		List<Disk> disks=null;
		DiskService diskService=SpringApplicationContextUtil.getBean(DiskService.class);
		disks=diskService.listDisksByType(diskType,domainId);
		FileService fileService=SpringApplicationContextUtil.getBean(FileService.class);
		for(Disk disk:disks){
		List<FileEntity> fileEntityList=fileService.listFilesByDiskId(disk.getId());
		for(FileEntity fileEntity:fileEntityList){
		// The non-converting variant is used, so files without an existing PDF get a blank body
		// and zero pages, and no category fields are set.
		IndexDocument document = getIndexDocumentWithoutConvert(fileEntity, diskType);
		// 添加指令
		IndexInstruction indexInstruction = new IndexInstruction(
				IndexInstruction.ACTION_INDEX_UPDATE, document);

		// Files are queued and built one at a time; an exception here propagates out of the loop,
		// leaving the files processed so far in the index.
		IndexInstructionExecutor.addInstruction(indexInstruction);
		// 执行指令
		IndexInstructionExecutor.buildIndex();
		}
		}
	}

	/**
	 * 清空索引
	 * 
	 * @throws Exception
	 */
	private static void clearIndex(int diskType) throws Exception {

		log.debug("{}", "-----清空网盘目录索引开始");
		String realPath = PropertyUtil.getPath() + "/uploads/kms/" + "/"
				+ INDEX_PATH_MAP.get(diskType);
		File indexDir = new File(realPath);
		Directory dir = null;
		// IndexWriter creates an index if none exists at the path, so clearing a type that was
		// never indexed leaves an empty index rather than failing.
		dir = FSDirectory.open(indexDir);
		IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_36, new IKAnalyzer(true));
		IndexWriter indexWriter = new IndexWriter(dir, iwc);
		// deleteAll removes every document and close commits the deletion and releases the write
		// lock; if another writer holds the lock, the constructor throws and nothing is cleared.
		indexWriter.deleteAll();
		indexWriter.close();
		log.debug("{}", "-----清空网盘目录索引结束");

	}

	/**
	 * 简单查询
	 * 
	 * @param creator
	 *            创建人
	 * @param queryString
	 *            查询内容
	 * @param selectTitle
	 *            是否检索名称
	 * @param selectContent
	 *            是否检索正文
	 * @param fileTypes
	 *            过滤文档类型
	 * @param pageNo
	 *            当前页码
	 * @param linesPerPage
	 *            每页显示的行数
	 * @return
	 * 
	 */
	public static DataPackage<SearchFile> searchByIndex(String userId,String queryString,
			boolean selectTitle, boolean selectContent, String[] fileTypes,
			String creator, String[] creatorIds, String[] categoryIds,
			String beginTime, String endTime, int[] diskTypes, int pageNo,int linesPerPage) throws Exception {
		List<SearchFile> files = new ArrayList<SearchFile>();
		// 获取IndexSearcher
		List<IndexReader> readerList = new ArrayList<IndexReader>();
		// One reader per requested type; type 8 opens the caller's own subdirectory, named by
		// userId.
		for (int index = 0; index < diskTypes.length; index++) {
			String indexPath = INDEX_PATH_MAP.get(diskTypes[index]);
			if(diskTypes[index]==8){
				indexPath=indexPath+File.separator+userId;
			}
			File indexDir = new File(PropertyUtil.getPath() + "/uploads/kms/" + File.separator
					+ indexPath);
			IndexReader reader = null;
			try {
				// A directory that does not exist or cannot be opened throws IOException and is
				// skipped, so types with no index yet just contribute no hits.
				reader = IndexReader.open(FSDirectory.open(indexDir));
			} catch (IOException e) {

			}
			if (reader != null) {
				readerList.add(reader);
			}
		}
		IndexReader[] readers = new IndexReader[readerList.size()];
		readerList.toArray(readers);
		// true makes closing the MultiReader also close every sub-reader, which is why only
		// multiReader is closed at the end.
		MultiReader multiReader = new MultiReader(readers, true);
		IndexSearcher searcher = new IndexSearcher(multiReader);

		// 构成查询条件
		BooleanQuery query = new BooleanQuery();

		Analyzer luceneAnalyzer = new IKAnalyzer(true);
		StringReader reader = new StringReader(queryString);
		// Smart-mode IK tokenization splits the query text into words; each word becomes its own
		// fuzzy clause below.
		TokenStream ts = luceneAnalyzer.tokenStream(queryString, reader);

		// 要检索文件名或者文件体的查询条件
		BooleanQuery searchFileNameAndBodyQuery = new BooleanQuery();

		boolean hasNext = ts.incrementToken();
		while (hasNext) {
			CharTermAttribute ta = ts.getAttribute(CharTermAttribute.class);
			String keyWord = ta.toString();
			// 检索正文
			if (selectContent) {
				// Word clauses are SHOULD inside one group, so a document needs at least one word
				// matching in a selected field; fuzzy matching also accepts terms at a small edit
				// distance.
				searchFileNameAndBodyQuery.add(new FuzzyQuery(new Term(
						"BODY", keyWord)),
						BooleanClause.Occur.SHOULD);
			}
			// 检索文件名
			if (selectTitle) {
				searchFileNameAndBodyQuery.add(new FuzzyQuery(new Term(
						"TITLE", keyWord)),
						BooleanClause.Occur.SHOULD);
			}
			hasNext = ts.incrementToken();
		}
		// 创建人查询条件
		BooleanQuery creatorQuery = new BooleanQuery();
		if (!StringUtil.isBlank(creator)) {
			// Unlike the query words, every creator word must match, e.g. a name split into two
			// words needs both in CREATOR.
			for (String creatorWord : participle(creator)) {// 创建人按分词后的每个词都须匹配
				creatorQuery.add(new FuzzyQuery(new Term(
						"CREATOR", creatorWord)),
						BooleanClause.Occur.MUST);
			}
		}

		// 创建人ID查询条件
		BooleanQuery creatorIdsQuery = new BooleanQuery();
		if (creatorIds != null) {
			for (String creatorId : creatorIds) {
				// Exact match on CREATOR_ID; the ids are ORed, so a document by any listed creator
				// qualifies.
				Query creatorIdQuery = new TermQuery(new Term(
						"CREATOR_ID", creatorId));
				creatorIdsQuery.add(creatorIdQuery, BooleanClause.Occur.SHOULD);
			}

		}
		// 文档分类查询条件
		BooleanQuery categoryQuery = new BooleanQuery();
		if (categoryIds != null && categoryIds.length != 0) {
			for (String category : categoryIds) {
				categoryQuery.add(new FuzzyQuery(new Term(
						"CATEGORYS_JSON", category)),
						BooleanClause.Occur.SHOULD);
			}

		}
		// 文档类型查询条件
		BooleanQuery fileTypeQuery = new BooleanQuery();
		if (fileTypes != null && fileTypes.length != 0) {
			for (String fileType : fileTypes) {
				fileTypeQuery.add(new TermQuery(new Term(
						"FILE_TYPE", fileType)),
						BooleanClause.Occur.SHOULD);
			}
		}
		// 上传时间范围查询
		BooleanQuery timeRangeQuery = new BooleanQuery();
		// Applied only when both bounds are given, inclusive at each end, in the epoch
		// milliseconds that getIndexDocument stores; a non-numeric bound makes parseLong throw
		// NumberFormatException out of this method.
		if (!StringUtil.isBlank(beginTime) && !StringUtil.isBlank(endTime)) {
			Query timeQuery = NumericRangeQuery.newLongRange(
					"CREATE_DATE", Long.parseLong(beginTime),
					Long.parseLong(endTime), true, true);
			timeRangeQuery.add(timeQuery, BooleanClause.Occur.SHOULD);
		}

		// 构造查询
		if (searchFileNameAndBodyQuery.clauses().size() != 0) {
			// Each non-empty group is added as MUST, so groups are ANDed while alternatives inside
			// a group are ORed.
			query.add(searchFileNameAndBodyQuery, BooleanClause.Occur.MUST);
		} else if (searchFileNameAndBodyQuery.clauses().size() == 0) {
			// With no word clause (the query produced no tokens, or neither title nor content was
			// selected), these wildcards match any document with a term in BODY or TITLE, leaving
			// the other filters to decide the result.
			query.add(new WildcardQuery(new Term("BODY",
					"*")), BooleanClause.Occur.SHOULD);
			query.add(new WildcardQuery(new Term("TITLE", "*")),
					BooleanClause.Occur.SHOULD);
		}
		if (creatorQuery.clauses().size() != 0) {
			query.add(creatorQuery, BooleanClause.Occur.MUST);
		}
		if (creatorIdsQuery.clauses().size() != 0) {
			query.add(creatorIdsQuery, BooleanClause.Occur.MUST);
		}
		if (categoryQuery.clauses().size() != 0) {
			query.add(categoryQuery, BooleanClause.Occur.MUST);
		}
		if (fileTypeQuery.clauses().size() != 0) {
			query.add(fileTypeQuery, BooleanClause.Occur.MUST);
		}
		if (timeRangeQuery.clauses().size() != 0) {
			query.add(timeRangeQuery, BooleanClause.Occur.MUST);
		}

		// All hits are fetched and paging is done in memory, so cost grows with the total number
		// of matches, not the page size.
		TopDocs result = searcher.search(query, Integer.MAX_VALUE);

		// 获得文档数组
		ScoreDoc[] hits = result.scoreDocs;
		// 标识当前文档行数
		int hitIndex = (pageNo - 1) * linesPerPage;// 从第几条记录开始检索
		// pageNo counts from 1: pageNo 3 with linesPerPage 10 starts at hit 20 and reads up to hit
		// 29, stopping early when fewer hits exist.
		for (int index = 0; index < linesPerPage && index < result.totalHits
				&& hitIndex < hits.length; index++, hitIndex++) {
			Document doc = searcher.doc(hits[hitIndex].doc);

			SearchFile searchFile = new SearchFile();

			String fileId = doc.get("ID");
			String body = doc.get("BODY");
			String creatorName = doc.get("CREATOR");
			String pageCount = doc.get("PAGE_COUNT");
			String title = doc.get("TITLE");
			String creatorId = doc.get("CREATOR_ID");
			// CREATE_DATE holds epoch milliseconds as text and is turned back into a Date only
			// when present.
			String dateTimes = doc.get("CREATE_DATE");
			String folderId = doc.get("FOLDER_ID");
			String diskId = doc.get("DISK_ID");
			String docFileType = doc.get("FILE_TYPE");
			String resourceType = doc.get("RESOURCE_TYPE");
			String categorys = doc.get("CATEGORYS");
			String categorysJson = doc.get("CATEGORYS_JSON");
			Date date = null;
			if (!StringUtil.isBlank(dateTimes)) {
				date = new Date(Long.valueOf(dateTimes).longValue());
			}
			searchFile.setId(fileId);
			searchFile.setName(title);
			searchFile.setContent(body);
			searchFile.setCreator(creatorName);
			searchFile.setCreatorId(creatorId);
			searchFile.setPageCount(pageCount);
			searchFile.setCreateDate(date);
			searchFile.setDiskId(diskId);
			searchFile.setFolderId(folderId);
			searchFile.setFileType(docFileType);
			searchFile.setFolder(false);
			searchFile.setResourceType(resourceType);
			searchFile.setCategorys(categorys);
			// The stored category JSON string is parsed back into an object, or null when the
			// field is absent or blank.
			searchFile
					.setCategorysJson(!StringUtil.isBlank(categorysJson) ? JsonTmpUtil
							.fromObject(categorysJson) : null);
			files.add(searchFile);

		}
		searcher.close();
		multiReader.close();

		DataPackage<SearchFile> dataPackage = new DataPackage<SearchFile>();
		// rowCount is the total number of matches across all pages, not the size of this page.
		dataPackage.setRowCount(result.totalHits);
		dataPackage.setDatas(files);
		dataPackage.setLinesPerPage(linesPerPage);
		dataPackage.setPageNo(pageNo);
		return dataPackage;
	}

	/**
	 * 得到文件的PDF文件
	 * 
	 * @param file
	 * @return
	 */
	public static File getPdfFile(FileEntity file) {
		String filePath = PropertyUtil.getPath() + "/uploads/kms/"
				+ file.getUrl();
		String fileId = null;
		// The id naming the PDF depends on origin: uploaded and archived files use their own id,
		// shared files use originId.
		if (FileEntity.ORIGIN_TYPE_UPLOAD == file.getOriginType()) {
			fileId = file.getId();
		} else if (FileEntity.ORIGIN_TYPE_SHARED == file.getOriginType()) {
			fileId = file.getOriginId();
		} else if (FileEntity.ORIGIN_TYPE_ARCHIVE == file.getOriginType()) {
			fileId = file.getId();
		}
		String fileName = fileId + "." + file.getType();
		String fileType = file.getType().toLowerCase();
		String pdfFileName = "/PDF/" + fileId + ".pdf";
		// The PDF sits in a PDF subfolder beside the source: fileId "f1" with type "docx" turns
		// ".../dir/f1.docx" into ".../dir//PDF/f1.pdf".
		String pdfFilePath = filePath.replace(fileName, pdfFileName);

		File srcFile = new File(filePath);
		File pdfFile = new File(pdfFilePath);
		// 如果PDF文件没有，则先生成PDF文件
		if (!pdfFile.exists() || !pdfFile.isFile()) {
			try {
				// Conversion runs only when no regular file exists at the PDF path, so a PDF made
				// once is reused; the converter is chosen by the lowercased extension.
				if (fileType.equals("ceb")) {
					Ceb2PdfUtils.ceb2Pdf(srcFile.getAbsolutePath(),
							pdfFile.getAbsolutePath());
				} else if (fileType.equals("tif")) {
					Tif2Pdf.convert(srcFile.getAbsolutePath(),
							pdfFile.getAbsolutePath());
				} else {
					PdfConverterUtil.document2pdf(srcFile, pdfFile);
				}
			} catch (Exception e) {
				// A failed conversion is printed and ignored; the existence check below then
				// yields null.
				e.printStackTrace();
			}
		}
		if (pdfFile.exists()) {
			return pdfFile;
		}
		return null;
	}

	/**
	 * 得到待索引的文档
	 * 
	 * @param fileEntity
	 * @return 待索引文档
	 */
	public static IndexDocument getIndexDocument(FileEntity fileEntity,int diskType) {
		long start = System.currentTimeMillis();
		System.out.println("转换PDF开始："+fileEntity.getName());
		
		PdfSummary summary = null;
		File pdfFile = null;
		
		// getPdfFile may return null, and getPdfSummary treats a null or missing file as a summary
		// with no text and zero pages; a blank text then becomes a two-space body.
		pdfFile = getPdfFile(fileEntity);

		try {
			 summary = getPdfSummary(pdfFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		long end = System.currentTimeMillis();
		System.out.println("转换PDF结束："+fileEntity.getName()+"转换时间："+(end-start)+"ms");

		// 得到文件摘要
		String body = (!StringUtil.isBlank(summary.getSummary()))?summary
				.getSummary() : "  ";

		// 构造索引的文档
		int totalPages = summary != null ? summary.getPageCount() : 0;
		// Same hyphen-free key that deleteIndex and updateIndex derive.
		String delId = fileEntity.getId().replaceAll("-", ""); // 数据主键

		IndexDocument indexDocument = new IndexDocument();

		indexDocument.setCreateDate(String.valueOf(fileEntity.getCreateDate()
				.getTime()));
		indexDocument.setFileDelId(delId);
		indexDocument.setFileId(fileEntity.getId());
		indexDocument.setFilePageCount(String.valueOf(totalPages));
		indexDocument.setTitle(fileEntity.getName());
		indexDocument.setFileType(fileEntity.getType());
		indexDocument.setDiskId(fileEntity.getDiskId());
		indexDocument.setFolderId(fileEntity.getFolderId());
		indexDocument.setCreatorId(fileEntity.getCreatorId());
		indexDocument.setCreator(fileEntity.getCreator());
		indexDocument.setFileBody(body);
		indexDocument.setResourceType(String.valueOf(diskType));
		indexDocument.setCategorys(fileEntity.getCategorys());
		// The JSON object is stored in its string form, or an empty string when absent;
		// searchByIndex parses it back.
		indexDocument.setCategorysJson(fileEntity.getCategorysJson() != null ? fileEntity
				.getCategorysJson().toString()
				: "");
		String indexFolderPath = INDEX_PATH_MAP.get(diskType);
		if(diskType==8){//个人知识库将索引建立在文件创建者目录下
			indexFolderPath=indexFolderPath+File.separator+fileEntity.getCreatorId();
		}
	
		
		String realPath = PropertyUtil.getPath() + "/uploads/kms/"
				+ File.separator + indexFolderPath;
		// The directory goes with the document so the executor writes to the same index that
		// searchByIndex opens for this type.
		indexDocument.setDirectory(realPath);

		String filePath = PropertyUtil.getPath() + "/uploads/kms/"
				+ fileEntity.getUrl();

		// Encryption comes after the PDF text was read above, because extraction needs the
		// unencrypted PDF; it runs only when the setting is the string "true", and failures are
		// printed and ignored.
		if (FileEncryptAndDecrypt.encryption.equals(String.valueOf(Boolean.TRUE))) {

			try {
				FileEncryptAndDecrypt.encrypt(filePath);
				FileEncryptAndDecrypt.encrypt(pdfFile.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return indexDocument;

	}

	/**
	 * 得到索引文档
	 * 
	 * @param fileEntity
	 * @return
	 */
	public static IndexDocument getIndexDocumentWithoutConvert(
			FileEntity fileEntity,int diskType) {
		// Derives the PDF path as getPdfFile does but never converts and never encrypts, so it
		// only reads PDFs that already exist.
		String filePath = PropertyUtil.getPath() + "/uploads/kms/"
				+ fileEntity.getUrl();
		String fileId = null;
		if (FileEntity.ORIGIN_TYPE_UPLOAD == fileEntity.getOriginType()) {
			fileId = fileEntity.getId();
		} else if (FileEntity.ORIGIN_TYPE_SHARED == fileEntity.getOriginType()) {
			fileId = fileEntity.getOriginId();
		} else if (FileEntity.ORIGIN_TYPE_ARCHIVE == fileEntity.getOriginType()) {
			fileId = fileEntity.getId();
		}
		String fileName = fileId + "." + fileEntity.getType();
		String pdfFileName = "/PDF/" + fileId + ".pdf";
		String pdfFilePath = filePath.replace(fileName, pdfFileName);
		File pdfFile = new File(pdfFilePath);
		PdfSummary summary = null;

		try {
			summary = getPdfSummary(pdfFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String body = (!StringUtil.isBlank(summary.getSummary()))?summary
				.getSummary() : "  ";

		// 构造索引的文档
		int totalPages = summary != null ? summary.getPageCount() : 0;
		String delId = fileEntity.getId().replaceAll("-", ""); // 数据主键

		IndexDocument indexDocument = new IndexDocument();

		indexDocument.setCreator(fileEntity.getCreator());
		indexDocument.setCreatorId(fileEntity.getCreatorId());
		indexDocument.setCreateDate(String.valueOf(fileEntity.getCreateDate()
				.getTime()));
		indexDocument.setFileDelId(delId);
		indexDocument.setFileId(fileEntity.getId());
		indexDocument.setFilePageCount(String.valueOf(totalPages));
		indexDocument.setTitle(fileEntity.getName());
		indexDocument.setFileType(fileEntity.getType());
		indexDocument.setDiskId(fileEntity.getDiskId());
		indexDocument.setFolderId(fileEntity.getFolderId());
		indexDocument.setFileBody(body);
		// Unlike getIndexDocument, neither category field is set, so rebuilt entries cannot match
		// a category filter.
		indexDocument.setResourceType(String.valueOf(diskType));
		String realPath = PropertyUtil.getPath() + "/uploads/kms/" + "/"
				+ INDEX_PATH_MAP.get(diskType);
		if(diskType==8){//个人知识库的索引在文件创建者目录下
			realPath=realPath+File.separator+fileEntity.getCreatorId();
		}
		indexDocument.setDirectory(realPath);

		return indexDocument;
	}

	/**
	 * 获取PDF文档摘要
	 */
	public static final class PdfSummary {
		/**
		 * Left null when no file was read; pageCount holds the full page count even though text
		 * covers at most 50 pages.
		 */
		private String summary;
		private int pageCount;

		public String getSummary() {
			return summary;
		}

		public void setSummary(String summary) {
			this.summary = summary;
		}

		public int getPageCount() {
			return pageCount;
		}

		public void setPageCount(int pageCount) {
			this.pageCount = pageCount;
		}
	}

	/**
	 * 获得PDF文档摘要
	 * 
	 * @param file
	 *            PDF文档文件
	 * @return PDF文档摘要
	 */
	public static PdfSummary getPdfSummary(File file) throws Exception {
		// A null or nonexistent file returns a summary with null text and zero pages, without
		// opening anything.
		PdfSummary summary = new PdfSummary();

		String temp = "";
		if (file != null && file.exists()) {
			PDDocument pdfDocument = null;
			try {
				pdfDocument = PDDocument.load(file);
				// 获取总页数
				int totalPages = pdfDocument.getNumberOfPages();
				// 文字信息抽取
				PDFTextStripper stripper = new PDFTextStripper();
				// 按文档原有的顺序抽取
				stripper.setSortByPosition(false);
				// 设置要抽取的起始页码
				stripper.setStartPage(1);
				// 最多抽取1-50页的内容
				if(totalPages>50){
					// Text is capped at the first 50 pages while pageCount keeps the real total: a
					// 120-page PDF yields the text of pages 1 to 50 and pageCount 120.
					stripper.setEndPage(50);
				}else{
					stripper.setEndPage(totalPages);
				}
				
				temp = stripper.getText(pdfDocument);
				summary.setSummary(temp);
				summary.setPageCount(totalPages);

			} catch (Exception e) {
				// On any load or extraction failure the text stays at the empty string set before
				// loading and the page count is reported as 0.
				summary.setSummary(temp);
				summary.setPageCount(0);
				log.debug("{}", "解析PDF文档失败");
				e.printStackTrace();
			} finally {
				if (pdfDocument != null) {
					// Closing in finally releases the document's resources on every path, failures
					// included.
					pdfDocument.close();
				}
			}
		}
		return summary;
	}

	/**
	 * 关键字分词
	 * 
	 * @param keyWord
	 *            待分词的关键字
	 * @return 分词之后的List
	 * @throws Exception
	 */
	public static List<String> participle(String keyWord) throws Exception {
		// Uses the same smart-mode IK analyzer as the query parsing in searchByIndex; an empty
		// keyword yields an empty list.
		Analyzer luceneAnalyzer = new IKAnalyzer(true);
		List<String> lists = new ArrayList<String>();
		StringReader reader = new StringReader(keyWord);
		TokenStream ts = luceneAnalyzer.tokenStream(keyWord, reader);
		boolean hasNext = ts.incrementToken();
		while (hasNext) {
			CharTermAttribute ta = ts.getAttribute(CharTermAttribute.class);
			// The term is copied to a String before incrementToken, because the attribute object
			// is reused and overwritten by the next token.
			String keyWordTemp = ta.toString();
			hasNext = ts.incrementToken();
			lists.add(keyWordTemp);
		}
		return lists;
	}
}
