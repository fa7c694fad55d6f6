/*
 * A queued index operation for the file-level search index, which run dispatches to the matching
 * LuceneIndexBuilder call. The file and disk type select the document and the index; a rebuild
 * needs only the disk type, and rebuild-all needs neither. The action codes have the same values
 * as those in IndexInstruction. The TYPE constants name the disk kinds that choose an index
 * directory.
 */
package com.almevio.km.search.engine.instruction;

import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.search.engine.LuceneIndexBuilder;

public class IndexBundleInstruction implements Instruction {
	public static final int ACTION_INDEX_ADD = 1;
	public static final int ACTION_INDEX_UPDATE = 2;
	public static final int ACTION_INDEX_DELETE = 4;
	public static final int ACTION_INDEX_REBUILD = 8;
	public static final int ACTION_INDEX_REBUILD_ALL = 16;

	public static final int TYPE_DEPARTMENT = 1;
	public static final int TYPE_TEAM = 2;
	/**
	 * SearchEngine uses this as the knowledge-map disk type when it looks up the index path.
	 */
	public static final int TYPE_KNOWLEDGE_MAP = 4;

	private FileEntity file;
	private int actionType;
	private int diskType;

	@Override
	public void run() {
		try {
			switch (actionType) {
			case ACTION_INDEX_ADD:
				LuceneIndexBuilder.addIndex(file, diskType);
				break;
			case ACTION_INDEX_DELETE:
				LuceneIndexBuilder.deleteIndex(file, diskType);
				break;
			case ACTION_INDEX_UPDATE:
				LuceneIndexBuilder.updateIndex(file, diskType);
				break;
			case ACTION_INDEX_REBUILD:
				// A rebuild does not read the file field, so it works with the two-argument
				// constructor.
				LuceneIndexBuilder.rebuildIndex(diskType,"");
				break;
			case ACTION_INDEX_REBUILD_ALL:
				LuceneIndexBuilder.rebuildAllIndex();
				break;
			// Unknown action codes are ignored.
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public IndexBundleInstruction(FileEntity file, int diskType, int actionType) {

		this.file = file;
		this.diskType = diskType;
		this.actionType = actionType;
	}

	public IndexBundleInstruction(int diskType, int actionType) {

		this.diskType = diskType;
		this.actionType = actionType;
	}

	/**
	 * The rebuild-all form leaves file null and diskType at 0.
	 */
	public IndexBundleInstruction(int actionType) {
		this.actionType = actionType;
	}

	public FileEntity getFile() {
		return file;
	}

	public void setFile(FileEntity file) {
		this.file = file;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public int getDiskType() {
		return diskType;
	}

	public void setDiskType(int diskType) {
		this.diskType = diskType;
	}

}
