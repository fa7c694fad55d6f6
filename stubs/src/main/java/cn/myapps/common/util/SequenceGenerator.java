/* Stand-in for the myapps platform's cn.myapps.common.util.SequenceGenerator (only the member the project calls). */
package cn.myapps.common.util;

import java.util.UUID;

public class SequenceGenerator {

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
