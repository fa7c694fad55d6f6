/*
 * Exposes knowledge-base folder operations as JSON endpoints under /api/kms and leaves the storage
 * work to FolderService, DiskService and AuthorizationService. Folders form a tree. Each entity
 * stores its parent's id in folderId and its ancestors' ids in path, joined by '/'. create builds
 * that path from the parent, and the two path lookups walk it back to names or entities. Creating
 * a folder directly under a type 2 parent on a type 1 disk also writes a permanent authorization
 * that covers every department returned by DepartmentAPI. Every handler wraps its result in
 * success("ok", ...) inherited from the base controller.
 */
package com.almevio.km.core.folder.controller;

import cn.myapps.common.util.SpringApplicationContextUtil;
import cn.myapps.util.json.JsonTmpUtil;

import com.almevio.conf.DepartmentAPI;
import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.model.ResultWarp;
import com.almevio.km.common.utils.StringUtil;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.disk.service.DiskService;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.core.folder.model.FolderEntity;
import com.almevio.km.core.folder.service.FolderService;
import com.almevio.km.department.model.Department;
import com.almevio.km.permission.authorization.model.Authorization;
import com.almevio.km.permission.authorization.service.AuthorizationService;
import com.almevio.km.user.model.KmsUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/kms")
public class FolderController extends AbstractBaseController {

    /**
     * Read only in create, to check the disk type before granting department-wide access.
     */
    @Autowired
    private DiskService diskService;

    @Autowired
    private FileService fileService;

    @Autowired
    private FolderService folderService;

    /**
     * Used only by create, to store the department-wide authorization.
     */
    @Autowired
    private AuthorizationService authorizationService;

    /**
     * Lets a caller replace the field-injected service after construction; handlers read the field
     * on each request, so later calls use the replacement.
     */
    public void setFolderService(FolderService folderService) {
        this.folderService = folderService;
    }

