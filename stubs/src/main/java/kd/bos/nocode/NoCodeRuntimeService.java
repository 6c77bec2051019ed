// Stand-in for the host platform's kd.bos.nocode.NoCodeRuntimeService: knows the forms built with the no-code
// designer (t_standin_nocodeform) and turns a no-code data rule into a filter. A rule is JSON: one condition
// {"field": "...", "cp": "=", "value": ...} or an array of them, all of which must hold; blank gives null.
package kd.bos.nocode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class NoCodeRuntimeService {

    public boolean isNoCodeBill(String formId) {
        return DB.query(DBRoute.base, "select 1 from t_standin_nocodeform where fformid = ?", new Object[] {formId},
                rs -> rs.next());
    }

    public QFilter getQFilter(String entityNumber, String rule) {
        if (rule == null || rule.trim().isEmpty()) {
            return null;
        }
        Object parsed = JSON.parse(rule);
        JSONArray conditions = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
        if (parsed instanceof JSONObject) {
            conditions.add(parsed);
        }
        QFilter filter = null;
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject c = conditions.getJSONObject(i);
            QFilter f = new QFilter(c.getString("field"), c.getString("cp") == null ? "=" : c.getString("cp"), c.get("value"));
            filter = filter == null ? f : filter.and(f);
        }
        return filter;
    }
}
