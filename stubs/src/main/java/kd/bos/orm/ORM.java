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

    public String genStringId(String entity) {
        return DB.genStringId(entity);
    }

    public String[] genStringIds(String entity, int count) {
        return DB.genStringIds(entity, count);
    }

    /** The DataSet's rows as plain objects keyed by field name. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("row");
        String[] names = ds.getRowMeta().getFieldNames();
        for (String n : names) {
            t.registerSimpleProperty(n, Object.class, "");
        }
        DynamicObjectCollection c = new DynamicObjectCollection(t, null);
        for (kd.bos.algo.Row r : ds) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < names.length; i++) {
                o.values().put(names[i], r.get(i));
            }
            c.add(o);
        }
        return c;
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

    /** The whole objects of the entity that pass the filters (they can be changed and saved). */
    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        DynamicObjectCollection c = new DynamicObjectCollection(EntityMap.type(entity), null);
        c.addAll(Persist.load(EntityMap.type(entity), Persist.ids(entity, filters, null, -1)));
        return c;
    }
}
