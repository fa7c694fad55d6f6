/*
 * Declares create, find, update and remove operations over IEntity objects, addressed by their
 * string ids.
 */
package com.almevio.km.common.dao;

import com.almevio.km.common.model.IEntity;

public interface IDAO {

    public IEntity create(IEntity entity) throws Exception;

    public void remove(String id) throws Exception;

    public IEntity update(IEntity entity) throws Exception;

    public IEntity find(String id) throws Exception;
}
