/*
 * Disk-specific queries beyond IDAO: lookup by owner id, and listing by type within a domain,
 * either in full or as a page with its total count.
 */
package com.almevio.km.core.disk.dao;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.core.disk.model.Disk;

import java.util.List;

public abstract interface DiskDAO extends IDAO {

	Disk findDiskByOwnerId(String ownerId) throws Exception;

	List<Disk> listDisksByType(int type, String domainId) throws Exception;

	DataPackage<Disk> listDisksByType(int type, String domainId, int linesPerPage, int pageNo) throws Exception;

}
