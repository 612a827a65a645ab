/*
 * Holds the single greenDAO session over the "tiny.db" database; init must run before
 * getDaoSession or getDao.
 */
package cn.valbetor.tiny.database;

import android.content.Context;

import cn.valbetor.tiny.database.table.DaoMaster;
import cn.valbetor.tiny.database.table.DaoSession;

import org.greenrobot.greendao.AbstractDao;

public enum DaoManager {
    INSTANCE;
    private static final String DB_NAME = "tiny.db";
    private DaoSession mDaoSession;

    /**
     * Each call opens a new helper and replaces the stored session.
     */
    public void init(Context context) {
        DaoOpenHelper helper = new DaoOpenHelper(context, DB_NAME);
        DaoMaster daoMaster = new DaoMaster(helper.getWritableDb());
        mDaoSession = daoMaster.newSession();
    }

    /**
     * There is no init check here, unlike getDaoSession, so a call before init fails with a
     * NullPointerException.
     */
    public AbstractDao getDao(Class object) {
        return mDaoSession.getDao(object);
    }

    public DaoSession getDaoSession(){
        if(mDaoSession == null){
            throw new RuntimeException("DaoManager don't init,please call init menthod frist");
        }
        return mDaoSession;
    }

}
