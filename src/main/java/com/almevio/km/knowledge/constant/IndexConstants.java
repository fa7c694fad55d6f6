/*
 * Field names shared by index writing and the related-document search.
 */
package com.almevio.km.knowledge.constant;

public class IndexConstants {
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_URL = "url";
	public static final String FIELD_KEYWORDS = "keyWords";
}
