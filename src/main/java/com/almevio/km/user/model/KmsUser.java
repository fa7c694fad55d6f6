/*
 * Knowledge-management view of a platform user, built from a login User by copying its profile
 * fields and keeping only the four knowledge-management roles, from which it computes a numeric
 * management level. Static helpers load the current user for a request through the DepartmentAPI
 * client, and store or fetch instances in the "KMSUSER" cache keyed by user id. The client sits in
 * a static field that Spring fills through the setter of this @Component bean, so the static
 * methods depend on that bean having been created. Most IUser methods return fixed values, and
 * access checks elsewhere rely on the computed level.
 */
package com.almevio.km.user.model;

import cn.myapps.common.auth.IUser;
import cn.myapps.common.model.role.Role;
import cn.myapps.common.util.Security;
import cn.myapps.common.util.cache.ICacheProvider;
import cn.myapps.common.util.cache.IMyCache;
import cn.myapps.common.util.cache.IMyElement;
import cn.myapps.common.util.cache.MyCacheManager;

import com.almevio.conf.DepartmentAPI;
import com.almevio.conf.FeignConfig;
import com.almevio.login.model.Domain;
import com.almevio.login.model.User;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/***
 * 文件管理系统用户模型
 */
@SuppressWarnings("unused")
@Component
public class KmsUser implements IUser {

    //用户接口
    protected static DepartmentAPI userAPI;

    /**
     * Spring calls this instance setter on the component bean, and it writes the shared static
     * field. Until then userAPI is null and getKmsUser fails with NullPointerException.
     */
    @Autowired
    public void setUserAPI(DepartmentAPI userAPI){
        KmsUser.userAPI = userAPI;
    }

    /**
     * Status values: ONJOB (1) is also the default of the status field, and DIMISSION is 0.
     */
    public static final int DIMISSION = 0;
    public static final int ONJOB = 1;

    //会话属性名
    public static final String SESSION_ATTRIBUTE_FRONT_USER = "KMS_FRONT_USER";

    //缓存实现类
    private static final String CACHE_PROVIDER = "cn.myapps.util.cache.RedisProvider";

    //缓存
    private static final String CACHE_KEY_KMSUSER = "KMSUSER";

    /***
     * id
     */
    private String id;

    /***
     * 姓名
     */
    private String name;

    /***
     * 字母索引
     */
    private String nameLetter;

    /***
     * 登录账号
     */
    private String loginno;

    /***
     * 登录密码
     */
    private String loginpwd;

    /***
     * 邮箱
     */
    private String email;

    /***
     * 电话号码
     */
    private String telephone;

    /***
     * 头像地址
     */
    private String avatar;

    /***
     * 常用联系人
     */
    private String favoriteContacts;

    /***
     * 上级ID
     */
    private String superior;

    /***
     * 角色
     */
    private List<Role> roles;

    /***
     * 域ID
     */
    private String domainid;

    /***
     * 域名称
     */
    private String domainName;

    /***
     * 默认组织
     */
    private String defaultDepartment;

    /***
     * 日历类型
     */
    private String calendarType;

    /***
     * 状态
     */
    private int status = 1;

    /***
     * 管理级别
     */
    private int level;

    //域对象
    private Domain domain;

