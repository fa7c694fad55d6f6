/* Stand-in for the myapps platform's cn.myapps.base.web.WebUser (the signed-in user; only its id is used). */
package cn.myapps.base.web;

public class WebUser {

    private final String id;

    public WebUser(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
