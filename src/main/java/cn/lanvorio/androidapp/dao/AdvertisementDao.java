/*
 * Maps Advertisement entities to the ADVERTISEMENT table for greenDAO. bindValues writes an entity
 * into a statement, the readEntity methods build or fill an entity from a cursor, and
 * createTable/dropTable manage the table. The Property order, the column order in createTable, the
 * bind indexes and the cursor offsets all follow the same five-column layout, so a change to one
 * must be made to all.
 */
package cn.lanvorio.androidapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.lanvorio.androidapp.data.model.Advertisement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "ADVERTISEMENT".
 */
public class AdvertisementDao extends AbstractDao<Advertisement, Long> {

    /**
     * This is the same table name that createTable and dropTable write out literally.
     */
    public static final String TABLENAME = "ADVERTISEMENT";

    /**
     * Properties of entity Advertisement.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's ordinal, and "true" marks _id as the primary key.
         * Ordinals 0 to 4 match the cursor offsets read below.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Ad_id = new Property(1, long.class, "ad_id", false, "AD_ID");
        public final static Property Ad_image = new Property(2, String.class, "ad_image", false, "AD_IMAGE");
        public final static Property Ad_start_time = new Property(3, long.class, "ad_start_time", false, "AD_START_TIME");
        public final static Property Ad_end_time = new Property(4, long.class, "ad_end_time", false, "AD_END_TIME");
    }

    public AdvertisementDao(DaoConfig config) {
        super(config);
    }

    public AdvertisementDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, an existing table and its rows are kept. The three NOT NULL
        // columns map to primitive long fields.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"ADVERTISEMENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"AD_ID\" INTEGER NOT NULL ," + // 1: ad_id
                "\"AD_IMAGE\" TEXT ," + // 2: ad_image
                "\"AD_START_TIME\" INTEGER NOT NULL ," + // 3: ad_start_time
                "\"AD_END_TIME\" INTEGER NOT NULL );"); // 4: ad_end_time
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ADVERTISEMENT\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Advertisement entity) {
        // Clearing first matters because the statement is reused. A field skipped below, such as a
        // null id or image, is then bound as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves slot 1 as NULL, so SQLite's AUTOINCREMENT picks the row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getAd_id());

        String ad_image = entity.getAd_image();
        if (ad_image != null) {
            stmt.bindString(3, ad_image);
        }
        stmt.bindLong(4, entity.getAd_start_time());
        stmt.bindLong(5, entity.getAd_end_time());
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is where this entity's columns start in the cursor: 0 for a plain query, or,
        // for example, 5 when another five-column entity comes first in a join.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Advertisement readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull first. The primitive columns are read directly,
        // so a NULL in one would read as 0.
        Advertisement entity = new Advertisement( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // ad_id
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // ad_image
                cursor.getLong(offset + 3), // ad_start_time
                cursor.getLong(offset + 4) // ad_end_time
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, Advertisement entity, int offset) {
        // This fills an existing entity in place, column for column, with the same layout and null
        // handling as the constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAd_id(cursor.getLong(offset + 1));
        entity.setAd_image(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAd_start_time(cursor.getLong(offset + 3));
        entity.setAd_end_time(cursor.getLong(offset + 4));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(Advertisement entity, long rowId) {
        // The row id from the insert becomes the entity's id. On a fresh table the first insert
        // gives 1.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(Advertisement entity) {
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
        // Returning true lets the framework refresh and update existing entity objects.
        return true;
    }

}
