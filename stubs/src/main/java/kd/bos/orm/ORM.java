// Stand-in for the host platform's ORM: new objects, ids and queries of entities on the embedded database.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.EntityMap;
import kd.bos.standin.Persist;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMap.type(entity));
    }

    public long[] genLongIds(String entity, int count) {
        return DB.genLongIds(entity, count);
    }

    public long genLongId(String entity) {
        return DB.genLongId(entity);
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Persist.query(entity, fields, filters, null, -1);
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Persist.query(entity, fields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return Persist.queryDataSet(entity, fields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return Persist.queryDataSet(entity, fields, filters, orderBy, -1);
    }
}
