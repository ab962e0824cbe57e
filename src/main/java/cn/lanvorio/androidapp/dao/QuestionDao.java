/*
 * Maps Question entities to the QUESTION table, which has ten columns: a local auto-increment _id,
 * a required QUESTION_ID, five nullable text columns and three required integer columns.
 * bindValues writes an entity into an insert or update statement and skips null values so they
 * stay NULL. The two readEntity methods rebuild or refill an entity from a cursor row, turning
 * NULL text back into null. The column positions in createTable, the Properties ordinals, the bind
 * indices minus one and the cursor offsets must all agree. updateKeyAfterInsert then stores the
 * row id that SQLite assigned.
 */
package cn.lanvorio.androidapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.lanvorio.androidapp.data.model.Question;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "QUESTION".
 */
public class QuestionDao extends AbstractDao<Question, Long> {

    public static final String TABLENAME = "QUESTION";

    /**
     * Properties of entity Question.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Id is the only primary-key property; Question_id is a separate required long value kept
         * alongside the local key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Question_id = new Property(1, long.class, "question_id", false, "QUESTION_ID");
        public final static Property Question_title = new Property(2, String.class, "question_title", false, "QUESTION_TITLE");
        public final static Property Question_answer = new Property(3, String.class, "question_answer", false, "QUESTION_ANSWER");
        public final static Property Question_image = new Property(4, String.class, "question_image", false, "QUESTION_IMAGE");
        public final static Property Question_url = new Property(5, String.class, "question_url", false, "QUESTION_URL");
        public final static Property Question_top = new Property(6, int.class, "question_top", false, "QUESTION_TOP");
        public final static Property Anonymous = new Property(7, int.class, "anonymous", false, "ANONYMOUS");
        /**
         * Question_top, Anonymous and Last_question_id are int properties; they are bound with
         * bindLong, which widens them without loss, and read with getInt.
         */
        public final static Property Last_question_id = new Property(8, int.class, "last_question_id", false, "LAST_QUESTION_ID");
        public final static Property Share_desc = new Property(9, String.class, "share_desc", false, "SHARE_DESC");
    }

    public QuestionDao(DaoConfig config) {
        super(config);
    }

    public QuestionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Only QUESTION_ID and the three integer columns carry NOT NULL, which matches the
        // primitive fields that the entity cannot leave null.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"QUESTION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"QUESTION_ID\" INTEGER NOT NULL ," + // 1: question_id
                "\"QUESTION_TITLE\" TEXT ," + // 2: question_title
                "\"QUESTION_ANSWER\" TEXT ," + // 3: question_answer
                "\"QUESTION_IMAGE\" TEXT ," + // 4: question_image
                "\"QUESTION_URL\" TEXT ," + // 5: question_url
                "\"QUESTION_TOP\" INTEGER NOT NULL ," + // 6: question_top
                "\"ANONYMOUS\" INTEGER NOT NULL ," + // 7: anonymous
                "\"LAST_QUESTION_ID\" INTEGER NOT NULL ," + // 8: last_question_id
                "\"SHARE_DESC\" TEXT );"); // 9: share_desc
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"QUESTION\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Question entity) {
        // Needed because the id and the five text fields are bound only when non-null; without
        // clearing, a null title would pick up the previous entity's title on a reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind index n is column n-1 in createTable: QUESTION_ID is column 1 and binds at 2, and
        // SHARE_DESC, column 9, binds at 10 below.
        stmt.bindLong(2, entity.getQuestion_id());

        String question_title = entity.getQuestion_title();
        if (question_title != null) {
            stmt.bindString(3, question_title);
        }

        String question_answer = entity.getQuestion_answer();
        if (question_answer != null) {
            stmt.bindString(4, question_answer);
        }

        String question_image = entity.getQuestion_image();
        if (question_image != null) {
            stmt.bindString(5, question_image);
        }

        String question_url = entity.getQuestion_url();
        if (question_url != null) {
            stmt.bindString(6, question_url);
        }
        // The three int fields bind at indices 7 to 9 with no null check, because primitives
        // always have a value.
        stmt.bindLong(7, entity.getQuestion_top());
        stmt.bindLong(8, entity.getAnonymous());
        stmt.bindLong(9, entity.getLast_question_id());

        String share_desc = entity.getShare_desc();
        if (share_desc != null) {
            stmt.bindString(10, share_desc);
        }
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
    public Question readEntity(Cursor cursor, int offset) {
        // Each nullable text column is checked with isNull so that NULL stays null instead of
        // being read as a string; the integer columns are read directly because they are NOT NULL.
        Question entity = new Question( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // question_id
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // question_title
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // question_answer
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // question_image
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // question_url
                cursor.getInt(offset + 6), // question_top
                cursor.getInt(offset + 7), // anonymous
                cursor.getInt(offset + 8), // last_question_id
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // share_desc
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, Question entity, int offset) {
        // Refills an existing instance in the same column order as the constructor path, so both
        // readers must change together when a column is added.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setQuestion_id(cursor.getLong(offset + 1));
        entity.setQuestion_title(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setQuestion_answer(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setQuestion_image(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setQuestion_url(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setQuestion_top(cursor.getInt(offset + 6));
        entity.setAnonymous(cursor.getInt(offset + 7));
        entity.setLast_question_id(cursor.getInt(offset + 8));
        entity.setShare_desc(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(Question entity, long rowId) {
        // Sets the id that SQLite generated; without it, a freshly inserted Question keeps a null
        // id and getKey cannot identify it.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(Question entity) {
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
