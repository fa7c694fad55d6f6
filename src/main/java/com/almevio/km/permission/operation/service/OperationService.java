/*
 * Service for the fixed set of resource operations, with one finder per built-in operation and a
 * method that stores any that are missing.
 */
package com.almevio.km.permission.operation.service;

import com.almevio.km.common.service.IService;
import com.almevio.km.permission.operation.model.Operation;

public interface OperationService extends IService<Operation> {

	Operation findPreviewOperation() throws Exception;

	Operation findDownloadOperation() throws Exception;

	Operation findEditOperation() throws Exception;

	Operation findShareOperation() throws Exception;

	Operation findCollectOperation() throws Exception;
	
	void initOperations() throws Exception;
}
