/*
 * Enum singleton over the LangEntityDao of the shared DaoManager session. It fetches the DAO again
 * on every call and runs single queries for lookup, count, clear and a bulk insert.
 */
package cn.valbetor.tiny.database.manager;

import java.util.List;

import cn.valbetor.tiny.database.DaoManager;
import cn.valbetor.tiny.database.table.LangEntity;
import cn.valbetor.tiny.database.table.LangEntityDao;

/**
 * Language strings stored in the LANG_ENTITY table.
 */
public enum LangDBManager {
    INSTANCE;

    private LangEntityDao dao() {
        return DaoManager.INSTANCE.getDaoSession().getLangEntityDao();
    }

    /** The entry of key in language lang, or null. */
    public LangEntity getLang(String lang, String key) {
        // limit(1) with no ordering: when duplicate lang/key rows exist, which one comes back is
        // not defined.
        List<LangEntity> list = dao().queryBuilder()
                .where(LangEntityDao.Properties.Lang.eq(lang), LangEntityDao.Properties.Key.eq(key))
                .limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean hasData() {
        // Used to tell whether strings were ever loaded: any row at all counts as data.
        return dao().count() > 0;
    }

    public void deleteAll() {
        dao().deleteAll();
    }

    public void saveData(List<LangEntity> langs) {
        // All rows go in one transaction, and existing ones are not checked, so saving a list
        // twice doubles the rows; call deleteAll first to replace them.
        dao().insertInTx(langs);
    }
}
