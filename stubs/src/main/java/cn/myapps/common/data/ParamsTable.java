/* Stand-in for the myapps platform's request parameter table cn.myapps.common.data.ParamsTable. */
package cn.myapps.common.data;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ParamsTable {

    private final Map<String, Object> params = new LinkedHashMap<>();

    /**
     * 请求参数 (同名多值时取第一个)
     */
    public static ParamsTable convertHTTP(HttpServletRequest request) {
        ParamsTable table = new ParamsTable();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            table.setParameter(name, request.getParameter(name));
        }
        return table;
    }

    public void setParameter(String name, Object value) {
        params.put(name, value);
    }

    public void removeParameter(String name) {
        params.remove(name);
    }

    public String getParameterAsString(String name) {
        Object value = params.get(name);
        return value == null ? null : value.toString();
    }
}
