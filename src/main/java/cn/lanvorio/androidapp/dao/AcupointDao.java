/*
 * greenDAO data access object for the ACUPOINT table: it creates and drops the table, binds an
 * Acupoint's fields into insert and update statements, and rebuilds Acupoints from cursor rows.
 * Property ordinals, the CREATE TABLE column order, bind indexes (ordinal + 1) and cursor offsets
 * must all stay aligned. It also lists the acupoints for one project_detail_id through a single
 * query that is built on first use and then cached.
 */
package cn.lanvorio.androidapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.lanvorio.androidapp.data.model.Acupoint;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "ACUPOINT".
 */
public class AcupointDao extends AbstractDao<Acupoint, Long> {

    public static final String TABLENAME = "ACUPOINT";

    /**
     * Properties of entity Acupoint.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's position in createTable and its offset in readEntity; only
         * Id is the primary key, stored as "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Acupoint_name = new Property(1, String.class, "acupoint_name", false, "ACUPOINT_NAME");
        public final static Property Project_acupoint_time = new Property(2, int.class, "project_acupoint_time", false, "PROJECT_ACUPOINT_TIME");
        public final static Property Project_temperature = new Property(3, int.class, "project_temperature", false, "PROJECT_TEMPERATURE");
        public final static Property Acupoint_video = new Property(4, String.class, "acupoint_video", false, "ACUPOINT_VIDEO");
        public final static Property Acupoint_videopic = new Property(5, String.class, "acupoint_videopic", false, "ACUPOINT_VIDEOPIC");
        public final static Property Project_detail_id = new Property(6, long.class, "project_detail_id", false, "PROJECT_DETAIL_ID");
    }

    /**
     * Built on the first call to _queryProjectPeriod_Acupoint and reused afterwards; it is created
     * under this DAO's monitor.
     */
    private Query<Acupoint> projectPeriod_AcupointQuery;

    public AcupointDao(DaoConfig config) {
        super(config);
    }

    public AcupointDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " +  (ifNotExists ? "IF NOT EXISTS " : "")+"\"ACUPOINT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ACUPOINT_NAME\" TEXT NOT NULL ," + // 1: acupoint_name
                "\"PROJECT_ACUPOINT_TIME\" INTEGER NOT NULL ," + // 2: project_acupoint_time
                "\"PROJECT_TEMPERATURE\" INTEGER NOT NULL ," + // 3: project_temperature
                "\"ACUPOINT_VIDEO\" TEXT NOT NULL ," + // 4: acupoint_video
                "\"ACUPOINT_VIDEOPIC\" TEXT NOT NULL ," + // 5: acupoint_videopic
                "\"PROJECT_DETAIL_ID\" INTEGER NOT NULL );"); // 6: project_detail_id
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ACUPOINT\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Acupoint entity) {
        // The statement is reused between entities, and a null id skips index 1, so old bindings
        // are cleared to keep the previous key from leaking in.
        stmt.clearBindings();

        Long id = entity.getId();
        // With no id bound, column 1 stays NULL and SQLite's AUTOINCREMENT assigns the key;
        // updateKeyAfterInsert then copies it back into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // String fields are bound without null checks, so entities need non-null values here,
        // matching the NOT NULL columns.
        stmt.bindString(2, entity.getAcupoint_name());
        stmt.bindLong(3, entity.getProject_acupoint_time());
        stmt.bindLong(4, entity.getProject_temperature());
        stmt.bindString(5, entity.getAcupoint_video());
        stmt.bindString(6, entity.getAcupoint_videopic());
        stmt.bindLong(7, entity.getProject_detail_id());
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor row; a NULL _id stays
        // null instead of becoming 0 through getLong.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Acupoint readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's order, which must match the Properties ordinals.
        Acupoint entity = new Acupoint( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // acupoint_name
                cursor.getInt(offset + 2), // project_acupoint_time
                cursor.getInt(offset + 3), // project_temperature
                cursor.getString(offset + 4), // acupoint_video
                cursor.getString(offset + 5), // acupoint_videopic
                cursor.getLong(offset + 6) // project_detail_id
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, Acupoint entity, int offset) {
        // Overwrites every field of an existing instance, including the id, instead of allocating
        // a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAcupoint_name(cursor.getString(offset + 1));
        entity.setProject_acupoint_time(cursor.getInt(offset + 2));
        entity.setProject_temperature(cursor.getInt(offset + 3));
        entity.setAcupoint_video(cursor.getString(offset + 4));
        entity.setAcupoint_videopic(cursor.getString(offset + 5));
        entity.setProject_detail_id(cursor.getLong(offset + 6));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(Acupoint entity, long rowId) {
        // Writes the row id assigned on insert back into the entity so later updates and deletes
        // can find it.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(Acupoint entity) {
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
        // Returning true lets greenDAO update and refresh existing Acupoint instances.
        return true;
    }

    /**
     * Internal query to resolve the "projectPeriod_Acupoint" to-many relationship of ProjectPeriod.
     */
    public List<Acupoint> _queryProjectPeriod_Acupoint(long project_detail_id) {
        // The null check and the build both run under the monitor, so concurrent first calls build
        // the query only once.
        synchronized (this) {
            if (projectPeriod_AcupointQuery == null) {
                QueryBuilder<Acupoint> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder parameter at index 0, which setParameter below
                // fills on each call.
                queryBuilder.where(Properties.Project_detail_id.eq(null));
                projectPeriod_AcupointQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns an instance owned by this thread, so setting its parameter does
        // not disturb other threads using the cached query. For example, project_detail_id 7 lists
        // every Acupoint whose PROJECT_DETAIL_ID is 7.
        Query<Acupoint> query = projectPeriod_AcupointQuery.forCurrentThread();
        query.setParameter(0, project_detail_id);
        return query.list();
    }

}
