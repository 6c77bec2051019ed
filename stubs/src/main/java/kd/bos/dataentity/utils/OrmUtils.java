// Stand-in for the host platform's OrmUtils: deep copy of an object (entries and multi-select rows too).
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class OrmUtils {
    private OrmUtils() {}

    /** A copy of the object; with clearPk the copy and its rows have no keys (saved as new). */
    public static Object clone(Object source, IDataEntityType type, boolean onlyDbProperty, boolean clearPk) {
        DynamicObject src = (DynamicObject) source;
        DynamicObject c = new DynamicObject(type instanceof DynamicObjectType ? (DynamicObjectType) type : src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = c.getDynamicObjectCollection(e.getKey());
                to.clear();
                for (DynamicObject row : from) {
                    DynamicObject r = (DynamicObject) clone(row, row.getDynamicObjectType(), onlyDbProperty, clearPk);
                    r.setParent(c);
                    to.add(r);
                }
                continue;
            }
            if (v instanceof LocaleString) {
                LocaleString ls = new kd.bos.dataentity.entity.OrmLocaleValue();
                ls.putAll((LocaleString) v);
                v = ls;
            }
            c.values().put(e.getKey(), v);
        }
        if (clearPk) {
            c.setPkValue(null);
        }
        return c;
    }

    public static Object clone(Object source, boolean onlyDbProperty, boolean clearPk) {
        return clone(source, ((DynamicObject) source).getDynamicObjectType(), onlyDbProperty, clearPk);
    }
}
