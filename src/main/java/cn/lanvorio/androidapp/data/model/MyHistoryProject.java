/*
 * Bean for a finished-project record that links a project_id and a user_id with a finish time,
 * plus a nullable local id.
 */
package cn.lanvorio.androidapp.data.model;

import java.util.Date;

/**
 * 已完成项目的历史记录数据库实体
 */
public class MyHistoryProject {

    private Long id;

    private long project_id;

    private long user_id;

    /**
     * Unlike the long timestamps in other entities, the finish time is a Date and may be null.
     */
    private Date finish_time;

    public MyHistoryProject() {
    }

    public MyHistoryProject(Long id) {
        this.id = id;
    }

    /**
     * Sets all four fields in the order id, project_id, user_id, finish_time.
     */
    public MyHistoryProject(Long id, long project_id, long user_id, Date finish_time) {
        this.id = id;
        this.project_id = project_id;
        this.user_id = user_id;
        this.finish_time = finish_time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getProject_id() {
        return project_id;
    }

    public void setProject_id(long project_id) {
        this.project_id = project_id;
    }

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public Date getFinish_time() {
        return finish_time;
    }

    public void setFinish_time(Date finish_time) {
        this.finish_time = finish_time;
    }
}
