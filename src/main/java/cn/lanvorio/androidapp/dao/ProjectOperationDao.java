/*
 * Maps ProjectOperation entities to and from the PROJECT_OPERATION table through greenDAO's
 * AbstractDao, keyed by a nullable Long id. createTable and dropTable manage the schema.
 * bindValues turns an entity into parameters for an insert or update statement. readKey and the
 * two readEntity methods read a cursor row back, using the same column order as the Properties
 * ordinals. After an insert, updateKeyAfterInsert copies the new row id into the entity so that
 * later updates and deletes can find the row.
 */
package cn.lanvorio.androidapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.lanvorio.androidapp.data.model.ProjectOperation;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PROJECT_OPERATION".
 */
public class ProjectOperationDao extends AbstractDao<ProjectOperation, Long> {

    public static final String TABLENAME = "PROJECT_OPERATION";

    /**
     * Properties of entity ProjectOperation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 4 must match the column order in createTable and the cursor offsets in
         * readEntity; Id is the only primary-key property and maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Project_id = new Property(1, long.class, "project_id", false, "PROJECT_ID");
        public final static Property User_id = new Property(2, long.class, "user_id", false, "USER_ID");
        public final static Property Action = new Property(3, String.class, "action", false, "ACTION");
        public final static Property Time = new Property(4, long.class, "time", false, "TIME");
    }

    public ProjectOperationDao(DaoConfig config) {
        super(config);
    }

    public ProjectOperationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // AUTOINCREMENT on _id lets SQLite assign the key when bindValues leaves parameter 1
        // unbound; ACTION is the only nullable column besides _id.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"PROJECT_OPERATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PROJECT_ID\" INTEGER NOT NULL ," + // 1: project_id
                "\"USER_ID\" INTEGER NOT NULL ," + // 2: user_id
                "\"ACTION\" TEXT ," + // 3: action
                "\"TIME\" INTEGER NOT NULL );"); // 4: time
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PROJECT_OPERATION\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, ProjectOperation entity) {
        // Clearing first matters because a null id or action skips its bind call; without this, a
        // value left from the previous entity on a reused statement would be written instead of
        // NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind indices are 1-based while cursor offsets are 0-based, so PROJECT_ID, at offset 1,
        // binds at index 2.
        stmt.bindLong(2, entity.getProject_id());
        stmt.bindLong(3, entity.getUser_id());

        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(4, action);
        }
        stmt.bindLong(5, entity.getTime());
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Checks isNull first so that a NULL _id becomes a null Long rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public ProjectOperation readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; with offset 3, for
        // example, action is read from column 6.
        ProjectOperation entity = new ProjectOperation( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // project_id
                cursor.getLong(offset + 2), // user_id
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // action
                cursor.getLong(offset + 4) // time
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, ProjectOperation entity, int offset) {
        // Refills an existing instance with the same offsets as the constructor path above, so the
        // two readers must change together when a column is added.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setProject_id(cursor.getLong(offset + 1));
        entity.setUser_id(cursor.getLong(offset + 2));
        entity.setAction(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTime(cursor.getLong(offset + 4));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(ProjectOperation entity, long rowId) {
        // Writes the SQLite row id into the entity and returns it as the key; without this step a
        // newly inserted entity would keep a null id.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(ProjectOperation entity) {
        // A null entity yields a null key rather than an exception.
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
        // Returning true lets the base class update existing rows of this entity.
        return true;
    }

}
