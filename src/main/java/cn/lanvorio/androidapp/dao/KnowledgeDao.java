/*
 * greenDAO data access object for the KNOWLEDGE table: it creates and drops the table, binds a
 * Knowledge entity's nine fields into insert and update statements, and rebuilds entities from
 * cursor rows. Property ordinals, the CREATE TABLE column order, bind indexes (ordinal + 1) and
 * cursor offsets must all stay aligned, so adding or reordering a column means changing each of
 * them. Unlike AcupointDao it defines no relationship query.
 */
package cn.lanvorio.androidapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.lanvorio.androidapp.data.model.Knowledge;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "KNOWLEDGE".
 */
public class KnowledgeDao extends AbstractDao<Knowledge, Long> {

    /**
     * The same name is also written literally in the SQL of createTable and dropTable, so renaming
     * it means editing those strings too.
     */
    public static final String TABLENAME = "KNOWLEDGE";

    /**
     * Properties of entity Knowledge.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the auto-increment primary key stored as "_id"; the remaining ordinals
         * follow the column order in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Health_article_id = new Property(1, long.class, "health_article_id", false, "HEALTH_ARTICLE_ID");
        public final static Property Health_article_url = new Property(2, String.class, "health_article_url", false, "HEALTH_ARTICLE_URL");
        public final static Property Health_article_image = new Property(3, String.class, "health_article_image", false, "HEALTH_ARTICLE_IMAGE");
        public final static Property Health_article_title = new Property(4, String.class, "health_article_title", false, "HEALTH_ARTICLE_TITLE");
        public final static Property Health_article_top = new Property(5, int.class, "health_article_top", false, "HEALTH_ARTICLE_TOP");
        public final static Property Health_article_recommend = new Property(6, int.class, "health_article_recommend", false, "HEALTH_ARTICLE_RECOMMEND");
        /**
         * Typed int, so readEntity reads it with getInt even though it is written with bindLong.
         */
        public final static Property Last_health_article_id = new Property(7, int.class, "last_health_article_id", false, "LAST_HEALTH_ARTICLE_ID");
        public final static Property Share_desc = new Property(8, String.class, "share_desc", false, "SHARE_DESC");
    }


    public KnowledgeDao(DaoConfig config) {
        super(config);
    }

    public KnowledgeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table already exists; with
        // false, creating an existing table fails.
        db.execSQL("CREATE TABLE " +  (ifNotExists ? "IF NOT EXISTS " : "")+"\"KNOWLEDGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"HEALTH_ARTICLE_ID\" INTEGER NOT NULL ," + // 1: health_article_id
                "\"HEALTH_ARTICLE_URL\" TEXT NOT NULL ," + // 2: health_article_url
                "\"HEALTH_ARTICLE_IMAGE\" TEXT NOT NULL ," + // 3: health_article_image
                "\"HEALTH_ARTICLE_TITLE\" TEXT NOT NULL ," + // 4: health_article_title
                "\"HEALTH_ARTICLE_TOP\" INTEGER NOT NULL ," + // 5: health_article_top
                "\"HEALTH_ARTICLE_RECOMMEND\" INTEGER NOT NULL ," + // 6: health_article_recommend
                "\"LAST_HEALTH_ARTICLE_ID\" INTEGER NOT NULL ," + // 7: last_health_article_id
                "\"SHARE_DESC\" TEXT NOT NULL );"); // 8: share_desc
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"KNOWLEDGE\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Knowledge entity) {
        // Resets all bindings so that a null id does not keep the previous entity's key at index
        // 1.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // SQLite parameters start at 1, so each field binds at its ordinal plus one; for example
        // share_desc, ordinal 8, binds at 9.
        stmt.bindLong(2, entity.getHealth_article_id());
        // String fields are bound without null checks, matching the NOT NULL columns, so callers
        // must supply non-null values.
        stmt.bindString(3, entity.getHealth_article_url());
        stmt.bindString(4, entity.getHealth_article_image());
        stmt.bindString(5, entity.getHealth_article_title());
        stmt.bindLong(6, entity.getHealth_article_top());
        stmt.bindLong(7, entity.getHealth_article_recommend());
        stmt.bindLong(8, entity.getLast_health_article_id());
        stmt.bindString(9, entity.getShare_desc());
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id is kept as null instead of being turned into 0 by getLong.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * @inheritdoc
     */
    @Override
    public Knowledge readEntity(Cursor cursor, int offset) {
        // Offsets run 0 to 8 from the entity's first column; for example, with offset 3,
        // share_desc is read from column 11.
        Knowledge entity = new Knowledge( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // health_article_id
            cursor.getString(offset + 2), // health_article_url
            cursor.getString(offset + 3), // health_article_image
            cursor.getString(offset + 4), // health_article_title
            cursor.getInt(offset + 5), // health_article_top
            cursor.getInt(offset + 6), // health_article_recommend
            cursor.getInt(offset + 7), // last_health_article_id
            cursor.getString(offset + 8) // share_desc
        );
        return entity;
    }
     
    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, Knowledge entity, int offset) {
        // Refills an existing instance instead of creating one; every field, including the id, is
        // overwritten.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHealth_article_id(cursor.getLong(offset + 1));
        entity.setHealth_article_url(cursor.getString(offset + 2));
        entity.setHealth_article_image(cursor.getString(offset + 3));
        entity.setHealth_article_title(cursor.getString(offset + 4));
        entity.setHealth_article_top(cursor.getInt(offset + 5));
        entity.setHealth_article_recommend(cursor.getInt(offset + 6));
        entity.setLast_health_article_id(cursor.getInt(offset + 7));
        entity.setShare_desc(cursor.getString(offset + 8));
     }
    
    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(Knowledge entity, long rowId) {
        // Stores the new row's id as the entity's key so it can be updated or deleted afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(Knowledge entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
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
        // Returning true lets greenDAO update and refresh existing Knowledge instances.
        return true;
    }
    
}
