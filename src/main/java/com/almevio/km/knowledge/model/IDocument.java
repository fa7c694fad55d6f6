/*
 * Contract for any entry the index engine can convert and store.
 */
package com.almevio.km.knowledge.model;

import org.apache.lucene.document.Document;

public interface IDocument {

	public String getUrl();

	public String getTitle();
	
	public String getKeyWord();
	
	public Document toLuceneDocument();
}
