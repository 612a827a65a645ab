/*
 * Gives access to named SQLite databases: getInstances keeps one manager per database name in the
 * static DATABASE_LIST and returns the cached one on later calls. Each query or statement method
 * opens a connection through getDataBaseByType, does its work inside a transaction, and closes the
 * connection in finally. For UPDATE and DELETE, executeSql rebuilds a "select * from table WHERE
 * ..." from the statement and uses selectSqlHelp on the same open connection to take row snapshots
 * before and after. It compares them to report an affected-row count. Failures are logged through
 * TinyLog and come back as -1 or null, never as exceptions.
 */
package cn.valbetor.tiny.util;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.log.TinyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 访问数据库的入口<br>
 */
public class DataBaseManager
{
    private String TAG = "DataBaseManager" ;
    /**
     * Static and shared by every database name: it holds whichever instance getInstances returned
     * last.
     */
    private static DataBaseManager manager;
    private DBHepler hepler;

    /**
     * Each entry is a single-key map from database name to its manager; getInstances is the only
     * shown code that adds to it.
     */
    public static List<HashMap<String, DataBaseManager>> DATABASE_LIST = new ArrayList<HashMap<String, DataBaseManager>>();

    private DataBaseManager(Context context , String databaseName){
        // The static DATABASE_Name is set before the helper is built, so it always holds the name
        // of the most recently constructed manager.
        DBHepler.DATABASE_Name = databaseName ;
        hepler = new DBHepler(context,databaseName);
    }
    /**
     * 获得数据库管理对象
     */
    public static DataBaseManager getInstances (Tiny tiny,String databaseName){
        // Every registered map is scanned, and a later match replaces an earlier one. The tiny
        // argument is only used when the name is not yet registered: a first call for "a.db"
        // creates and registers a manager, and a second call returns that same instance.
        HashMap<String, DataBaseManager> manager2 = null ;
        for(HashMap<String, DataBaseManager> manager3 : DataBaseManager.DATABASE_LIST){
           if(manager3.containsKey(databaseName)){
               manager2 = manager3;
           }
        }
        if(manager2 != null){
            manager = manager2.get(databaseName) ;
        }else{
            manager = new DataBaseManager(tiny.getContext(),databaseName);
            HashMap<String , DataBaseManager> map = new HashMap<String, DataBaseManager>();
            map.put(databaseName,manager);
            DataBaseManager.DATABASE_LIST.add(map);
        }
        return manager ;
    }

    /**
     * 通类型来获得某个数据库
     * @param type 0 为只读，其他为可写
     */
    public SQLiteDatabase getDataBaseByType(int type){
        SQLiteDatabase db = null ;
        // Only 0 gives a read-only handle; any other value, such as 1 or -1, gives a writable one
        // with write-ahead logging switched on at every call.
        if(type==0){
            db = hepler.getReadableDatabase();
            TinyLog.i(TAG,"获得一个只读的数据库对象");
        }else{
            db = hepler.getWritableDatabase();
            db.enableWriteAheadLogging(); // 打开WAL
            TinyLog.i(TAG,"获得一个可写的数据库对象");
       }
        return db ;
    }

