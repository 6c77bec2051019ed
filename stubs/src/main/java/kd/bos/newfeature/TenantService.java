// Stand-in for the host platform's kd.bos.newfeature.TenantService: whether the tenant was created on or after the
// date a feature shipped, judged from the platform parameter tenant.createdate (yyyy-MM-dd). Without it the tenant
// counts as an existing (not new) one.
package kd.bos.newfeature;

import java.time.LocalDate;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class TenantService {

    public static boolean isNewTenantByFeatureOFCosmic(String versionDate, String versionNumber) {
        String created = DB.query(DBRoute.base, "select fvalue from t_standin_param where fkey = ?", new Object[] { "tenant.createdate"},
                rs -> rs.next() ? rs.getString(1) : null);
        if (created == null || created.trim().isEmpty()) {
            return false;
        }
        return !LocalDate.parse(created.trim().substring(0, 10)).isBefore(LocalDate.parse(versionDate));
    }
}
