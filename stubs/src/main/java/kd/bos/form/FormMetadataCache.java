// Stand-in for the host platform's FormMetadataCache: form metadata read from the platform table
// t_meta_formdesign (fnumber, fname, fbizappid, fentityid) and t_meta_bizapp; a form not recorded there
// is its own entity, captioned by its number.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.container.FormRoot;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formNum) {
        Map<String, String> row = DB.query(DBRoute.meta,
                "SELECT f.fname, f.fentityid, a.fnumber FROM t_meta_formdesign f LEFT JOIN t_meta_bizapp a ON a.fid = f.fbizappid WHERE f.fnumber = ?",
                new Object[] {formNum}, rs -> {
                    Map<String, String> m = new HashMap<>();
                    if (rs.next()) {
                        m.put("name", rs.getString(1));
                        m.put("entity", rs.getString(2));
                        m.put("app", rs.getString(3));
                    }
                    return m;
                });
        FormConfig c = new FormConfig();
        c.setCaption(new LocaleString(row.get("name") != null ? row.get("name") : formNum));
        c.setEntityTypeId(row.get("entity") != null && !row.get("entity").isEmpty() ? row.get("entity") : formNum);
        c.setBizAppNumber(row.get("app"));
        return c;
    }

    public static String getFormAppId(String formNum) {
        return DB.query(DBRoute.meta, "SELECT fbizappid FROM t_meta_formdesign WHERE fnumber = ?", new Object[] {formNum},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The web API that runs an operation of the entity. */
    public static AbstractOperateWebApi getFormOperationApi(String entity, String operation) {
        return new AbstractOperateWebApi(entity, operation);
    }

    /** No layout metadata is kept: the root has no items. */
    public static FormRoot getRootControl(String formNum) {
        FormRoot root = new FormRoot();
        root.setKey(formNum);
        return root;
    }
}
