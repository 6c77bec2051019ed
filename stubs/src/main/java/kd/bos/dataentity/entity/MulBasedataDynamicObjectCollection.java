// Stand-in for the host platform's MulBasedataDynamicObjectCollection: the rows of a multi-select reference.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(IDataEntityType itemType, Object parent) {
        super(itemType, parent);
    }
}
