package cn.valbetor.tiny.database;

import android.content.Context;

import cn.valbetor.tiny.database.table.DaoMaster;
import cn.valbetor.tiny.database.table.LangEntityDao;

import org.greenrobot.greendao.database.Database;

/**
 * Opens "tiny.db"; on a schema upgrade the tables are migrated keeping their rows.
 */
public class DaoOpenHelper extends DaoMaster.OpenHelper {

    public DaoOpenHelper(Context context, String name) {
        super(context, name);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        MigrationHelper.migrate(db, LangEntityDao.class);
    }
}
