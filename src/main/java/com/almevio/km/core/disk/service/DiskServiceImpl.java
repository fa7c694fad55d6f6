/*
 * Manages disks, each paired with a root folder record that shares the disk's id and with a
 * directory that FileUtil creates under that same id. The listing methods pass a fixed type code
 * to DiskDAO: 1 for department, 2 for team, 4 for knowledge map, and the caller's code for the
 * generic ones. The creation methods skip owners who already have a disk and route through the
 * create override, which writes the disk row, its root folder, a child folder for type 8 disks,
 * and then the directory. delete undoes this starting from the root folder. FileService and
 * UserService are fetched from the ApplicationContext at call time, so setApplicationContext must
 * already have run.
 */
package com.almevio.km.core.disk.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.common.utils.FileUtil;
import com.almevio.km.core.disk.dao.DiskDAO;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.file.model.FileObject;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.core.folder.model.FolderEntity;
import com.almevio.km.core.folder.service.FolderService;
import com.almevio.km.department.model.Department;
import com.almevio.km.department.service.DepartmentService;
import com.almevio.km.user.model.KmsUser;
import com.almevio.km.user.service.UserService;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DiskServiceImpl extends AbstractBaseService
                implements DiskService, ApplicationContextAware
{

    /**
     * Returned by getDao, and every lookup and listing in this class goes through that getter.
     */
    @Autowired
    private DiskDAO dao;

    @Autowired
    private FolderService folderService;

    @Autowired
    private DepartmentService departmentService;

    /**
     * 应用上下文
     */
    private ApplicationContext applicationContext;

    @Override
    public DiskDAO getDao() {
        return dao;
    }

    /**
     * 列出部门磁盘
     */
    @Transactional(readOnly = true)
    @Override
    public List<Disk> listDepartmentDisks(String domainId) throws Exception {
        // Type code 1 marks department disks, the same value createDepartmentDisks assigns and the
        // paged overload queries.
        return getDao().listDisksByType(1, domainId);
    }

    /**
     * 列出团队磁盘
     */
    @Transactional(readOnly = true)
    @Override
    public List<Disk> listTeamDisks(String domainId) throws Exception {
        // Type code 2 is used for team disks.
        return getDao().listDisksByType(2, domainId);
    }

    /**
     * 列出知识地图磁盘
     */
    @Transactional(readOnly = true)
    @Override
    public List<Disk> listKnowledgeMapDisks(String domainId) throws Exception {
        // Type code 4 is used for knowledge map disks.
        return getDao().listDisksByType(4, domainId);
    }

    /**
     * 列出指定类型的磁盘
     */
    @Transactional(readOnly = true)
    @Override
    public List<Disk> listDisksByType(int type, String domainId) throws Exception {
        return getDao().listDisksByType(type, domainId);
    }

    /**
     * 创建部门磁盘，已存在的磁盘不会被创建
     */
    @Override
    public int createDepartmentDisks(String[] deptIds, String domainId) throws Exception {
        // Counts only disks actually created: for ids [a, b, c], where a already has a disk and c
        // has no department record, the result is 1.
        int count = 0;
        for (String deptId : deptIds) {
            // The owner lookup keeps one disk per department, and an existing disk skips the
            // department query entirely through the continue below.
            IEntity iEntity = getDao().findDiskByOwnerId(deptId);
            Department dept = null;
            if (iEntity == null) {// 没创建的时候
                dept = departmentService.find(deptId);
            }
            else {
                continue;
            }

            if (dept != null) {
                Disk disk = new Disk();
                // Department disks get a random UUID id, unlike personal disks, which reuse the
                // user id.
                disk.setId(UUID.randomUUID().toString());
                disk.setType(1);
                disk.setOwnerId(deptId);
                disk.setName(dept.getName());
                disk.setOrderNo(1);
                disk.setDomainId(domainId);
                // Calls this class's create override, so the root folder and directory are created
                // along with the row.
                create(disk);
                count++;
            }
        }
        return count;
    }

    /**
     * 创建个人磁盘，已存在时返回null
     */
    @Override
    public Disk createPersonDisk(String userId) throws Exception {
        // A null return means the user already owns a disk, and nothing is written in that case.
        Disk diskTemp = getDao().findDiskByOwnerId(userId);
        if (diskTemp == null) {
            // UserService is resolved from the application context on each call rather than
            // injected.
            KmsUser user = applicationContext.getBean(UserService.class).find(userId);
            Disk disk = new Disk();
            // The disk id equals the user id, so the root folder and the FileUtil directory are
            // also keyed by the user id.
            disk.setId(userId);
            disk.setName(user.getName());
            disk.setOwnerId(user.getId());
            // Type 8 is what makes create add the extra child folder under the root.
            disk.setType(8);
            disk.setOrderNo(999);
            create(disk);
            return disk;
        }
        else {
            return null;
        }
    }

    /**
     * 列出部门磁盘
     */
    @Override
    public DataPackage<Disk> listDepartmentDisks(String domainId, int linesPerPage, int pageNo) throws Exception {
        // Same type code 1 as the unpaged overload, with paging left to the DAO.
        return getDao().listDisksByType(1, domainId, linesPerPage, pageNo);
    }

    @Override
    public DataPackage<Disk> listDisksByType(int type, String domainId, int linesPerPage, int pageNo) throws Exception {
        return getDao().listDisksByType(type, domainId, linesPerPage, pageNo);
    }

    /**
     * 根据所有者ID查找磁盘
     */
    @Override
    @Transactional(readOnly = true)
    public Disk findDiskByOwnerId(String ownerId) throws Exception {
        return getDao().findDiskByOwnerId(ownerId);
    }

    /**
     * Order matters: the disk row is saved first, then a root folder with the same id. delete
     * depends on this, because it finds the root folder and lists its children by the disk id.
     */
    @Override
    public IEntity create(IEntity entity) throws Exception {
        // disk表
        Disk disk = (Disk) super.create(entity);

        // folder表
        FolderEntity folder = new FolderEntity();
        folder.setId(disk.getId());
        folder.setFolder(true);
        folder.setDiskId(disk.getId());
        folder.setName(disk.getName());
        folder.setLastModifyDate(new Date());
        folder.setCreateDate(new Date());
        folder.setOrderNo(1);
        folder.setType(2);

        // The root folder must be saved before the child below, since the child's path and
        // folderId both point at it.
        folderService.create(folder);
        // 个人磁盘创建收藏目录文件夹
        if (disk.getType() == 8) {
            // Only for type 8 disks: a child folder with no explicit id, order 5, attached under
            // the root folder.
            FolderEntity pFolder = new FolderEntity();
            pFolder.setFolder(true);
            pFolder.setDiskId(disk.getId());
            pFolder.setName("收藏目录");
            pFolder.setLastModifyDate(new Date());
            pFolder.setCreateDate(new Date());
            pFolder.setOrderNo(5);
            pFolder.setType(1);
            pFolder.setPath(folder.getId());
            pFolder.setFolderId(folder.getId());
            folderService.create(pFolder);
        }
        // 创建磁盘目录
        FileUtil.createFolder(disk.getId());
        // Returns the entity produced by super.create, not the argument.
        return disk;
    }

    /**
     * 手动级联删除磁盘及其文件夹
     * 
     */
    @Override
    public void delete(String diskId) throws Exception {
        // 查询磁盘文件夹是否存在
        IEntity iEntity = folderService.find(diskId);
        // Without a root folder, the method returns early, so the disk row and directory are also
        // left in place.
        if (iEntity == null) {
            return;
        }

        // Lists the objects whose folder id is the disk id, that is, the direct children of the
        // root folder, and deletes each one through FolderService.
        List<FileObject> folderList = getFileService().listFileObjectsByFolderId(diskId);
        // 1.删除磁盘下的文件夹
        for (FileObject folder : folderList) {
            String folderId = folder.getId();
            folderService.delete(folderId);
        }

        // 2. 删除磁盘文件夹及磁盘
        folderService.delete(diskId);
        // The disk row is removed only after its root folder and that folder's children.
        super.delete(diskId);

        // 3.删除磁盘目录
        FileUtil.delFolder(diskId);
    }

    @Override
    public IEntity update(IEntity entity) throws Exception {
        return super.update(entity);
    }

    /**
     * 磁盘树
     * 
     * @return
     * @throws Exception
     */
    @Override
    @Transactional
    public String getDisksTree(String domainId) throws Exception {
        // Builds an array of objects holding name, id and forbidden=false, one per department
        // disk; no disks yields "[]".
        JSONArray result = new JSONArray();
        // Only type 1 disks are included, and the call runs inside this method's transaction.
        List<Disk> listDisk = this.listDepartmentDisks(domainId);

        for (Disk disk : listDisk) {
            JSONObject diskObj = new JSONObject();
            diskObj.put("name", disk.getName());
            diskObj.put("id", disk.getId());
            diskObj.put("forbidden", false);

            result.put(diskObj);

        }
        return result.toString();

    }

    /**
     * Looked up on each call, so it fails if the application context has not been set.
     */
    private FileService getFileService() {
        return applicationContext.getBean(FileService.class);
    }

    /**
     * Spring invokes this during bean setup; getFileService and createPersonDisk both read the
     * stored context.
     */
    @Override
    public void setApplicationContext(ApplicationContext appContext) throws BeansException {
        this.applicationContext = appContext;
    }

}
