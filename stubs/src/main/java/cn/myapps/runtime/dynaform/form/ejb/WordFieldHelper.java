/*
 * Stand-in for the myapps platform's Word-field edit lock (cn.myapps.runtime.dynaform.form.ejb.WordFieldHelper). The platform's
 * form runtime is not here, so there is no lock: every field may be edited by the caller and leaving releases nothing.
 */
package cn.myapps.runtime.dynaform.form.ejb;

import cn.myapps.common.auth.IUser;

public class WordFieldHelper {

    public static String checkWordFieldIsEdit(String wordid, IUser user) {
        return "{\"isEdit\":true}";
    }

    public static void doExixt(String wordid, String userId) {
    }
}
