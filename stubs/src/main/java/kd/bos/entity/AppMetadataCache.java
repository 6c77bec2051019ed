// Stand-in for the host platform's AppMetadataCache: apps (t_meta_bizapp; the name from t_meta_bizapp_l
// when the app row has none) and their runtime menus (t_meta_menuruntime), looked up by app id or number and
// cached per process.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.service.PlatformQuery;

public class AppMetadataCache {

    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    /** The app with this id or number (case-insensitive), or null. */
    public static AppInfo getAppInfo(String appIdOrNumber) {
        if (appIdOrNumber == null) {
            return null;
        }
        AppInfo cached = APPS.get(appIdOrNumber);
        if (cached != null) {
            return cached;
        }
        List<Map<String, Object>> rows = PlatformQuery.rows("SELECT fid, fnumber, fname, fbizcloudid, falluserapp, fseq, forgfunc FROM t_meta_bizapp"
                + " WHERE fid = ? OR LOWER(fnumber) = ?", appIdOrNumber, appIdOrNumber.toLowerCase());
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> row = rows.get(0);
        AppInfo app = new AppInfo();
        app.setId(PlatformQuery.str(row, "fid"));
        app.setNumber(PlatformQuery.str(row, "fnumber"));
        app.setAppId(PlatformQuery.str(row, "fnumber"));
        app.setCloudId(PlatformQuery.str(row, "fbizcloudid"));
        app.setAllUserApp("1".equals(row.get("falluserapp")));
        app.setSeq(row.get("fseq") == null ? 0 : ((Number) row.get("fseq")).intValue());
        app.setOrgFunc(PlatformQuery.str(row, "forgfunc"));
        String name = PlatformQuery.str(row, "fname");
        if (name == null) {
            name = PlatformQuery.strings("SELECT fname FROM t_meta_bizapp_l WHERE fid = ? AND TRIM(fname) <> '' ORDER BY flocaleid", app.getId())
                    .stream().findFirst().orElse(app.getNumber());
        }
        app.setName(new LocaleString(name));
        APPS.put(appIdOrNumber, app);
        return app;
    }

    public static String getAppNumberById(String appId) {
        AppInfo app = getAppInfo(appId);
        return app == null ? null : app.getNumber();
    }

    /** The runtime menus of the app (by id or number), in menu order. */
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appIdOrNumber) {
        AppInfo app = getAppInfo(appIdOrNumber);
        List<AppMenuInfo> list = new ArrayList<>();
        if (app == null) {
            return list;
        }
        for (Map<String, Object> row : PlatformQuery.rows("SELECT fid, fseq, fappid, fformid, fparamtype, fparams, fopentype, fparentid,"
                + " fnavivector, fshortcuticon, fpermission FROM t_meta_menuruntime WHERE fappid = ? ORDER BY fseq", app.getNumber())) {
            AppMenuInfo m = new AppMenuInfo();
            m.setId(PlatformQuery.str(row, "fid"));
            m.setSeq(row.get("fseq") == null ? 0 : ((Number) row.get("fseq")).intValue());
            m.setAppId(PlatformQuery.str(row, "fappid"));
            m.setFormId(PlatformQuery.str(row, "fformid"));
            m.setParamType(PlatformQuery.str(row, "fparamtype"));
            m.setParams(PlatformQuery.str(row, "fparams"));
            m.setOpenType(PlatformQuery.str(row, "fopentype"));
            m.setParentId(PlatformQuery.str(row, "fparentid"));
            m.setNaviVector(PlatformQuery.str(row, "fnavivector"));
            m.setShortcutIcon(PlatformQuery.str(row, "fshortcuticon"));
            m.setPermission(PlatformQuery.str(row, "fpermission"));
            list.add(m);
        }
        return list;
    }
}
