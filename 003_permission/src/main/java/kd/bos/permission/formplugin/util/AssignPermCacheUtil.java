/*
 * Keeps the bookkeeping of a permission-assignment form in the page cache. Each getter reads one
 * fixed key and parses its JSON into a map or set. On a missing or empty value it builds the empty
 * shape and writes that JSON back, so the key exists from then on. The instance holds no state
 * besides the wrapped cache, so two instances over the same cache see the same data. A returned
 * collection is parsed from a string and is not linked to the cache, so a change to it is lost
 * unless the caller serializes it and puts it back under the same key and in the same store it
 * came from.
 */
package kd.bos.permission.formplugin.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 分配保存后, 缓存管理
 */
public class AssignPermCacheUtil {

    private static final  Log logger = LogFactory.getLog(AssignPermCacheUtil.class);

    /**
     * The only state these methods use. The two snapshot maps and the entries read by
     * getFpsFromCache live in its big-object store, and every other key lives in its plain store.
     */
    private IPageCache pageCache;

    public AssignPermCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * 获得快照map
     * {
     *     "tree_funcperm" : {
     *         "功能权限节点ID": "功能权限节点名称"
     *     },
     *     "tree_fieldperm" : {
     *         "字段权限节点ID": "字段权限节点名称"
     *     },
     *     "tree_dataperm" : {
     *         "数据权限节点ID": "数据权限节点名称"
     *     },
     *     "tree_datarule" : {
     *         "数据规则节点ID": "数据规则节点名称"
     *     }
     * }
     */
    public Map<String, Map<String, String>> getAssignPermOriInfoMap(){
        Map<String, Map<String, String>> assignPermOriInfoMap;
        // Read from the big-object store, unlike the dimension sets below. A write-back must use
        // putBigObject with this same key for a later call here to see it.
        String assignPermOriInfoMapStr = pageCache.getBigObject("assignPermOriInfoMap");
        if(StringUtils.isNotEmpty(assignPermOriInfoMapStr)){
            // The cast is unchecked: generic types are erased, so nothing checks that the inner
            // values really are string maps until a caller reads them.
            assignPermOriInfoMap = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(assignPermOriInfoMapStr, Map.class);
        }else {
            // First call on a page builds all four tree sections as empty maps, so a caller can
            // fetch a section by its key without a null check. For example, the result is
            // tree_funcperm, tree_fieldperm, tree_dataperm and tree_datarule, each mapped to an
            // empty map.
            assignPermOriInfoMap = new HashMap<>(16);
            assignPermOriInfoMap.put("tree_funcperm", new HashMap<>(16));
            assignPermOriInfoMap.put("tree_fieldperm", new HashMap<>(16));
            assignPermOriInfoMap.put("tree_dataperm", new HashMap<>(16));
            assignPermOriInfoMap.put("tree_datarule", new HashMap<>(16));
            // Storing the empty shape means the next call takes the parse branch and gets the same
            // four sections instead of rebuilding them.
            pageCache.putBigObject("assignPermOriInfoMap", SerializationUtils.toJsonString(assignPermOriInfoMap));
        }
        return assignPermOriInfoMap;
    }

    /**
     * 获得当前数据快照map
     */
    public Map<String, Map<String, String>> getAssignPermCurInfoMap(){
        Map<String, Map<String, String>> assignPermCurInfoMap;
        // {<标识,<id-名称>>}
        String assignPermCurInfoMapStr = pageCache.getBigObject("assignPermCurInfoMap");
        // Same logic as the original snapshot but under its own key, so the two snapshots stay
        // apart and can hold different entries for the same tree section.
        if(StringUtils.isNotEmpty(assignPermCurInfoMapStr)){
            assignPermCurInfoMap = (Map<String, Map<String,String>>) SerializationUtils.fromJsonString(assignPermCurInfoMapStr, Map.class);
        }else {
            assignPermCurInfoMap = new HashMap<>(16);
            assignPermCurInfoMap.put("tree_funcperm", new HashMap<>(16));
            assignPermCurInfoMap.put("tree_fieldperm", new HashMap<>(16));
            assignPermCurInfoMap.put("tree_dataperm", new HashMap<>(16));
            assignPermCurInfoMap.put("tree_datarule", new HashMap<>(16));
            pageCache.putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
        }
        return assignPermCurInfoMap;
    }


