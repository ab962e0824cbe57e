/*
 * Maps MyProject entities, each holding a project id, a user id and an integer time, to the
 * MY_PROJECT table for greenDAO. bindValues writes an entity into a statement, the readEntity
 * methods read one from a cursor, and createTable/dropTable manage the table. The Property
 * ordinals, column order, bind indexes and cursor offsets follow one four-column layout and must
 * change together.
 */
package cn.lanvorio.androidapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.lanvorio.androidapp.data.model.MyProject;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "MY_PROJECT".
 */
public class MyProjectDao extends AbstractDao<MyProject, Long> {

    /**
     * This name matches the literal in createTable and dropTable.
     */
    public static final String TABLENAME = "MY_PROJECT";

    /**
     * Properties of entity MyProject.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 3 match the cursor offsets used by the readers.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Project_id = new Property(1, long.class, "project_id", false, "PROJECT_ID");
        public final static Property User_id = new Property(2, long.class, "user_id", false, "USER_ID");
        public final static Property My_project_time = new Property(3, int.class, "my_project_time", false, "MY_PROJECT_TIME");
    }

    public MyProjectDao(DaoConfig config) {
        super(config);
    }

    public MyProjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Every data column is NOT NULL because each maps to a primitive field. Only _id may be
        // left for SQLite to assign.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"MY_PROJECT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PROJECT_ID\" INTEGER NOT NULL ," + // 1: project_id
                "\"USER_ID\" INTEGER NOT NULL ," + // 2: user_id
                "\"MY_PROJECT_TIME\" INTEGER NOT NULL );"); // 3: my_project_time
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MY_PROJECT\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, MyProject entity) {
        // Clearing matters when the statement is reused: a null id must bind as NULL and not keep
        // the previous entity's id.
        stmt.clearBindings();

        Long id = entity.getId();
        // When the id is null, AUTOINCREMENT assigns the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getProject_id());
        stmt.bindLong(3, entity.getUser_id());
        // The int time widens to long for binding and is read back with getInt, so any int value
        // goes both ways unchanged.
        stmt.bindLong(4, entity.getMy_project_time());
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
    public MyProject readEntity(Cursor cursor, int offset) {
        // Only the id is checked for NULL. The other columns are NOT NULL and are read directly.
        MyProject entity = new MyProject( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // project_id
                cursor.getLong(offset + 2), // user_id
                cursor.getInt(offset + 3) // my_project_time
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, MyProject entity, int offset) {
        // This refills an existing entity with the same column layout as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setProject_id(cursor.getLong(offset + 1));
        entity.setUser_id(cursor.getLong(offset + 2));
        entity.setMy_project_time(cursor.getInt(offset + 3));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(MyProject entity, long rowId) {
        // The row id from the insert is copied into the entity.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(MyProject entity) {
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
        // Returning true allows in-place refresh and update of entities.
        return true;
    }

}
