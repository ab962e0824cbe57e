/*
 * Maps Project entities, which hold an id, name, image, description and time, to the PROJECT table
 * for greenDAO. bindValues writes entities, the readEntity methods read them, and attachEntity
 * hands each attached entity this DAO's session. The Property ordinals, the column order in
 * createTable, the bind indexes and the cursor offsets follow one six-column layout, so a change
 * to one must be made to all.
 */
package cn.lanvorio.androidapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.lanvorio.androidapp.data.model.Project;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PROJECT".
 */
public class ProjectDao extends AbstractDao<Project, Long> {

    /**
     * This name matches the literal in createTable and dropTable.
     */
    public static final String TABLENAME = "PROJECT";

    /**
     * Properties of entity Project.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 5 are the cursor offsets used below, and Id alone is the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Project_id = new Property(1, long.class, "project_id", false, "PROJECT_ID");
        public final static Property Project_name = new Property(2, String.class, "project_name", false, "PROJECT_NAME");
        public final static Property Project_image = new Property(3, String.class, "project_image", false, "PROJECT_IMAGE");
        public final static Property Project_desc = new Property(4, String.class, "project_desc", false, "PROJECT_DESC");
        public final static Property Project_time = new Property(5, int.class, "project_time", false, "PROJECT_TIME");
    }

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then hands entities a
     * null session.
     */
    private DaoSession daoSession;

    public ProjectDao(DaoConfig config) {
        super(config);
    }

    /**
     * This is the constructor that keeps the session, so entities this DAO attaches get a working
     * session.
     */
    public ProjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The three TEXT columns may be NULL. PROJECT_ID and PROJECT_TIME map to primitive fields
        // and are NOT NULL.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"PROJECT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PROJECT_ID\" INTEGER NOT NULL ," + // 1: project_id
                "\"PROJECT_NAME\" TEXT ," + // 2: project_name
                "\"PROJECT_IMAGE\" TEXT ," + // 3: project_image
                "\"PROJECT_DESC\" TEXT ," + // 4: project_desc
                "\"PROJECT_TIME\" INTEGER NOT NULL );"); // 5: project_time
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PROJECT\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Project entity) {
        // Clearing first stops a skipped null field from keeping the previous entity's bound value
        // on a reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getProject_id());

        // Each nullable string is bound only when present. Otherwise its slot stays NULL from
        // clearBindings.
        String project_name = entity.getProject_name();
        if (project_name != null) {
            stmt.bindString(3, project_name);
        }

        String project_image = entity.getProject_image();
        if (project_image != null) {
            stmt.bindString(4, project_image);
        }

        String project_desc = entity.getProject_desc();
        if (project_desc != null) {
            stmt.bindString(5, project_desc);
        }
        // The int time widens to long for binding and is read back with getInt.
        stmt.bindLong(6, entity.getProject_time());
    }

    /**
     * After the base class attaches the entity, the entity gets this DAO's session, which is null
     * if the DAO was built without one.
     */
    @Override
    protected void attachEntity(Project entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is where Project's columns begin in the cursor: 0 for a plain query, or, for
        // example, 4 after another four-column entity in a join.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Project readEntity(Cursor cursor, int offset) {
        // Each TEXT column is checked with isNull, so an empty column gives null and not an empty
        // string. For example, a row with no description builds a Project whose project_desc is
        // null.
        Project entity = new Project( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // project_id
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // project_name
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // project_image
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // project_desc
                cursor.getInt(offset + 5) // project_time
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, Project entity, int offset) {
        // This refills an existing entity with the same layout and null handling as the
        // constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setProject_id(cursor.getLong(offset + 1));
        entity.setProject_name(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setProject_image(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setProject_desc(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setProject_time(cursor.getInt(offset + 5));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(Project entity, long rowId) {
        // The row id SQLite gave the insert becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(Project entity) {
        // A null entity gives a null key instead of throwing.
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
        // Returning true lets the framework refresh and update existing Project objects.
        return true;
    }

}
