/*
 * Map key that labels each related-document hit with the keyword that matched it.
 */
package com.almevio.km.knowledge.constant;

public class KnowledgeConstants {
	public static final String KEY_WORD = "keyWord";
}
