/*
 * Stand-in for the myapps platform's cn.myapps.common.Environment. Paths are under the data root; the designer workspace of the
 * platform does not exist here and is a plain folder "workspace" under the data root.
 */
package cn.myapps.common;

import cn.myapps.common.util.PropertyUtil;

public class Environment {

    private static final Environment INSTANCE = new Environment();

    public static Environment getInstance() {
        return INSTANCE;
    }

    public String getWorkspaceRootPath() {
        return PropertyUtil.getPath() + "/workspace";
    }

    public String getRealPath(String relPath) {
        return PropertyUtil.getPath() + relPath;
    }
}
