/*
 * Declares the knowledge map service. It extends the generic entity service with workflow moves
 * (submit, rollback) that take the acting user, a target status and a remark. It also adds paged
 * lookups by realm, for pending work and for maps a user took part in, and a daily serial number
 * builder.
 */
package com.almevio.km.kmap.map.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.service.IService;
import com.almevio.km.kmap.map.model.KnowledgeMap;
import com.almevio.km.user.model.KmsUser;

public interface KnowledgeMapService extends IService<KnowledgeMap> {
    KnowledgeMap submit(KnowledgeMap map, KmsUser user, String status, String remark) throws Exception;

    KnowledgeMap rollback(KnowledgeMap map, KmsUser user, String status, String remark) throws Exception;

    DataPackage<KnowledgeMap> queryByRealmId(String realmId, String title, int page, int rows)throws Exception;

    public DataPackage<KnowledgeMap> queryPending(String userId, int page, int rows) throws Exception ;

    String buildSeriaNumber() throws Exception;

    public DataPackage<KnowledgeMap> queryCope(String userId, int page, int rows) throws Exception;
}
