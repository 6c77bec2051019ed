/*
 * Reads organisations, organisation patterns and view schemas through the business data service
 * helpers and reshapes them into id-keyed maps, a set of ids, or a number/id pair. Each method is
 * independent and keeps no state. On empty input or when nothing is found, they return a new empty
 * map or set rather than null, and a failed view lookup returns two empty strings.
 */
package kd.bos.permission.cache.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.cache.model.OrgPattern;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

public class OrgHelper {
    private static Log logger = LogFactory.getLog(OrgHelper.class);

    /**
     * 获取组织集合
     */
    public static Set<Long> getOrgIdSet0115() {
        // A set is used so that an organisation returned under both "01" and "15" appears once; a
        // null or empty list from either call is skipped.
        Set<Long> set = new HashSet<>(8);
        List<Long> allOrgList01 = OrgUnitServiceHelper.getAllOrg("01");
        if (!CollectionUtils.isEmpty(allOrgList01)) {
            set.addAll(allOrgList01);
        }
        List<Long> allOrgList15 = OrgUnitServiceHelper.getAllOrg("15");
        if (!CollectionUtils.isEmpty(allOrgList15)) {
            set.addAll(allOrgList15);
        }
        return set;
    }

    public static Map<Long, Org> getAllOrgMap() {
        // With no filter, every bos_org record in the cache is loaded, and only id, number and
        // name are read.
        Map<Object, DynamicObject> loadMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id, number, name", null);
        if (CollectionUtils.isEmpty(loadMap)) {
            return new HashMap<>(1);
        }
        Map<Long, Org> map = new HashMap<>(loadMap.size());
        for (Map.Entry<Object, DynamicObject> loadMapOne : loadMap.entrySet()) {
            // The cast assumes the cache keys are Long ids; entries whose object is null are left
            // out of the map.
            Long key = (Long) loadMapOne.getKey();
            DynamicObject value = loadMapOne.getValue();
            if (null == value) {
                continue;
            }
            String number = value.getString("number");
            String name = value.getString("name");
            Org orgDo = new Org(key, number, name);
            map.put(key, orgDo);
        }
        return map;
    }

    public static Map<String, String> getAllOrgNameMap() {
        Map<Object, DynamicObject> loadMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id, number, name", null);
        if (CollectionUtils.isEmpty(loadMap)) {
            return new HashMap<>(1);
        }
        Map<String, String> map = new HashMap<>(loadMap.size());
        for (Map.Entry<Object, DynamicObject> loadMapOne : loadMap.entrySet()) {
            // Keys become strings, so id 100 becomes "100"; unlike getAllOrgMap, an entry with a
            // null object is kept and maps to an empty name.
            String key = String.valueOf(loadMapOne.getKey());
            DynamicObject value = loadMapOne.getValue();
            if (null == value) {
                map.put(key, "");
                continue;
            }
            map.put(key, value.getString("name"));
        }
        return map;
    }

    public static Map<Long, Org> getOrgMap(List<Long> orgIdList) {
        // A null or empty id list returns at once, without a query.
        if (CollectionUtils.isEmpty(orgIdList)) {
            return (new HashMap<>(1));
        }
        QFilter idFilter = new QFilter("id", "in", orgIdList);
        QFilter[] filters = {idFilter};

        Map<Object, DynamicObject> loadMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id, number, name", filters);
        if (CollectionUtils.isEmpty(loadMap)) {
            return (new HashMap<>(1));
        }
        Map<Long, Org> map = new HashMap<>(loadMap.size());
        for (Map.Entry<Object, DynamicObject> loadMapOne : loadMap.entrySet()) {
            Long key = (Long) loadMapOne.getKey();
            DynamicObject value = loadMapOne.getValue();
            if (null == value) {
                continue;
            }
            String number = value.getString("number");
            String name = value.getString("name");
            Org orgDo = new Org(key, number, name);
            map.put(key, orgDo);
        }
        return map;
    }

    public static Map<String, OrgPattern> getOrgPatternMap() {
        // This uses load rather than loadFromCache, so the patterns are read on each call; the map
        // is keyed by the id as a string.
        DynamicObject[] arr = BusinessDataServiceHelper.load("bos_org_pattern", "id, number, name, patterntype", null);
        if (null == arr || 0 == arr.length) {
            return (new HashMap<>(1));
        }
        Map<String, OrgPattern> map = new HashMap<>(arr.length);
        Arrays.stream(arr).forEach(x -> {
            String id = x.getString("id");
            String number = x.getString("number");
            String patterntype = x.getString("patterntype");
            String name = x.getString("name");
            OrgPattern orgDo = new OrgPattern(id, number, patterntype, name);
            map.put(id, orgDo);
        });
        return map;
    }

    public static Map<String, String> getOrgPatternTypeMap() {
        DynamicObject[] arr = BusinessDataServiceHelper.load("bos_org_pattern", "id, number, name, patterntype", null);
        if (null == arr || 0 == arr.length) {
            return (new HashMap<>(1));
        }
        Map<String, String> map = new HashMap<>(arr.length);
        Arrays.stream(arr).forEach(x -> {
            // The id is read as a long and turned into a string, giving keys such as "5" that map
            // to the pattern type.
            long id = x.getLong("id");
            String patterntype = x.getString("patterntype");
            map.put(String.valueOf(id), patterntype);
        });
        return map;
    }

    /**
     * Returns {number, id}. The input is first matched as a view number, then, if it parses as a
     * long, as a view id; for example, "1001" with no view numbered 1001 is looked up as id 1001.
     * Empty input, a non-numeric miss or no match gives {"", ""}.
     */
    public static String[] getSuitableViewId(String viewNumberOrId) {
        if (StringUtils.isEmpty(viewNumberOrId)) {
            logger.error("OrgHelper.getSuitableViewId, viewNumberOrId is empty.");
            return (new String[]{"", ""});
        }

        DynamicObject dObj = null;
        String selectProperties = "id,number";
        // 1. 当作视图编码
        dObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", selectProperties,
                new QFilter[]{new QFilter("number", "=", viewNumberOrId)});
        if (null != dObj) {
            return (new String[]{dObj.getString("number"), dObj.getString("id")});
        }

        // 2. 当作视图Id
        Long viewId;
        // A string that does not parse as a long cannot be an id, so once the number lookup has
        // failed the search ends here.
        try {
            viewId = Long.valueOf(viewNumberOrId);
        } catch (NumberFormatException e) {
            logger.error("OrgHelper.getSuitableViewId, find by viewNumberOrId is empty.");
            return (new String[]{"", ""});
        }
        dObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", selectProperties,
                new QFilter[]{new QFilter("id", "=", viewId)});
        if (null != dObj) {
            return (new String[]{dObj.getString("number"), dObj.getString("id")});
        }
        logger.error("OrgHelper.getSuitableViewId, find by viewNumberOrId is empty.");
        return (new String[]{"", ""});
    }
}
