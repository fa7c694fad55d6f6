/*
 * Returns a new KmsRunner on each call; the session id is not used.
 */
package com.almevio.km.macro.runner;

public class KmsJavaScriptFactory {

	public static KmsRunner getInstance(String sessionid) {
		return new KmsRunner();
	}
}
