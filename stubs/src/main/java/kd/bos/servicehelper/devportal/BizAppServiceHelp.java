// Stand-in for the host platform's BizAppServiceHelp: apps, their forms and menus, answered from
// the platform tables (t_meta_bizapp, t_meta_formdesign/t_meta_entitydesign, t_meta_menuruntime) and the
// bos_devportal_bizapp entity.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.orm.query.QFilter;
import kd.bos.service.PlatformQuery;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    /** The id of the app the form (else the entity of that number) belongs to, or null. */
    public static String getAppIdByFormNum(String formNumber) {
        List<String> ids = PlatformQuery.strings("SELECT fbizappid FROM t_meta_formdesign WHERE fnumber = ? AND TRIM(fbizappid) <> ''"
                + " UNION ALL SELECT fbizappid FROM t_meta_entitydesign WHERE fnumber = ? AND TRIM(fbizappid) <> ''", formNumber, formNumber);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /** Numbers of the forms of the app. */
    public static List<String> getFormsIdByAppId(String appId) {
        return PlatformQuery.strings("SELECT fnumber FROM t_meta_formdesign WHERE fbizappid = ? ORDER BY fnumber", appId);
    }

    /** Ids of all deployed apps. */
    public static List<String> getSysAppsId() {
        return PlatformQuery.strings("SELECT fid FROM t_meta_bizapp WHERE fdeploystatus = '2' ORDER BY fseq, fnumber");
    }

    public static boolean isAllUserApp(String appId) {
        return !PlatformQuery.strings("SELECT fid FROM t_meta_bizapp WHERE (fid = ? OR fnumber = ?) AND falluserapp = '1'", appId, appId).isEmpty();
    }

    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name,bizcloud,sequence",
                new QFilter[] {new QFilter("deploystatus", "=", "2")}, "sequence");
    }

    /** The app's menus (app by id or number), in menu order. */
    public static List<AppMenuElement> getAllAppMenusByAppID(String appId) {
        String appNumber = AppMetadataCache.getAppNumberById(appId);
        List<AppMenuElement> list = new ArrayList<>();
        for (Map<String, Object> row : PlatformQuery.rows("SELECT m.fid, m.fformid, f.fnumber, m.fname, m.fparams, m.fvisible"
                + " FROM t_meta_menuruntime m LEFT JOIN t_meta_formdesign f ON f.fid = m.fformid WHERE m.fappid = ? ORDER BY m.fseq",
                appNumber == null ? appId : appNumber)) {
            AppMenuElement e = new AppMenuElement();
            e.setId(PlatformQuery.str(row, "fid"));
            e.setFormId(PlatformQuery.str(row, "fformid"));
            e.setFormNumber(PlatformQuery.str(row, "fnumber"));
            e.setFormName(PlatformQuery.str(row, "fname"));
            e.setParameter(PlatformQuery.str(row, "fparams"));
            e.setVisible(PlatformQuery.str(row, "fvisible"));
            list.add(e);
        }
        return list;
    }
}
