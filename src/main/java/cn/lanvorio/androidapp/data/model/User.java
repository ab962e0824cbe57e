/*
 * Holds a user profile as in the sample above: user_id, user_head, user_name, user_tel,
 * user_email, user_authcode, three time values and three boolean flags. WehealDataCenter keeps one
 * instance as its current user. There is no declared constructor, so every field starts at null, 0
 * or false until its setter runs.
 */
package cn.lanvorio.androidapp.data.model;

/**
 * {"user_id":"1","user_head":"","user_name":"","user_tel":"","user_cloudtime":"0",
 * "user_lasttime":"1420005286","user_regtime":"142000","user_password":0,
 * "user_authcode":""}
 */
public class User {

    private long user_id;

    private String user_head;

    private String user_name;

    private String user_tel;

    /**
     * user_cloudtime, user_lasttime and user_regtime are longs, though the sample quotes them as
     * strings.
     */
    private long user_cloudtime;

    private long user_lasttime;

    private long user_regtime;

    /**
     * A boolean although the sample shows 0, so it carries only true or false. Its getter is named
     * getUser_password rather than using the is-prefix of the other two flags.
     */
    private boolean user_password;

    private String user_authcode;

    private String user_email;

    /**
     * weibo_uid and user_unionid are also booleans rather than strings, and neither appears in the
     * sample.
     */
    private boolean weibo_uid;

    private boolean user_unionid;

    public boolean isUser_unionid() {
        return user_unionid;
    }

    public void setUser_unionid(boolean user_unionid) {
        this.user_unionid = user_unionid;
    }

    public boolean isWeibo_uid() {
        return weibo_uid;
    }

    public void setWeibo_uid(boolean weibo_uid) {
        this.weibo_uid = weibo_uid;
    }

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public boolean getUser_password() {
        return user_password;
    }

    public void setUser_password(boolean user_password) {
        this.user_password = user_password;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setUser_tel(String user_tel) {
        this.user_tel = user_tel;
    }

    public long getUser_lasttime() {
        return user_lasttime;
    }

    public void setUser_lasttime(long user_lasttime) {
        this.user_lasttime = user_lasttime;
    }

    public long getUser_regtime() {
        return user_regtime;
    }

    public void setUser_regtime(long user_regtime) {
        this.user_regtime = user_regtime;
    }

    public void setUser_head(String user_head) {
        this.user_head = user_head;
    }

    public void setUser_email(String user_email) {
        this.user_email = user_email;
    }

    public void setUser_authcode(String user_authcode) {
        this.user_authcode = user_authcode;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getUser_tel() {
        return user_tel;
    }

    public long getUser_cloudtime() {
        return user_cloudtime;
    }

    public void setUser_cloudtime(long user_cloudtime) {
        this.user_cloudtime = user_cloudtime;
    }

    public String getUser_head() {
        return user_head;
    }

    public String getUser_email() {
        return user_email;
    }

    public String getUser_authcode() {
        return user_authcode;
    }
}
