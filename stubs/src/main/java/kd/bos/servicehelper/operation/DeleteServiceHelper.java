// Stand-in for the host platform's DeleteServiceHelper: deletes objects (with their multi-language,
// entry and multi-select rows) from the embedded database.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.EntityMap;
import kd.bos.standin.Persist;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {}

    public static int delete(String entity, QFilter[] filters) {
        try (TXHandle h = TX.required()) {
            try {
                return Persist.delete(EntityMap.type(entity), Persist.ids(entity, filters, null, -1));
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        try (TXHandle h = TX.required()) {
            try {
                return Persist.delete(Persist.mainType(type), Arrays.asList(pks));
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
    }
}