    /**
     * 获取维度信息map
     */
    public Map<String, String> getDimInfoMap(){
        Map<String, String> dimInfoMap;
        // From here on every getter uses the plain get/put pair, not the big-object pair used for
        // the snapshots.
        String dimInfoMapStr = (String) pageCache.get("dimInfoMap");
        // isNotEmpty is false for both an absent key and an empty string, so either one falls
        // through to creating a fresh empty map.
        if(StringUtils.isNotEmpty(dimInfoMapStr)){
            dimInfoMap = (Map<String, String>) SerializationUtils.fromJsonString(dimInfoMapStr, Map.class);
        }else {
            dimInfoMap = new HashMap<>(16);
            // After this write the key holds the JSON of an empty map, a non-empty string, so
            // later calls parse it and still get an empty result.
            pageCache.put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));
        }
        return dimInfoMap;
    }

    /**
     * 获取被变化的维度id集合
     */
    public Set<String> getDimDataChangeSet(){
        Set<String> dimDataChangeSet;
        String dimDataChangeSetStr = (String) pageCache.get("dimDataChangeSet");
        // Parsing of a stored value goes through Set.class, and the cast to Set<String> is
        // unchecked like the map casts above.
        if(StringUtils.isNotEmpty(dimDataChangeSetStr)){
            dimDataChangeSet = (Set<String>) SerializationUtils.fromJsonString(dimDataChangeSetStr, Set.class);
        }else {
            dimDataChangeSet = new HashSet<>(16);
            // Each change set has a matching remove set under a separate key. Nothing here keeps
            // one dimension ID out of both, so that rule rests with the callers that write them
            // back.
            pageCache.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
        }
        return dimDataChangeSet;
    }

    /**
     * 获取被新增的维度id集合
     */
    public Set<String> getAddDimSet(){
        Set<String> addDimSet;
        String addDimSetStr = (String) pageCache.get("addDimSet");
        if(StringUtils.isNotEmpty(addDimSetStr)){
            addDimSet = (Set<String>) SerializationUtils.fromJsonString(addDimSetStr, Set.class);
        }else {
            addDimSet = new HashSet<>(16);
            pageCache.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
        }
        return addDimSet;
    }

    /**
     * 获取退出没有勾选维度数据的维度集合
     */
    public Map<String, String> getEmptyDimMap(){
        Map<String, String> emptyDimMap;
        // Kept as a string-to-string map, while the related removeDimSet is a plain set of IDs. A
        // caller moving an entry between them must convert the shape.
        String emptyDimMapStr = (String) pageCache.get("emptyDimMap");
        if(StringUtils.isNotEmpty(emptyDimMapStr)){
            emptyDimMap = (Map<String, String>) SerializationUtils.fromJsonString(emptyDimMapStr, Map.class);
        }else {
            emptyDimMap = new HashMap<>(16);
            pageCache.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
        }
        return emptyDimMap;
    }

    /**
     * 获取退出有勾选维度数据的维度集合
     */
    public Set<String> getRemoveDimSet(){
        Set<String> removeDimSet;
        String removeDimSetStr = (String) pageCache.get("removeDimSet");
        if(StringUtils.isNotEmpty(removeDimSetStr)){
            removeDimSet = (Set<String>) SerializationUtils.fromJsonString(removeDimSetStr, Set.class);
        }else {
            removeDimSet = new HashSet<>(16);
            pageCache.put("removeDimSet", SerializationUtils.toJsonString(removeDimSet));
        }
        return removeDimSet;
    }

    /**
     * 获取字段权限改变的维度集合
     */
    public Set<String> getChangeFieldPermDimSet(){
        Set<String> changeFieldPermDimSet;
        // Field-permission change and remove sets are separate keys. Updating both means two
        // separate write-backs, each with the whole set.
        String changeFieldPermDimSetStr = (String) pageCache.get("changeFieldPermDimSet");
        if(StringUtils.isNotEmpty(changeFieldPermDimSetStr)){
            changeFieldPermDimSet = (Set<String>) SerializationUtils.fromJsonString(changeFieldPermDimSetStr, Set.class);
        }else {
            changeFieldPermDimSet = new HashSet<>(16);
            pageCache.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
        }
        return changeFieldPermDimSet;
    }

    /**
     * 获取字段权限该删除的维度集合
     */
    public Set<String> getRemoveFieldPermDimSet(){
        Set<String> removeFieldPermDimSet;
        String removeFieldPermDimSetStr = (String) pageCache.get("removeFieldPermDimSet");
        if(StringUtils.isNotEmpty(removeFieldPermDimSetStr)){
            removeFieldPermDimSet = (Set<String>) SerializationUtils.fromJsonString(removeFieldPermDimSetStr, Set.class);
        }else {
            removeFieldPermDimSet = new HashSet<>(16);
            pageCache.put("removeFieldPermDimSet", SerializationUtils.toJsonString(removeFieldPermDimSet));
        }
        return removeFieldPermDimSet;
    }

    /**
     * 获取数据权限改变的维度集合
     */
    public Set<String> getChangeDataPermDimSet(){
        Set<String> changeDataPermDimSet;
        String changeDataPermDimSetStr = (String) pageCache.get("changeDataPermDimSet");
        if(StringUtils.isNotEmpty(changeDataPermDimSetStr)){
            changeDataPermDimSet = (Set<String>) SerializationUtils.fromJsonString(changeDataPermDimSetStr, Set.class);
        }else {
            changeDataPermDimSet = new HashSet<>(16);
            pageCache.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));
        }
        return changeDataPermDimSet;
    }

    /**
     * 获取数据权限该删除的维度集合
     */
    public Set<String> getRemoveDataPermDimSet(){
        Set<String> removeDataPermDimSet;
        String removeDataPermDimSetStr = (String) pageCache.get("removeDataPermDimSet");
        if(StringUtils.isNotEmpty(removeDataPermDimSetStr)){
            removeDataPermDimSet = (Set<String>) SerializationUtils.fromJsonString(removeDataPermDimSetStr, Set.class);
        }else {
            removeDataPermDimSet = new HashSet<>(16);
            pageCache.put("removeDataPermDimSet", SerializationUtils.toJsonString(removeDataPermDimSet));
        }
        return removeDataPermDimSet;
    }


    /**
     * 获取数据规则变更的数据维度id集合
     */
    public Set<String> getChangeDataRuleDimSet(){
        Set<String> changeDataRuleDimSet;
        // Data-rule sets follow the same read, or create-and-store, pattern as the data-permission
        // sets, under their own keys.
        String changeDataRuleDimSetStr = (String) pageCache.get("changeDataRuleDimSet");
        if(StringUtils.isNotEmpty(changeDataRuleDimSetStr)){
            changeDataRuleDimSet = (Set<String>) SerializationUtils.fromJsonString(changeDataRuleDimSetStr, Set.class);
        }else {
            changeDataRuleDimSet = new HashSet<>(16);
            pageCache.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
        }
        return changeDataRuleDimSet;
    }

    /**
     * 获取被修改范围的功能权限字段对应的维度集合
     */
    public Set<String> getChangeFpsDimSet(){
        Set<String> set;
        // The local names are generic, but the key changeFpsDimSet is fixed. Renaming the key
        // would leave entries written under the old name unreachable from this method.
        String setStr = (String) pageCache.get("changeFpsDimSet");
        if(StringUtils.isNotEmpty(setStr)){
            set = (Set<String>) SerializationUtils.fromJsonString(setStr, Set.class);
        }else {
            set = new HashSet<>(16);
            pageCache.put("changeFpsDimSet", SerializationUtils.toJsonString(set));
        }
        return set;
    }


    /**
     * 获取数据规则删除的维度id集合
     */
    public Set<String> getRemoveDataRuleDimSet(){
        Set<String> removeDataRuleDimSet;
        String removeDataRuleDimSetStr = (String) pageCache.get("removeDataRuleDimSet");
        if(StringUtils.isNotEmpty(removeDataRuleDimSetStr)){
            removeDataRuleDimSet = (Set<String>) SerializationUtils.fromJsonString(removeDataRuleDimSetStr, Set.class);
        }else {
            removeDataRuleDimSet = new HashSet<>(16);
            pageCache.put("removeDataRuleDimSet", SerializationUtils.toJsonString(removeDataRuleDimSet));
        }
        return removeDataRuleDimSet;
    }

    /**
     * 获取被删除的功能权限字段维度集合
     */
    public Set<String> getRemoveFpsDimSet(){
        Set<String> set;
        // Paired with changeFpsDimSet in the same way as the other change/remove sets. The key
        // here is removeFpsDimSet.
        String setStr = (String) pageCache.get("removeFpsDimSet");
        if(StringUtils.isNotEmpty(setStr)){
            set = (Set<String>) SerializationUtils.fromJsonString(setStr, Set.class);
        }else {
            set = new HashSet<>(16);
            pageCache.put("removeFpsDimSet", SerializationUtils.toJsonString(set));
        }
        return set;
    }

    /**
     * 获得数据权限设置错误集合
     */
    public Map<String,Map<String,String>> getDataPermSettingErrorMap(){
        Map<String,Map<String,String>> dataPermSettingErrorMap;
        // Nested two levels, an outer key mapping to an inner string map. The whole structure is
        // one JSON string, so updating a single inner entry still means rewriting the whole value.
        String dataPermSettingErrorMapStr = (String)pageCache.get("dataPermSettingErrorMap");
        if(StringUtils.isNotEmpty(dataPermSettingErrorMapStr)){
            dataPermSettingErrorMap = (Map<String,Map<String,String>>) SerializationUtils.fromJsonString(dataPermSettingErrorMapStr,Map.class);
        }else {
            dataPermSettingErrorMap = new HashMap<>(16);
            pageCache.put("dataPermSettingErrorMap",SerializationUtils.toJsonString(dataPermSettingErrorMap));
        }
        return dataPermSettingErrorMap;
    }

    /**
     * 获取数据规则修改不完整数据记录
     */
    public Map<String,Map<String,Map<String,String>>> getDataRuleSettingErrorMap(){
        // Nested three levels deep, and still stored as one JSON string in the plain store, so its
        // size grows with every recorded entry.
        Map<String,Map<String,Map<String,String>>> dataRuleSettingErrorMap;
        String dataRuleSettingErrorMapStr = (String)pageCache.get("dataRuleSettingErrorMap");
        if(StringUtils.isNotEmpty(dataRuleSettingErrorMapStr)){
            dataRuleSettingErrorMap = (Map<String,Map<String,Map<String,String>>>)SerializationUtils.fromJsonString(dataRuleSettingErrorMapStr,Map.class);
        }else{
            dataRuleSettingErrorMap = new HashMap<>(16);
            pageCache.put("dataRuleSettingErrorMap",SerializationUtils.toJsonString(dataRuleSettingErrorMap));
        }
        return dataRuleSettingErrorMap;
    }


    /**
     * 获取功能权限字段不完整数据记录
     */
    public Map<String,Map<String,Map<String,String>>> getFPSettingErrorMap(){
        Map<String,Map<String,Map<String,String>>> map;
        // The key starts with lowercase fp, unlike the method name, and write-backs must use this
        // exact literal.
        String settingErrorMapStr = (String)pageCache.get("fpSettingErrorMap");
        if(StringUtils.isNotEmpty(settingErrorMapStr)){
            map = (Map<String,Map<String,Map<String,String>>>)SerializationUtils.fromJsonString(settingErrorMapStr,Map.class);
        }else{
            map = new HashMap<>(16);
            pageCache.put("fpSettingErrorMap",SerializationUtils.toJsonString(map));
        }
        return map;
    }


    /**
     * Reads a caller-named entry from the big-object store. Unlike the other getters, it stores
     * nothing when the entry is missing. Repeated misses each return a new empty LinkedHashMap,
     * and the key stays absent until the caller writes it.
     */
    public Map<String,List<String>> getFpsFromCache(String pgCacheKey){
        Map<String,List<String>> resultMap = null;
        String jsonStr = pageCache.getBigObject(pgCacheKey);
        // isEmpty is true for both null and an empty string, so either one gives the empty map.
        if(StringUtils.isEmpty(jsonStr)){
            resultMap = new LinkedHashMap<>(8);
        } else {
            resultMap = (Map<String,List<String>>) SerializationUtils.fromJsonString(jsonStr,Map.class);
        }
        return resultMap;
    }

}
