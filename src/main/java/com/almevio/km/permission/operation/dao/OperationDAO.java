/*
 * Adds to the generic DAO a lookup of one operation by its numeric code.
 */
package com.almevio.km.permission.operation.dao;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.permission.operation.model.Operation;

public interface OperationDAO extends IDAO {

	public Operation findOperationByCode(int code) throws Exception;
}
