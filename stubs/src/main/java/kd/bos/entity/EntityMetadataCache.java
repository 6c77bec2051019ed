// Stand-in for the host platform's EntityMetadataCache: entity types built from the entity map
// (schema/entities.json, see kd.bos.standin.EntityMap); the permission items an entity binds come from
// t_perm_functionperm, its operations from the map's "operations".
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.standin.EntityMap;
import kd.bos.standin.Store;

public final class EntityMetadataCache {
    private EntityMetadataCache() {}

    public static MainEntityType getDataEntityType(String number) {
        return EntityMap.type(number);
    }

    public static Set<String> getPermissionItems(String number) {
        return Store.query("select distinct fpermitemid from t_perm_functionperm where fentitytypeid = ?", new Object[] {number}, rs -> {
            Set<String> s = new LinkedHashSet<>();
            while (rs.next()) {
                s.add(rs.getString(1));
            }
            return s;
        });
    }

    /** The operations of the entity: maps with "key", "type" and "name" (language -> text). */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> op : EntityMap.operations(number)) {
            out.add(op);
        }
        return out;
    }
}
