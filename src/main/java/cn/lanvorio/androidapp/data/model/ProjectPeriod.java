/*
 * Holds one stage of a project, with its day count and the id of its project, and loads its
 * Acupoint list on demand. getAcupoint queries through the attached DaoSession's AcupointDao using
 * this period's id and caches the result. The session is transient, so a deserialized period must
 * be attached again before the list can be loaded.
 */
package cn.lanvorio.androidapp.data.model;

import cn.lanvorio.androidapp.dao.AcupointDao;
import cn.lanvorio.androidapp.dao.DaoSession;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.List;

/**
 * 项目疗程阶段数据库实体
 */
public class ProjectPeriod implements Serializable {

    /**
     * Passed as the key of the acupoint query in getAcupoint, so it should hold the stored row id
     * before that call.
     */
    private Long id;

    //阶段天数
    private int detail_time;

    //所属项目在数据库中的id
    private long project_id;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    //阶段穴位，服务器数据中直接带回，从数据库读出时按需加载
    private List<Acupoint> acupoint;

    public ProjectPeriod() {
    }

    public ProjectPeriod(Long id) {
        this.id = id;
    }

    /**
     * Leaves acupoint and the session unset, so the list is loaded on the first getAcupoint call.
     */
    public ProjectPeriod(Long id, int detail_time, long project_id) {
        this.id = id;
        this.detail_time = detail_time;
        this.project_id = project_id;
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

    public int getDetail_time() {
        return detail_time;
    }

    public void setDetail_time(int detail_time) {
        this.detail_time = detail_time;
    }

    public long getProject_id() {
        return project_id;
    }

    public void setProject_id(long project_id) {
        this.project_id = project_id;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Acupoint> getAcupoint() {
        // A list that is already present is returned with no query; only a missing list needs an
        // attached session.
        if (acupoint == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AcupointDao targetDao = daoSession.getAcupointDao();
            List<Acupoint> acupointNew = targetDao._queryProjectPeriod_Acupoint(id);
            // Rechecked under the lock so that the first list stored wins when two threads load at
            // once.
            synchronized (this) {
                if (acupoint == null) {
                    acupoint = acupointNew;
                }
            }
        }
        return acupoint;
    }
}