    @GetMapping(path = "/disks/{diskId}/foldersTree", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource getFolderTree(@PathVariable(name = "diskId") String diskId,
            @RequestParam(name = "folderIds", required = false) String[] folderIds) throws Exception {
        // folderIds is optional, so the service receives null when the query parameter is absent;
        // the tree comes back already as a string and is passed through as the result data.
        String folderTree = folderService.getFolderTreeSetByDiskId(diskId, folderIds);
        return success("ok", folderTree);
    }

    @PostMapping(path = "/disks/{diskId}/folders", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource create(@PathVariable(name = "diskId") String diskId,
            @RequestBody FolderEntity folderEntity) throws Exception {
        // The caller's identity fills the folder's creator fields here and, below, the
        // authorization's creator fields.
        KmsUser user = getUser();
        // These server-side values overwrite whatever the request body sent for disk, dates,
        // folder flag, type and creator, so client values for those fields are ignored.
        folderEntity.setDiskId(diskId);
        folderEntity.setLastModifyDate(new Date());
        folderEntity.setFolder(true);
        folderEntity.setType(0);
        folderEntity.setCreateDate(new Date());
        folderEntity.setCreatorId(user.getId());
        folderEntity.setCreator(user.getName());

        // folderId in the body is the parent's id; the parent must exist, because its type and
        // path decide the new folder's path.
        String folderId = folderEntity.getFolderId();
        FolderEntity parentFolder = folderService.find(folderId);
        String path = null;
        /**
         * 父目录为根目录时，path 为根目录的 id；否则为父目录的 path/父目录的 id
         */
        if (parentFolder.getType() == 2) {
            path = parentFolder.getId();
        } else {
            // E.g. a parent with path r/a and id b gives r/a/b, while a type 2 parent with id r
            // gives just r; a folder's own id is never part of its path.
            path = parentFolder.getPath() + "/" + parentFolder.getId();
        }
        folderEntity.setPath(path);
        // The folder returned here supplies the parent id and create date for the update below and
        // the resource id for the authorization.
        FolderEntity folder = (FolderEntity)folderService.create(folderEntity);
        // 新加目录后，更新新建目录所在的目录的最后修改时间
        folderService.updateLastModifyDate(folder.getFolderId(), folder.getCreateDate());

        /**
         * 增加授权：在类型为 1 的磁盘根目录下新建文件夹时，新建的文件夹授权给全公司
         */
        if (parentFolder.getType() == 2) {
            // Reached only for type 2 parents; a missing disk or a disk of any other type skips
            // the authorization entirely.
            Disk disk = diskService.find(diskId);
            if (disk != null && disk.getType() == 1) {
                Authorization authorization = new Authorization();
                authorization.setCreateDate(new Date());
                authorization.setCreator(user.getName());
                authorization.setCreatorId(user.getId());
                authorization.setDescription("授权给全公司");
                // Three operation codes, stored as strings.
                authorization.setOperations(
                        new String[] {String.valueOf(1), String.valueOf(2), String.valueOf(3)});
                authorization.setResourceId(folder.getId());
                authorization.setResourceType(Authorization.RESOURCE_TYPE_FOLDER);
                authorization.setScope(Authorization.SCOPE_DEPT);
                authorization.setTimeLimitType(Authorization.TIME_LIMIT_TYPE_PERMANENCE);
                // Looked up from the Spring context on each call rather than injected as a field.
                DepartmentAPI departmentAPI = SpringApplicationContextUtil.getBean(DepartmentAPI.class);
                ResultWarp<Collection<Department>> deptRw = departmentAPI.getDepartmentUsers();
                // The departments are converted to a JSON array so each one's id and name can be
                // read by key; targetIds is sized to the array, so the index i stays in range.
                JSONArray array = JsonTmpUtil.fromObject(deptRw.getData());
                String[] targetIds = new String[array.size()];
                StringBuffer targetNames = new StringBuffer();
                int i = 0;
                for (Object obj : array) {
                    JSONObject json = JSONObject.fromObject(obj);
                    // E.g. departments {id d1, name A} and {id d2, name B} give targetIds [d1, d2]
                    // and targetNames "A,B" once the trailing comma is cut below.
                    targetIds[i] = (String)json.get("id");
                    targetNames.append((String)json.get("name")).append(",");
                    i++;
                }
                authorization.setTargetId(targetIds);
                // Drops the comma appended after the last name.
                targetNames.setLength(targetNames.length() - 1);
                authorization.setTargetName(targetNames.toString());
                authorizationService.create(authorization);
            }
        }


        // Returns the created folder, not the authorization.
        return success("ok", folder);
    }

    @PatchMapping(path = "/disks/{diskId}/folders/{folderId}/top", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource topFolder(@PathVariable(name = "diskId") String diskId,
            @PathVariable(name = "folderId") String folderId) throws Exception {
        // An unknown folder id is rejected with InvalidRequestException before the service's
        // topFolder runs.
        FolderEntity iEntity = folderService.find(folderId);
        if (iEntity == null) {
            throw new InvalidRequestException("请求参数有误");
        }
        FolderEntity folderEntity = folderService.topFolder(folderId);
        return success("ok", folderEntity);
    }

    @DeleteMapping(path = "/disks/{diskId}/folders/{folderId}/top", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource removeTopFolder(@PathVariable(name = "diskId") String diskId,
            @PathVariable(name = "folderId") String folderId) throws Exception {
        // Same existence check as topFolder, done before delegating to removeTopFolder.
        FolderEntity iEntity = folderService.find(folderId);
        if (iEntity == null) {
            throw new InvalidRequestException("请求参数有误");
        }
        FolderEntity folderEntity = folderService.removeTopFolder(folderId);
        return success("ok", folderEntity);
    }

    @PatchMapping(path = "/disks/{diskId}/folders/{folderId}/rename", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource reNameFolder(@PathVariable(name = "diskId") String diskId,
            @PathVariable(name = "folderId") String folderId, @RequestBody String jsonStr) throws Exception {
        // The body arrives as a raw JSON string such as {"name":"Reports"} and is parsed here
        // instead of being bound to a type.
        JSONObject nameJson = JSONObject.fromObject(jsonStr);
        String name = nameJson.getString("name");
        FolderEntity iEntity = folderService.find(folderId);
        // A blank new name is rejected the same way as an unknown folder id, so both give the same
        // error to the client.
        if (iEntity == null || StringUtil.isBlank(name)) {
            throw new InvalidRequestException("请求参数有误");
        }
        FolderEntity folderEntity = folderService.reNameFolder(folderId, name);
        return success("ok", folderEntity);
    }

    @PatchMapping(path = "/disks/{diskId}/folders/{folderId}/moveto/folderId/{destFolderId}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource moveFolder(@PathVariable(name = "diskId") String diskId,
            @PathVariable(name = "folderId") String folderId, @PathVariable(name = "destFolderId") String destFolderId)
            throws Exception {
        // The controller does no existence check here; both ids go straight to the service, and
        // the response data is true whenever no exception is thrown.
        folderService.moveFolder(folderId, destFolderId);
        return success("ok", true);
    }

    /**
     * 删除文件夹
     *
     * @param diskId
     * @param folderId
     * @return Resource
     * @throws Exception
     */
    @DeleteMapping(path = "/disks/{diskId}/folders/{folderId}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource delete(@PathVariable(name = "diskId") String diskId,
            @PathVariable(name = "folderId") String folderId) throws Exception {
        // As with move, the id goes straight to the service, and the response data is true
        // whenever the call returns.
        folderService.delete(folderId);
        return success("ok", true);
    }

    @GetMapping(path = "/disks/folders/{folderId}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource getPathByFolderId(@PathVariable(name = "folderId") String folderId) throws Exception {
        // Builds a readable path of folder names from the ancestor ids stored in path.
        StringBuffer path = new StringBuffer();
        FolderEntity folder = folderService.find(folderId);
        String[] pathArray = null;
        String name = folder.getName();
        if (folder.getPath() != null) {
            // Index 0 of the split is the top ancestor's id and is skipped. E.g. folder C with
            // path r/a/b, where a is named A and b is named B, yields A/B/C. A path of just r
            // yields C, and a null path yields an empty string.
            pathArray = folder.getPath().split("/");
        }
        if (pathArray != null && pathArray.length > 0) {
            for (int i = 0; i < pathArray.length; i++) {
                if (i != 0) {
                    // Each ancestor costs one service lookup, so deeper folders need one lookup
                    // per level.
                    folder = folderService.find(pathArray[i]);
                    path.append(folder.getName()).append("/");
                }
            }
            path.append(name);
        }
        return success("ok", path.toString());
    }

    @GetMapping(path = "/disks/folders/{folderId}/path/list", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource getPathListByFolderId(@PathVariable(name = "folderId") String folderId) throws Exception {
        // Returns the same chain as getPathByFolderId but as entities: the ancestors after index 0
        // in path order, then the folder itself; a null path gives an empty list.
        List<FolderEntity> folderList = new ArrayList<FolderEntity>();
        FolderEntity folder = folderService.find(folderId);
        String[] pathArray = null;
        if (folder.getPath() != null) {
            pathArray = folder.getPath().split("/");
        }
        FolderEntity folder2 = null;
        if (pathArray != null && pathArray.length > 0) {
            for (int i = 0; i < pathArray.length; i++) {
                if (i != 0) {
                    folder2 = folderService.find(pathArray[i]);
                    folderList.add(folder2);
                }
            }
            folderList.add(folder);
        }
        return success("ok", folderList);
    }


    /**
     * 根据folderId获取父级目录ID
     *
     * @param folderId
     * @return
     * @throws Exception
     */
    @GetMapping(path = "/disks/folders/{folderId}/parent", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource getParentyFolderId(@PathVariable(name = "folderId") String folderId) throws Exception {
        FolderEntity folder = folderService.find(folderId);
        // folderId holds the parent's id, the same field that create reads as the parent.
        String result = folder.getFolderId();
        return success("ok", result);
    }


    /**
     * 创建归档文件夹
     * 
     * @param diskId
     * @param maps
     * @return
     * @throws Exception
     */
    @PostMapping(path = "/archive/folder", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource createArchiveDiskAndFolder(@RequestParam String diskId, @RequestBody Map<String, String> maps)
            throws Exception {
        // Keyed by the caller-chosen id: if a folder with this id already exists, it is returned
        // unchanged and nothing is written.
        String folderId = maps.get("folderId");
        String folderName = maps.get("folderName");
        FolderEntity folderEntity = folderService.find(folderId);
        if (folderEntity == null) {
            // 创建归档文件夹
            folderEntity = new FolderEntity();
            folderEntity.setId(folderId);
            folderEntity.setName(folderName);
            // Archive folders get type 3 and hang directly under the disk. diskId serves as parent
            // id, path and disk, and both creator fields are fixed to "archive".
            folderEntity.setType(3);
            folderEntity.setCreator("archive");
            folderEntity.setCreatorId("archive");
            folderEntity.setLastModifyDate(new Date());
            folderEntity.setFolderId(diskId);
            folderEntity.setPath(diskId);
            folderEntity.setDiskId(diskId);;
            folderService.create(folderEntity);
        }
        return success("ok", folderEntity);
    }

}
