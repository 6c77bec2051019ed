// Stand-in for the host platform's BDLogHelper: writes log rows at once (not asynchronously). PERM rows
// (field → value) go to the static addLogs(List<Map<String, Object>>) of the service registered as
// PermLogService (it stores them and runs the diff handlers); other kinds, or PERM without that service,
// become records of the entity <type>_log / perm_log, saved through SaveServiceHelper.
package kd.bos.bd.log.helper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BDLogHelper {
    public static void addBDLog(BDLogInfo info) {
        Class<?> permLogService = ServiceFactory.getServiceClass("PermLogService");
        if (EnumBDLogType.PERM.getType().equals(info.getType()) && permLogService != null) {
            try {
                permLogService.getMethod("addLogs", List.class).invoke(null, info.getRows());
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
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
