/*
 * Rebuilds greenDAO tables while keeping their rows. Each existing table is renamed with a _temp
 * suffix, each DAO class recreates its table, then the columns found in both the old table and the
 * new layout are copied across and the temp table is dropped. migrate runs these three steps in
 * that order, and the other methods are private helpers that get table names from DaoConfig and
 * query sqlite_master. Rename and restore errors are logged per table and the loop moves on, while
 * table creation errors are rethrown as RuntimeException.
 */
package cn.valbetor.tiny.database;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.valbetor.tiny.log.TinyLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * 通过更名，复制的方式修改数据库表
 */
public class MigrationHelper {

	private static String TAG = MigrationHelper.class.getSimpleName();
	private final static String SQLITE_MASTER = "sqlite_master";
	private final static String SQLITE_TEMP_MASTER = "sqlite_temp_master";
	private final static String TEMP = "_temp";

	/**
	 * Throwing here makes even reflective construction fail; only the static methods are meant to
	 * be used.
	 */
	private MigrationHelper() {
		throw new IllegalAccessError("It should not be instantiation!");
	}

	/**
	 * 操作数据库表
	 */
	public static void migrate (Database db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
		// 步骤1 、 通过为现有表添加_temp来执行更名操作
		generateTempTables(db, daoClasses);
		// 步骤2 、 通过创建的模式创建所有表（但真实的数据与此时的空表
		createAllTables(db, false, daoClasses);
		// 步骤3 、 将来自重新命名的表进行恢复数据
		restoreData(db, daoClasses);
	}

	/**
	 * 生成临时表
	 */
	private static void generateTempTables (Database db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
		for (int i = 0; i < daoClasses.length; i++) {
			DaoConfig daoConfig = new DaoConfig(db, daoClasses[i]);
			String tablename = daoConfig.tablename;
			// Only tables that already exist are renamed, so a table with no earlier copy goes
			// straight to creation; a rename failure is only logged and the loop continues.
			if (isTableExists(db, false, tablename)) {
				try {
					StringBuilder dropTableStringBuilder = new StringBuilder();
					// For example, table NOTE becomes NOTE_temp; if NOTE_temp already exists,
					// SQLite rejects the rename and the error is logged.
					dropTableStringBuilder.append("ALTER TABLE ")
							.append(tablename)
							.append(" RENAME TO ")
							.append(daoConfig.tablename.concat(TEMP))
							.append(";");
					db.execSQL(dropTableStringBuilder.toString());
				} catch (Exception e) {
					TinyLog.e(TAG, "falied to generate temp table : " + tablename + " by " + e.getMessage());
				}
			}
		}
	}

	/**
	 * 创建所有数据表
	 */
	private static void createAllTables (Database db, boolean ifNotExists, @NonNull Class<? extends AbstractDao<?, ?>>...
			daoClasses) {
		// Invokes each DAO class's static createTable(Database, boolean) with the flag as given;
		// migrate passes false.
		reflectMethod(db, "createTable", ifNotExists, daoClasses);
	}

	/**
	 * 销毁所有数据表
	 */
	private static void dropAllTables (Database db, boolean ifExists, @NonNull Class<? extends AbstractDao<?, ?>>...
			daoClasses) {
		// Uses the same reflective path with each class's static dropTable(Database, boolean).
		reflectMethod(db, "dropTable", ifExists, daoClasses);
	}

