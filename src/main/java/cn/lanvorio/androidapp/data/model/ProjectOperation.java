/*
 * Bean that records an action taken by a user on a project at a given time, stored in
 * PROJECT_OPERATION by ProjectOperationDao; its accessors only read and write fields.
 */
package cn.lanvorio.androidapp.data.model;

/**
 * 待同步的项目操作数据库实体
 */
public class ProjectOperation {

    /**
     * Left null for a new entity, so the DAO leaves it unbound and SQLite assigns it on insert.
     */
    private Long id;

    private long project_id;

    private long user_id;

    //add, update, delete
    private String action;

    /**
     * A plain long value; this class fixes no unit, so the code that writes it and the code that
     * reads it must agree on one.
     */
    private long time;

    public ProjectOperation() {
    }

    public ProjectOperation(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches the cursor offsets in ProjectOperationDao.readEntity: id,
     * project_id, user_id, action, time.
     */
    public ProjectOperation(Long id, long project_id, long user_id, String action, long time) {
        this.id = id;
        this.project_id = project_id;
        this.user_id = user_id;
        this.action = action;
        this.time = time;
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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
