/*
 * Maps LangEntity to four columns in a fixed order: _id, LANG, KEY, VALUE. The Properties
 * ordinals, the bind indexes in bindValues (counted from 1) and the cursor offsets in readEntity
 * (counted from 0 past offset) all follow that order, so a new column must be added in all three
 * places at the same position.
 */
package cn.valbetor.tiny.database.table;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "LANG_ENTITY", in greenDAO's generated shape.
 */
public class LangEntityDao extends AbstractDao<LangEntity, Long> {

    public static final String TABLENAME = "LANG_ENTITY";

    /**
     * Properties of entity LangEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0, primary key (true), stored in column "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Lang = new Property(1, String.class, "lang", false, "LANG");
        public final static Property Key = new Property(2, String.class, "key", false, "KEY");
        public final static Property Value = new Property(3, String.class, "value", false, "VALUE");
    }

    public LangEntityDao(DaoConfig config) {
        super(config);
    }

    public LangEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT keeps ids from being reused. LANG and KEY have no index or unique rule, so
        // duplicate pairs are allowed.
        db.execSQL("CREATE TABLE " + constraint + "\"LANG_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LANG\" TEXT," + // 1: lang
                "\"KEY\" TEXT," + // 2: key
                "\"VALUE\" TEXT);"); // 3: value
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the statement fails when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LANG_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LangEntity entity) {
        // The statement is reused between entities; without clearBindings, a null field would keep
        // the previous entity's value instead of being written as NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // Bind index = ordinal + 1: id at 1, lang at 2, key at 3, value at 4.
            stmt.bindLong(1, id);
        }
        String lang = entity.getLang();
        if (lang != null) {
            stmt.bindString(2, lang);
        }
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(3, key);
        }
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(4, value);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LangEntity entity) {
        // Same binding as the DatabaseStatement version above, for a raw SQLiteStatement.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String lang = entity.getLang();
        if (lang != null) {
            stmt.bindString(2, lang);
        }
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(3, key);
        }
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(4, value);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor; it can be nonzero when other
        // columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public LangEntity readEntity(Cursor cursor, int offset) {
        // SQL NULL becomes a Java null for each field, including the id.
        return new LangEntity( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // lang
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // key
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // value
        );
    }

    @Override
    public void readEntity(Cursor cursor, LangEntity entity, int offset) {
        // Fills an existing object in place instead of making a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLang(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setKey(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setValue(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(LangEntity entity, long rowId) {
        // Writes the new row id back so later update or delete calls find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(LangEntity entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LangEntity entity) {
        // The entity must not be null here, unlike in getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true lets greenDAO run UPDATE statements for this entity.
        return true;
    }
}
