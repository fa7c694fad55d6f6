/*
 * Static factory for IAnalyzer. The default instance wraps an IKAnalyzer built with true,
 * getInstance wraps any given Lucene Analyzer, and the private constructor blocks instantiation.
 */
package com.almevio.km.knowledge.analyzer;

import org.apache.lucene.analysis.Analyzer;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class ChineseAnalyzerFactory {
	private ChineseAnalyzerFactory(){
		
	}
	
		public static IAnalyzer getDefaultInstance(){
			return new AnalyzerAdapter(new IKAnalyzer(true));
		}
		public static IAnalyzer getInstance(Analyzer analyzer){
			return new AnalyzerAdapter(analyzer);
		}
	
}
