/* Stand-in for the myapps platform's list of DDL changes (AddTableChange / AddColumnChange). */
package cn.myapps.designtime.table.ddlutil;

import java.util.ArrayList;
import java.util.List;

public class ChangeLog {

    private final List<Object> changes = new ArrayList<>();

    public List<Object> getChanges() {
        return changes;
    }
}
