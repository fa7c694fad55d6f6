/* Stand-in for the myapps platform's user interface cn.myapps.common.auth.IUser: the members KmsUser implements. */
package cn.myapps.common.auth;

public interface IUser {

    String getId();

    String getName();

    String getDomainName();

    String getLoginpwd();

    boolean isDeveloper();

    String getDefaultApplication();

    boolean isDomainAdmin();

    boolean isSuperAdmin();

    String getAvatarUri();

    IUser getSuperior();

    String getProxyUserId();

    String getSessionid();

    boolean isAgent(String actorid, String flowid) throws Exception;

    int getEquipment();

    String getLowerDepartmentList() throws Exception;

    String getIndexCode();

    String getType();

    String getDeptlist() throws Exception;

    String getRolelist() throws Exception;

    String getRolelist(String applicationid) throws Exception;

    void setSigns(String signs);

    String getSigns();

    String getDdUserId();

    boolean isRecordLog();

    void setRecordLog(boolean recordLog);
}
