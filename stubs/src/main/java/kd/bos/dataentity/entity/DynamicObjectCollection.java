// Stand-in for the host platform's DynamicObjectCollection: a list of DynamicObjects of one item type
// (entry rows, query results), with the owner object as parent.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType itemType;
    private transient Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(IDataEntityType itemType, Object parent) {
        this.itemType = (DynamicObjectType) itemType;
        this.parent = parent;
    }

    public DynamicObjectCollection(IDataEntityType itemType, Object parent, Collection<DynamicObject> items) {
        this(itemType, parent);
        addAll(items);
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public void setDynamicObjectType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** Adds and returns a new row of the item type. */
    public DynamicObject addNew() {
        DynamicObject o = new DynamicObject(itemType);
        o.setParent(parent);
        add(o);
        return o;
    }
}
