// Stand-in for the host platform's SystemParamServiceHelper: reads an app's parameter values
// (JSON in t_bas_sysparameter.fdata) for an org, view type and
// account book.
package kd.bos.servicehelper.parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.param.AppParam;
import kd.bos.service.PlatformQuery;

public class SystemParamServiceHelper {

    /** The parameter map, or null when none is stored. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        StringBuilder sql = new StringBuilder("SELECT p.fdata FROM t_bas_sysparameter p INNER JOIN t_bas_sysparaconsole c ON p.fparamid = c.fid WHERE c.fappid = ?");
        List<Object> params = new ArrayList<>();
        params.add(param.getAppId());
        if (param.getOrgId() != null) {
            sql.append(" AND p.forgid = ?");
            params.add(param.getOrgId());
        }
        if (param.getActBookId() != null) {
            sql.append(" AND p.factbookid = ?");
            params.add(param.getActBookId());
        }
        if (param.getViewType() != null) {
            sql.append(" AND p.fviewtypeid = ?");
            params.add(param.getViewType());
        }
        List<String> data = PlatformQuery.strings(sql.toString(), params.toArray());
        return data.isEmpty() || data.get(0) == null ? null : JSON.parseObject(data.get(0), Map.class);
    }
}