    //域对象
    public Domain getDomain() {
        return domain;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameLetter() {
        return nameLetter;
    }

    public void setNameLetter(String nameLetter) {
        this.nameLetter = nameLetter;
    }

    public String getLoginno() {
        return loginno;
    }

    public void setLoginno(String loginno) {
        this.loginno = loginno;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getFavoriteContacts() {
        return favoriteContacts;
    }

    public void setFavoriteContacts(String favoriteContacts) {
        this.favoriteContacts = favoriteContacts;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }

    public String getDomainid() {
        return domainid;
    }

    public void setDomainid(String domainid) {
        this.domainid = domainid;
    }

    public String getDefaultDepartment() {
        return defaultDepartment;
    }

    public void setDefaultDepartment(String defaultDepartment) {
        this.defaultDepartment = defaultDepartment;
    }

    public String getCalendarType() {
        return calendarType;
    }

    public void setCalendarType(String calendarType) {
        this.calendarType = calendarType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public KmsUser() {

    }

    /**
     * Copies profile fields from the platform user. The avatar goes into the avatar field,
     * reachable through getAvatar, while getAvatarUri on this class returns null whatever is
     * stored. Domain name, domain object and password are not set here.
     */
    public KmsUser(User user) {
        this.setId(user.getId());
        this.setName(user.getName());
        this.setNameLetter(user.getNameLetter());
        this.setLoginno(user.getLoginno());
        this.setCalendarType(user.getCalendarType());
        this.setAvatar(user.getAvatarUri());
        this.setDefaultDepartment(user.getDefaultDepartment());
        this.setDomainid(user.getDomainid());
        this.setStatus(user.getStatus());
        this.setEmail(user.getEmail());
        this.setFavoriteContacts(user.getFavoriteContacts());
        this.setTelephone(user.getTelephone());

        // 只保留知识管理角色，并取其中最高的管理级别
        if (user.getRoles() != null && !user.getRoles().isEmpty()) {
            // If the user has null or no roles, roles stays null and level keeps its default of 0.
            int level = 0;
            List<Role> roles = new ArrayList<>();
            for (Role role : user.getRoles()) {
                int roleLevel = 0;
                boolean flag = false;
                // Role ids map to levels: super admin 100, committee admin 20, department admin
                // 10, normal 0. Example: roles [KMDEPTADMINROLEID, KMCOMMITTEEADMINROLEID, X] give
                // level 20 and keep the first two roles, dropping X.
                if ("KMSUPERADMINROLEID".equals(role.getId())) {
                    roleLevel = 100;
                    flag = true;
                } else if ("KMDEPTADMINROLEID".equals(role.getId())) {
                    roleLevel = 10;
                    flag = true;
                }else if("KMCOMMITTEEADMINROLEID".equals(role.getId())) {
                    roleLevel = 20;
                    flag = true;
                }else if("KMNORMALROLEID".equals(role.getId())) {
                    roleLevel = 0;
                    flag = true;
                }
                // Unrecognised roles keep roleLevel 0, so they never raise the level. The level is
                // the maximum over all roles, not the last one seen.
                if (roleLevel > level) {
                    level = roleLevel;
                }

                if (flag) {
                    roles.add(role);
                }
            }
            this.setRoles(roles);
            this.setLevel(level);
        }
    }

    /***
     * 根据request获取用户KMSWEBUSER
     */
    public static KmsUser getKmsUser(HttpServletRequest request) throws Exception {
        // The user id comes from the request token. Access and admin tokens are put into
        // FeignConfig's holders first, ahead of both userAPI calls that follow.
        String userId = Security.getUserIdFromToken(request);
        //用户平台
        FeignConfig.ACCESS_TOKEN.set(Security.getToken(userId));
        FeignConfig.ADMIN_TOKEN.set(Security.getToken(Security.getAdminIdFromToken(request)));
        // Two lookups: myprofile supplies the id, then getUserById fetches the full User. Building
        // the KmsUser from it applies the role filtering and level calculation.
        Profile profile = userAPI.myprofile().getData();
        User userVo =  userAPI.getUserById(profile.getId()).getData();
        return new KmsUser(userVo);
    }

    /***
     * 缓存用户
     */
    public static void setKmsUser(KmsUser webUser, HttpSession session) {
        ICacheProvider provider = null;
        try {
            // If getProviderInstance throws, the exception is only printed and provider stays
            // null, so getCache on the next line throws NullPointerException to the caller.
            provider = MyCacheManager.getProviderInstance(CACHE_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        IMyCache iMyCache = provider.getCache(CACHE_KEY_KMSUSER);
        if (iMyCache != null) {
            // The entry is keyed by user id, so a later put for the same id replaces the earlier
            // one.
            iMyCache.put(webUser.getId(), webUser);
        }
    }

    /***
     * 从缓存创建用户实例
     */
    public static KmsUser getKmsUserInstance(String userId) {
        // Returns null on a cache miss, a missing cache, or any exception (which is printed),
        // including a ClassCastException when the stored value is not a KmsUser.
        ICacheProvider provider = null;
        IMyCache iMyCache = null;
        IMyElement iMyElement = null;
        try {
            provider = MyCacheManager.getProviderInstance(CACHE_PROVIDER);
            iMyCache = provider.getCache(CACHE_KEY_KMSUSER);
            if (iMyCache != null) {
                iMyElement = iMyCache.get(userId);
            }
            if (iMyElement == null) {
                return null;
            }
            return (KmsUser) iMyElement.getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * domainName is only filled through setDomainName. The User constructor leaves it null.
     */
    @Override
    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * loginpwd stays null unless setLoginpwd is called, because the User constructor does not copy
     * it.
     */
    @Override
    public String getLoginpwd() {
        return loginpwd;
    }

    public void setLoginpwd(String loginpwd) {
        this.loginpwd = loginpwd;
    }

    @Override
    public boolean isDeveloper() {
        return false;
    }

    @Override
    public String getDefaultApplication() {
        return null;
    }

    /**
     * Both admin checks return true for every instance whatever its level. Knowledge-management
     * permission is decided from level instead, for example the level 100 test in
     * UserController.setRoles.
     */
    @Override
    public boolean isDomainAdmin() {
        return true;
    }

    @Override
    public boolean isSuperAdmin() {
        return true;
    }

    /**
     * From here on, each IUser member returns a fixed null, false or 0, and the setters ignore
     * their argument.
     */
    @Override
    public String getAvatarUri() {
        return null;
    }

    @Override
    public IUser getSuperior() {
        return null;
    }

    @Override
    public String getProxyUserId() {
        return null;
    }

    @Override
    public String getSessionid() {
        return null;
    }

    @Override
    public boolean isAgent(String actorid, String flowid) throws Exception {
        return false;
    }

    @Override
    public int getEquipment() {
        return 0;
    }

    @Override
    public String getLowerDepartmentList() throws Exception {
        return null;
    }

    @Override
    public String getIndexCode() {
        return null;
    }

    @Override
    public String getType() {
        return null;
    }

    @Override
    public String getDeptlist() throws Exception {
        return null;
    }

    @Override
    public String getRolelist() throws Exception {
        return null;
    }

    @Override
    public String getRolelist(String applicationid) throws Exception {
        return null;
    }

    @Override
    public void setSigns(String signs) {

    }

    @Override
    public String getSigns() {
        return null;
    }

    @Override
    public String getDdUserId() {
        return null;
    }

    @Override
    public boolean isRecordLog() {
        return false;
    }

    @Override
    public void setRecordLog(boolean recordLog) {

    }
}
