// Stand-in for the host platform's MulBasedataProp: a multi-select reference kept in a child table
// (one row per selected id); the value is a collection of rows holding "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    private final String baseEntityId;
    private String orgProp;
    private final String table;
    private final String fk;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId, String table, String fk, String column) {
        super(name, DynamicObjectCollection.class, "");
        this.baseEntityId = baseEntityId;
        this.table = table;
        this.fk = fk;
        itemType = new DynamicObjectType(name);
        itemType.setAlias(table);
        FieldProp pk = new FieldProp("pkid", Long.class, "fpkid");
        itemType.registerProperty(pk);
        itemType.setPrimaryKey(pk);
        itemType.registerProperty(new BasedataProp("fbasedataid", column, baseEntityId));
    }

    /** The name of the org property this reference is filtered by ("" if none): the entity map's "orgprop". */
    public String getOrgProp() {
        return orgProp == null ? "" : orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getTable() {
        return table;
    }

    public String getFk() {
        return fk;
    }

    public String getColumn() {
        return itemType.getProperty("fbasedataid").getAlias();
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object defaultValue(DynamicObject owner) {
        return new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(itemType, owner);
    }
}