	/**
	 * 恢复数据
	 */
	private static void restoreData (Database db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
		for (Class cls : daoClasses) {
			DaoConfig daoConfig = new DaoConfig(db, cls);
			String tablename = daoConfig.tablename;
			String tempTableName = daoConfig.tablename.concat(TEMP);
			TinyLog.w(TAG, "restoreData " + tablename);
			// A class whose table was never renamed has no temp table, so it is skipped and its
			// new table stays empty.
			if (!isTableExists(db, false, tempTableName)) {
				TinyLog.w(TAG, "temp " + tempTableName + " isNoExists");
				continue;
			}
			try {
				// 恢复数据
				List<String> tableColumns = getColumns(db, tempTableName);
				List<String> properties = new ArrayList<>(tableColumns.size());
				for (int j = 0; j < daoConfig.properties.length; j++) {
					String columnName = daoConfig.properties[j].columnName;
					if (tableColumns.contains(columnName)) {
						properties.add(columnName);
					}
				}
				// With no shared columns nothing is copied, but the temp table is still dropped.
				if (properties.size() > 0) {
					final String columnSQL = TextUtils.join(",", properties);

					StringBuilder insertTableStringBuilder = new StringBuilder();
					insertTableStringBuilder.append("INSERT INTO ").append(tablename).append(" (");
					insertTableStringBuilder.append(columnSQL);
					insertTableStringBuilder.append(") SELECT ");
					insertTableStringBuilder.append(columnSQL);
					insertTableStringBuilder.append(" FROM ").append(tempTableName).append(";");
					db.execSQL(insertTableStringBuilder.toString());
				}
				// 删除临时表：
				StringBuilder dropTableStringBuilder = new StringBuilder();
				// This is reached only after the copy succeeds; an INSERT failure jumps to the
				// catch and leaves the temp table and its rows in place.
				dropTableStringBuilder.append("DROP TABLE ").append(tempTableName);
				db.execSQL(dropTableStringBuilder.toString());

				TinyLog.w(TAG, "copy data from " + tempTableName + " to " + tablename);
			} catch (Exception e) {
				TinyLog.e(TAG, "restore data failed by " + e.getMessage() + " from " + tempTableName);
			}
		}

	}

	/**
	 * 判断表是否存在
	 */
	private static boolean isTableExists(Database db, boolean isTemp, String tableName) {
		boolean isExist = false;

		// A null database or an empty name returns false without querying.
		if (db == null || TextUtils.isEmpty(tableName)) {
			return isExist;
		}

		// isTemp selects sqlite_temp_master; both callers in this class pass false.
		String dbName = isTemp ? SQLITE_TEMP_MASTER : SQLITE_MASTER;
		StringBuilder selectTableStringBuilder = new StringBuilder();

		selectTableStringBuilder.append("SELECT COUNT(*) FROM ")
				.append(dbName)
				.append(" WHERE type = ? AND name = ?");

		Cursor cursor = null;
		int result = 0;

		try {
			// The name is bound as a parameter, and type 'table' excludes indexes, views and
			// triggers with the same name.
			cursor = db.rawQuery(selectTableStringBuilder.toString(), new String[]{"table", tableName});
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} catch (Exception e) {
			// A query error is printed and treated as "table not found".
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (result > 0) {
			isExist = true;
		}

		return isExist;
	}

	/**
	 * 获取表的所有列
	 */
	private static List<String> getColumns(Database db, String tableName) {
		// The default is an immutable empty list, so a failed query yields no shared columns in
		// restoreData.
		List<String> columns = Collections.emptyList();

		Cursor cursor = null;
		try {
			// LIMIT 0 returns no rows, but the cursor still carries the column names.
			cursor = db.rawQuery("SELECT * FROM " +
					tableName + " LIMIT 0", null);
			if (cursor != null && cursor.getColumnCount() > 0) {
				columns = Arrays.asList(cursor.getColumnNames());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return columns;
	}

	/**
	 * 通过反射执行方法
	 */
	private static void reflectMethod (Database db, String methodName, boolean isExists,
				@NonNull Class<? extends AbstractDao<?, ?>>...
			daoClasses) {
		// An empty varargs array does nothing.
		if (daoClasses.length >= 1) {
			// One failure ends the whole loop, so later classes are skipped; errors are
			// rethrown.
			try {
				for (Class cls : daoClasses) {
					// getDeclaredMethod finds only methods declared on that class itself, and
					// invoking with a null receiver requires the method to be static.
					Method method = cls.getDeclaredMethod(methodName, Database.class, boolean.class);
					method.invoke(null, db, isExists);
				}
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// An SQL error thrown inside createTable or dropTable arrives wrapped in
				// InvocationTargetException and is wrapped again here.
				throw new RuntimeException(e);
			}
		}
	}

}
