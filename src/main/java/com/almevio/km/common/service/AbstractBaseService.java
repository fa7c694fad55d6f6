/*
 * Supplies default create, update, find and delete operations for entities keyed by a string id,
 * each delegating to the DAO that a subclass returns from getDao. The writing methods are marked
 * with Spring's @Transactional; find is not.
 */
package com.almevio.km.common.service;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.common.model.IEntity;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractBaseService {

	/**
	 * 数据访问层，由子类注入
	 * 
	 * @return
	 */
	public abstract IDAO getDao();

	@Transactional
	public IEntity create(IEntity entity) throws Exception {
		// A null, empty or whitespace-only id is replaced by a random UUID string before the
		// insert, while a caller-supplied id is kept as is.
		if (StringUtils.isBlank(entity.getId())) {
			entity.setId(UUID.randomUUID().toString());
		}
		return getDao().create(entity);
	}

	@Transactional
	public <T extends IEntity> T update(IEntity entity) throws Exception {
		// The cast is unchecked, so the result type is whatever the caller assigns it to; a
		// mismatch shows up as a ClassCastException at the call site.
		return (T) getDao().update(entity);
	}

	public <T extends IEntity> T find(String pk) throws Exception {
		return (T) getDao().find(pk);
	}

	@Transactional
	public void delete(String pk) throws Exception {
		getDao().remove(pk);
	}

	@Transactional
	public void delete(String[] pks) throws Exception {
		// Each key goes through the single-key delete, all inside this method's transaction; a
		// null array throws before anything is removed.
		for (int i = 0; i < pks.length; i++) {
			delete(pks[i]);
		}
	}

}
