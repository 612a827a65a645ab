/*
 * Gives one LangEntityDao per session, built on a private clone of the config from DaoMaster, so
 * each session has its own identity cache.
 */
package cn.valbetor.tiny.database.table;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Session holding the DAO of each entity, in greenDAO's generated shape.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig langEntityDaoConfig;

    private final LangEntityDao langEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so the cache is per session; the map must hold the config of LangEntityDao, or
        // get returns null and clone fails.
        langEntityDaoConfig = daoConfigMap.get(LangEntityDao.class).clone();
        langEntityDaoConfig.initIdentityScope(type);

        langEntityDao = new LangEntityDao(langEntityDaoConfig, this);

        // Lets the session's generic methods (insert, load and so on) find this DAO by entity
        // class.
        registerDao(LangEntity.class, langEntityDao);
    }

    public void clear() {
        // Empties only the cache of loaded objects; database rows stay as they are.
        langEntityDaoConfig.clearIdentityScope();
    }

    public LangEntityDao getLangEntityDao() {
        return langEntityDao;
    }
}
