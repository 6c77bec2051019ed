// Stand-in for the host platform's DynamicObjectType: a named entity type (table = alias) with its
// properties and primary key; creates DynamicObjects.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private String alias = "";
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private ISimpleProperty primaryKey;
    private IDataEntityType parent;
    private LocaleString displayName;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Adds a property (replacing one of the same name) and makes this type its parent. */
    public IDataEntityProperty registerProperty(IDataEntityProperty p) {
        IDataEntityProperty old = properties.get(p.getName());
        if (old != null) {
            properties.remove(old);
        }
        if (p instanceof DynamicProperty) {
            ((DynamicProperty) p).setParent(this);
        }
        properties.add(p);
        return p;
    }

    public DynamicProperty registerSimpleProperty(String name, Class<?> type, String alias) {
        DynamicProperty p = new DynamicProperty(name, type, alias);
        registerProperty(p);
        return p;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getExtendName() {
        return name;
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** A copy with copies of the properties (entries get copies of their row types). */
    @Override
    public Object clone() {
        try {
            DynamicObjectType c = (DynamicObjectType) super.clone();
            c.properties = new DataEntityPropertyCollection();
            for (IDataEntityProperty p : properties) {
                IDataEntityProperty q = p instanceof DynamicProperty ? ((DynamicProperty) p).clone() : p;
                c.registerProperty(q);
                if (p == primaryKey) {
                    c.primaryKey = (ISimpleProperty) q;
                }
            }
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
