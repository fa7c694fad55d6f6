/*
 * Stand-in for the myapps platform's Word-field edit lock (cn.myapps.runtime.dynaform.form.ejb.WordFieldHelper), kept in memory:
 * the first user to check a Word field (wordid) holds it and may edit; others may not until the holder leaves (doExixt).
 */
package cn.myapps.runtime.dynaform.form.ejb;

import cn.myapps.common.auth.IUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WordFieldHelper {

    /** wordid -> 持有编辑锁的用户 id */
    private static final Map<String, String> HOLDERS = new ConcurrentHashMap<>();

    public static String checkWordFieldIsEdit(String wordid, IUser user) {
        String holder = HOLDERS.putIfAbsent(wordid, user.getId());
        return "{\"isEdit\":" + (holder == null || holder.equals(user.getId())) + "}";
    }

    public static void doExixt(String wordid, String userId) {
        HOLDERS.remove(wordid, userId);
    }
}
