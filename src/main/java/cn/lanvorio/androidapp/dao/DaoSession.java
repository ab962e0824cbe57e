/*
 * Holds one greenDAO session over a SQLiteDatabase. For each of the nine DAOs it clones the shared
 * DaoConfig, gives the clone an identity scope of the requested type, builds the DAO on that clone
 * and registers it under its entity class. Callers reach each DAO through its getter, and clear
 * empties every entity cache the session holds.
 */
package cn.lanvorio.androidapp.dao;

import android.database.sqlite.SQLiteDatabase;

import cn.lanvorio.androidapp.data.model.Acupoint;
import cn.lanvorio.androidapp.data.model.Advertisement;
import cn.lanvorio.androidapp.data.model.Knowledge;
import cn.lanvorio.androidapp.data.model.MyHistoryProject;
import cn.lanvorio.androidapp.data.model.MyProject;
import cn.lanvorio.androidapp.data.model.Project;
import cn.lanvorio.androidapp.data.model.ProjectOperation;
import cn.lanvorio.androidapp.data.model.ProjectPeriod;
import cn.lanvorio.androidapp.data.model.Question;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session config copies; each one owns the identity scope its DAO uses to cache loaded
     * entities.
     */
    private final DaoConfig advertisementDaoConfig;
    private final DaoConfig knowledgeDaoConfig;
    private final DaoConfig questionDaoConfig;
    private final DaoConfig projectDaoConfig;
    private final DaoConfig acupointDaoConfig;
    private final DaoConfig projectPeriodDaoConfig;
    private final DaoConfig myProjectDaoConfig;
    private final DaoConfig myHistoryProjectDaoConfig;
    private final DaoConfig projectOperationDaoConfig;

    private final AdvertisementDao advertisementDao;
    private final KnowledgeDao knowledgeDao;
    private final QuestionDao questionDao;
    private final ProjectDao projectDao;
    private final AcupointDao acupointDao;
    private final ProjectPeriodDao projectPeriodDao;
    private final MyProjectDao myProjectDao;
    private final MyHistoryProjectDao myHistoryProjectDao;
    private final ProjectOperationDao projectOperationDao;

    /**
     * daoConfigMap must hold an entry for each of the nine DAO classes; a missing one makes get
     * return null and the clone call throw.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The base session runs its generic entity operations against this database.
        super(db);

        // Cloning keeps this session's identity scope apart from the shared config and from any
        // other session built from the same map.
        advertisementDaoConfig = daoConfigMap.get(AdvertisementDao.class).clone();
        // type decides whether loaded entities are cached per session or not at all.
        advertisementDaoConfig.initIdentityScope(type);

        knowledgeDaoConfig = daoConfigMap.get(KnowledgeDao.class).clone();
        knowledgeDaoConfig.initIdentityScope(type);

        questionDaoConfig = daoConfigMap.get(QuestionDao.class).clone();
        questionDaoConfig.initIdentityScope(type);

        projectDaoConfig = daoConfigMap.get(ProjectDao.class).clone();
        projectDaoConfig.initIdentityScope(type);

        acupointDaoConfig = daoConfigMap.get(AcupointDao.class).clone();
        acupointDaoConfig.initIdentityScope(type);

        projectPeriodDaoConfig = daoConfigMap.get(ProjectPeriodDao.class).clone();
        projectPeriodDaoConfig.initIdentityScope(type);

        myProjectDaoConfig = daoConfigMap.get(MyProjectDao.class).clone();
        myProjectDaoConfig.initIdentityScope(type);

        myHistoryProjectDaoConfig = daoConfigMap.get(MyHistoryProjectDao.class).clone();
        myHistoryProjectDaoConfig.initIdentityScope(type);

        projectOperationDaoConfig = daoConfigMap.get(ProjectOperationDao.class).clone();
        projectOperationDaoConfig.initIdentityScope(type);

        // All configs are finished first, so each DAO is created with its identity scope already
        // in place.
        advertisementDao = new AdvertisementDao(advertisementDaoConfig, this);
        knowledgeDao = new KnowledgeDao(knowledgeDaoConfig, this);
        questionDao = new QuestionDao(questionDaoConfig, this);
        projectDao = new ProjectDao(projectDaoConfig, this);
        acupointDao = new AcupointDao(acupointDaoConfig, this);
        projectPeriodDao = new ProjectPeriodDao(projectPeriodDaoConfig, this);
        myProjectDao = new MyProjectDao(myProjectDaoConfig, this);
        myHistoryProjectDao = new MyHistoryProjectDao(myHistoryProjectDaoConfig, this);
        projectOperationDao = new ProjectOperationDao(projectOperationDaoConfig, this);

        // Registration lets the session's generic entity methods find the right DAO from an
        // object's class.
        registerDao(Advertisement.class, advertisementDao);
        registerDao(Knowledge.class, knowledgeDao);
        registerDao(Question.class, questionDao);
        registerDao(Project.class, projectDao);
        registerDao(Acupoint.class, acupointDao);
        registerDao(ProjectPeriod.class, projectPeriodDao);
        registerDao(MyProject.class, myProjectDao);
        registerDao(MyHistoryProject.class, myHistoryProjectDao);
        registerDao(ProjectOperation.class, projectOperationDao);
    }
    
    /**
     * Only the in-memory caches are emptied and database rows are untouched, so later loads build
     * fresh entity instances.
     */
    public void clear() {
        advertisementDaoConfig.getIdentityScope().clear();
        knowledgeDaoConfig.getIdentityScope().clear();
        questionDaoConfig.getIdentityScope().clear();
        projectDaoConfig.getIdentityScope().clear();
        acupointDaoConfig.getIdentityScope().clear();
        projectPeriodDaoConfig.getIdentityScope().clear();
        myProjectDaoConfig.getIdentityScope().clear();
        myHistoryProjectDaoConfig.getIdentityScope().clear();
        projectOperationDaoConfig.getIdentityScope().clear();
    }

    public AdvertisementDao getAdvertisementDao() {
        return advertisementDao;
    }

    public KnowledgeDao getKnowledgeDao() {
        return knowledgeDao;
    }

    public QuestionDao getQuestionDao() {
        return questionDao;
    }

    public ProjectDao getProjectDao() {
        return projectDao;
    }

    public AcupointDao getAcupointDao() {
        return acupointDao;
    }

    public ProjectPeriodDao getProjectPeriodDao() {
        return projectPeriodDao;
    }

    public MyProjectDao getMyProjectDao() {
        return myProjectDao;
    }

    public MyHistoryProjectDao getMyHistoryProjectDao() {
        return myHistoryProjectDao;
    }

    public ProjectOperationDao getProjectOperationDao() {
        return projectOperationDao;
    }

}
