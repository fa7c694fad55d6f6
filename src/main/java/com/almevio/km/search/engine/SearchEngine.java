/*
 * Entry point for keeping the search index in step with files and knowledge maps, and for running
 * searches. Knowledge-map changes become IndexDocument entries handed to the static
 * IndexInstructionExecutor. File changes and rebuilds become IndexBundleInstruction objects on the
 * injected InstructionExecutor. Each public mutating method queues one instruction and then drains
 * the queue, so anything queued earlier by other callers is submitted too. onlyAddIndex queues
 * without draining and onlyBuildIndex drains, which lets a caller batch many files before one
 * submission.
 */
package com.almevio.km.search.engine;

import cn.myapps.common.util.PropertyUtil;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.utils.HtmlUtil;
import com.almevio.km.common.utils.lucene.IndexDocument;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.kmap.map.model.KnowledgeMap;
import com.almevio.km.search.engine.index.IndexInstruction;
import com.almevio.km.search.engine.index.IndexInstructionExecutor;
import com.almevio.km.search.engine.instruction.IndexBundleInstruction;
import com.almevio.km.search.engine.instruction.InstructionExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SearchEngine {

	/**
	 * Spring-injected executor used by the file and rebuild methods; its queue persists between
	 * calls, so anything left on it is flushed by the next buildIndex.
	 */
	@Autowired
	InstructionExecutor executor;

	/**
	 * 新增knowledgeMap索引
	 * 
	 * @param knowledgeMap
	 * @throws Exception
	 */
	@SuppressWarnings("static-access")
	public void addIndex(KnowledgeMap knowledgeMap) throws Exception {
		try {
			// knowledge map disk type
			int diskType = IndexBundleInstruction.TYPE_KNOWLEDGE_MAP;
			// Hyphens are stripped to form the delete key, e.g. id "ab-12-cd" gives "ab12cd";
			// deleteIndex derives the same key, so the two match.
			String delId = knowledgeMap.getId().replaceAll("-", "");
			IndexDocument doc = new IndexDocument();
			doc.setCreateDate(String.valueOf(knowledgeMap.getCreateDate().getTime()));
			doc.setFileDelId(delId);
			doc.setFileId(knowledgeMap.getId());
			doc.setFilePageCount("0");
			doc.setTitle(knowledgeMap.getTitle());
			doc.setFileType("KnowledgeMap");
			// Only the text of the HTML content is indexed, with the markup removed by HtmlUtil.
			doc.setFileBody(HtmlUtil.getTextFromHtml(knowledgeMap.getContent()));
			doc.setResourceType(String.valueOf(diskType));
			doc.setCreator(knowledgeMap.getCreator());
			doc.setCreatorId(knowledgeMap.getCreatorId());
			// The index directory is the application path plus the folder registered in
			// LuceneIndexBuilder for the knowledge-map type; deleteIndex must build the same path
			// for its deletions to reach this index.
			String directory = PropertyUtil.getPath() + "/uploads/kms/"  + "/" + LuceneIndexBuilder.INDEX_PATH_MAP.get(Integer.valueOf(diskType));
			doc.setDirectory(directory);
			IndexInstruction indexInstruction = new IndexInstruction(IndexInstruction.ACTION_INDEX_ADD, doc);
			IndexInstructionExecutor.addInstruction(indexInstruction);
			// Drains the static queue into its single-thread pool, so the method returns before
			// the document is written.
			IndexInstructionExecutor.buildIndex();
		} catch (Exception e) {
			// Any failure here, such as a null id or date, is only printed, so callers never see
			// an exception from this method.
			e.printStackTrace();
		}
	}

	/**
	 * 删除knowledgeMap索引
	 * 
	 * @param knowledgeMap
	 */
	@SuppressWarnings("static-access")
	public void deleteIndex(KnowledgeMap knowledgeMap) throws Exception {
		try {

			// knowledge map disk type
			int diskType = IndexBundleInstruction.TYPE_KNOWLEDGE_MAP;
			String delId = knowledgeMap.getId().replaceAll("-", "");
			String directory = PropertyUtil.getPath() + "/uploads/kms/"  + "/"
					+ LuceneIndexBuilder.INDEX_PATH_MAP.get(Integer.valueOf(diskType));
			IndexDocument doc = new IndexDocument();
			// Deletion needs only the key and the directory, so the other document fields stay
			// unset.
			doc.setFileDelId(delId);
			doc.setDirectory(directory);
			IndexInstruction indexInstruction = new IndexInstruction(IndexInstruction.ACTION_INDEX_DELETE, doc);
			IndexInstructionExecutor.addInstruction(indexInstruction);
			IndexInstructionExecutor.buildIndex();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 外部请求API接口，用于新增文件的索引。
	 * 
	 * @param file
	 * @param disk
	 */
	public void addIndex(FileEntity file, Disk disk) throws Exception {
		// The disk's type selects which index the file goes to.
		executor.addInstruction(new IndexBundleInstruction(file, disk.getType(),
				IndexBundleInstruction.ACTION_INDEX_ADD));
		executor.buildIndex();
	}

	/**
	 * 外部请求API接口，用于删除文件的索引。
	 * 
	 * @param file
	 * @param disk
	 */
	public void deleteIndex(FileEntity file, Disk disk) throws Exception {
		executor.addInstruction(new IndexBundleInstruction(file, disk.getType(),
				IndexBundleInstruction.ACTION_INDEX_DELETE));
		executor.buildIndex();
	}

	/**
	 * 外部请求API接口，用于更新文件的索引。
	 * 
	 * @param file
	 * @param disk
	 */
	public void updateIndex(FileEntity file, Disk disk) throws Exception {
		executor.addInstruction(new IndexBundleInstruction(file, disk.getType(),
				IndexBundleInstruction.ACTION_INDEX_UPDATE));

		executor.buildIndex();
	}

	/**
	 * 重建一个类型的索引
	 * 
	 * @param diskType
	 * @throws Exception
	 */
	public void rebuildIndex(int diskType) throws Exception {
		// The rebuild runs on a pool thread, so this returns before it finishes.
		executor.addInstruction(new IndexBundleInstruction(diskType, IndexBundleInstruction.ACTION_INDEX_REBUILD));
		executor.buildIndex();
	}

	/**
	 * 重建所有的索引
	 * 
	 * @throws Exception
	 */
	public void rebuildAllIndex() throws Exception {
		executor.addInstruction(new IndexBundleInstruction(IndexBundleInstruction.ACTION_INDEX_REBUILD_ALL));
		executor.buildIndex();
	}

	/**
	 * 外部请求API接口，用于根据输入的值进行索引查询。
	 */
	public DataPackage<SearchFile> queryByIndex(String userId, String queryString, boolean selectTitle,
			boolean selectContent, String[] fileTypes, String creator, String[] creatorIds, String[] categoryIds,
			String beginTime, String endTime, int[] diskTypes, int pageNo, int linesPerPage) throws Exception {

		// Paging and filtering are handled entirely by LuceneIndexBuilder.
		return LuceneIndexBuilder.searchByIndex(userId, queryString, selectTitle, selectContent, fileTypes, creator,
				creatorIds, categoryIds, beginTime, endTime, diskTypes, pageNo, linesPerPage);
	}

	public void onlyAddIndex(FileEntity file, Disk disk) {
		String fileType = file.getType().toLowerCase();
		// The extension is lowercased first, so "PDF" matches "pdf"; types outside this list, e.g.
		// "png", are skipped without notice.
		if ("doc".equals(fileType) || "docx".equals(fileType) || "xls".equals(fileType) || "xlsx".equals(fileType)
				|| "pdf".equals(fileType) || "txt".equals(fileType) || "rtf".equals(fileType) || "et".equals(fileType)
				|| "ppt".equals(fileType) || "pptx".equals(fileType) || "dps".equals(fileType) || "pot".equals(fileType)
				|| "pps".equals(fileType) || "wps".equals(fileType) || "ceb".equals(fileType) || "tif".equals(fileType)) {
			// The instruction is only queued; nothing runs until onlyBuildIndex or another drain
			// is called.
			executor.addInstruction(new IndexBundleInstruction(file, disk.getType(),
					IndexBundleInstruction.ACTION_INDEX_ADD));
		}
	}

	public void onlyBuildIndex() throws Exception {
		executor.buildIndex();
	}

}
