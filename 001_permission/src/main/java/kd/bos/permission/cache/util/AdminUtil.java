/*
 * Reads administrator settings: whether the enabled admin scheme allows business operations, and
 * which user id is the configured administrator. The user id comes either from a fixed tag row or
 * from the level-1 admin groups of the enabled scheme.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AdminUtil {

    private static final String ENTITY_ADMINSCHEME = "perm_adminscheme";
    private static final String PROP_ISALLOWBIZOPERATE = "isallowbizoperate";

    /**
     * Loads the single enabled perm_adminscheme and returns its isallowbizoperate flag; if no
     * scheme is enabled, the result is false.
     */
    public static boolean isAllowAdminBizOperate() {

        boolean result = false;
        DynamicObject enableScheme = BusinessDataServiceHelper.loadSingle(ENTITY_ADMINSCHEME, PROP_ISALLOWBIZOPERATE, new QFilter[]{
                new QFilter("enable", "=", Boolean.TRUE)
        });
        if (enableScheme != null) {
            result = enableScheme.getBoolean(PROP_ISALLOWBIZOPERATE);
        }

        return result;
    }

    /**
     * 获取配置的管理员
     */
    public static Long getAdministrator() {
        DynamicObject enableAdmin = BusinessDataServiceHelper.loadSingle("perm_oldadminenable", "enable_admin", new QFilter[]{});
        // When enable_admin is set, or its row is missing (old admin enabled, as in
        // PermCommonUtil.hasEnableOldAdmin), the user comes from the fixed row fid = 1, and null is
        // returned if that row is missing.
        boolean enable = enableAdmin == null || enableAdmin.getBoolean("enable_admin");
        //启用指定用户作为管理员,查询配置的用户id
        if (enable) {
            return DB.query(DBRoute.permission,
                    "select fuserid from t_perm_useradmintag where fid = 1",
                    new ResultSetHandler<Long>() {
                        @Override
                        public Long handle(ResultSet resultSet) throws Exception {
                            if (resultSet.next()) {
                                return resultSet.getLong("fuserid");
                            }
                            return null;
                        }
                    });
        }

        // Otherwise the user is taken from the level-1 admin groups that belong to an enabled
        // admin scheme.
        return DB.query(DBRoute.permission,
                "select fuserid from t_perm_useradmingroup where fadmingroupid in (select fid from t_perm_admingroup where flevel = 1 and " +
                        "fadminscheme in (select fid from t_perm_adminscheme where fenable = '1'));",
                new ResultSetHandler<Long>() {
                    @Override
                    public Long handle(ResultSet resultSet) throws Exception {
                        // The query has no ORDER BY, so which non-1 user comes back depends on row
                        // order. If every row is user 1, or there are no rows, 1 is returned.
                        while (resultSet.next()) {
                            long fuserid = resultSet.getLong("fuserid");
                            if (fuserid != 1L) {
                                return fuserid;
                            }
                        }
                        return 1L;
                    }
                });
    }
}
