/*
 * Opens the app's private SQLite database, creates each of the nine DAO tables if it is missing,
 * and builds one DaoSession over them with a session identity scope. The instance is a lazily made
 * singleton, and initialize must run before getSession returns anything but null.
 */
package cn.lanvorio.androidapp.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.lanvorio.androidapp.AppConfig;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the app's database, creates the tables that are missing and holds the DaoSession.
 * initialize must run before getSession.
 */
public class DaoHelper {

    /**
     * The instance is made lazily, without locking, so getInstance is meant to be called from one
     * thread.
     */
    private static DaoHelper instance;

    private DaoSession mDaoSession;

    private DaoHelper() {
    }

    public static DaoHelper getInstance() {
        if (instance == null) {
            instance = new DaoHelper();
        }
        return instance;
    }

    public void initialize(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app. A null cursor factory uses the
        // default cursors.
        SQLiteDatabase db = context.openOrCreateDatabase(AppConfig.Client.DB_NAME, Context.MODE_PRIVATE, null);

        // Each call passes true, so a second initialize on an existing database keeps the tables
        // and their rows.
        AdvertisementDao.createTable(db, true);
        KnowledgeDao.createTable(db, true);
        QuestionDao.createTable(db, true);
        ProjectDao.createTable(db, true);
        AcupointDao.createTable(db, true);
        ProjectPeriodDao.createTable(db, true);
        MyProjectDao.createTable(db, true);
        MyHistoryProjectDao.createTable(db, true);
        ProjectOperationDao.createTable(db, true);

        // Each DAO needs its own DaoConfig, keyed by DAO class, for the session to build that DAO.
        // A DAO left out here cannot be got from the session.
        Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap = new HashMap<>();
        daoConfigMap.put(AdvertisementDao.class, new DaoConfig(db, AdvertisementDao.class));
        daoConfigMap.put(KnowledgeDao.class, new DaoConfig(db, KnowledgeDao.class));
        daoConfigMap.put(QuestionDao.class, new DaoConfig(db, QuestionDao.class));
        daoConfigMap.put(ProjectDao.class, new DaoConfig(db, ProjectDao.class));
        daoConfigMap.put(AcupointDao.class, new DaoConfig(db, AcupointDao.class));
        daoConfigMap.put(ProjectPeriodDao.class, new DaoConfig(db, ProjectPeriodDao.class));
        daoConfigMap.put(MyProjectDao.class, new DaoConfig(db, MyProjectDao.class));
        daoConfigMap.put(MyHistoryProjectDao.class, new DaoConfig(db, MyHistoryProjectDao.class));
        daoConfigMap.put(ProjectOperationDao.class, new DaoConfig(db, ProjectOperationDao.class));

        // With the Session scope, loading the same row twice through this session gives back the
        // same object.
        mDaoSession = new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    /**
     * Returns null until initialize has run.
     */
    public DaoSession getSession() {
        return mDaoSession;
    }
}
