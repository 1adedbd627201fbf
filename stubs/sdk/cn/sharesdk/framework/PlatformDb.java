// Stand-in for ShareSDK's PlatformDb (not served by any registry): the account a stand-in Platform is signed
// in as, all null when signed out.
package cn.sharesdk.framework;

public class PlatformDb {

    private String userId;
    private String token;
    private String userName;

    void set(String userId, String token, String userName) {
        this.userId = userId;
        this.token = token;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }
}
