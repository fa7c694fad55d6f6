/*
 * Puts a static map from operation code to Operation in front of the DAO as a lazy cache. Each
 * finder checks the map for its fixed code (download 1, preview 2, edit 3, share 4, collect 8),
 * queries the DAO on a miss and stores the result, null included. initOperations calls each
 * finder. For any code still null, it builds the operation with its id equal to the code, saves it
 * through the base service and puts it in the map. Because the map is static, every instance
 * shares it.
 */
package com.almevio.km.permission.operation.service;

import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.permission.operation.dao.OperationDAO;
import com.almevio.km.permission.operation.model.Operation;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OperationServiceImpl extends AbstractBaseService implements OperationService {

	// cache of operations keyed by operation code
	private static final Map<Integer, Operation> operationMap = new HashMap<Integer, Operation>();

	@Autowired
	private OperationDAO dao;

	public OperationDAO getDao() {
		return dao;
	}

	@Override
	public Operation findPreviewOperation() throws Exception {
		// A stored null does not stick: get returns null again, so an absent code is queried on
		// every call.
		Operation operation = operationMap.get(2);
		if (operation == null) {
			operation = getDao().findOperationByCode(2);
			operationMap.put(2, operation);
		}
		return operation;
	}

	@Override
	public Operation findDownloadOperation() throws Exception {
		Operation operation = operationMap.get(1);
		if (operation == null) {
			operation = getDao().findOperationByCode(1);
			operationMap.put(1, operation);
		}
		return operation;
	}

	@Override
	public Operation findEditOperation() throws Exception {
		Operation operation = operationMap.get(3);
		if (operation == null) {
			operation = getDao().findOperationByCode(3);
			operationMap.put(3, operation);
		}
		return operation;
	}

	@Override
	public Operation findShareOperation() throws Exception {
		Operation operation = operationMap.get(4);
		if (operation == null) {
			operation = getDao().findOperationByCode(4);
			operationMap.put(4, operation);
		}
		return operation;
	}

	@Override
	public Operation findCollectOperation() throws Exception {
		Operation operation = operationMap.get(8);
		if (operation == null) {
			operation = getDao().findOperationByCode(8);
			operationMap.put(8, operation);
		}
		return operation;
	}

	/**
	 * Creates any of the built-in operations that are not yet stored.
	 */
	@Override
	public void initOperations() throws Exception {
		// Each finder runs first, so a stored operation is reused and only missing codes are
		// created; the id is the code as text.
		Operation previewOperation = findPreviewOperation();
		if (previewOperation == null) {
			previewOperation = new Operation();
			previewOperation.setDescription("资源预览");
			previewOperation.setId(String.valueOf(2));
			previewOperation.setCode(2);
			super.create(previewOperation);
			// Caching right after the save lets later finders skip the DAO for this code.
			operationMap.put(2, previewOperation);
		}
		Operation downloadOperation = findDownloadOperation();
		if (downloadOperation == null) {
			downloadOperation = new Operation();
			downloadOperation.setDescription("资源下载");
			downloadOperation.setId(String.valueOf(1));
			downloadOperation.setCode(1);
			super.create(downloadOperation);
			operationMap.put(1, downloadOperation);
		}
		Operation editOperation = findEditOperation();
		if (editOperation == null) {
			editOperation = new Operation();
			editOperation.setDescription("资源编辑");
			editOperation.setId(String.valueOf(3));
			editOperation.setCode(3);
			super.create(editOperation);
			operationMap.put(3, editOperation);
		}
		Operation shareOperation = findShareOperation();
		if (shareOperation == null) {
			shareOperation = new Operation();
			shareOperation.setDescription("资源分享");
			shareOperation.setId(String.valueOf(4));
			shareOperation.setCode(4);
			super.create(shareOperation);
			operationMap.put(4, shareOperation);
		}
		Operation collectOperation = findCollectOperation();
		if (collectOperation == null) {
			collectOperation = new Operation();
			collectOperation.setDescription("资源收藏");
			collectOperation.setId(String.valueOf(8));
			collectOperation.setCode(8);
			super.create(collectOperation);
			operationMap.put(8, collectOperation);
		}
	}

	/**
	 * Empties the shared map, after which each finder queries the DAO on its next call.
	 */
	private void clearOperationMap() {
		operationMap.clear();
	}
}
