/*
 * Resolves an org view schema number to its id through a cached single-record lookup on the number
 * field, using 0 as the not-found value.
 */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class OrgViewSchemaHelper {
    private static Log logger = LogFactory.getLog(OrgViewSchemaHelper.class);

    /**
     * 按viewNumber获取组织视图的viewId
     * @param viewNumber 组织视图viewNumber
     * @return 视图id，找不到时为0
     */
    public static long getViewId(String viewNumber) {
        if (StringUtils.isEmpty(viewNumber)) {
            return 0;
        }

        QFilter numberFilter = new QFilter("number", "=", viewNumber);
        QFilter[] filters = new QFilter[]{numberFilter};
        // Only id is loaded. A blank number returns above and a missing record returns below, so
        // callers get 0 in both cases and must read 0 as no view.
        DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema",
                "id", filters);
        return viewObj == null ? 0 : viewObj.getLong("id");
    }
}
