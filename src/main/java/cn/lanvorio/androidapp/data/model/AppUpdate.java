/*
 * Holds an app update description: text, version, download link and id, plus a time and a type. No
 * constructor is declared, so instances start with null strings and zero numbers until the setters
 * fill them.
 */
package cn.lanvorio.androidapp.data.model;

public class AppUpdate {
    /**
     * {
     *      "app_desc": "",
     *	    "app_version": "",
     *	    "app_url": "",
     *	    "app_id": ""
     * }
     */
    private String app_desc;

    private String app_version;

    private String app_url;

    private String app_id;

    /**
     * app_time and app_type are numeric and absent from the sample above, while the four sampled
     * keys are strings.
     */
    private long app_time;

    private int app_type;

    public long getApp_time() {
        return app_time;
    }

    public void setApp_time(long app_time) {
        this.app_time = app_time;
    }

    public int getApp_type() {
        return app_type;
    }

    public void setApp_type(int app_type) {
        this.app_type = app_type;
    }

    public void setApp_desc(String app_desc) {
        this.app_desc = app_desc;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setApp_url(String app_url) {
        this.app_url = app_url;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getApp_desc() {
        return app_desc;
    }

    public String getApp_version() {
        return app_version;
    }

    public String getApp_url() {
        return app_url;
    }

    public String getApp_id() {
        return app_id;
    }
}
