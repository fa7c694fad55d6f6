/*
 * Stand-in for the myapps platform's designer services (cn.myapps.designtime.common.service.DesignTimeServiceManager). The
 * platform designer workspace does not exist here: plain stand-in.
 */
package cn.myapps.designtime.common.service;

import cn.myapps.designtime.application.service.ApplicationDesignTimeService;
import cn.myapps.designtime.role.service.RoleDesignTimeService;

public class DesignTimeServiceManager {

    public static ApplicationDesignTimeService applicationDesignTimeService() {
        return new ApplicationDesignTimeService();
    }

    public static RoleDesignTimeService roleDesignTimeService() {
        return new RoleDesignTimeService();
    }
}
