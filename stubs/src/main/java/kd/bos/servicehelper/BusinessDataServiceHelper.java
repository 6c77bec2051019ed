// Stand-in for the host platform's BusinessDataServiceHelper: loads whole entity objects (fields,
// multi-language values, entries, references) from the embedded database through the entity map; the
// "FromCache" variants read the database too.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.EntityMap;
import kd.bos.standin.Persist;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {}

    private static EntityType type(DynamicObjectType t) {
        return t instanceof EntityType ? (EntityType) t : EntityMap.type(t.getName());
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMap.type(entity));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return load(entity, fields, filters, orderBy, -1);
    }

    /**
     * The fields argument is not passed on here, so each object comes back with all its
     * properties, unlike the platform's load, which fills only the listed fields (and the primary
     * key).
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = EntityMap.type(entity);
        return Persist.load(t, Persist.ids(entity, filters, orderBy, top)).toArray(new DynamicObject[0]);
    }

    /** One page (0-based pageIndex) of the objects in orderBy order. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<Object> ids = Persist.ids(entity, filters, orderBy, -1);
        int from = Math.min(ids.size(), Math.max(0, pageIndex) * pageSize);
        return Persist.load(EntityMap.type(entity), ids.subList(from, Math.min(ids.size(), from + pageSize))).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Persist.load(type(type), Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, EntityMap.type(entity));
    }

    /**
     * fields is dropped here too, so the whole object is loaded, unlike the platform's loadSingle,
     * which fills only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        if (pk == null) {
            return null;
        }
        List<DynamicObject> l = Persist.load(type(type), Arrays.asList(pk));
        return l.isEmpty() ? null : l.get(0);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] a = load(entity, fields, filters, null, 1);
        return a.length == 0 ? null : a[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, DynamicObject[] objs) {
        return kd.bos.servicehelper.operation.SaveServiceHelper.save(objs);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            m.put(o.getPkValue(), o);
        }
        return m;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(load(pks, EntityMap.type(entity)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(load(pks, type));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byPk(load(entity, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return byPk(load(entity, fields, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        return byPk(load(entity, fields, filters, orderBy));
    }

    /** Fills in the references of the given objects: a reference holding only an id gets its record. */
    public static Map<Object, DynamicObject> loadRefence(Object[] dataEntities, DynamicObjectType type) {
        DynamicObject[] objs = java.util.Arrays.stream(dataEntities).map(o -> (DynamicObject) o).toArray(DynamicObject[]::new);
        for (DynamicObject o : objs) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
                Object v = p instanceof kd.bos.standin.RefProperty ? o.get(p.getName()) : null;
                if (v != null && !(v instanceof DynamicObject)) {
                    o.set(p.getName(), v);
                }
            }
        }
        return byPk(objs);
    }
}
