/*
 * Serves user and department lookups by building a parameter map for DepartmentAPI, unwrapping the
 * ResultWarp data and converting each User into a KmsUser or a UserNode. Paging is done by the
 * backend through the currpage and lines keys, and the map-returning methods copy the backend page
 * figures beside the converted rows. Role assignment also calls DiskService to create a disk for
 * users that have none. The class keeps no state beyond its injected collaborators, so calls do
 * not depend on each other's order.
 */
package com.almevio.km.user.service;

import cn.myapps.common.util.StringUtil;

import com.almevio.conf.DepartmentAPI;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.ResultWarp;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.disk.service.DiskService;
import com.almevio.km.department.model.Department;
import com.almevio.km.tkm.member.service.MemberService;
import com.almevio.km.tkm.team.service.TeamService;
import com.almevio.km.user.model.KmsUser;
import com.almevio.km.user.model.Node;
import com.almevio.km.user.model.Profile;
import com.almevio.km.user.model.UserNode;
import com.almevio.login.model.Domain;
import com.almevio.login.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserServiceImpl implements UserService {

    @Autowired
    private DepartmentAPI departmentAPI;

    @Autowired
    private DiskService diskService;

    @Autowired
    private TeamService teamService;

    @Autowired
    private MemberService memberService;

    /**
     * Fetches the user by id and wraps the returned User in a KmsUser.
     */
    @Override
    public KmsUser find(String userid) throws Exception {
        ResultWarp<User> userRw = this.departmentAPI.getUserById(userid);
        return new KmsUser(userRw.getData());
    }

    /**
     * nameOrAccount is sent under the loginno key. Page size and number on the result are copied
     * from the arguments, not read from the backend response.
     */
    @Override
    public DataPackage<KmsUser> queryUsersByDepartmentIdOrNameAccount(String domainId,
            String departmentId, String nameOrAccount, String roleId, int linesPerPage, int pageNo)
            throws Exception {
        DataPackage<KmsUser> kmsUserDP = new DataPackage<KmsUser>();
        List<KmsUser> listKu = new ArrayList<KmsUser>();
        HashMap param = new HashMap<String, Object>();
        param.put("departmentid", departmentId);
        param.put("loginno", nameOrAccount);
        param.put("roleid", roleId);
        param.put("currpage",pageNo);
        param.put("lines", linesPerPage);
        Collection<User> userVOs = departmentAPI.queryUsers( domainId,
                param).getData().getDatas();
        for (User userVO : userVOs)
            listKu.add(new KmsUser(userVO));
        kmsUserDP.setDatas(listKu);
        kmsUserDP.setLinesPerPage(linesPerPage);
        kmsUserDP.setPageNo(pageNo);
        return kmsUserDP;
    }

    /**
     * Queries one page of users in the given department and converts them to KmsUser. Only the
     * datas list is set on the returned package.
     */
    @Override
    public DataPackage<KmsUser> doQueryByDoaminAnddefaultDeptLikeName(String domainId, String deptId, String name,
                                                                      int lines, int pageNo) throws Exception {
        DataPackage<KmsUser> kmsUserDP = new DataPackage<KmsUser>();
        List<KmsUser> listKu = new ArrayList<KmsUser>();
        HashMap param = new HashMap<String, Object>();
        param.put("departmentid", deptId);
        param.put("currpage",pageNo);
        param.put("lines", lines);
        ResultWarp<DataPackage<User>> usersRw = departmentAPI.queryUsers( domainId,param);
        Collection<User> datas = usersRw.getData().getDatas();
        for (User userVO : datas) {
            listKu.add(new KmsUser(userVO));
        }
        kmsUserDP.setDatas(listKu);
        return kmsUserDP;
    }

    /**
     * Fetches the first page of up to 1000 users matching department and role, passing page values
     * as strings. Users beyond that first page are not returned.
     */
    @Override
    public List<KmsUser> listUsersByDeptIdAndRole(String domainId, String departmentId, String roleId)
            throws Exception {
        List<KmsUser> listKu = new ArrayList<KmsUser>();
        HashMap param = new HashMap<String, Object>();
        param.put("departmentid", departmentId);
        param.put("roleid", roleId);
        param.put("currpage","1");
        param.put("lines","1000");
        ResultWarp<DataPackage<User>> usersRw = departmentAPI.queryUsers( domainId,param);
        Collection<User> datas = usersRw.getData().getDatas();
        for (User userVO : usersRw.getData().getDatas()) {
            listKu.add(new KmsUser(userVO));
        }
        return listKu;
    }

    @Override
    public void setRoles(List<String> userIds, List<String> roleIds) throws Exception {
        if(userIds == null)
            throw new InvalidRequestException("用户集合id为空");
        if(roleIds == null)
            throw new InvalidRequestException("角色集合id为空");
        Map map = new HashMap();
        map.put("userIds",userIds);
        map.put("roleIds",roleIds);
        // Role links are written first; disk creation below runs only if this call returns
        // normally.
        this.departmentAPI.createKmUseRole(map);

        // A user who already owns a disk is skipped, so repeating the call with the same users
        // creates no second disk.
        for (String userId : userIds) {
            Disk diskTemp = this.diskService.findDiskByOwnerId(userId);
            if (diskTemp == null) {
                // The new disk reuses the user id as its own id and takes the user's name, with
                // type 8 and order number 999.
                User userVo = this.departmentAPI.getUserById(userId).getData();
                KmsUser user = new KmsUser(userVo);
                Disk disk = new Disk();
                disk.setId(userId);
                disk.setName(user.getName());
                disk.setOwnerId(user.getId());
                disk.setType(8);
                disk.setOrderNo(999);
                this.diskService.create(disk);
            }
        }
    }

    /**
     * Builds one page of contact nodes for a department. The department is looked up once and its
     * name is put on every node.
     */
    @Override
    public Map<String, Object> queryUsersByDeptId(String deptId, String domainId,int pageNo, int pageLines) throws Exception {
        List<Node> list = new ArrayList<Node>();
        Department dept = this.departmentAPI.getDepartmentById(deptId).getData();
        DataPackage<User> dataPackage = new DataPackage<User>();
        HashMap param = new HashMap<String, Object>();
        param.put("departmentid", deptId);
        param.put("currpage",pageNo);
        param.put("lines", pageLines);

        ResultWarp<DataPackage<User>> usersRw = departmentAPI.queryUsers( domainId,param);
        dataPackage = usersRw.getData();
        Collection<User> datas = usersRw.getData().getDatas();
        for (User userVO : datas) {
            // Users whose status equals KmsUser.DIMISSION or whose permission type is "private"
            // are dropped. Paging figures still come from the unfiltered backend page, so a page
            // can hold fewer nodes than linesPerPage and rowCount includes dropped users.
            if (userVO.getStatus() != KmsUser.DIMISSION && !userVO.getPermissionType().equals("private")) {
                UserNode u = new UserNode();
                u.setId(userVO.getId());
                u.setName(userVO.getName());
                // Each phone number and the email are copied only when the user marks that field
                // public; otherwise the node field stays unset.
                if(userVO.isTelephonePublic())
                    u.setMobile(userVO.getTelephone());
                if(userVO.isTelephonePublic2())
                    u.setMobile2(userVO.getTelephone2());
                if(userVO.isEmailPublic())
                    u.setEmail(userVO.getEmail());


                // A blank avatar becomes an empty string rather than an unset value; otherwise the
                // avatar URI is used.
                if(!StringUtil.isBlank(userVO.getAvatar())){
                    String avatar = userVO.getAvatarUri();
                    u.setAvatar(avatar);
                }else{
                    u.setAvatar("");
                }
                u.setDomainId(userVO.getDomainid());
                u.setLoginNo(userVO.getLoginno());
                u.setDept(dept.getName());
                list.add(u);
            }
        }
        // The result map keys are datas, linesPerPage, pageCount, pageNo and rowCount.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("datas",list);
        result.put("linesPerPage",dataPackage.getLinesPerPage());
        result.put("pageCount",dataPackage.getPageCount());
        result.put("pageNo",dataPackage.getPageNo());
        result.put("rowCount",dataPackage.getRowCount());

        return result;
    }

    /**
     * Same node building and filtering as the department query, but users are matched by name via
     * the keyword, and no department name is set.
     */
    @Override
    public Map<String, Object> queryUsersBySearch(String keyWord,String domainId,int pageNo, int pageLines) throws Exception {
        List<Node> list = new ArrayList<Node>();
        DataPackage<User> dataPackage = new DataPackage<User>();
        HashMap param = new HashMap<String, Object>();
        param.put("name", keyWord);
        param.put("currpage",pageNo);
        param.put("lines", pageLines);

        ResultWarp<DataPackage<User>> usersRw = departmentAPI.queryUsers( domainId,param);
        dataPackage = usersRw.getData();
        Collection<User> datas = usersRw.getData().getDatas();
        for (User userVO : datas) {
            if (userVO.getStatus() != KmsUser.DIMISSION && !userVO.getPermissionType().equals("private")) {
                UserNode u = new UserNode();
                u.setId(userVO.getId());
                u.setName(userVO.getName());
                if(userVO.isTelephonePublic())
                    u.setMobile(userVO.getTelephone());
                if(userVO.isTelephonePublic2())
                    u.setMobile2(userVO.getTelephone2());
                if(userVO.isEmailPublic())
                    u.setEmail(userVO.getEmail());

                if(!StringUtil.isBlank(userVO.getAvatar())){
                    String avatar = userVO.getAvatarUri();
                    u.setAvatar(avatar);
                }else{
                    u.setAvatar("");
                }
                u.setDomainId(userVO.getDomainid());
                u.setLoginNo(userVO.getLoginno());
                list.add(u);
            }
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("datas",list);
        result.put("linesPerPage",dataPackage.getLinesPerPage());
        result.put("pageCount",dataPackage.getPageCount());
        result.put("pageNo",dataPackage.getPageNo());
        result.put("rowCount",dataPackage.getRowCount());

        return result;
    }

    /**
     * Lists one page of all users in the domain as contact nodes, with no status or privacy
     * filter.
     */
    @Override
    public Map<String, Object> getUserListAsContactsTree(String domainId,int pageNo, int pageLines) throws Exception {
        List<Node> users = new ArrayList<Node>();
        DataPackage<User> dataPackage = new DataPackage<User>();
        HashMap param = new HashMap<String, Object>();
        param.put("currpage",pageNo);
        param.put("lines", pageLines);

        ResultWarp<DataPackage<User>> usersRw = departmentAPI.queryUsers( domainId,param);
        dataPackage = usersRw.getData();
        Collection<User> datas = usersRw.getData().getDatas();
        for (User userVO : datas) {
            UserNode u = new UserNode();
            u.setId(userVO.getId());
            u.setName(userVO.getName());
            if(userVO.isTelephonePublic())
                u.setMobile(userVO.getTelephone());
            if(userVO.isTelephonePublic2())
                u.setMobile2(userVO.getTelephone2());
            if(userVO.isEmailPublic())
                u.setEmail(userVO.getEmail());

            // Looks up each user's default department separately, so a page of 20 users makes 20
            // extra backend calls.
            Department dept = this.departmentAPI.getDepartmentById(userVO.getDefaultDepartment()).getData();
            // When no department is found, both name and id are set to empty strings so callers
            // never see them unset.
            if(dept != null){
                u.setDept(dept.getName());
                u.setDeptId(dept.getId());
            }else{
                u.setDept("");
                u.setDeptId("");
            }

            if(!StringUtil.isBlank(userVO.getAvatar())){
                String avatar = userVO.getAvatarUri();
                u.setAvatar(avatar);
            }else{
                u.setAvatar("");
            }
            u.setDomainId(userVO.getDomainid());
            u.setLoginNo(userVO.getLoginno());
            users.add(u);
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("datas",users);
        result.put("linesPerPage",dataPackage.getLinesPerPage());
        result.put("pageCount",dataPackage.getPageCount());
        result.put("pageNo",dataPackage.getPageNo());
        result.put("rowCount",dataPackage.getRowCount());

        return result;
    }


    /**
     * The domain comes from the current caller's profile, not from a parameter, so results depend
     * on who is signed in.
     */
    @Override
    public DataPackage<KmsUser> queryUsersByRoleId(String roleId, String userName, int pageNo, int linesPerPage)
            throws Exception {
        Map map = new HashMap();
        map.put("roleid",roleId);
        map.put("name",userName);
        map.put("currpage",pageNo);
        map.put("lines",linesPerPage);
        ResultWarp<Profile> userRw = this.departmentAPI.myprofile();
        Profile profile = userRw.getData();
        // Users are fetched by role level and optional name filter, one backend page at a time.
        DataPackage<User> pkg = departmentAPI.queryUsersByRoleLevel(profile.getDomainId(),map)
                .getData();
        DataPackage<KmsUser> rtn = new DataPackage();
        ArrayList<KmsUser> kus = new ArrayList<KmsUser>();
        for (User u : pkg.getDatas()) {
            kus.add(new KmsUser(u));
        }
        // Paging figures are read directly from the backend package fields.
        rtn.setLinesPerPage(pkg.linesPerPage);
        rtn.setPageNo(pkg.pageNo);
        rtn.setRowCount(pkg.rowCount);
        rtn.setDatas(kus);
        return rtn;
    }

    /**
     * With a blank parent id, returns at most one node: the domain's root department, or nothing
     * if none exists. Otherwise returns the direct subdepartments, skipping null entries.
     */
    @Override
    public List<Node> getDeptTreeByParentId(String parentDeptId,String domainId) throws Exception {
        List<Node> list = new ArrayList<Node>();
        if (StringUtil.isBlank(parentDeptId)) {
            Department root = this.departmentAPI.getRootDepartments(domainId).getData();
            if( root != null)
                list.add(getDepartment(root));
        } else {
            Collection<Department> depts = departmentAPI.getSubDepartments(domainId,parentDeptId).getData();
            for (Department dept : depts) {
                if(dept != null)
                    list.add(getDepartment(dept));
            }
        }
        return list;
    }

    /**
     * Converts a backend Department into the user-model Department, keeping only id, name, code
     * and level.
     */
    private com.almevio.km.user.model.Department getDepartment(Department dept) {
        com.almevio.km.user.model.Department department = new com.almevio.km.user.model.Department();
        department.setId(dept.getId());
        department.setName(dept.getName());
        department.setCode(dept.getCode());
        department.setLevel(dept.getLevel());
        return department;
    }

    /**
     * Throws when the disk does not exist. For a disk of type 1, returns role holders whose
     * default department equals the disk owner id; for any other type the list stays empty.
     */
    @Override
    public List<KmsUser> listUserByRoleAndDiskId(String roleId, String diskId) throws Exception {
        List<KmsUser> result = new ArrayList<KmsUser>();
        Disk disk = this.diskService.find(diskId);
        if (disk == null) {
            throw new InvalidRequestException("请求参数有误,网盘不存在");
        }
        if (disk.getType() == 2) {
        }

        if (disk.getType() == 1) {
            // Requests page 1 with Integer.MAX_VALUE lines so that all role holders come back in
            // one page before filtering.
            DataPackage<KmsUser> dataPackage = this.queryUsersByRoleId(roleId,null,1,Integer.MAX_VALUE);
            List<KmsUser> users = dataPackage.getDatas();
            String defaultDeptId = disk.getOwnerId();
            for (KmsUser user : users) {
                String defaultDepartment = user.getDefaultDepartment();
                // The comparison is called on the owner id, so a user with no default department
                // never matches and does not cause an error.
                if(defaultDeptId.equals(defaultDepartment)){
                    result.add(user);
                }
            }
        }
        return result;
    }

    /**
     * Searches by login number on the first page of up to 1000 results. Each match overwrites the
     * previous one, so the last match is returned, or null when none match.
     */
    @Override
    public KmsUser findByDomainIdAndAccount(String domainId, String account) throws Exception {
        KmsUser kmsUser = null;
        HashMap param = new HashMap<String, Object>();
        param.put("loginno", account);
        param.put("currpage","1");
        param.put("lines","1000");
        ResultWarp<DataPackage<User>> userVOs = departmentAPI.queryUsers( domainId,param);
        for (User userVO : userVOs.getData().getDatas()) {
            kmsUser = new KmsUser(userVO);
        }
        return kmsUser;
    }

    /**
     * Returns the domain data straight from the backend response without conversion.
     */
    @Override
    public Domain getDomainByid(String domainId) throws Exception {
        return this.departmentAPI.getDomainById(domainId).getData();
    }
}
