/*
 * Persists ProjectPeriod rows in the PROJECT_PERIOD table and serves the query that lists the
 * periods of one project. Binding, reading and key handling follow the same column order as the
 * Properties ordinals. When the DAO is built with a DaoSession, attachEntity hands that session to
 * each entity it attaches, which ProjectPeriod needs to load its acupoint list on demand.
 * _queryProject_Project_detail builds its query once under this DAO's lock, then runs a per-thread
 * copy with the project id bound.
 */
package cn.lanvorio.androidapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.lanvorio.androidapp.data.model.ProjectPeriod;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "PROJECT_PERIOD".
 */
public class ProjectPeriodDao extends AbstractDao<ProjectPeriod, Long> {

    public static final String TABLENAME = "PROJECT_PERIOD";

    /**
     * Properties of entity ProjectPeriod.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Detail_time = new Property(1, int.class, "detail_time", false, "DETAIL_TIME");
        public final static Property Project_id = new Property(2, long.class, "project_id", false, "PROJECT_ID");
    }

    /**
     * Stays null when the one-argument constructor is used; periods attached through such a DAO
     * get no session, and their getAcupoint throws DaoException.
     */
    private DaoSession daoSession;

    /**
     * Built on first use and reused by later calls; its creation is guarded by synchronized
     * (this).
     */
    private Query<ProjectPeriod> project_Project_detailQuery;

    public ProjectPeriodDao(DaoConfig config) {
        super(config);
    }

    public ProjectPeriodDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // PROJECT_ID has no foreign-key constraint, so the link to a project rests only on the
        // value written here.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"PROJECT_PERIOD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DETAIL_TIME\" INTEGER NOT NULL ," + // 1: detail_time
                "\"PROJECT_ID\" INTEGER NOT NULL );"); // 2: project_id
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PROJECT_PERIOD\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, ProjectPeriod entity) {
        // Every column except _id is NOT NULL and is bound from a primitive, so only the id can be
        // left unbound; clearing keeps a previous id from carrying over to an entity whose id is
        // null.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // detail_time is an int, widened to long for binding and read back with getInt.
        stmt.bindLong(2, entity.getDetail_time());
        stmt.bindLong(3, entity.getProject_id());
    }

    @Override
    protected void attachEntity(ProjectPeriod entity) {
        super.attachEntity(entity);
        // Runs after the base attach so that entities handled by this DAO carry the session that
        // their lazy getAcupoint relies on.
        entity.__setDaoSession(daoSession);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public ProjectPeriod readEntity(Cursor cursor, int offset) {
        // Arguments follow the entity constructor order (id, detail_time, project_id), so the
        // offsets must stay aligned with createTable.
        ProjectPeriod entity = new ProjectPeriod( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getInt(offset + 1), // detail_time
                cursor.getLong(offset + 2) // project_id
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, ProjectPeriod entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDetail_time(cursor.getInt(offset + 1));
        entity.setProject_id(cursor.getLong(offset + 2));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(ProjectPeriod entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(ProjectPeriod entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Internal query to resolve the "project_detail" to-many relationship of Project.
     */
    public List<ProjectPeriod> _queryProject_Project_detail(long project_id) {
        synchronized (this) {
            if (project_Project_detailQuery == null) {
                QueryBuilder<ProjectPeriod> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder parameter in the WHERE clause, which
                // setParameter(0, ...) fills on each call.
                queryBuilder.where(Properties.Project_id.eq(null));
                project_Project_detailQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance for this thread, so setting its parameter does
        // not disturb the same query in use on other threads.
        Query<ProjectPeriod> query = project_Project_detailQuery.forCurrentThread();
        query.setParameter(0, project_id);
        // A project with no periods gives an empty list; for example, project_id 7 with no
        // PROJECT_PERIOD row whose PROJECT_ID is 7.
        return query.list();
    }

}
