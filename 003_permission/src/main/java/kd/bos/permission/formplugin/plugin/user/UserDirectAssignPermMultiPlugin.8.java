package kd.bos.permission.formplugin.plugin.user;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.util.StringUtils;

public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin
        , TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener
        , BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {

    /** 功能权限树处理工具类 **/
    private FuncPermTreeUtil funcPermTreeUtil;
    /** 临时缓存处理工具类 **/
    private AssignPermCacheUtil assignPermCacheUtil;

    /**
     * 处理弹窗选中类别或指定字段权限回调
     */
    private void handleAddFPCallBack(Object returnData, Boolean sensitive) {
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection col = (ListSelectedRowCollection) returnData;
            // A null or empty selection returns before any cache or model field is touched.
            if (null == col || col.isEmpty()) {
                return;
            }
            // Sensitive has three states: null means specified-field permissions, false means
            // ordinary field permission sets, and true means sensitive ones. It chooses both the
            // cache bucket and the change set.
            String fpTypeKey = "pgcache_fpssensitive";
            if (null == sensitive) {
                fpTypeKey = "pgcache_fieldpermdetail";
            } else if (!sensitive) {
                fpTypeKey = "pgcache_fps";
            }
            String sourceKey = getPageCache().get("lastEntryRowClick");
            String nodeId = getPageCache().get("lastClickFieldPermNode");
            Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
            Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
            Set<String> changeFPDimSet = assignPermCacheUtil.getChangeFpsDimSet();
            if (null == sensitive) {
                changeFPDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
            }
            Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
            // This is a deserialized copy of one dimension's settings, keyed node, then type, then
            // key. Edits only persist once it is serialized back into curFieldPerm.
            Map<String, Map<String, Map<String, String>>> dimCurFieldPerm = SerializationUtils.fromJsonString(curFieldPerm.get(sourceKey), Map.class);
            Map<String, Map<String, String>> nodeFieldPerm = dimCurFieldPerm.computeIfAbsent(nodeId, k -> new LinkedHashMap<>(16));
            Map<String, String> fpTypeFieldPerm = nodeFieldPerm.computeIfAbsent(fpTypeKey, k -> new LinkedHashMap<>(16));
            Map<String, String> curFPSetting = new LinkedHashMap<>(8);
            // For specified-field permissions the result holds only the fields in this selection.
            // Earlier entries that were not selected again are left out of the new setting.
            if (!Objects.equals("pgcache_fieldpermdetail", fpTypeKey)) {
                //非指定字段权限时，先保留已有的设置，再追加选中项
                for (Entry<String, String> fpTypeFieldPermOne : fpTypeFieldPerm.entrySet()) {
                    curFPSetting.put(fpTypeFieldPermOne.getKey(), fpTypeFieldPermOne.getValue());
                }
            }

            boolean dataChange = false;
            boolean updateFieldInfo = false;
            // The entity number is taken from index 1 of the parsed node id and selects that
            // entity's field names.
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String entityNum = nodeInfoArr[1];
            Map<String, Map<String, String>> entityFieldNameMap = funcPermTreeUtil.getEntityFieldNameMap();
            Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);
            if (fieldNameMap == null) {
                //缓存中不存在，则重新查询
                fieldNameMap = getEntityFieldNameInfo(entityNum);
                entityFieldNameMap.put(entityNum, fieldNameMap);
                updateFieldInfo = true;
            }
            for (ListSelectedRow row : col) {
                Object primaryKeyObj = row.getPrimaryKeyValue();
                if (null == primaryKeyObj) {
                    continue;
                }
                if (Objects.equals("pgcache_fieldpermdetail", fpTypeKey)) {
                    // 处理指定字段权限
                    String primaryKeyValue = (String) primaryKeyObj;
                    if (StringUtils.isEmpty(primaryKeyValue)) {
                        continue;
                    }
                    // Each selected key must look like "fieldName||fieldComment"; for example
                    // "price||Unit price" gives ["price", "Unit price"]. Keys that split into any
                    // other number of parts are skipped without a row.
                    String[] arr = primaryKeyValue.split("\\|\\|");
                    if (null != arr && Objects.equals(2, arr.length)) {
                        String fieldName = arr[0];
                        String fieldComment = arr[1];
                        if (!fieldNameMap.containsKey(fieldName)) {
                            //更新缓存
                            fieldNameMap.put(fieldName, fieldComment);
                            updateFieldInfo = true;
                        }
                        String value = fpTypeFieldPerm.get(fieldName);
                        //权限设置让【禁止查询】字段默认选中【禁止编辑】
                        if (StringUtils.isEmpty(value)) {
                            // A newly added field is stored as "fieldName|10|", and control mode
                            // 10 fills the grid with both query and edit disallowed. Only a field
                            // with no stored value marks the data as changed.
                            curFPSetting.put(fieldName, fieldName + "|10|");
                            dataChange = true;
                        } else {
                            curFPSetting.put(fieldName, value);
                        }
                    }
                    continue;
                }
                // Outside the field-detail mode, primary keys are cast to Long, so any other key
                // type fails here.
                Long primaryKey = (Long) primaryKeyObj;
                String fpsID = String.valueOf(primaryKey);
                curFPSetting.put(fpsID, fpsID);
                String value = fpTypeFieldPerm.get(fpsID);
                // The change is flagged only when a selected id has no stored value. Reselecting
                // only existing ids refreshes the grid but writes nothing to the page cache.
                if (StringUtils.isEmpty(value)) {
                    dataChange = true;
                }
            }

            // The field-name cache is written back only when a lookup ran or a new field comment
            // was added.
            if (updateFieldInfo) {
                getPageCache().putBigObject("entityFieldNameMap", SerializationUtils.toJsonString(entityFieldNameMap));
            }

            // Writes go from the innermost map out: node, dimension JSON, then the whole info map.
            // Reordering them would cache stale JSON.
            if (dataChange) {
                changeFPDimSet.add(sourceKey);
                if (null == sensitive) {
                    getPageCache().put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFPDimSet));
                } else {
                    getPageCache().put("changeFpsDimSet", SerializationUtils.toJsonString(changeFPDimSet));
                }
                dimDataChangeSet.add(sourceKey);
                getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
                nodeFieldPerm.put(fpTypeKey, curFPSetting);
                curFieldPerm.put(sourceKey, SerializationUtils.toJsonString(dimCurFieldPerm));
                getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
            }
            fillFPToPage(curFPSetting, fieldNameMap, sensitive);
            // This is set whenever a selection arrives, even when dataChange stayed false.
            getModel().setValue("datachangeflag", true);
        }
    }

    /**
     * 填充权限设置Entry
     */
    private void fillFPToPage(Map<String, String> curFPSetting, Map<String, String> fieldNameMap, Boolean sensitive) {
        if (null == sensitive) {
            fillFP_fieldpermdetailToPage(curFPSetting, fieldNameMap);
            return;
        }
        fillFP_FPSToPage(curFPSetting, sensitive);
    }

    /**
     * 填充权限设置Entry
     */
    private void fillFP_fieldpermdetailToPage(Map<String, String> curFPSetting, Map<String, String> fieldNameMap) {
        // The entry is cleared before the empty check, so an empty setting leaves an empty grid.
        getModel().deleteEntryData("fieldperm_entry");
        if (CollectionUtils.isEmpty(curFPSetting)) {
            return;
        }
        IDataModel dataModel = getModel();
        dataModel.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("fieldperm_fieldnum");
        vs.addField("fieldperm_fieldname");
        vs.addField("fieldperm_rowcondition");
        vs.addField("fieldperm_not_allow_query");
        vs.addField("fieldperm_not_allow_edit");
        StringBuilder message = new StringBuilder(); //错误消息cache
        String ctrlMode;
        String fieldName;
        String fieldComment;
        boolean showMessage = false;
        boolean notAllowQuery, notAllowEdit = true;
        for (Entry<String, String> curFP : curFPSetting.entrySet()) {
            String value = curFP.getValue();
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            // The limit of 3 keeps the trailing empty part. "price|10|" splits into ["price",
            // "10", ""]; without the limit the empty tail would be dropped, the length would be 2,
            // and the row would never be shown.
            String[] arr = value.split("\\|", 3);
            if (null != arr && Objects.equals(3, arr.length)) {
                fieldName = arr[0];
                fieldComment = fieldNameMap.get(fieldName);
                ctrlMode = arr[1];
                notAllowQuery = "10".equals(ctrlMode);
                // This resets the flag for each row so a mode-0 row does not carry over to the
                // next one.
                notAllowEdit = true;
                // Mode 0 means editing is allowed. Such fields are still shown, but their comments
                // are gathered for a warning.
                if ("0".equals(ctrlMode)) {
                    notAllowEdit = false;
                    showMessage = true;
                    message.append(fieldComment).append(",");
                }
                vs.addRow(new Object[] {fieldName, fieldComment, ctrlMode, notAllowQuery, notAllowEdit});
            }
        }
        ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("fieldperm_entry", vs);
        dataModel.endInit();
        getView().updateView("fieldperm_entry");
        if (showMessage) {
            // This removes the trailing comma: "A,B," becomes "A,B". showMessage guarantees at
            // least one comma was appended.
            message.deleteCharAt(message.length() - 1);
            this.getView().showTipNotification(ResManager.loadKDString("字段“%s”存在“禁止编辑”为否的配置，请及时修改或移除异常数据。",
                    "UserDirectAssignPermMultiPlugin_17", "bos-permission-formplugin", new Object[]{message.toString()}),
                    3000);
        }
    }

    /**
     * 填充权限设置Entry
     */
    private void fillFP_FPSToPage(Map<String, String> curFPSetting, Boolean sensitive) {
        // Sensitive must not be null here because the negation unboxes it. fillFPToPage sends the
        // null case to the field-detail fill instead.
        String entryProp = "fps_sensitive";
        String entryEntity = "entryentity_fps_sensitive";
        if (!sensitive) {
            entryProp = "fps";
            entryEntity = "entryentity_fps";
        }
        getModel().deleteEntryData(entryEntity);
        if (CollectionUtils.isEmpty(curFPSetting)) {
            return;
        }
        IDataModel dataModel = getModel();
        dataModel.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(entryProp);
        String fpsIdStr;
        for (Entry<String, String> curFP : curFPSetting.entrySet()) {
            fpsIdStr = curFP.getValue();
            if (StringUtils.isEmpty(fpsIdStr)) {
                continue;
            }
            if (StringUtils.isEmpty(fpsIdStr)) {
                continue;
            }
            // Values here are the numeric id strings stored as key and value by
            // handleAddFPCallBack.
            vs.addRow(new Object[]{Long.parseLong(fpsIdStr)});
        }
        ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(entryEntity, vs);
        dataModel.endInit();
        getView().updateView(entryEntity);
    }

    /**
     * 处理F7选中基础资料字段回调
     */
    private void handleAddBdDataRuleCallBack(Object returnData) {
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection col = (ListSelectedRowCollection) returnData;
            String sourceKey = getPageCache().get("lastEntryRowClick");
            String nodeId = getPageCache().get("lastClickDataRuleNode");
            Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
            Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
            Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
            Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();

            Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
            Map<String, Map<String, Map<String, String>>> dimCurDataRule = SerializationUtils.fromJsonString(curDataRule.get(sourceKey), Map.class);
            // Missing node and type maps are created on demand, so a first selection on a node
            // still has somewhere to write.
            Map<String, String> curBdDataRuleSetting = dimCurDataRule.computeIfAbsent(nodeId, k -> new HashMap<>(16))
                    .computeIfAbsent("pgcache_bddatarule", k -> new HashMap<>(col.size()));
            boolean dataChange = false;
            boolean updateFieldInfo = false;
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String entityNum = nodeInfoArr[1];
            Map<String, Map<String, String>> entityFieldNameMap = funcPermTreeUtil.getEntityFieldNameMap();
            Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);
            if (fieldNameMap == null) {
                //缓存中不存在，则重新查询
                fieldNameMap = getEntityFieldNameInfo(entityNum);
                entityFieldNameMap.put(entityNum, fieldNameMap);
                updateFieldInfo = true;
            }

            String[] selectedDimInfo = getSelectedDimInfo();
            String primaryKeyValue;
            String[] arr;
            String propKey, propName;
            for (ListSelectedRow row : col) {
                // The key is cast to String and must look like "propKey||propName||propEntity".
                // Keys with fewer than three parts are ignored, and any extra parts are unused.
                primaryKeyValue = (String) row.getPrimaryKeyValue();
                arr = primaryKeyValue.split("\\|\\|");
                if (arr != null && arr.length > 2) {
                    propKey = arr[0];
                    propName = arr[1];
                    String propEntity = arr[2];
                    String value = curBdDataRuleSetting.get(propKey);
                    if (StringUtils.isEmpty(value)) { //不存在，默认pgcache_bddatarule为空
                        // A new property is stored as "propKey|propEntity| " with an empty data
                        // rule. It is also logged in the error map under "nodeId|propKey", with
                        // dimension info in the order index 1, index 0, entity, property name.
                        curBdDataRuleSetting.put(propKey, propKey + "|" + propEntity + "| ");
                        //构造错误消息明细
                        String info = selectedDimInfo[1] + "|" + selectedDimInfo[0] + "|" + entityNum + "|" + propName;
                        dataRuleSettingErrorMap.computeIfAbsent(sourceKey, k -> new HashMap<>(16))
                                .computeIfAbsent("pgcache_bddatarule", l -> new HashMap<>(16))
                                .put(nodeId + "|" + propKey, info);
                        // The error map is re-cached for each newly added property, inside the
                        // loop.
                        getPageCache().put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
                        dataChange = true;
                    } else {
                        curBdDataRuleSetting.put(propKey, value);
                    }
                }
            }
            if (updateFieldInfo) {
                getPageCache().putBigObject("entityFieldNameMap", SerializationUtils.toJsonString(entityFieldNameMap));
            }
            if (dataChange) {
                changeDataRuleDimSet.add(sourceKey);
                getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
                dimDataChangeSet.add(sourceKey);
                getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
                curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
                getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
            }
            fillBdDataRuleToPage(curBdDataRuleSetting, fieldNameMap);
            getModel().setValue("datachangeflag", true);
        }
    }

    /**
     * 填充权限设置Entry
     */
    private void fillBdDataRuleToPage(Map<String, String> curBdDataRuleSetting, Map<String, String> fieldNameMap) {
        getModel().deleteEntryData("bddatarule_entry");
        if (CollectionUtils.isEmpty(curBdDataRuleSetting)) {
            return;
        }
        IDataModel dataModel = getModel();
        dataModel.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("bdpropkey");
        vs.addField("bdpropname");
        vs.addField("bdentity");
        vs.addField("bddatarule");
        // Each value is split on "|" as key, entity and data-rule id, in the format written by
        // handleAddBdDataRuleCallBack.
        for (String info : curBdDataRuleSetting.values()) {
            String[] arr = info.split("\\|");
            String propKey = arr[0];
            // Property names come from the field-name map, not from the stored string, so a
            // missing entry shows as null.
            String propName = fieldNameMap.get(propKey);
            String propEntity = arr[1];
            Long dataRuleId = null;
            String dataRuleIdStr = arr[2];
            if (StringUtils.isNotEmpty(dataRuleIdStr)) {
                dataRuleId = Long.parseLong(dataRuleIdStr);
            }
            vs.addRow(new Object[]{propKey, propName, propEntity, dataRuleId});
        }
        ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("bddatarule_entry", vs);
        dataModel.endInit();
        getView().updateView("bddatarule_entry");
    }


}