    /**
     * 执行修改类型的SQL
     * @param sql 修改（增、删、改）类型的SQL
     */
    public synchronized int executeSql(String sql){
       // Returns -1 on any exception, which also rolls the transaction back. Returns 0 when the
       // rows before and after match, and otherwise the counted rows. Statements that start with
       // neither update nor delete return 1 uncounted. The database is closed after every call.
       SQLiteDatabase database = this.getDataBaseByType(1);
        // The before snapshot, the statement and the after snapshot all run in this one
        // transaction on one connection, so the after snapshot sees the change and nothing else
        // can slip in between.
        database.beginTransaction();// 开启事务
        int affectLine = 1;
        try{
            // Keywords are searched in this lowercased copy, but table names and the WHERE tail
            // are cut from the original sql, so they keep their case.
            String sqlSplit = sql.toLowerCase();
            boolean update = sqlSplit.trim().startsWith("update");
            // " where" is found in any case. Without it the snapshot covers the whole table.
            int indexFirst = sqlSplit.indexOf(" where");
            // The keyword test looks at how the lowercased statement starts, so only an update or
            // a delete selects the snapshot path.
            if (update || sqlSplit.trim().startsWith("delete")) {
                String compileSql = "";
                String compileOldStr = "";
                String compileNewStr = "";
                String tableName = "tableName";
                String subStr;
                if (update) {
                    // The table name is the word after the first space; "UPDATE user SET n='b'
                    // WHERE _id=1" gives " user SET ..." then "user".
                    tableName = sql.trim().substring(sql.indexOf(" ")).trim();
                    tableName = tableName.substring(0, tableName.indexOf(" "));
                } else if (sqlSplit.contains("delete")) {
                    // The table name starts at the first space at or after "from"; "DELETE FROM
                    // user WHERE _id=1" finds the space after FROM and yields "user".
                    tableName = sql.trim().substring(sql.indexOf(" ", sqlSplit.indexOf("from"))).trim();
                    tableName = tableName.substring(0, tableName.indexOf(" "));
                }
                if (indexFirst >= 0) {
                    // The tail keeps its leading space, so "UPDATE user SET n='b' WHERE _id=1"
                    // gives the snapshot query "select * from user WHERE _id=1".
                    subStr = sql.substring(indexFirst);
                }else{
                    subStr = "";
                }
                compileSql = "select * from " + tableName + subStr;
                // selectSqlHelp returns null when the select fails; toString then throws, so the
                // call ends as -1 with the transaction rolled back.
                List<HashMap<String, Object>> list = selectSqlHelp(database, compileSql, null);
                compileOldStr = list.toString();
                // The statement runs between the two snapshots, which use the same query and so
                // cover the same WHERE filter.
                database.execSQL(sql);
                List<HashMap<String, Object>> list2 = selectSqlHelp(database, compileSql, null);
                compileNewStr = list2.toString();
                // The snapshots are compared through the string forms of their row maps, and every
                // column is read with getString.
                if(!compileOldStr.equals(compileNewStr)){
                    if(update){
                        // For an update, SQLite's own count of rows changed by the statement is read.
                        affectLine = (int) DatabaseUtils.longForQuery(database, "select changes()", null);
                    }else if(sqlSplit.contains("delete")){
                        // For a delete, the rows missing from the after-snapshot are counted, so
                        // "[{_id=1, n=a}, {_id=2, n=b}]" before and "[]" after counts 2.
                        affectLine = list.size() - list2.size();
                    }
                }else{
                    // Equal snapshots give 0 even when the statement ran; for example, setting
                    // n='a' on a row that already holds 'a' reports 0.
                    affectLine = 0;
                }
                TinyLog.i(TAG, "affectLine:" + affectLine + " ; list.size():"
                        + list.size() + " ; subStr:" + subStr + " ; compileSql:"
                        + compileSql + " ; compileOldStr:" + compileOldStr
                        + " ; compileNewStr:" + compileNewStr);
            } else
                database.execSQL(sql);
            // If this point is not reached, endTransaction in finally rolls back instead of
            // committing.
            database.setTransactionSuccessful();
        }catch (Exception e){
            affectLine = -1;
            TinyLog.e(TAG, e.getMessage());
        }finally {
            database.endTransaction();
            // The connection is closed after every call, so the next call opens a fresh one
            // through the helper.
            database.close();
        }
        return affectLine ;
    }

