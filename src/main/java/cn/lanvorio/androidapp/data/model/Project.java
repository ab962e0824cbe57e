/*
 * Holds a project's fields and resolves its list of ProjectPeriod entries on demand. When the list
 * is not set, getProject_detail fetches it through the attached DaoSession's ProjectPeriodDao,
 * matching periods whose project_id equals this entity's id, and caches the result. The session is
 * transient, so a deserialized Project has none and must be attached again before the list can be
 * loaded.
 */
package cn.lanvorio.androidapp.data.model;

import cn.lanvorio.androidapp.dao.DaoSession;
import cn.lanvorio.androidapp.dao.ProjectPeriodDao;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.List;

/**
 * 理疗项目数据库实体
 */
public class Project implements Serializable {

    /**
     * getProject_detail passes this id where a long is expected, so it must be non-null before the
     * period list is loaded; unboxing a null id throws NullPointerException.
     */
    private Long id;

    private long project_id;

    private String project_name;

    private String project_image;

    private String project_desc;

    private int project_time;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    //疗程阶段，服务器数据中直接带回，从数据库读出时按需加载
    private List<ProjectPeriod> project_detail;

    public Project() {
    }

    public Project(Long id) {
        this.id = id;
    }

    /**
     * Leaves project_detail and the session unset, so the period list is loaded on the first
     * getProject_detail call.
     */
    public Project(Long id, long project_id, String project_name, String project_image, String project_desc, int project_time) {
        this.id = id;
        this.project_id = project_id;
        this.project_name = project_name;
        this.project_image = project_image;
        this.project_desc = project_desc;
        this.project_time = project_time;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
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

    public String getProject_name() {
        return project_name;
    }

    public void setProject_name(String project_name) {
        this.project_name = project_name;
    }

    public String getProject_image() {
        return project_image;
    }

    public void setProject_image(String project_image) {
        this.project_image = project_image;
    }

    public String getProject_desc() {
        return project_desc;
    }

    public void setProject_desc(String project_desc) {
        this.project_desc = project_desc;
    }

    public int getProject_time() {
        return project_time;
    }

    public void setProject_time(int project_time) {
        this.project_time = project_time;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ProjectPeriod> getProject_detail() {
        // A list that is already present is returned as it is, with no query and no need for a
        // session.
        if (project_detail == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ProjectPeriodDao targetDao = daoSession.getProjectPeriodDao();
            // The query runs outside the lock; an id of 5, for example, returns every
            // PROJECT_PERIOD row whose PROJECT_ID is 5.
            List<ProjectPeriod> project_detailNew = targetDao._queryProject_Project_detail(id);
            synchronized (this) {
                // Rechecks under the lock so that when two threads load at once, the first list
                // stored is kept and the other is discarded.
                if (project_detail == null) {
                    project_detail = project_detailNew;
                }
            }
        }
        return project_detail;
    }
}
