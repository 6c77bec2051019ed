// Stand-in for the host platform's BasedataProp: a reference to a row of another entity (column holds its
// id); the value is a DynamicObject of that entity, loaded from the database.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.standin.RefProperty;

public class BasedataProp extends DynamicProperty implements RefProperty {
    private final String baseEntityId;
    private String orgProp;

    public BasedataProp(String name, String column, String baseEntityId) {
        super(name, DynamicObject.class, column);
        this.baseEntityId = baseEntityId;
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

    @Override
    public String getRefEntity() {
        return baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /**
     * Always "name" here; the platform's BasedataProp returns the display field set in the field's
     * metadata.
     */
    public String getDisplayProp() {
        return "name";
    }

    @Override
    public DynamicObject refOf(Object id) {
        return kd.bos.standin.Persist.ref(baseEntityId, id);
    }
}
