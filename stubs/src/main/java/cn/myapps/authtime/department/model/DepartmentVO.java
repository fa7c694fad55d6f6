/* Stand-in for the myapps platform's department model cn.myapps.authtime.department.model.DepartmentVO (JSON of obpm-runtime). */
package cn.myapps.authtime.department.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DepartmentVO {

    private String id;
    private String name;
    private String code;
    private int level;
    private DepartmentVO superior;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public DepartmentVO getSuperior() {
        return superior;
    }

    public void setSuperior(DepartmentVO superior) {
        this.superior = superior;
    }
}
