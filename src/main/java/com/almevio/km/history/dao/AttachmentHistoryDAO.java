/*
 * Adds attachment-history queries to the generic IDAO operations: listing by source ID, the
 * temporary-row lookup, the latest version, lookup by version, and clearing the temporary flag.
 */
package com.almevio.km.history.dao;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.history.model.AttachmentHistory;

import java.util.List;

public interface AttachmentHistoryDAO extends IDAO {
    List<AttachmentHistory> listFileHistoryBySourceId(String sourceId) throws Exception;
    AttachmentHistory hasTmpAttachment(String sourceId) throws Exception;
    int getLatestVersionBySourceId(String sourceId) throws Exception;
    AttachmentHistory findByVersionAndSourceId(int version, String sourceId) throws Exception;
    void clearTmp() throws Exception;
}
