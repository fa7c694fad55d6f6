/*
 * Answers document searches and ordered file listings. The listing methods pass straight through
 * to the file service, or to the keyword service for recent searches. A full-text search first
 * records the searched text as a Keyword for the user, then asks the search engine for a page of
 * hits. It loads the matching stored files in one batch and fills each hit with stored details and
 * its folder name. Each hit's name and a snippet of its content come back as highlighted HTML.
 */
package com.almevio.km.search.service;

import cn.myapps.common.util.StringUtil;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.core.folder.model.FolderEntity;
import com.almevio.km.core.folder.service.FolderService;
import com.almevio.km.search.engine.LuceneIndexBuilder;
import com.almevio.km.search.engine.SearchEngine;
import com.almevio.km.search.engine.SearchFile;
import com.almevio.km.search.keyword.model.Keyword;
import com.almevio.km.search.keyword.service.KeywordService;
import com.almevio.km.user.model.KmsUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SearchServiceImpl implements SearchService {

	/**
	 * 文档service
	 */
	@Autowired
	FileService fileService;
	/**
	 * 目录service
	 */
	@Autowired
	FolderService folderService;
	/**
	 * 搜索引擎
	 */
	@Autowired
	SearchEngine searchEngine;

	@Autowired
	KeywordService keywordService;

	@Override
	public DataPackage<FileEntity> queryFilesOrderByCreateDateAndDiskTypes(int[] diskTypes, String userId, int pageNo, int linesPerPage)
			throws Exception {
		// The file service takes page size before page number, so the two are swapped here and in
		// the other file listings below.
		return fileService.queryFilesOrderByCreateDateAndDiskTypes(diskTypes, userId, linesPerPage, pageNo);
	}

	@Override
	public DataPackage<FileEntity> queryFilesOrderByRecentEditDataAndDiskTypes(int[] diskTypes, String userId, int pageNo, int linesPerPage)
			throws Exception {
		return fileService.queryFilesOrderByRecentEditDateAndDiskTypes(diskTypes, userId, linesPerPage, pageNo);
	}

	@Override
	public DataPackage<FileEntity> queryFilesOrderByRecentPreviewDataAndDiskTypes(int[] diskTypes, String userId, int pageNo, int linesPerPage)
			throws Exception {
		return fileService.queryFilesOrderByRecentPreviewDateAndDiskTypes(diskTypes, userId, linesPerPage, pageNo);
	}

	@Override
	public DataPackage<FileEntity> queryFilesOrderByViewDateAndDiskTypes(int[] diskTypes, int pageNo, int linesPerPage) throws Exception {
		return fileService.queryFilesOrderByViewDateAndDiskTypes(diskTypes, linesPerPage, pageNo);
	}

	@Override
	public DataPackage<FileEntity> queryFilesOrderByHotViewAndDiskTypes(int[] diskTypes, int pageNo, int linesPerPage) throws Exception {
		return fileService.queryFilesOrderByHotViewAndDiskTypes(diskTypes, linesPerPage, pageNo);
	}

	@Override
	public DataPackage<FileEntity> queryFilesOrderByShareDateAndDiskTypes(int[] diskTypes, int pageNo, int linesPerPage) throws Exception {
		return fileService.queryFilesOrderByShareDateAndDiskTypes(diskTypes, linesPerPage, pageNo);
	}

	@Override
	public DataPackage<Keyword> queryFilesOrderBySearchDate(String userId, int pageNo, int linesPerPage) throws Exception {
		return keywordService.queryKeywordsOrderByDate(userId, pageNo, linesPerPage);
	}

	@Override
	public DataPackage<SearchFile> queryFiles(String keyWord, boolean selectTitle, boolean selectContent, String[] fileTypes, String creator,
			String[] creatorIds, String[] categoryIds, String beginTime, String endTime, int[] scope, int pageNo, int linesPerPage, KmsUser user)
					throws Exception {
		Keyword keyword = new Keyword();
		keyword.setContent(keyWord);
		keyword.setCreateDate(new Date());
		keyword.setCreator(user.getName());
		keyword.setCreatorId(user.getId());
		// The text is recorded before the engine runs, so searches that find nothing still appear
		// among recent keywords.
		keywordService.create(keyword);
		DataPackage<SearchFile> searchFiles = searchEngine.queryByIndex(user.getId(), keyWord, selectTitle, selectContent, fileTypes, creator,
				creatorIds, categoryIds, beginTime, endTime, scope, pageNo, linesPerPage);
		List<SearchFile> list = searchFiles.getDatas();
		// With no hits, the engine's package is returned untouched.
		if (!list.isEmpty()) {
			List<SearchFile> updateList = new ArrayList<SearchFile>();
			// 获取查询得到的文档ID(keyword:fileId)
			List<String> fileIds = new ArrayList<String>();
			for (SearchFile searchFile : list) {
				fileIds.add(searchFile.getId());
			}
			Map<String, FileEntity> fileEntityMap = new HashMap<String, FileEntity>();
			// 根据文档ID从数据库取文档(keyword:fileEntity)
			List<FileEntity> fileEntityList = fileService.listFilesByFileIds(fileIds);
			for (FileEntity fileEntity : fileEntityList) {
				fileEntityMap.put(fileEntity.getId(), fileEntity);
			}
			// 确定分词list
			List<String> keyWordList = new ArrayList<>();
			// 判断是否有手动分词
			if (keyWord.indexOf(" ") > 0) {
				// Manual splitting applies only when the first space is past index 0. For example,
				// "sales  plan" splits into "sales", "" and "plan", and the blank piece is
				// dropped. " sales plan" has its first space at 0, so it falls through to
				// automatic splitting.
				String[] keyWordArr = keyWord.split(" ");
				for (int i = 0; i < keyWordArr.length; i++) {
					if (!StringUtil.isBlank(keyWordArr[i])) {
						keyWordList.add(keyWordArr[i]);
					}
				}
			}
			// 如果没有手动分词则进行自动分词
			if (keyWordList.size() == 0) {
				// The analyzer's terms are used when there was no qualifying space or every piece
				// was blank.
				keyWordList = LuceneIndexBuilder.participle(keyWord);
			}
			// 根据搜索结果填充查询结果
			for (SearchFile searchFile : list) {

				FileEntity fileEntity = fileEntityMap.get(searchFile.getId());
				// 获取文件基本信息
				SearchFile file = getSearchFile(searchFile, fileEntity);
				// 获取文件名称和内容
				String fileName = file.getName();
				String fileContent = file.getContent();
				// 设置截取字符串
				StringBuffer temp = new StringBuffer();
				// 如果查询结果中not contains关键字
				if (!keyWordList.isEmpty() && (!fileContent.contains(keyWord))) {
					// 如果分词列表不为空则按照分词进行截取
					for (int i = 0; i < keyWordList.size(); i++) {
						// The first term's snippet starts at its first occurrence and later terms
						// start at their last; a term that is missing or found at index 0 starts
						// at 0. Each term adds 14 characters plus "..." while more text follows.
						// The last term, or one too near the end, takes the rest. Example: with
						// 100 characters and the first term at 40, characters 40 to 53 are taken,
						// then "...".
						String keyWordTemp = keyWordList.get(i);
						int fileContentBeginIndex = 0;
						if (i == 0 && fileContent.indexOf(keyWordTemp) > 0) {
							fileContentBeginIndex = fileContent.indexOf(keyWordTemp);
						}
						// 确定截取关键字开始位置
						if (i > 0 && fileContent.lastIndexOf(keyWordTemp) > 0) {
							fileContentBeginIndex = fileContent.lastIndexOf(keyWordTemp);
						}
						// 最后一个分词不用拼接“...”
						if ((fileContentBeginIndex + 14) < fileContent.length() && i != (keyWordList.size() - 1)) {
							temp.append(fileContent.substring(fileContentBeginIndex, fileContentBeginIndex + 14));
							temp.append("...");
						} else {
							temp.append(fileContent.substring(fileContentBeginIndex, fileContent.length()));
						}
					}
					fileContent = temp.toString();
					// 标记关键字分词
					fileName = highlight(fileName, keyWordList, "span");
					// Names are wrapped in span tags and content in abc tags, both styled red by
					// highlight.
					fileContent = highlight(fileContent, keyWordList, "abc");
					file.setName(fileName);
					file.setContent(fileContent);
					// The folder name needs the stored file's folderId, so hits with no database
					// row get none.
					if (fileEntity != null) {
						// 通过file.folderId获取文件夹名
						FolderEntity folder = folderService.find(fileEntity.getFolderId());
						if (folder != null) {
							file.setFolderName(folder.getName());
						}
					}
				}
				// 按照关键字直接进行截取
				else {
					// Reached when the content holds the whole search text or no terms were found.
					// The snippet then runs from the text's first occurrence to the end, or from 0
					// when the text starts there or is absent.
					int fileContentBeginIndex = 0;
					if (fileContent.indexOf(keyWord) > 0) {
						fileContentBeginIndex = fileContent.indexOf(keyWord);
					}
					fileContent = fileContent.substring(fileContentBeginIndex, fileContent.length());
					file.setName(highlight(fileName, Collections.singletonList(keyWord), "span"));
					file.setContent(highlight(fileContent, Collections.singletonList(keyWord), "abc"));
					if (fileEntity != null) {
						FolderEntity folder = folderService.find(fileEntity.getFolderId());
						if (folder != null) {
							file.setFolderName(folder.getName());
						}
					}
				}
				updateList.add(file);
			}
			// The package's own list is cleared and refilled, so its paging values and row count
			// stay as the engine set them.
			searchFiles.getDatas().clear();
			searchFiles.getDatas().addAll(updateList);
		}
		return searchFiles;
	}

	/**
	 * Scans left to right, each time taking the earliest occurrence of any non-empty word at or
	 * after pos. On a tie the longer word wins, and scanning resumes after the match, so
	 * overlapping occurrences are not marked. Text and matches are HTML-escaped, leaving only the
	 * inserted tags as markup. Example: "abcd" with words b and bc gives a<span
	 * style='color:red;'>bc</span>d.
	 */
	private static String highlight(String text, List<String> words, String tag) {
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (pos < text.length()) {
			int best = -1;
			String match = null;
			for (String w : words) {
				if (w == null || w.isEmpty()) {
					continue;
				}
				int idx = text.indexOf(w, pos);
				if (idx >= 0 && (best < 0 || idx < best || (idx == best && w.length() > match.length()))) {
					best = idx;
					match = w;
				}
			}
			if (best < 0) {
				break;
			}
			sb.append(StringEscapeUtils.escapeHtml4(text.substring(pos, best)));
			sb.append("<").append(tag).append(" style='color:red;'>").append(StringEscapeUtils.escapeHtml4(match)).append("</").append(tag).append(">");
			pos = best + match.length();
		}
		sb.append(StringEscapeUtils.escapeHtml4(text.substring(pos)));
		return sb.toString();
	}

	/**
	 * Copies the stored file's details onto the hit, including its stored name, which replaces the
	 * indexed one. A null entity leaves the hit as returned by the engine.
	 */
	private SearchFile getSearchFile(SearchFile searchFile, FileEntity fileEntity) {
		if (fileEntity != null) {
			searchFile.setLastDownloadDate(fileEntity.getLastDownloadDate());
			searchFile.setBad(fileEntity.getBad());
			searchFile.setCreatorId(fileEntity.getCreatorId());
			searchFile.setType(fileEntity.getType());
			searchFile.setGood(fileEntity.getGood());
			searchFile.setLastShareDate(fileEntity.getLastShareDate());
			searchFile.setLastCollectDate(fileEntity.getLastCollectDate());
			searchFile.setShares(fileEntity.getShares());
			searchFile.setPath(fileEntity.getPath());
			searchFile.setOriginId(fileEntity.getOriginId());
			searchFile.setDownloads(fileEntity.getDownloads());
			searchFile.setLastViewDate(fileEntity.getLastViewDate());
			searchFile.setLastModifyDate(fileEntity.getLastModifyDate());
			searchFile.setCollects(fileEntity.getCollects());
			searchFile.setViews(fileEntity.getViews());
			searchFile.setCreateDate(fileEntity.getCreateDate());
			searchFile.setCreator(fileEntity.getCreator());
			searchFile.setFolderId(fileEntity.getFolderId());
			searchFile.setUrl(fileEntity.getUrl());
			searchFile.setOriginType(fileEntity.getOriginType());
			searchFile.setFolder(fileEntity.isFolder());
			searchFile.setSize(fileEntity.getSize());
			searchFile.setName(fileEntity.getName());
			searchFile.setDiskId(fileEntity.getDiskId());
		}
		return searchFile;
	}
}
