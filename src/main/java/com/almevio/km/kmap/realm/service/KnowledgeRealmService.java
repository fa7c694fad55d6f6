/*
 * Service contract for knowledge realms, adding per-domain paged and full listings to the generic
 * IService; the implementation forwards both to the DAO.
 */
package com.almevio.km.kmap.realm.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.service.IService;
import com.almevio.km.kmap.realm.model.KnowledgeRealm;

import java.util.List;

public interface KnowledgeRealmService extends IService<KnowledgeRealm> {

    public DataPackage<KnowledgeRealm> queryRealms(String domainId, int pageNo, int linesPerPage) throws Exception;

    public List<KnowledgeRealm> listRealms(String domainId) throws Exception;

}
