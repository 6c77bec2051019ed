// Stand-in for the host platform's kd.bos.login.utils.PswStrategyUtils: the default user password of the tenant
// (platform parameter user.defaultpassword, else "123456"), digested as EncryptUtils stores passwords.
package kd.bos.login.utils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.EncryptUtils;

public class PswStrategyUtils {

    public static String getEncryptedUserDefaultPsw(String tenantId) {
        String psw = DB.query(DBRoute.base, "select fvalue from t_standin_param where fkey = ?", new Object[] { "user.defaultpassword"},
                rs -> rs.next() ? rs.getString(1) : null);
        return EncryptUtils.encryptPSW(psw == null ? "123456" : psw);
    }
}
