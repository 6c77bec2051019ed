// Stand-in for the host platform's ORM: new objects, ids and queries of entities on the embedded database.
// query with fields gives each row's references as objects ("org.id" is read as the object "org" with its "id").
package kd.bos.orm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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
        return nested(Persist.query(entity, fields, filters, null, -1));
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return nested(Persist.query(entity, fields, filters, orderBy, -1));
    }

    /** The rows with each dotted path "a.b" held as the value b of an object a (nested as deep as the path). */
    private static DynamicObjectCollection nested(DynamicObjectCollection flat) {
        DynamicObjectType t = new DynamicObjectType(flat.getDynamicObjectType().getName());
        Map<String, DynamicObjectType> types = new HashMap<>();
        for (IDataEntityProperty p : flat.getDynamicObjectType().getProperties()) {
            String[] seg = p.getName().split("\\.");
            DynamicObjectType at = t;
            String path = "";
            for (int i = 0; i < seg.length; i++) {
                path += (i == 0 ? "" : ".") + seg[i];
                if (at.getProperty(seg[i]) == null) {
                    at.registerSimpleProperty(seg[i], Object.class, "");
                }
                if (i < seg.length - 1) {
                    at = types.computeIfAbsent(path, k -> new DynamicObjectType(k));
                }
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(t, null);
        for (DynamicObject row : flat) {
            DynamicObject o = new DynamicObject(t);
            for (Map.Entry<String, Object> e : row.values().entrySet()) {
                String[] seg = e.getKey().split("\\.");
                DynamicObject at = o;
                String path = "";
                for (int i = 0; i < seg.length - 1; i++) {
                    path += (i == 0 ? "" : ".") + seg[i];
                    if (!(at.values().get(seg[i]) instanceof DynamicObject)) {
                        at.values().put(seg[i], new DynamicObject(types.get(path)));
                    }
                    at = (DynamicObject) at.values().get(seg[i]);
                }
                if (!(at.values().get(seg[seg.length - 1]) instanceof DynamicObject)) {
                    at.values().put(seg[seg.length - 1], e.getValue());
                }
            }
            out.add(o);
        }
        return out;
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
