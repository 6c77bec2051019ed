// Stand-in for the host platform's FieldProp: a plain field stored in one column.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements ISimpleProperty {
    public FieldProp(String name, Class<?> type, String column) {
        super(name, type, column);
    }

    @Override
    public int getDbType() {
        Class<?> t = getPropertyType();
        return t == Long.class ? java.sql.Types.BIGINT : t == Integer.class ? java.sql.Types.INTEGER
                : t == java.math.BigDecimal.class ? java.sql.Types.DECIMAL : t == java.util.Date.class ? java.sql.Types.TIMESTAMP
                : t == Boolean.class ? java.sql.Types.BOOLEAN : java.sql.Types.VARCHAR;
    }
}
