/*
 * Holds a URL, a title and a keyword string, and turns them into a Lucene document for the
 * file-title index.
 */
package com.almevio.km.knowledge.model;

import com.almevio.km.knowledge.constant.IndexConstants;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class DocumentInfo implements IDocument {
	
	private String url;
	private String title;
	private String keyWord;
	
	public DocumentInfo(){
		
	}
	
	public DocumentInfo(String url, String title, String keyWord) {
		this.url = url;
		this.title = title;
		this.keyWord = keyWord;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public String getKeyWord(){
		return this.keyWord;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setKeyWord(String keyWord){
		this.keyWord = keyWord;
	}

	/**
	 * Title and keywords are stored and analyzed, so they can be searched; the URL is stored only,
	 * so it can be read from a hit but never matched. All three getters must return non-null,
	 * because Lucene's Field constructor rejects a null value.
	 */
	@Override
	public Document toLuceneDocument() {
		Document document = new Document();
		Field titleField = new Field(IndexConstants.FIELD_TITLE, getTitle(), Field.Store.YES,Field.Index.ANALYZED);
		Field urlField = new Field(IndexConstants.FIELD_URL, getUrl(), Field.Store.YES,Field.Index.NO);
		Field keyWordField = new Field(IndexConstants.FIELD_KEYWORDS, getKeyWord(), Field.Store.YES, Field.Index.ANALYZED);
		document.add(titleField);
		document.add(urlField);
		document.add(keyWordField);
		return document;
	}

}
