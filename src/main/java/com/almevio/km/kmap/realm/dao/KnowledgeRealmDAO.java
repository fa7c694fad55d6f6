/*
 * Adds domain-scoped realm lookups to the generic IDAO contract: a paged listing returned in a
 * DataPackage with its total count, and a full listing.
 */
package com.almevio.km.kmap.realm.dao;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.kmap.realm.model.KnowledgeRealm;

import java.util.List;

public interface KnowledgeRealmDAO extends IDAO {
    /**
     * 按orderNO升序，查询知识领域列表
     */
    public DataPackage<KnowledgeRealm> queryRealms(String domainId, int pageNo,
                                                   int linesPerPage) throws Exception;

    public List<KnowledgeRealm> listRealms(String domainId) throws Exception;
}
