/*
 * Implements the maintenance operations; each first reloads settings from upgrade.properties into
 * instance fields through init, and rebuildIndex then asks LuceneIndexBuilder to rebuild the
 * search index.
 */
package com.almevio.km.support.upgrade.service;

import com.almevio.km.core.disk.service.DiskService;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.core.folder.service.FolderService;
import com.almevio.km.search.engine.LuceneIndexBuilder;
import com.almevio.km.search.engine.SearchEngine;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JsptpdUpgradeServiceImpl implements JsptpdUpgradeService {
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMM");
	@Autowired
	DiskService diskService;
	@Autowired
	FolderService folderService;
	@Autowired
	FileService fileService;
	@Autowired
	SearchEngine searchEngine;

	/**
	 * Shared by all callers of this singleton bean; each init call overwrites these fields.
	 */
	Properties prop = null;
	private String domainid = null;
	private String userid = null;
	private String username = null;
	private String public_diskid = null;
	private String old_km_path = null;
	private String new_km_path = null;

	/**
	 * Loads upgrade.properties from the classpath beside this class on every call, replacing the
	 * previous values. An IOException is printed and then ignored, leaving the Properties empty,
	 * so every field below becomes null.
	 */
	private void init() {
		prop = new Properties();
		try {
			prop.load(JsptpdUpgradeServiceImpl.class.getResourceAsStream("upgrade.properties"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.domainid = prop.getProperty("domainid");
		this.userid = prop.getProperty("userid");
		this.username = prop.getProperty("username");
		this.public_diskid = prop.getProperty("public_diskid");
		this.old_km_path = prop.getProperty("old_km_path");
		this.new_km_path = prop.getProperty("new_km_path");
	}

	@Override
	public void upgrade() throws Exception {
		this.init();
	}

	
	@Override
	public void rebuildIndex()  throws Exception {
		this.init();
		try {
			// The failure is printed and rethrown unchanged, so the controller can return its
			// message.
			LuceneIndexBuilder.rebuildIndex(1, "");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public void fixFiles() {
		this.init();
	}
}
