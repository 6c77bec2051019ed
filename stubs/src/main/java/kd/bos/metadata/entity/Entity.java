// Stand-in for the host platform's metadata Entity: an entity (main or entry) and its items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class Entity<T, I> extends EntityItem<T> {

    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() { return items; }
}
