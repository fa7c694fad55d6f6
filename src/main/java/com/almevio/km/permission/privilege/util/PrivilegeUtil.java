/*
 * Decides whether a file resource grants a requested privilege code, using only the privilege
 * records of the nearest node on its path that has any. getPrivilegeInfo groups the records by
 * resource id and walks the resource's path from its own id upward. hasPrivilegeByResourceAndCode
 * then matches the requested code against that node's records.
 */
package com.almevio.km.permission.privilege.util;

import com.almevio.km.core.file.model.FileObject;
import com.almevio.km.permission.privilege.model.PrivilegeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivilegeUtil {
    /**
     * Description: 找到最近的父节点权限，验证权限 <br>
     */
    public static boolean hasPrivilegeByResourceAndCode(FileObject resource, List<PrivilegeInfo> privilegeInfoList, String code) throws Exception {
        // Holds only the closest node's records, so an ancestor farther up is ignored even if it
        // grants the code; the list is empty when no path element has a record, which ends in
        // false.
        List<PrivilegeInfo> privilegeInfos = getPrivilegeInfo(resource,privilegeInfoList);
        String collectCode = String.valueOf(8);
        String previewCode =String.valueOf(2);
        String downloadCode =String.valueOf(1);
        String shareCode =String.valueOf(4);
        String editCode =String.valueOf(3);
        for(PrivilegeInfo info : privilegeInfos){
            String infoCode=info.getCode();
            // 如果权限为收藏权限或分享权限；则需要权限为收藏或分享
            if((collectCode.equals(code) || shareCode.equals(code)) && (collectCode.equals(infoCode) || shareCode.equals(infoCode))) {
                return true;
            // 权限只能为预览权限
            }else if(previewCode.equals(code) && previewCode.equals(infoCode)){
                return true;
                // 权限只能为下载权限
            }else if(downloadCode.equals(code) && downloadCode.equals(infoCode)){
                return true;
                // 权限只能为编辑权限
            }else if(editCode.equals(code) && editCode.equals(infoCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Description: 从资源自身向上查找，取最近一个有权限记录的节点的权限列表 <br>
     */
    private static List<PrivilegeInfo> getPrivilegeInfo(FileObject resource, List<PrivilegeInfo> privilegeInfoList) throws Exception {
        List<PrivilegeInfo> result=new ArrayList<>();
        // Groups the records by resource id, keeping input order within each group.
        Map<String,List<PrivilegeInfo>> map = new HashMap<>();
        for(PrivilegeInfo info :privilegeInfoList){
            List<PrivilegeInfo> list=null;
            String resourceId = info.getResourceId();
            if(map.containsKey(resourceId)){
                list=map.get(resourceId);
            }else{
                list = new ArrayList<>();
            }
            list.add(info);
            map.put(resourceId,list);
        }
        PrivilegeInfo privilegeInfo=null;
        // The resource's own id is appended so it is checked before its ancestors. For example,
        // path "/a/b" with id "c" gives "/a/b/c", which splits into "", "a", "b", "c".
        String path=resource.getPath()+"/"+resource.getId();
        String[] resourceIds=path.split("/");
        if(resourceIds==null || resourceIds.length==0){
            return result;
        }
        // Scans from the last element backward and returns on the first id that has records, so
        // the nearest node wins.
        for(int i=resourceIds.length-1;i>=0;i--){
            String resourceId=resourceIds[i];
            if(map.containsKey(resourceId)){
                // 取出该节点的权限列表
                result.addAll(map.get(resourceId));
                return result;
            }
        }
        return result;
    }
}
