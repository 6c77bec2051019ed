// Stand-in for the host platform's FieldProp: a plain field stored in one column.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements ISimpleProperty {
    public FieldProp(String name, Class<?> type, String column) {
        super(name, type, column);
    }
}
