/*
 * Part of the stand-in for the myapps platform server "obpm-runtime" (see ObpmRuntimeServer): its seed data, read from
 * obpm-runtime-seed.json on the classpath (stubs/src/main/resources) — the KMAPPID application, the four KM roles, the domain
 * with its systemModuleConfigJson, the departments (with superior) and the first users (written into T_USER when it is empty).
 * Roles, domains and departments stay in memory as read.
 */
package standin.obpm;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ObpmSeed {

    public Application application;
    public List<Role> roles = new ArrayList<>();
    public List<Domain> domains = new ArrayList<>();
    public List<Department> departments = new ArrayList<>();
    public List<SeedUser> users = new ArrayList<>();

    public static class Application {
        public String id;
        public String name;
        public String description;
    }

    /** JSON 与平台角色一致: {id, name, roleNo, applicationid, parentId, status} */
    public static class Role {
        public String id;
        public String name;
        public String roleNo;
        public String applicationid;
        public String parentId;
        public int status;
    }

    public static class Domain {
        public String id;
        public String name;
        public List<ModuleConfig> systemModuleConfigJson = new ArrayList<>();
    }

    public static class ModuleConfig {
        public String appId;
        public boolean enable;
    }

    public static class Department {
        public String id;
        public String domainId;
        public String name;
        public String code;
        public int level;
        /** 上级部门 id, 根部门为 null */
        public String superior;
    }

    /** T_USER 为空时写入的用户; password 为明文, 写入时做散列 */
    public static class SeedUser {
        public String id;
        public String domainid;
        public String name;
        public String nameLetter;
        public String loginno;
        public String password;
        public String defaultDepartment;
        public List<String> roleIds = new ArrayList<>();
        public String email;
        public boolean emailPublic;
        public String telephone;
        public boolean telephonePublic;
        public String telephone2;
        public boolean telephonePublic2;
        public String permissionType = "public";
        public int status = 1;
        public String avatar;
        public String calendarType;
        public String favoriteContacts;
    }

    static ObpmSeed load(String resource, ObjectMapper mapper) {
        try (InputStream in = ObpmSeed.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException(resource + " is not on the classpath");
            }
            ObpmSeed seed = mapper.readValue(in, ObpmSeed.class);
            seed.check();
            return seed;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + resource, e);
        }
    }

    /** 引用检查: 上级部门、所属域、默认部门、角色都必须存在 */
    private void check() {
        if (application == null || application.id == null) {
            throw new IllegalStateException("seed: application.id missing");
        }
        Set<String> domainIds = new HashSet<>();
        for (Domain domain : domains) {
            domainIds.add(domain.id);
        }
        for (Department dept : departments) {
            if (!domainIds.contains(dept.domainId)) {
                throw new IllegalStateException("seed: department " + dept.id + " has unknown domain " + dept.domainId);
            }
            if (dept.superior != null && department(dept.superior) == null) {
                throw new IllegalStateException("seed: department " + dept.id + " has unknown superior " + dept.superior);
            }
        }
        for (SeedUser user : users) {
            if (!domainIds.contains(user.domainid)) {
                throw new IllegalStateException("seed: user " + user.id + " has unknown domain " + user.domainid);
            }
            if (user.defaultDepartment != null && department(user.defaultDepartment) == null) {
                throw new IllegalStateException("seed: user " + user.id + " has unknown department " + user.defaultDepartment);
            }
            for (String roleId : user.roleIds) {
                if (role(roleId) == null) {
                    throw new IllegalStateException("seed: user " + user.id + " has unknown role " + roleId);
                }
            }
        }
    }

    Role role(String id) {
        for (Role role : roles) {
            if (Objects.equals(role.id, id)) {
                return role;
            }
        }
        return null;
    }

    Domain domain(String id) {
        for (Domain domain : domains) {
            if (Objects.equals(domain.id, id)) {
                return domain;
            }
        }
        return null;
    }

    Department department(String id) {
        for (Department dept : departments) {
            if (Objects.equals(dept.id, id)) {
                return dept;
            }
        }
        return null;
    }
}
