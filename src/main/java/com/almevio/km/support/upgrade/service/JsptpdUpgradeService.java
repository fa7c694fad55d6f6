/*
 * Declares upgrade, index rebuild and file-fix maintenance operations.
 */
package com.almevio.km.support.upgrade.service;

public interface JsptpdUpgradeService {
	public void upgrade() throws Exception;
	public void rebuildIndex() throws Exception;
	public void fixFiles();
}
