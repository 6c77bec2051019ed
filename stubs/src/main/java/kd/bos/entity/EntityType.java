// Stand-in for the host platform's EntityType: a DynamicObjectType stored in a table (alias), with
// its entries; the base of main and entry types built from the entity map.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** A copy of the type (stored in the same tables). */
    @Override
    public Object clone() {
        EntityType c = (EntityType) super.clone();
        kd.bos.standin.EntityMap.copyStorage(this, c);
        return c;
    }

    /** Property by name, also "entry.field" inside an entry. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        int dot = name.indexOf('.');
        if (p == null && dot > 0 && getProperty(name.substring(0, dot)) instanceof EntryProp) {
            return ((EntityType) ((EntryProp) getProperty(name.substring(0, dot))).getItemType())
                    .findProperty(name.substring(dot + 1));
        }
        return p;
    }

    /** The entry types directly under this type, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> m = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                EntityType t = (EntityType) ((EntryProp) p).getItemType();
                m.put(p.getName(), t);
                m.putAll(t.getAllEntities());
            }
        }
        return m;
    }

    /** All fields of this type and its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                m.putAll(((EntityType) ((EntryProp) p).getItemType()).getAllFields());
            } else {
                m.put(p.getName(), p);
            }
        }
        return m;
    }
}
