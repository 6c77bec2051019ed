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

    /** The type by entity id: the map's number, else the number t_meta_entitydesign gives the id. */
    public static MainEntityType getDataEntityTypeById(String id) {
        if (EntityMap.exists(id)) {
            return EntityMap.type(id);
        }
        String number = Store.query("select fnumber from t_meta_entitydesign where fid = ?", new Object[] {id},
                rs -> rs.next() ? rs.getString(1) : null);
        return number == null ? null : EntityMap.type(number);
    }

    public static PermissionControlType getPermissionControlType(String number) {
        return EntityMap.type(number).getPermissionControlType();
    }

    public static AppInfo getAppInfo(String appNumber) {
        return AppMetadataCache.getAppInfo(appNumber);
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

    /** Number of the app the entity belongs to (t_perm_bizobjapp, t_meta_bizapp), or null. */
    public static String getBizAppNumber(String number) {
        return Store.query("select a.fnumber from t_perm_bizobjapp b join t_meta_bizapp a on a.fid = b.fbizappid where b.fentitynum = ?",
                new Object[] {number}, rs -> rs.next() ? rs.getString(1) : null);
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
