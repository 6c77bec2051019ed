package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Industries that applications belong to (the app's findustry).
 */
public class IndustryHelper {

    /**
     * Industry id to name, for every industry.
     */
    public static Map<Long, String> getAllIndustryInfo() {
        // A null filter reads every row of bos_industry.
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_industry", "id,name", null);
        Map<Long, String> map = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // If an id appeared twice, the name read last would win.
            map.put(row.getLong("id"), row.getString("name"));
        }
        return map;
    }
}
