/*
 * Contract for splitting text into keywords, either as a collection or as a joined string.
 */
package com.almevio.km.knowledge.analyzer;

import java.util.Collection;

public interface IAnalyzer {
	Collection<String> participle(String text);

	String participleToString(String text);
}
