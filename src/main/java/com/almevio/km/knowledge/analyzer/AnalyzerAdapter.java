/*
 * Wraps a Lucene Analyzer to turn text into a set of keywords. Tokens with a weighted length of 2
 * or less are dropped, as are tokens containing any digit and the exact tokens "doc" and "docx".
 * participleToString joins the surviving set with commas.
 */
package com.almevio.km.knowledge.analyzer;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class AnalyzerAdapter implements IAnalyzer {
	
	private Analyzer analyzer;
	public AnalyzerAdapter(Analyzer analyzer){
		this.analyzer = analyzer;
	}
	@Override
	public Collection<String> participle(String text) {
		// A HashSet collapses duplicate tokens and does not keep token order.
		Collection<String> result = new HashSet<String>();
		StringReader reader = new StringReader(text);
		TokenStream tokenStream = analyzer.tokenStream("content", reader);
		try {
			// Lucene requires reset before the first incrementToken call.
			tokenStream.reset();
			CharTermAttribute cta= tokenStream.addAttribute(CharTermAttribute.class);
			Pattern p = Pattern.compile("[0-9]");
			while (tokenStream.incrementToken()) {
				// Uses the weighted length: "ai" weighs 2 and is dropped, a single Chinese
				// character weighs 2 and is dropped, and two Chinese characters weigh 4 and are
				// kept.
				if(getRealLength(cta.toString()) > 2){
					// find matches a digit anywhere in the token, so "mp3" is excluded as well as
					// "2024".
					boolean isNumber = p.matcher(cta.toString()).find();
					if(!cta.toString().equals("doc") && !cta.toString().equals("docx") && !isNumber)
					result.add(cta.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			reader.close();
		}
		return result;
	}
	
	@Override
	public String participleToString(String text){
		StringBuffer stringBuffer = new StringBuffer();
		Collection<String> result = participle(text);
		for (String string : result) {
			stringBuffer.append(string+",");
		}
		// Removes the trailing comma; an empty set gives an empty string.
		if(stringBuffer.length() !=0)
		stringBuffer.deleteCharAt(stringBuffer.length()-1);
		return stringBuffer.toString();
	}

	
	/**
	 * 计算含中英文字符串的真实长度。 中文：
	 *  2个长度 英文小写：1个长度 英文大写：1个长度 英文特殊字符：1个长度
	 * 
	 * @param str
	 *            有中英文的字符串
	 * @return int 字符串的真实长度
	 */
	public static int getRealLength(String str) {
		int m = 0;
		// 将字符串转换为字符数组
		char[] arr = str.toCharArray();
		// Characters in neither range, such as U+0100 to U+0390, add nothing. For example, "ab中"
		// weighs 1+1+2 = 4.
		for (int i = 0; i < arr.length; i++) {
			char c = arr[i];
			// unicode码在0x0391～0xFFE5之间长度为2，在0～255之间长度为1
			if ((c >= 0x0391) && (c <= 0xFFE5))
				m += 2;
			else if ((c >= 0x0000) && (c <= 0x00FF))
				m += 1;
		}
		return m;
	}

}
