/*
 * Declares entity CRUD by string primary key with the same signatures as AbstractBaseService; the
 * type parameter E appears in no method.
 */
package com.almevio.km.common.service;

import com.almevio.km.common.model.IEntity;

public interface IService<E> {

	IEntity create(IEntity entity) throws Exception;

	<T extends IEntity> T update(IEntity entity) throws Exception;

	<T extends IEntity> T find(String pk) throws Exception;

	void delete(String pk) throws Exception;

	void delete(String[] pks) throws Exception;

}
