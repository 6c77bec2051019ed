package kd.bos.permission.formplugin.plugin.user;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import joptsimple.internal.Strings;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.util.StringUtils;

/**
 * Form plugin that edits a user's directly assigned permissions across dimensions. Unsaved edits
 * are kept in the page cache per dimension key until they are saved.
 */
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {

    private FuncPermTreeUtil funcPermTreeUtil;
    private AssignPermCacheUtil assignPermCacheUtil;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // When a change is rejected, the handler writes the old value back and sets this flag just
        // before doing so. That write re-fires this method, and the flag makes the re-entry return
        // once and then clears itself, so the revert is not recorded as a user edit.
        if (getPageCache().get("skip") != null) {
            getPageCache().remove("skip");
            return;
        }
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        // The key of the entry row last clicked has the form "dimension type|dimension id". Every
        // branch below stores its edits under this key, and several branches split it on "|".
        String sourceKey = this.getPageCache().get("lastEntryRowClick");

        if ("includesuborg".equals(propName)) {
            boolean setCancel = checkAdminChargeOrg(ResManager.loadKDString("设置包含下级", "UserDirectAssignPermMultiPlugin_29", "bos-permission-formplugin"));
            if (setCancel) {
                getPageCache().put("skip", "true");
                getModel().setValue("includesuborg", oldValue, rowIndex);
                return;
            }

            Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
            boolean includeSub = (boolean) newValue;
            //维度授权信息的缓存
            Map<String, Map<String, String>> dimAssignInfo = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
            //来源的格式=维度类型|维度ID
            String[] dimInfo = sourceKey.split("\\|");
            Map<String, String> curDimTypeAssignInfo = dimAssignInfo.get(dimInfo[0]);
            String dimId = dimInfo[1];
            //某个维度的授权信息，逗号分隔，第二项为包含下级，第三项为包含下级是否有变更
            String[] permInfoArr = curDimTypeAssignInfo.get(dimId).split(",");
            if (includeSub) {
                permInfoArr[1] = "1";
            } else {
                permInfoArr[1] = "0";
            }
            // The third item flips on every toggle instead of being set to "1". Toggling twice
            // restores it, so "x,0,0" becomes "x,1,1" after checking and "x,0,0" again after
            // unchecking, which marks the setting as unchanged.
            String includeSubChange = permInfoArr[2];
            if ("0".equals(includeSubChange)) {
                permInfoArr[2] = "1";
            } else {
                permInfoArr[2] = "0";
            }
            curDimTypeAssignInfo.put(dimId, String.join(",", permInfoArr));
            getPageCache().put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(dimAssignInfo));
            // The dimension stays in the change set even when a second toggle restores the
            // original value.
            dimDataChangeSet.add(sourceKey);
            getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));

            getModel().setValue("datachangeflag", true);
        } else if ("fieldperm_not_allow_query".equals(propName)) {
            EntryGrid eg = this.getControl("fieldperm_entry");
            int[] selectRows = eg.getSelectRows();

            boolean setCancel = checkAdminChargeOrg(ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30", "bos-permission-formplugin"));
            if (setCancel) {
                getPageCache().put("skip", "true");
                // This branch reads its row from the grid selection instead of the change set's
                // row index.
                getModel().setValue("fieldperm_not_allow_query", oldValue, selectRows[0]);
                return;
            }

            Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
            Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
            Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();

            Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
            Map<String, Map<String, Map<String, String>>> dimCurFieldPerm = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curFieldPerm.get(sourceKey), Map.class);

            String nodeId = getPageCache().get("lastClickFieldPermNode");

            // Both levels are created on demand, so a node or field-perm type seen for the first
            // time gets an empty map. LinkedHashMap keeps fields in insertion order.
            Map<String, Map<String, String>> nodeFieldPerm = dimCurFieldPerm.computeIfAbsent(nodeId, k -> new LinkedHashMap<>(16));
            Map<String, String> fpTypeFieldPerm = nodeFieldPerm.computeIfAbsent("pgcache_fieldpermdetail", k -> new LinkedHashMap<>(16));

            String fieldName = (String) getModel().getValue("fieldperm_fieldnum", selectRows[0]);
            boolean notAllowQuery = (Boolean) newValue;
            // Not allowing query is stored as control mode "10", and allowing it as "20". New
            // entries take the form "fieldName|controlMode|fieldpermid".
            String controlMode = notAllowQuery ? "10" : "20";
            String old = fpTypeFieldPerm.get(fieldName);
            if (StringUtils.isEmpty(old)) {
                String fieldpermid = getFieldpermid(fpTypeFieldPerm);
                fpTypeFieldPerm.put(fieldName, fieldName + "|" + controlMode + "|" + fieldpermid);
            } else {
                // The limit of 3 keeps any "|" after the second one inside the last part. An entry
                // that does not split into exactly three parts is left as it is, and no change
                // flags are set for it.
                String[] split = old.split("\\|", 3);
                if (null == split || !Objects.equals(3, split.length)) {
                    return;
                }
                split[1] = controlMode;
                fpTypeFieldPerm.put(fieldName, Strings.join(split, "|"));
            }
            // Every change to the query flag also sets the row's not-allow-edit flag to true,
            // whichever way the query flag went.
            getModel().setValue("fieldperm_not_allow_edit", true, selectRows[0]);

            changeFieldPermDimSet.add(sourceKey);
            getPageCache().put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
            dimDataChangeSet.add(sourceKey);
            getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
            curFieldPerm.put(sourceKey, SerializationUtils.toJsonString(dimCurFieldPerm));
            // The whole current-info map is written back under one big-object key. The change sets
            // are small and use plain put.
            getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
            getModel().setValue("datachangeflag", true);

        } else if ("fps".equals(propName)) {
            propertyChangeFP(newValue, oldValue, sourceKey, "pgcache_fps", "fps", rowIndex);
        } else if ("fps_sensitive".equals(propName)) {
            propertyChangeFP(newValue, oldValue, sourceKey, "pgcache_fpssensitive", "fps_sensitive", rowIndex);
        } else if ("permitem".equals(propName)) {
            DynamicObject newPermItem = (DynamicObject) newValue;
            DynamicObject oldPermItem = (DynamicObject) oldValue;
            EntryGrid eg = this.getControl("datarule_entry");
            int[] selectRows = eg.getSelectRows();

            boolean setCancel = checkAdminChargeOrg(ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30", "bos-permission-formplugin"));
            if (setCancel) {
                getPageCache().put("skip", "true");
                getModel().setValue("permitem", oldValue, selectRows[0]);
                return;
            }

            if (newPermItem != null) {
                String nodeId = (String) getPageCache().get("lastClickDataRuleNode");
                // The entity number is taken from the second part of the clicked node id.
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String entityNum = nodeInfoArr[1];

                Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
                Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
                Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
                Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();

                Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
                String dimSetting = curDataRule.get(sourceKey);

                Map<String, Map<String, Map<String, String>>> dimCurDataRule;
                if (StringUtils.isNotEmpty(dimSetting)) {
                    dimCurDataRule = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(dimSetting, Map.class);
                } else {
                    dimCurDataRule = new HashMap<>(16);
                }
                Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(nodeId, k -> new HashMap<>(16));
                Map<String, String> dataRuleDetail = nodeDataRule.computeIfAbsent("pgcache_datarule", k -> new HashMap<>(16));

                boolean changeData = false;
                String newPermItemId = newPermItem.getString("id");
                String oldPermItemId = null;

                //先删掉原来的那个
                if (oldPermItem != null) {
                    oldPermItemId = oldPermItem.getString("id");
                    // The old perm item's entry is removed first, so one row never leaves two
                    // items in the cache.
                    dataRuleDetail.remove(oldPermItemId);
                    changeData = true;
                }

                DynamicObject dataRule = (DynamicObject) getModel().getValue("datarule", rowIndex);
                if (dataRule != null) {
                    //更新缓存
                    Long dataRuleId = dataRule.getLong("id");
                    dataRuleDetail.put(newPermItemId, String.valueOf(dataRuleId));
                    changeData = true;
                } else {
                    // When no data rule is chosen yet, the perm item is stored with a four-space
                    // placeholder. The pair is then recorded in the error map under
                    // "nodeId|permItemId", the same key the data rule branch removes once a rule
                    // is set.
                    dataRuleDetail.put(newPermItemId, "    ");
                    String[] selectedDimInfo = getSelectedDimInfo();
                    Map<String, Map<String, String>> oldSourceMap = dataRuleSettingErrorMap.get(sourceKey);
                    // The error entry of the replaced perm item is dropped, so only the current
                    // item can be reported as lacking a rule.
                    if (!CollectionUtils.isEmpty(oldSourceMap) && oldPermItemId != null) {
                        Map<String, String> oldDataMap = oldSourceMap.get("pgcache_datarule");
                        if (!CollectionUtils.isEmpty(oldDataMap)) {
                            oldDataMap.remove(nodeId + "|" + oldPermItemId);
                        }
                    }
                    // The error info takes the form
                    // "selectedDimInfo[1]|selectedDimInfo[0]|entityNum|permItemId".
                    String info = selectedDimInfo[1] + "|" + selectedDimInfo[0] + "|" + entityNum + "|" + newPermItemId;
                    dataRuleSettingErrorMap.computeIfAbsent(sourceKey, k -> new HashMap<>(16))
                            .computeIfAbsent("pgcache_datarule", l -> new HashMap<>(16))
                            .put(nodeId + "|" + newPermItemId, info);
                    getPageCache().put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
                }

                // A first perm item chosen with no data rule leaves changeData false. Its
                // placeholder is still written to the cache below, but the dimension is not marked
                // as changed.
                if (changeData) {
                    changeDataRuleDimSet.add(sourceKey);
                    getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
                    dimDataChangeSet.add(sourceKey);
                    getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
                    getModel().setValue("datachangeflag", true);
                }

                // The dimension's rules are written back even when changeData is false, so the
                // placeholder is kept.
                curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
                getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));

                //更新视图
                getView().setEnable(Boolean.TRUE, selectRows[0], "datarule");
            } else if (oldPermItem != null) {
                String oldPermItemId = oldPermItem.getString("id");
                getModel().setValue("permitem", oldPermItemId, rowIndex);
            }
        } else if ("datarule".equals(propName)) {
            DynamicObject newDataRule = (DynamicObject) newValue;
            DynamicObject oldDataRule = (DynamicObject) oldValue;

            boolean setCancel = checkAdminChargeOrg(ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30", "bos-permission-formplugin"));
            if (setCancel) {
                getPageCache().put("skip", "true");
                getModel().setValue("datarule", oldValue, rowIndex);
                return;
            }

            DynamicObject permItem = (DynamicObject) getModel().getValue("permitem", rowIndex);
            // A data rule is recorded only against a row that has a perm item. Clearing the rule
            // on such a row restores the previous rule.
            if (newDataRule != null && permItem != null) {
                String nodeId = (String) getPageCache().get("lastClickDataRuleNode");

                Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
                Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
                Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
                Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();

                Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
                String dimSetting = curDataRule.get(sourceKey);

                Map<String, Map<String, Map<String, String>>> dimCurDataRule;
                if (StringUtils.isNotEmpty(dimSetting)) {
                    dimCurDataRule = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(dimSetting, Map.class);
                } else {
                    dimCurDataRule = new HashMap<>(16);
                }
                Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(nodeId, k -> new HashMap<>(16));
                Map<String, String> dataRuleDetail = nodeDataRule.computeIfAbsent("pgcache_datarule", k -> new HashMap<>(16));

                Long dataRuleId = newDataRule.getLong("id");
                String permItemId = permItem.getString("id");
                //把原来的干掉
                dataRuleDetail.put(permItemId, String.valueOf(dataRuleId));
                //顺便把数据规则的错误缓存干掉
                Map<String, Map<String, String>> curDimDataRuleError = dataRuleSettingErrorMap.get(sourceKey);
                if (!CollectionUtils.isEmpty(curDimDataRuleError)) {
                    Map<String, String> curNodeError = curDimDataRuleError.get("pgcache_datarule");
                    if (!CollectionUtils.isEmpty(curNodeError)) {
                        // The key matches the "nodeId|permItemId" format used when the placeholder
                        // error was recorded.
                        curNodeError.remove(nodeId + "|" + permItemId);
                        getPageCache().put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
                    }
                }
                //改变的集合信息
                changeDataRuleDimSet.add(sourceKey);
                getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
                dimDataChangeSet.add(sourceKey);
                getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));

                curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
                getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));

                getModel().setValue("datachangeflag", true);
            } else if (permItem != null && oldDataRule != null) {
                Long dataRuleId = oldDataRule.getLong("id");
                getModel().setValue("datarule", dataRuleId, rowIndex);
            }
        } else if ("bddatarule".equals(propName)) {
            DynamicObject newBdDataRule = (DynamicObject) newValue;
            DynamicObject oldBdDataRule = (DynamicObject) oldValue;

            boolean setCancel = checkAdminChargeOrg(ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30", "bos-permission-formplugin"));
            if (setCancel) {
                getPageCache().put("skip", "true");
                getModel().setValue("bddatarule", oldValue, rowIndex);
                return;
            }

            if (newBdDataRule != null) {
                String nodeId = (String) getPageCache().get("lastClickDataRuleNode");

                Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
                Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
                Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
                Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();

                Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
                String dimSetting = curDataRule.get(sourceKey);

                Map<String, Map<String, Map<String, String>>> dimCurDataRule;
                if (StringUtils.isNotEmpty(dimSetting)) {
                    dimCurDataRule = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(dimSetting, Map.class);
                } else {
                    dimCurDataRule = new HashMap<>(16);
                }
                Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(nodeId, k -> new HashMap<>(16));
                Map<String, String> bdDataRuleDetail = nodeDataRule.computeIfAbsent("pgcache_bddatarule", k -> new HashMap<>(16));

                Long bdDataRuleId = newBdDataRule.getLong("id");
                String propKey = (String) getModel().getValue("bdpropkey", rowIndex);
                String entityNum = ((DynamicObject) getModel().getValue("bdentity", rowIndex)).getString("number");
                // Nothing is stored when the row has no property key or the rule id is 0. Stored
                // entries take the form "propKey|entityNum|ruleId".
                if (propKey != null && bdDataRuleId != 0) {
                    bdDataRuleDetail.put(propKey, propKey + "|" + entityNum + "|" + bdDataRuleId);
                    Map<String, Map<String, String>> curDimDataRuleError = dataRuleSettingErrorMap.get(sourceKey);
                    if (!CollectionUtils.isEmpty(curDimDataRuleError)) {
                        Map<String, String> curNodeError = curDimDataRuleError.get("pgcache_bddatarule");
                        if (!CollectionUtils.isEmpty(curNodeError)) {
                            curNodeError.remove(nodeId + "|" + propKey);
                            getPageCache().put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
                        }
                    }

                    //改变的集合信息
                    changeDataRuleDimSet.add(sourceKey);
                    getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
                    dimDataChangeSet.add(sourceKey);
                    getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));

                    curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
                    getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
                    getModel().setValue("datachangeflag", true);
                }
            } else if (oldBdDataRule != null) {
                String oldBdDataRuleId = oldBdDataRule.getString("id");
                getModel().setValue("bddatarule", oldBdDataRuleId, rowIndex);
            }
        } else if ("shownum".equals(propName)) {
            if (StringUtils.isEmpty(sourceKey)) {
                return;
            }
            // 重新构建功能权限树，并重建当前维度的功能权限右侧树
            String dimType = (String) getModel().getValue("dimtype");
            boolean showNum = (boolean) getModel().getValue("shownum");
            Map<String, Map<String, List<String>>> dataResource = (Map<String, Map<String, List<String>>>)
                    SerializationUtils.fromJsonString(getPageCache().getBigObject(dimType), Map.class);
            TreeView tv = this.getControl("tree_allfunctionperm");
            tv.deleteAllNodes();

            TreeNode rootNode = ConstantsHelper.getTreeRootNode(true, ConstantsHelper.getFuncPerm());
            rootNode.setIsOpened(true);
            tv.addNode(rootNode);

            // The whole function permission tree is rebuilt with numbers shown or hidden. It is
            // cached so later lookups use the same nodes.
            funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);

            getPageCache().putBigObject("tree_allfunctionperm", SerializationUtils.toJsonString(rootNode));

            // In batch assignment the function perms are held under the fixed key "batchAssign"
            // instead of a dimension key.
            String batchAssignFlag = getPageCache().get("batchAssignFlag");
            Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
            Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
            if (StringUtils.isNotEmpty(batchAssignFlag)) {
                String beanStr = curFuncPerm.get("batchAssign");
                List<String> infos = null;
                if (StringUtils.isNotEmpty(beanStr)) {
                    infos = SerializationUtils.fromJsonStringToList(beanStr, String.class);
                }
                buildFuncPermRightTree("batchAssign", infos);
            } else {
                // The right-hand tree of the current dimension is rebuilt from its id. The id
                // after "|" must parse as a long.
                String[] arr = sourceKey.split("\\|");
                initFuncPermRightTree(null, assignPermCurInfoMap, arr[0], Long.valueOf(arr[1]));
            }

        } else if ("fieldpermsetup".equals(propName)) {

            //批量分配，不能查看右侧的配置信息，因此任何动作，都需要屏蔽掉
            String flagBatchAssign = getPageCache().get("batchAssignFlag");
            if (StringUtils.isNotEmpty(flagBatchAssign)) {
                return;
            }

            // The last clicked field-perm node is forgotten before the tab check. Toggling from
            // another tab still invalidates it.
            getPageCache().remove("lastClickFieldPermNode");
            String lastClickPermTab = getPageCache().get("lastClickPermTab");
            if (!"tab_perm_fieldperm".equals(lastClickPermTab)) {
                return;
            }

            if (StringUtils.isEmpty(sourceKey)) {
                return;
            }

            boolean showSetup = (boolean) newValue;
            // When turned on, the tree shows only entities that already have field-perm settings
            // for this dimension. Entities outside the dimension's function permissions are never
            // shown.
            if (showSetup) {

                // The right-hand entries are emptied and the panel hidden, so settings of a
                // previously clicked node do not show while the tree changes.
                getModel().deleteEntryData("entryentity_fps_sensitive");
                getModel().deleteEntryData("entryentity_fps");
                getModel().deleteEntryData("fieldperm_entry");
                //先隐藏右侧界面
                getView().setVisible(false, "tab_fieldperm");

                List<String> nodes = new ArrayList<>(50);

                Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
                Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
                String dimCurFuncPermStr = curFuncPerm.get(sourceKey);
                // Without function permissions for this dimension, the tree is rebuilt empty.
                if (StringUtils.isEmpty(dimCurFuncPermStr)) {
                    rebuildTree("tree_fieldperm", nodes, false);
                    //如果没有功能权限，直接置空就好
                    return;
                }
                List<String> permDetailInfos = SerializationUtils.fromJsonStringToList(dimCurFuncPermStr, String.class);
                if (CollectionUtils.isEmpty(permDetailInfos)) {
                    rebuildTree("tree_fieldperm", nodes, false);
                    return;
                }

                Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
                String curDimFieldPermStr = curFieldPerm.get(sourceKey);
                if (StringUtils.isNotEmpty(curDimFieldPermStr)) {

                    Set<String> setupNodes = new HashSet<>(8);
                    Map<String, Map<String, Map<String, String>>> curDimFieldPerm = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curDimFieldPermStr, Map.class);
                    for (Map.Entry<String, Map<String, Map<String, String>>> fielPermDetail : curDimFieldPerm.entrySet()) {
                        Map<String, Map<String, String>> value = fielPermDetail.getValue();
                        if (CollectionUtils.isEmpty(value)) {
                            continue;
                        }
                        Map<String, String> pgcache_fpssensitive_map = value.get("pgcache_fpssensitive");
                        Map<String, String> pgcache_fps_map = value.get("pgcache_fps");
                        Map<String, String> pgcache_detail_map = value.get("pgcache_fieldpermdetail");

                        // A node counts as configured only if at least one of its three field-perm
                        // maps is non-empty.
                        if (CollectionUtils.isEmpty(pgcache_fpssensitive_map)
                                && CollectionUtils.isEmpty(pgcache_fps_map)
                                && CollectionUtils.isEmpty(pgcache_detail_map)) {
                            continue;
                        }
                        setupNodes.add(fielPermDetail.getKey());
                    }
                    if (!CollectionUtils.isEmpty(setupNodes)) {
                        for (String setupNode : setupNodes) {
                            // Tree node keys are "entity#" + field 6 + "@" + field 5 of a
                            // four-space-separated perm info. For example, fields 5 = "app1" and 6
                            // = "bd_x" give "entity#bd_x@app1". At most one perm info is added per
                            // configured node, because the loop breaks on the first match.
                            for (String permDetailInfo : permDetailInfos) {
                                String[] arr = permDetailInfo.split("    ");
                                String appId = arr[5];
                                String entityNum = arr[6];
                                String entityKey = "entity#" + entityNum + "@" + appId;
                                if (entityKey.equals(setupNode)) {
                                    nodes.add(permDetailInfo);
                                    break;
                                }
                            }
                        }
                    }
                }

                rebuildTree("tree_fieldperm", nodes, false);

                Search fieldPermSearch = this.getControl("fieldpermsearchap");
                // The search box is cleared and search mode dropped, so the filtered tree is not
                // treated as a search result.
                fieldPermSearch.setSearchKey("");
                getPageCache().removeBigObject("fieldPermTreeSearchMode");

            } else {
                // While the tree shows search results, turning the switch off leaves it as it is
                // instead of rebuilding the full tree.
                String fieldPermSearchMode = getPageCache().getBigObject("fieldPermTreeSearchMode");
                if (StringUtils.isNotEmpty(fieldPermSearchMode)) {
                    //搜索状态的树，不进行初始化
                    return;
                }
                String[] arr = sourceKey.split("\\|");
                initFieldPermTree(arr[0], Long.valueOf(arr[1]));
            }

        } else if ("datapermsetup".equals(propName)) {

            //批量分配，不能查看右侧的配置信息，因此任何动作，都需要屏蔽掉
            String flagBatchAssign = getPageCache().get("batchAssignFlag");
            if (StringUtils.isNotEmpty(flagBatchAssign)) {
                return;
            }

            String lastClickPermTab = getPageCache().get("lastClickPermTab");
            if (!"tab_perm_dataperm".equals(lastClickPermTab)) {
                return;
            }

            if (StringUtils.isEmpty(sourceKey)) {
                return;
            }

            Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
            assert assignPermCurInfoMap != null;
            // This runs while "lastClickDataPermNode" is still in the page cache. The entry is
            // removed only afterwards.
            needUpdateDataPermPageCache(sourceKey, assignPermCurInfoMap);

            getPageCache().remove("lastClickDataPermNode");

            boolean showSetup = (boolean) newValue;
            if (showSetup) {
                //把自己的右侧界面清理掉，别串了
                clearDataPermFilterGrid();
                //先隐藏右侧界面
                getView().setVisible(false, "filtergrid_dataperm");
                Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
                String dimCurFuncPermStr = curFuncPerm.get(sourceKey);

                List<String> nodes = new ArrayList<>(50);
                if (StringUtils.isEmpty(dimCurFuncPermStr)) {
                    rebuildTree("tree_dataperm", nodes, false);
                    //如果没有功能权限，直接置空就好
                    return;
                }
                List<String> permDetailInfos = SerializationUtils.fromJsonStringToList(dimCurFuncPermStr, String.class);
                if (CollectionUtils.isEmpty(permDetailInfos)) {
                    rebuildTree("tree_dataperm", nodes, false);
                    return;
                }

                Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
                String curDimDataPermStr = curDataPerm.get(sourceKey);

                if (StringUtils.isNotEmpty(curDimDataPermStr)) {
                    Map<String, String> dataPermDetail = (Map<String, String>) SerializationUtils.fromJsonString(curDimDataPermStr, Map.class);
                    // The data-perm map is keyed directly by node key. The field-perm and
                    // data-rule maps nest one level deeper.
                    Set<String> setupNodes = dataPermDetail.keySet();
                    if (!CollectionUtils.isEmpty(setupNodes)) {
                        for (String setupNode : setupNodes) {
                            for (String permDetailInfo : permDetailInfos) {
                                String[] arr = permDetailInfo.split("    ");
                                String appId = arr[5];
                                String entityNum = arr[6];
                                String entityKey = "entity#" + entityNum + "@" + appId;
                                if (entityKey.equals(setupNode)) {
                                    nodes.add(permDetailInfo);
                                    break;
                                }
                            }
                        }
                    }
                }

                rebuildTree("tree_dataperm", nodes, false);

                Search dataPermSearch = this.getControl("datapermsearchap");
                dataPermSearch.setSearchKey("");
                getPageCache().removeBigObject("dataPermTreeSearchMode");
            } else {
                String fieldPermSearchMode = getPageCache().getBigObject("dataPermTreeSearchMode");
                if (StringUtils.isNotEmpty(fieldPermSearchMode)) {
                    //搜索状态的树，不进行初始化
                    return;
                }
                String[] arr = sourceKey.split("\\|");
                initDataPermTree(arr[0], Long.valueOf(arr[1]));
            }
        } else if ("datarulesetup".equals(propName)) {

            //批量分配，不能查看右侧的配置信息，因此任何动作，都需要屏蔽掉
            String flagBatchAssign = getPageCache().get("batchAssignFlag");
            if (StringUtils.isNotEmpty(flagBatchAssign)) {
                return;
            }

            getPageCache().remove("lastClickDataRuleNode");

            String lastClickPermTab = getPageCache().get("lastClickPermTab");
            if (!"tab_perm_datarule".equals(lastClickPermTab)) {
                return;
            }

            if (StringUtils.isEmpty(sourceKey)) {
                return;
            }

            boolean showSetup = (boolean) newValue;
            if (showSetup) {

                getModel().deleteEntryData("datarule_entry");
                getModel().deleteEntryData("bddatarule_entry");
                //先隐藏右侧界面
                getView().setVisible(false, "tab_datarule");

                //需要把所有的权限树的节点信息取出来
                Map<String, String> allPermNodeInfoMap = funcPermTreeUtil.getAllPermNodeInfoMap();

                List<String> nodes = new ArrayList<>(50);

                Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
                Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
                String curDimDataPermStr = curDataRule.get(sourceKey);

                if (StringUtils.isNotEmpty(curDimDataPermStr)) {

                    Set<String> setupNodes = new HashSet<>(8);
                    Map<String, Map<String, Map<String, String>>> dataPermDetailMap = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curDimDataPermStr, Map.class);
                    for (Map.Entry<String, Map<String, Map<String, String>>> dataPermDetail : dataPermDetailMap.entrySet()) {
                        Map<String, Map<String, String>> value = dataPermDetail.getValue();
                        if (CollectionUtils.isEmpty(value)) {
                            continue;
                        }
                        Map<String, String> pgcache_datarule_map = value.get("pgcache_datarule");
                        Map<String, String> pgcache_bddatarule_map = value.get("pgcache_bddatarule");

                        // A node counts as configured only if its data rule map or its base-data
                        // rule map is non-empty.
                        if (CollectionUtils.isEmpty(pgcache_datarule_map)
                                && CollectionUtils.isEmpty(pgcache_bddatarule_map)) {
                            continue;
                        }
                        setupNodes.add(dataPermDetail.getKey());
                    }
                    if (!CollectionUtils.isEmpty(setupNodes)) {
                        // Unlike the field and data perm trees, the matching here runs over all
                        // permission tree nodes, not just the dimension's function permissions.
                        // Removing each match adds every node at most once, and the loop stops as
                        // soon as all nodes are found.
                        Collection<String> values = allPermNodeInfoMap.values();
                        for (String value : values) {
                            String[] arr = value.split("    ");
                            String appId = arr[5];
                            String entityNum = arr[6];
                            String entityKey = "entity#" + entityNum + "@" + appId;
                            if (setupNodes.remove(entityKey)) {
                                nodes.add(value);
                                if (setupNodes.isEmpty()) {
                                    break;
                                }
                            }
                        }
                    }
                }

                rebuildTree("tree_datarule", nodes, false);
                Search dataRuleSearch = this.getControl("datarulesearchap");
                dataRuleSearch.setSearchKey("");
                getPageCache().removeBigObject("dataRuleTreeSearchMode");
            } else {
                String fieldPermSearchMode = getPageCache().getBigObject("dataRuleTreeSearchMode");
                if (StringUtils.isNotEmpty(fieldPermSearchMode)) {
                    //搜索状态的树，不进行初始化
                    return;
                }

                String[] arr = sourceKey.split("\\|");
                initDataRuleTree(arr[0], Long.valueOf(arr[1]));
            }
        } else if ("user".equals(propName)) {
            // A null old value means the field is being filled for the first time, so nothing is
            // switched.
            if (oldValue == null) {
                return;
            }

            if (newValue == null) {
                // Clearing the user is undone. The re-fired change has a null old value, so it
                // returns at the check above. Resetting the dirty flag keeps the revert from
                // counting as an edit.
                getModel().setValue(propName, oldValue);
                getModel().setDataChanged(false);
            } else {
                Long newUserId = ((DynamicObject) newValue).getLong("id");

                FormShowParameter param = this.getView().getFormShowParameter();
                String pageId = this.getView().getPageId();
                // The third "|" segment of the page id is the user id. Replacing it gives the page
                // id this form would have for the newly chosen user.
                String[] pageIdSplit = pageId.split("\\|");
                String oldUserId = pageIdSplit[2];
                pageIdSplit[2] = String.valueOf(newUserId);
                String newPageId = String.join("|", pageIdSplit);

                IFormView newFv = this.getView().getViewNoPlugin(newPageId);
                // A page for that user is already open. The user field is put back and this page
                // is closed, so two pages never edit the same user, and that page's tab is
                // activated instead.
                if (newFv != null) {
                    Tab tab = getView().getParentView().getParentView().getControl("_submaintab_");
                    if (tab != null) {
                        getModel().setValue("user", oldUserId);
                        getModel().setDataChanged(false);
                        this.getView().close();
                        tab.activeTab(newPageId);
                        getView().sendFormAction(getView().getParentView().getParentView());
                    }
                } else {
                    // The same form is reopened in place under the new page id, and the new user
                    // is passed as a custom parameter.
                    param.getOpenStyle().setShowType(ShowType.InCurrentForm);
                    param.setPageId(newPageId);
                    StringBuilder sbErrorInfo = new StringBuilder();
                    //先释放老的锁
                    if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                        MutexHelper.release("bos_usergroup_user", "directassignmulti", oldUserId);
                    }
                    //再申请新的锁
                    if (MutexHelper.require("bos_usergroup_user", newUserId, "directassignmulti", true, sbErrorInfo)) {
                        this.getView().setStatus(OperationStatus.EDIT);
                    } else {
                        this.getView().setStatus(OperationStatus.VIEW);
                    }

                    param.setCustomParam("paramUserId", String.valueOf(newUserId));
                    this.getView().showForm(param);
                }
            }
        }
    }

}
