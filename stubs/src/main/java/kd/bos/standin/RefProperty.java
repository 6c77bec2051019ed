// Launcher support (not a host class): a property that refers to another entity's row; a plain id set
// on it becomes a DynamicObject of the referenced type, loaded from the database when it exists.
package kd.bos.standin;

import kd.bos.dataentity.entity.DynamicObject;

public interface RefProperty {
    /** The referenced entity number. */
    String getRefEntity();

    DynamicObject refOf(Object id);
}
