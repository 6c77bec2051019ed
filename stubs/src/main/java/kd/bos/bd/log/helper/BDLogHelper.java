// Stand-in for the host platform's BDLogHelper: writes log rows at once (not asynchronously): each row
// (field → value) of a PERM log becomes a record of the entity perm_log, saved through SaveServiceHelper.
package kd.bos.bd.log.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BDLogHelper {
    public static void addBDLog(BDLogInfo info) {
        String entity = EnumBDLogType.PERM.getType().equals(info.getType()) ? "perm_log" : info.getType() + "_log";
        List<DynamicObject> objs = new ArrayList<>();
        for (Map<String, Object> row : info.getRows()) {
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
            row.forEach(o::set);
            objs.add(o);
        }
        if (!objs.isEmpty()) {
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        }
    }
}
