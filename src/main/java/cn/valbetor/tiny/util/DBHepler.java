package cn.valbetor.tiny.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a page's named SQLite database; pages create their tables with their own SQL.
 */
public class DBHepler extends SQLiteOpenHelper {

    public static String DATABASE_Name;

    public DBHepler(Context context, String dbName) {
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
