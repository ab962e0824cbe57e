/*
 * Maps MyHistoryProject entities, which record a project id, a user id and an optional finish
 * time, to the MY_HISTORY_PROJECT table for greenDAO. bindValues writes entities and the
 * readEntity methods read them back. The finish time goes into an INTEGER column as epoch
 * milliseconds and comes back as a new Date. The Property ordinals, column order, bind indexes and
 * cursor offsets follow one four-column layout and must change together.
 */
package cn.lanvorio.androidapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.lanvorio.androidapp.data.model.MyHistoryProject;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "MY_HISTORY_PROJECT".
 */
public class MyHistoryProjectDao extends AbstractDao<MyHistoryProject, Long> {

    /**
     * This name matches the literal used in createTable and dropTable.
     */
    public static final String TABLENAME = "MY_HISTORY_PROJECT";

    /**
     * Properties of entity MyHistoryProject.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals 0 to 3 are the cursor offsets the readers use, and Id alone is the primary
         * key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Project_id = new Property(1, long.class, "project_id", false, "PROJECT_ID");
        public final static Property User_id = new Property(2, long.class, "user_id", false, "USER_ID");
        public final static Property Finish_time = new Property(3, java.util.Date.class, "finish_time", false, "FINISH_TIME");
    }

    public MyHistoryProjectDao(DaoConfig config) {
        super(config);
    }

    public MyHistoryProjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // FINISH_TIME is the only nullable data column, so an unfinished record can leave it
        // empty.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"MY_HISTORY_PROJECT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PROJECT_ID\" INTEGER NOT NULL ," + // 1: project_id
                "\"USER_ID\" INTEGER NOT NULL ," + // 2: user_id
                "\"FINISH_TIME\" INTEGER );"); // 3: finish_time
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MY_HISTORY_PROJECT\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, MyHistoryProject entity) {
        // Clearing keeps a null id or finish time from a previous entity from leaking into this
        // insert.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getProject_id());
        stmt.bindLong(3, entity.getUser_id());

        java.util.Date finish_time = entity.getFinish_time();
        // A Date is stored as getTime(), for example 1000 milliseconds after the epoch as 1000. A
        // null Date leaves the column NULL.
        if (finish_time != null) {
            stmt.bindLong(4, finish_time.getTime());
        }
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
    public MyHistoryProject readEntity(Cursor cursor, int offset) {
        // A NULL FINISH_TIME reads back as a null Date. Any other value is wrapped in a new Date
        // with those milliseconds.
        MyHistoryProject entity = new MyHistoryProject( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // project_id
                cursor.getLong(offset + 2), // user_id
                cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)) // finish_time
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, MyHistoryProject entity, int offset) {
        // This refills an existing entity with the same column layout and null handling as the
        // constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setProject_id(cursor.getLong(offset + 1));
        entity.setUser_id(cursor.getLong(offset + 2));
        entity.setFinish_time(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(MyHistoryProject entity, long rowId) {
        // The id SQLite gave the new row is written back into the entity.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(MyHistoryProject entity) {
        // A null entity gives a null key.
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
        // Returning true allows existing entities to be refreshed and updated in place.
        return true;
    }

}
