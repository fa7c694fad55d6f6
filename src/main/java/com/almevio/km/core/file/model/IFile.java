/*
 * Adds a readable and writable name to the base entity contract.
 */
package com.almevio.km.core.file.model;

import com.almevio.km.common.model.IEntity;

public interface IFile extends IEntity {
	String getName();

	void setName(String name);
}
