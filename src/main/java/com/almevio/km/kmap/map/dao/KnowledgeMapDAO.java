package com.almevio.km.kmap.map.dao;

import cn.myapps.common.model.role.Role;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.kmap.map.model.KnowledgeMap;

import java.util.List;

public interface KnowledgeMapDAO extends IDAO{

	/**
	 * 通过领域Id查询知识地图
	 * @param realmId 领域ID
	 * @param title 名称
	 * @param pageNo 页码
	 * @param linesPerPage 每页行数
	 * @throws Exception
	 */
	DataPackage<KnowledgeMap> queryByRealmId(String realmId, String title, int pageNo, int linesPerPage) throws Exception;
	
	/**
	 * Exact title match, paged, newest id first.
	 */
	DataPackage<KnowledgeMap> queryByKnowledgeMapName(String mapName, int pageNo, int linesPerPage)
			throws Exception;


	/**
	 * Maps still awaiting approval whose approver id list contains userId.
	 */
	DataPackage<KnowledgeMap> queryPending(String userId, List<Role> roles, int pageNo, int linesPerPage)
			throws Exception;
	
	/**
	 * 单号
	 * @param serialNumber
	 */
	int countBySerialNumber(String serialNumber) throws Exception;
	
	/**
	 * Every knowledge map, unpaged.
	 */
	List<KnowledgeMap> listByAll() throws Exception;
	
}