    /**
     * 使用带有？的参数来添加
     * @return 受影响的行
     */
    public synchronized int executeSql(String sql , Object[] sqlParams){
        // Same counting rules as executeSql(String). Only the trailing parameters that fill the
        // placeholders of the WHERE tail are bound to the snapshot select.
        SQLiteDatabase database = this.getDataBaseByType(1);
        database.beginTransaction();// 开启事务
        int affectLine = 1;

        try {
            String sqlSplit = sql.toLowerCase();
            boolean update = sqlSplit.trim().startsWith("update");
            int indexFirst = sqlSplit.indexOf(" where");
            if (update || sqlSplit.trim().startsWith("delete")) {
                String compileSql = "";
                String compileOldStr = "";
                String compileNewStr = "";
                String tableName = "tableName";
                String subStr;
                if (update) {
                    tableName = sql.trim().substring(sql.indexOf(" ")).trim();
                    tableName = tableName.substring(0, tableName.indexOf(" "));
                } else if (sqlSplit.contains("delete")) {
                    tableName = sql.trim().substring(sql.indexOf(" ", sqlSplit.indexOf("from"))).trim();
                    tableName = tableName.substring(0, tableName.indexOf(" "));
                }
                if (indexFirst >= 0) {
                    subStr = sql.substring(indexFirst);
                }else{
                    subStr = "";
                }
                compileSql = "select * from " + tableName + subStr;
                // Only the trailing parameters that fill the WHERE tail's placeholders are bound.
                // "UPDATE user SET n=? WHERE _id=?" with {"b", 1} counts one '?' in " WHERE _id=?"
                // and binds {1}. A null array stays null, and an array no longer than the count is
                // passed whole.
                Object[] whereParams = sqlParams;
                int whereCount = getAffectLines(subStr, "?");
                if (sqlParams != null && whereCount < sqlParams.length) {
                    whereParams = Arrays.copyOfRange(sqlParams, sqlParams.length - whereCount, sqlParams.length);
                }
                List<HashMap<String, Object>> list = selectSqlHelp(database, compileSql, whereParams);
                compileOldStr = list.toString();
                    // The full parameter array is bound to the statement itself, while the
                    // snapshots use only the trimmed one.
                    database.execSQL(sql, sqlParams);
                List<HashMap<String, Object>> list2 = selectSqlHelp(database, compileSql, whereParams);
                compileNewStr = list2.toString();
                if(!compileOldStr.equals(compileNewStr)){
                    if(update){
                        affectLine = (int) DatabaseUtils.longForQuery(database, "select changes()", null);
                    }else if(sqlSplit.contains("delete")){
                        affectLine = list.size() - list2.size();
                    }
                }else{
                    affectLine = 0;
                }
                TinyLog.i(TAG, "affectLine:" + affectLine + " ; list.size():"
                        + list.size() + " ; subStr:" + subStr + " ; compileSql:"
                        + compileSql + " ; compileOldStr:" + compileOldStr
                        + " ; compileNewStr:" + compileNewStr);
            } else
                database.execSQL(sql, sqlParams);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            affectLine = -1;
            TinyLog.e(TAG, e.getMessage());
        } finally {
            database.endTransaction();
            database.close();
        }
        return affectLine ;
    }

    /**
     *  查询SQL
     * @param sql 要查询的SQL
     * @return 返回查询结果的列表
     */
    public synchronized List<HashMap<String, Object>> selectSql(String sql){
        // No rows gives an empty list, while any failure gives null.
        List<HashMap<String, Object>> results  = null ;
        SQLiteDatabase db =  this.getDataBaseByType(0);
        db.beginTransaction();// 开启事务

        Cursor cursor = null;
        try{
            results = new ArrayList<HashMap<String,Object>>();
            cursor = db.rawQuery(sql, null);
            int columnCount = cursor.getColumnCount() ;
            String[] names = cursor.getColumnNames();
            while(cursor.moveToNext()){
                HashMap<String , Object> map = new HashMap<String,Object>();
                for(int i = 0 ; i < columnCount ; i++){
                    // Each row maps column names to string values, so duplicate names collapse; in
                    // "select a.id, b.id", the second id overwrites the first.
                    map.put(names[i],cursor.getString(i));
                }
                results.add(map);
            }
            cursor.close();
            db.setTransactionSuccessful();
        }catch (Exception e){
            if(cursor != null){
                cursor.close();
            }
            TinyLog.e(TAG,e.getMessage());
            // The finally block still runs after this return, so the transaction ends and the
            // connection closes.
            return null ;
        }finally {
            db.endTransaction();
            db.close();
        }
        return results;
    }

