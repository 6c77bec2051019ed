package kd.bos.permission.formplugin.plugin.user;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.util.StringUtils;

public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener,
        TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener,
        BeforeQuickAddNewListener, SearchEnterListener {
    private FuncPermTreeUtil funcPermTreeUtil;
    private AssignPermCacheUtil assignPermCacheUtil;

    /**
     * When false, the tree_dataperm entries are left unchanged by
     * deleteRelateFieldPermAndDataPerm.
     */
    private boolean hasEnableOldDataRule;

    /**
     * Removes the checked nodes from the function permissions of the dimension row last clicked.
     * It then prunes the related field and data permissions, and rebuilds the right tree from what
     * remains.
     */
    private void removeNodeData(List<String> checkedNodeIds) {
        Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
        Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();

        String sourceKey = this.getPageCache().get("lastEntryRowClick");
        // The dimension is marked as changed before any removal, even if nothing ends up removed.
        dimDataChangeSet.add(sourceKey);
        this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));

        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();

        Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");
        List<String> curPermDetail = SerializationUtils.fromJsonStringToList(curPermMap.get(sourceKey), String.class);
        // 搜索模式下，选中的权限项
        List<String> searChPermDetail = new ArrayList<>(10);

        boolean isSearchMode = false;
        // A non-empty cached list means the tree is showing search results, and it holds the
        // permission items those results cover.
        String searchModeStr = this.getPageCache().getBigObject("userFuncPermTreeSearchMode");
        if (StringUtils.isNotEmpty(searchModeStr)) {
            isSearchMode = true;
        }

        // Checking node "-1" removes every permission item, or only the searched ones when in
        // search mode.
        if (checkedNodeIds.contains("-1")) {
            if (isSearchMode) {
                searChPermDetail = SerializationUtils.fromJsonStringToList(searchModeStr, String.class);
                curPermDetail.removeAll(searChPermDetail);
            } else {
                // 移除所有权限项
                curPermDetail.clear();
            }
        }else{
            Map<String, String> allEntityInfoMap = this.funcPermTreeUtil.getAllEntityInfoMap();
            Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);
            // 在搜索模式下，删除权限项
            if (isSearchMode) {
                searChPermDetail = SerializationUtils.fromJsonStringToList(searchModeStr, String.class);
                // In search mode, the node lookup is built from the search results rather than
                // from the full tree cached for the dimension.
                funcPermTreeUtil.processData(false, dataResource, searChPermDetail);
            } else {
                dataResource  = (Map) SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
            }
            Set<String> selectedPermNode = funcPermTreeUtil.getRealSelectedNode(false, dataResource, checkedNodeIds, allEntityInfoMap);
            Iterator<String> curPermDetailIterator = curPermDetail.iterator();
            // 循环原有 权限项，去除所有被选中的
            while (curPermDetailIterator.hasNext()){
                String next = curPermDetailIterator.next();
                String permDetailInfoKey = next;
                if (selectedPermNode.contains(permDetailInfoKey)) {
                    curPermDetailIterator.remove();
                }
            }
            // 重新排序
            curPermDetail = curPermDetail.stream().sorted().collect(Collectors.toList());
        }

        curPermMap.put(sourceKey, SerializationUtils.toJsonString(curPermDetail));
        // Search mode ends after one removal, so the next removal works on the full tree.
        this.getPageCache().removeBigObject("userFuncPermTreeSearchMode");


        // 将权限为空的维度记下
        if(curPermDetail.size() == 0){
            String[] selectedDimInfo = getSelectedDimInfo();
            emptyDimMap.put(sourceKey,selectedDimInfo[1]+","+selectedDimInfo[0]);
            this.getPageCache().put("emptyDimMap",SerializationUtils.toJsonString(emptyDimMap));
        }

        this.getModel().setValue("datachangeflag", true);
        // 将被删除权限的关联的字段权限  数据权限也移除
        deleteRelateFieldPermAndDataPerm(assignPermCurInfoMap, sourceKey, curPermDetail);
        this.getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));

        this.buildFuncPermRightTree(sourceKey, curPermDetail);
    }

    /**
     * Drops the field permissions, data permissions and data rules of this dimension whose entity
     * no longer appears in curPermDetail. It flags the dimension in each change set that was
     * affected and writes only those changed sets to the page cache.
     */
    private void deleteRelateFieldPermAndDataPerm(Map<String, Map<String, String>> assignPermCurInfoMap, String sourceKey, List<String> curPermDetail) {
        Set<String> existEntry = new HashSet<>(curPermDetail.size());
        for (String perm : curPermDetail) {
            // Each permission string holds at least seven fields separated by four spaces. Field 5
            // is the app id and field 6 the entity number, which together form the entity node
            // key: fields "app1" and "bd_x" give "entity#bd_x@app1". A shorter string throws
            // ArrayIndexOutOfBoundsException.
            String[] arr = perm.split("    ");
            String appId = arr[5];
            String entityNum = arr[6];
            String entityNode = "entity#" + entityNum + '@' + appId;
            existEntry.add(entityNode);
        }

        Map<String, String> newCacheData = new HashMap<>(16);
        // sourceKey has the form "dimType|dimId", and dimId must parse as a Long for the loads
        // below.
        String[] dimInfoArr = sourceKey.split("\\|");
        String dimType = dimInfoArr[0];
        String dimId = dimInfoArr[1];

        Map<String, String> curFieldPermMap = assignPermCurInfoMap.get("tree_fieldperm");
        Map<String, Map<String, String>> dimCurFieldPerm;
        String dimFieldPermStr = curFieldPermMap.get(sourceKey);
        if (StringUtils.isEmpty(dimFieldPermStr)) {
            loadFieldPerm(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
            // After loading, the entry is read again from curFieldPermMap because dimFieldPermStr
            // was empty.
            dimCurFieldPerm = (Map) SerializationUtils.fromJsonString(curFieldPermMap.get(sourceKey), Map.class);
        } else {
            dimCurFieldPerm = (Map) SerializationUtils.fromJsonString(dimFieldPermStr, Map.class);
        }
        if (!CollectionUtils.isEmpty(dimCurFieldPerm)) {
            boolean permChange = false;
            // This iterates over a copy of the keys so that entries can be removed from the map
            // during the loop without a ConcurrentModificationException.
            Set<String> dimCurEntry = Sets.newHashSet(dimCurFieldPerm.keySet());
            for (String entityNode : dimCurEntry) {
                if (!existEntry.contains(entityNode)) {
                    dimCurFieldPerm.remove(entityNode);
                    permChange = true;
                }
            }
            if (permChange) {
                Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
                changeFieldPermDimSet.add(sourceKey);
                newCacheData.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
                Set<String> changeFpsDimSet = assignPermCacheUtil.getChangeFpsDimSet();
                changeFpsDimSet.add(sourceKey);
                newCacheData.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
            }
            curFieldPermMap.put(sourceKey, SerializationUtils.toJsonString(dimCurFieldPerm));
        }

        // Data permissions are pruned only when the old data rule is enabled. Field permissions
        // and data rules are always pruned.
        if (hasEnableOldDataRule) {
            Map<String, String> curDataPermMap = assignPermCurInfoMap.get("tree_dataperm");
            Map<String, String> dimCurDataPerm;
            String dimDataPermStr = curDataPermMap.get(sourceKey);
            if (StringUtils.isEmpty(dimDataPermStr)) {
                loadDataPerm(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
                dimCurDataPerm = (Map) SerializationUtils.fromJsonString(curDataPermMap.get(sourceKey), Map.class);
            } else {
                dimCurDataPerm = (Map) SerializationUtils.fromJsonString(dimDataPermStr, Map.class);
            }
            if (!CollectionUtils.isEmpty(dimCurDataPerm)) {
                Set<String> removeEntityNode = new HashSet<>(16);
                boolean permChange = false;
                Set<String> dimCurEntry = Sets.newHashSet(dimCurDataPerm.keySet());
                for (String entityNode : dimCurEntry) {
                    if (!existEntry.contains(entityNode)) {
                        dimCurDataPerm.remove(entityNode);
                        removeEntityNode.add(entityNode);
                        permChange = true;
                    }
                }
                if (permChange) {
                    Set<String> changeDataPermDimSet = assignPermCacheUtil.getChangeDataPermDimSet();
                    changeDataPermDimSet.add(sourceKey);
                    newCacheData.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));
                }
                curDataPermMap.put(sourceKey, SerializationUtils.toJsonString(dimCurDataPerm));
                // 移除已删除实体的数据权限设置错误
                Map<String, Map<String, String>> dataPermSettingErrorMap = assignPermCacheUtil.getDataPermSettingErrorMap();
                Map<String, String> entityDataPermSettingError = dataPermSettingErrorMap.get(sourceKey);
                // Errors are cleared only for entities removed in this call. The dimension's error
                // entry is dropped once it has no entities left.
                if (permChange && !CollectionUtils.isEmpty(entityDataPermSettingError)) {
                    for (String entityNode : removeEntityNode) {
                        entityDataPermSettingError.remove(entityNode);
                    }
                    if (CollectionUtils.isEmpty(entityDataPermSettingError)) {
                        dataPermSettingErrorMap.remove(sourceKey);
                    }
                    newCacheData.put("dataPermSettingErrorMap", SerializationUtils.toJsonString(dataPermSettingErrorMap));
                }

            }
        }

        Map<String, String> curDataRuleMap = assignPermCurInfoMap.get("tree_datarule");
        Map<String, Map<String, String>> dimCurDataRule;
        String dimDataRuleStr = curDataRuleMap.get(sourceKey);
        if (StringUtils.isEmpty(dimDataRuleStr)) {
            loadDataRule(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
            dimCurDataRule = (Map) SerializationUtils.fromJsonString(curDataRuleMap.get(sourceKey), Map.class);
        } else {
            dimCurDataRule = (Map) SerializationUtils.fromJsonString(dimDataRuleStr, Map.class);
        }
        if (!CollectionUtils.isEmpty(dimCurDataRule)) {
            Set<String> removeEntityNode = new HashSet<>(16);
            boolean permChange = false;
            Set<String> dimCurEntry = Sets.newHashSet(dimCurDataRule.keySet());
            for (String entityNode : dimCurEntry) {
                if (!existEntry.contains(entityNode)) {
                    dimCurDataRule.remove(entityNode);
                    removeEntityNode.add(entityNode);
                    permChange = true;
                }
            }
            if (permChange) {
                Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
                changeDataRuleDimSet.add(sourceKey);
                newCacheData.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
            }
            curDataRuleMap.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
            // 移除已删除实体的数据规则设置错误
            Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();
            Map<String, Map<String, String>> entityDataRuleSettingError = dataRuleSettingErrorMap.get(sourceKey);
            if (permChange && !CollectionUtils.isEmpty(entityDataRuleSettingError)) {
                for (String entityNode : removeEntityNode) {
                    Map<String, String> dataRuleError = entityDataRuleSettingError.get("pgcache_datarule");
                    if (!CollectionUtils.isEmpty(dataRuleError)) {
                        Set<String> keySet = dataRuleError.keySet();
                        if (!CollectionUtils.isEmpty(keySet)) {
                            // This copies the keys before removing from dataRuleError.
                            for (String key : new ArrayList<>(keySet)) {
                                if (StringUtils.isEmpty(key)) {
                                    continue;
                                }
                                // With a limit of 2, only the first "|" separates the entity node:
                                // "entity#bd_x@app1|r1|f" gives ["entity#bd_x@app1", "r1|f"]. Keys
                                // without a "|" are never removed.
                                String[] split = key.split("\\|", 2);
                                if (null != split && Objects.equals(2, split.length) && Objects.equals(entityNode, split[0])) {
                                    dataRuleError.remove(key);
                                }
                            }
                        }
                    }
                    Map<String, String> bddataRuleError = entityDataRuleSettingError.get("pgcache_bddatarule");
                    if (!CollectionUtils.isEmpty(bddataRuleError)) {
                        Set<String> keySet = bddataRuleError.keySet();
                        if (!CollectionUtils.isEmpty(keySet)) {
                            for (String key : new ArrayList<>(keySet)) {
                                if (StringUtils.isEmpty(key)) {
                                    continue;
                                }
                                String[] split = key.split("\\|", 2);
                                if (null != split && Objects.equals(2, split.length) && Objects.equals(entityNode, split[0])) {
                                    bddataRuleError.remove(key);
                                }
                            }
                        }
                    }
                }
                if (CollectionUtils.isEmpty(entityDataRuleSettingError)) {
                    dataRuleSettingErrorMap.remove(sourceKey);
                }
                newCacheData.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));

            }
        }

        // All collected cache entries are written in a single call. Keys whose sets did not change
        // are left untouched.
        this.getPageCache().put(newCacheData);
    }



}
