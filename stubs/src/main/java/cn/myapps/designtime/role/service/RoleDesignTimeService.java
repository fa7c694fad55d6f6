/* Stand-in for the myapps platform's designer role service: the workspace holds no designed roles (plain stand-in). */
package cn.myapps.designtime.role.service;

import cn.myapps.common.model.role.Role;

public class RoleDesignTimeService {

    public Role findByUri(String uri) {
        return null;
    }
}