    public synchronized List<HashMap<String, Object>> selectSql(String sql,Object[] sqlParams){
        List<HashMap<String, Object>> results  = null ;
        SQLiteDatabase db = this.getDataBaseByType(0) ;
        db.beginTransaction();// 开启事务

        String[] sqlParamsStr = null ;
        // Each parameter is bound through its toString, so Integer 5 binds as "5"; a null or empty
        // array binds no arguments.
        int size = sqlParams != null ? sqlParams.length : 0;
        if(size > 0){
            sqlParamsStr = new String[size] ;
            for(int i = 0 ;i < size ; i++){
                sqlParamsStr[i] = sqlParams[i].toString();
            }
        }
        Cursor cursor = null;
        try {
            results = new ArrayList<HashMap<String, Object>>() ;
            cursor = db.rawQuery(sql,sqlParamsStr);
           int columnCount = cursor.getColumnCount() ;
            String[] names = cursor.getColumnNames() ;
            while (cursor.moveToNext()) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                for(int i = 0 ; i < columnCount ; i++){
                    map.put(names[i],cursor.getString(i));
                }
                results.add(map);
            }
            cursor.close();
            db.setTransactionSuccessful();
        }catch (Exception e){
            if(cursor != null){
                cursor.close();
            }
            TinyLog.e(TAG,e.getMessage());
            return null ;
        }finally {
            db.endTransaction();
            db.close();
        }
        return results;
    }

    /**
     * Runs on the caller's connection with no transaction and no close, so the caller owns both.
     * Java monitors are reentrant, so calls from executeSql, which already holds this lock, do not
     * block.
     */
    public synchronized List<HashMap<String, Object>> selectSqlHelp(SQLiteDatabase database,String sql,Object[] sqlParams){
        List<HashMap<String, Object>> results  = null ;

        String[] sqlParamsStr = null ;
        int size = sqlParams != null ? sqlParams.length : 0;
        if(size > 0){
            sqlParamsStr = new String[size] ;
            for(int i = 0 ;i < size ; i++){
                sqlParamsStr[i] = sqlParams[i].toString();
            }
        }
        Cursor cursor = null;
        try {
            List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>() ;
            cursor = database.rawQuery(sql,sqlParamsStr);
            int columnCount = cursor.getColumnCount() ;
            String[] names = cursor.getColumnNames() ;
            while (cursor.moveToNext()) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                for(int i = 0 ; i < columnCount ; i++){
                    map.put(names[i],cursor.getString(i));
                }
                rows.add(map);
            }
            cursor.close();
            results = rows;
        }catch (Exception e){
            if(cursor != null){
                cursor.close();
            }
            // Failures are logged and null is returned, so the caller must check for null.
            TinyLog.e(TAG,e.getMessage());
        }
        return results;
    }

    /**
     * Counts non-overlapping matches of str by cutting source just after each one; " WHERE a=? AND
     * b=?" with "?" gives 2, and an empty source gives 0.
     */
    private int getAffectLines(String source, String str) {
        int i = 0 ;
        while (0 < source.length()) {
            int b = source.indexOf(str);
            if (b != -1) {
                i += 1;
                source = source.substring(b + str.length());
                // Each remaining tail is logged, so every placeholder found adds one log line.
                TinyLog.i(TAG, source);
            } else {
                TinyLog.i(TAG, "查找结束...");
                break;
            }
        }
        return i;
    }

}
