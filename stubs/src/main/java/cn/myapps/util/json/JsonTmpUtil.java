/* Stand-in for the myapps platform's cn.myapps.util.json.JsonTmpUtil: hands on to json-lib. */
package cn.myapps.util.json;

import net.sf.json.JSONArray;

public class JsonTmpUtil {

    public static JSONArray fromObject(Object object) {
        return JSONArray.fromObject(object);
    }
}
