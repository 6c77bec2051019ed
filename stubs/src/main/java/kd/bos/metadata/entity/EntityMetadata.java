// Stand-in for the host platform's EntityMetadata: design metadata of an entity: its entities
// (main first, then entries) and every item.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {

    private final List<Entity<?, ?>> entitys = new ArrayList<>();

    public List<Entity<?, ?>> getEntitys() { return entitys; }

    /** Every item of every entity, entities included. */
    public List<EntityItem<?>> getItems() {
        List<EntityItem<?>> all = new ArrayList<>();
        for (Entity<?, ?> e : entitys) {
            all.add(e);
            all.addAll(e.getItems());
        }
        return all;
    }

    public EntityItem<?> getFieldById(String id) {
        return getItems().stream().filter(i -> id != null && id.equals(i.getId())).findFirst().orElse(null);
    }
}
