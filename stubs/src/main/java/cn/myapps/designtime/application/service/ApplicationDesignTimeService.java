/* Stand-in for the myapps platform's designer application service: the workspace holds no designed applications (plain stand-in). */
package cn.myapps.designtime.application.service;

import cn.myapps.common.model.application.Application;

public class ApplicationDesignTimeService {

    public Application findByUri(String uri) {
        return null;
    }
}
