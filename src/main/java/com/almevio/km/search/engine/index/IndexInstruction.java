/*
 * A single queued index operation on one IndexDocument or one index directory, carried out by run
 * when a pool thread picks it up. Add, update and delete work on the document, rebuild clears the
 * given directory, and any other code does nothing.
 */
package com.almevio.km.search.engine.index;

import com.almevio.km.common.utils.Instruction.Instruction;
import com.almevio.km.common.utils.lucene.IndexDocument;
import com.almevio.km.common.utils.lucene.IndexUtil;

public class IndexInstruction implements Instruction {
	public static final int ACTION_INDEX_ADD = 1;
	public static final int ACTION_INDEX_UPDATE = 2;
	public static final int ACTION_INDEX_DELETE = 4;
	public static final int ACTION_INDEX_REBUILD = 8;
	public static final int ACTION_INDEX_REBUILD_ALL = 16;

	private int actionType;

	private IndexDocument indexDocument;

	private String directory;

	public IndexInstruction(int actionType, IndexDocument indexDocument) {
		this.actionType = actionType;
		this.indexDocument = indexDocument;
	}

	/**
	 * Used for ACTION_INDEX_REBUILD, which reads only the directory, so indexDocument stays null.
	 */
	public IndexInstruction(int actionType, String directory) {
		this.actionType = actionType;
		this.directory = directory;
	}

	@Override
	public void run() {
		try {
			if (actionType == ACTION_INDEX_ADD) {
				IndexUtil.addIndex(indexDocument);
			} else if (actionType == ACTION_INDEX_UPDATE) {
				IndexUtil.updateIndex(indexDocument);
			} else if (actionType == ACTION_INDEX_DELETE) {
				IndexUtil.deleteIndex(indexDocument);
			} else if (actionType == ACTION_INDEX_REBUILD) {
				IndexUtil.deleteDirectoryIndex(directory);
			}

		} catch (Exception e) {
			// Errors are printed and swallowed, so the caller that queued the instruction never
			// learns of them.
			e.printStackTrace();
		}
	}

}
