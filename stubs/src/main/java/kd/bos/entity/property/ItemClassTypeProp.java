// Stand-in for the host platform's ItemClassTypeProp: a field holding an entity number, with the entity
// types it may name.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ItemClassTypeProp extends FieldProp {
    private Map<String, DynamicObjectType> itemTypes = new LinkedHashMap<>();
    private List<String> baseEntityIds = new ArrayList<>();

    public ItemClassTypeProp(String name, String column) {
        super(name, String.class, column);
    }

    @Override
    public ItemClassTypeProp clone() {
        ItemClassTypeProp c = (ItemClassTypeProp) super.clone();
        c.itemTypes = new LinkedHashMap<>(itemTypes);
        c.baseEntityIds = new ArrayList<>(baseEntityIds);
        return c;
    }

    public Map<String, DynamicObjectType> getItemTypes() {
        return itemTypes;
    }

    public void setItemType(kd.bos.entity.MainEntityType type) {
        itemTypes.put(type.getName(), type);
    }

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }
}
