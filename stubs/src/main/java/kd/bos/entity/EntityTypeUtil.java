// Stand-in for the host platform's EntityTypeUtil: facts about an entity type's fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EntityTypeUtil {
    private EntityTypeUtil() {}

    /** The key (system) fields of the type: property name -> column. */
    public static Map<String, String> getKeyFields(MainEntityType type) {
        Map<String, String> m = new LinkedHashMap<>();
        if (type.getPrimaryKey() != null) {
            m.put(type.getPrimaryKey().getName(), type.getPrimaryKey().getAlias());
        }
        return m;
    }
}
