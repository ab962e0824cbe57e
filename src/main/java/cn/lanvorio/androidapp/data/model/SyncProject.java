/*
 * Holds one synced project record: which project, an action string such as project_stop, a
 * my_project_time value and a time value. The sample gives every value as a string, while the
 * fields are long, String, int and long. With no declared constructor, unset fields stay null or
 * 0.
 */
package cn.lanvorio.androidapp.data.model;

import java.io.Serializable;

/**
 * 同步数据 从服务器拉取
 */
public class SyncProject implements Serializable{

    /**
     * {
     * "project_id": "7",
     * "action": "project_stop",
     * "my_project_time": "40",
     * "time": "1420967719"
     * }
     */
    private long project_id;

    private String action;

    private int my_project_time;

    private long time;


    public long getProject_id() {
        return project_id;
    }

    public void setProject_id(long project_id) {
        this.project_id = project_id;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getMy_project_time() {
        return my_project_time;
    }

    public void setMy_project_time(int my_project_time) {
        this.my_project_time = my_project_time;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
