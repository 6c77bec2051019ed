// Stand-in for the host platform's SaveServiceHelper: saves objects (main row, multi-language rows,
// entries, multi-select rows) to the embedded database in one transaction; new objects get ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.standin.Persist;

public final class SaveServiceHelper {
    private SaveServiceHelper() {}

    public static Object[] save(DynamicObject[] objs) {
        try (TXHandle h = TX.required()) {
            try {
                for (DynamicObject o : objs) {
                    Persist.save(o);
                }
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
        return objs;
    }

    /**
     * The option is ignored in this stub, unlike the platform, which passes it on to the save.
     */
    public static Object[] save(DynamicObject[] objs, OperateOption option) {
        return save(objs);
    }

    public static Object[] save(IDataEntityType type, Object[] objs) {
        DynamicObject[] a = new DynamicObject[objs.length];
        System.arraycopy(objs, 0, a, 0, objs.length);
        return save(a);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[] {obj});
    }

    public static void update(IDataEntityType type, Object[] objs) {
        save(type, objs);
    }
}
