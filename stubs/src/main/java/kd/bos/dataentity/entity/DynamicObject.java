// Stand-in for the host platform's DynamicObject: a property bag typed by a DynamicObjectType. Values
// are kept by property name (case-insensitive); entry and multi-select collections are created on use;
// "a.b" reads a stored "a.b" value or walks into the referenced object a. A number set on a text field is
// kept as its text; an id set on an item-class field with a type field becomes that entity's record.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Values;

public class DynamicObject implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private transient Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this(type, null);
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this.type = type == null ? new DynamicObjectType() : type;
        for (IDataEntityProperty p : this.type.getProperties()) {
            if (p instanceof DynamicProperty) {
                Object d = ((DynamicProperty) p).defaultValue(this);
                if (d != null) {
                    values.put(p.getName(), d);
                }
            }
        }
        if (pk != null) {
            setPkValue(pk);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Names of the values held (for printing and copying). */
    public Map<String, Object> values() {
        return values;
    }

    private String pkName() {
        return type.getPrimaryKey() != null ? type.getPrimaryKey().getName() : "id";
    }

    public Object getPkValue() {
        return values.get(pkName());
    }

    public void setPkValue(Object pk) {
        values.put(pkName(), pk);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    /**
     * An unknown name gives null here, and set(String, Object) below stores a value under any
     * name; the platform's DynamicObject throws ORMDesignException when the entity type has no
     * property of that name, for a read as for a write.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof DynamicProperty) {
            Object d = ((DynamicProperty) p).defaultValue(this);
            if (d instanceof DynamicObjectCollection) {
                values.put(name, d);
                return d;
            }
        }
        if (p == null && name.toLowerCase().endsWith("_id") && (type.getProperty(name.substring(0, name.length() - 3)) instanceof kd.bos.standin.RefProperty
                || type.getProperty(name.substring(0, name.length() - 3)) instanceof kd.bos.entity.property.ItemClassProp)) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        int dot = name.indexOf('.');
        if (p == null && dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (name.endsWith(".id") && head != null && !(head instanceof DynamicObjectCollection)) {
                return head;
            }
            return null;
        }
        return null;
    }

    public Object get(IDataEntityProperty p) {
        return get(p.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof kd.bos.standin.RefProperty) {
            name = name.substring(0, name.length() - 3);
            p = type.getProperty(name);
        }
        if (p instanceof kd.bos.standin.RefProperty && value != null && !(value instanceof DynamicObject)) {
            value = ((kd.bos.standin.RefProperty) p).refOf(value);
        }
        if (p instanceof kd.bos.entity.property.ItemClassProp && ((kd.bos.entity.property.ItemClassProp) p).getTypePropName() != null
                && value != null && !(value instanceof DynamicObject) && !"".equals(value)) {
            Object entity = get(((kd.bos.entity.property.ItemClassProp) p).getTypePropName());
            value = entity instanceof String && !((String) entity).trim().isEmpty() ? kd.bos.standin.Persist.ref((String) entity, value) : value;
        }
        if (value instanceof Number && p instanceof kd.bos.entity.property.FieldProp
                && ((kd.bos.entity.property.FieldProp) p).getPropertyType() == String.class) {
            value = value.toString();
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        if (value instanceof Number && p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                && ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getPropertyType() == String.class) {
            value = value.toString(); // a text field keeps a number as its text
        }
        values.put(name, value);
    }

    public void set(IDataEntityProperty p, Object value) {
        set(p.getName(), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public String getString(IDataEntityProperty p) {
        return getString(p.getName());
    }

    public long getLong(String name) {
        return Values.toLongValue(get(name));
    }

    public long getLong(IDataEntityProperty p) {
        return getLong(p.getName());
    }

    public int getInt(String name) {
        return (int) Values.toLongValue(get(name));
    }

    public boolean getBoolean(String name) {
        Boolean b = Values.toBool(get(name));
        return b != null && b;
    }

    public boolean getBoolean(IDataEntityProperty p) {
        return getBoolean(p.getName());
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = Values.toDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        return getDynamicObject(p.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection c = new DynamicObjectCollection(null, this);
            values.put(name, c);
            return c;
        }
        return (DynamicObjectCollection) v;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return getDynamicObjectCollection(p.getName());
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString s = new OrmLocaleValue(v == null ? null : v.toString());
        if (v == null || v instanceof String) {
            values.put(name, s);
        }
        return s;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    public long getLong(int index) {
        return Values.toLongValue(get(index));
    }

    public int getInt(int index) {
        return (int) Values.toLongValue(get(index));
    }
}
