package com.almevio.km.core.disk.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.service.IService;
import com.almevio.km.core.disk.model.Disk;

import java.util.List;

/**
 * Disks are typed by an int: department disks use 1, team disks 2, knowledge map disks 4 and
 * personal disks 8.
 */
public interface DiskService extends IService<Disk> {

    /**
     * Returns null when the owner has no disk. The create methods use this lookup to skip owners
     * that already have one.
     */
    public Disk findDiskByOwnerId(String ownerId) throws Exception;

    public List<Disk> listDepartmentDisks(String domainId) throws Exception;

    /**
     * Despite the name, the result is a flat JSON array string holding department disks only.
     */
    public String getDisksTree(String domainId) throws Exception;

    public List<Disk> listTeamDisks(String domainId) throws Exception;

    /**
     * 列出知识导航磁盘
     * 
     * @param domainId
     * @return
     * @throws Exception
     */
    public List<Disk> listKnowledgeMapDisks(String domainId) throws Exception;

    /**
     * 列出不同类型的磁盘
     * 
     * @param type
     * @param domainId
     * @return
     * @throws Exception
     */
    public List<Disk> listDisksByType(int type, String domainId) throws Exception;

    /**
     * 创建部门磁盘
     * 
     * @param depIds
     * @param domainId
     * @return
     * @throws Exception
     */
    public int createDepartmentDisks(String[] depIds, String domainId) throws Exception;

    /**
     * 创建个人磁盘
     * 
     * @param userId
     * @return
     * @throws Exception
     */
    public Disk createPersonDisk(String userId) throws Exception;

    /**
     * 列出部门磁盘（分页）
     * 
     * @param domainId
     * @param linesPerPage
     * @param pageNo
     * @return
     */
    DataPackage<Disk> listDepartmentDisks(String domainId, int linesPerPage, int pageNo) throws Exception;

    /**
     * 列出指定类型的磁盘（分页）
     * 
     * @param type
     * @param domainId
     * @param linesPerPage
     * @param pageNo
     * @return
     */
    public DataPackage<Disk> listDisksByType(int type, String domainId, int linesPerPage, int pageNo) throws Exception;
}
