package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    private static final Log logger = LogFactory.getLog(UserDirectAssignPermPlugin.class);

    private String curCtrlType = null;
    private String curCtrlTypeEntNum = null;
    private String curCtrlTypeFieldKey = null;

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // A return whose action id equals the current control type's entity number is the
        // dimension-object selection.
        if (getLeftEntryEntityNum().equals(actionId)) {
            if (e.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection col = (ListSelectedRowCollection)e.getReturnData();
                Map<Long, String> dimObjInfos = new HashMap<>();
                for (ListSelectedRow row : col) {
                    Long dimObjId = (Long)row.getPrimaryKeyValue();
                    String name = row.getName();
                    dimObjInfos.put(dimObjId, name);
                }
                fillLeftEntry(dimObjInfos);
                EntryGrid eg = (EntryGrid)this.getControl(getLeftEntryControlKey());
                int focusRow = eg.getEntryState().getFocusRow();
                // -1 means no focused row, so the first row is selected instead.
                if (focusRow == -1) {
                    selectDimObjListRow(0);
                } else {
                    selectDimObjListRow(focusRow);
                }
            }
        } else if ("CallBackId_bdPropKey".equals(actionId)) {// 基础资料属性F7控件的回调处理
            this.refreshDataRulePropKeyByF7(e);
        } else if (StringUtils.equals(actionId,"taskcloseback")){
            taskCallBack(e.getReturnData());
        }
    }

    /**
     * Only a finished task is handled. String.valueOf turns a missing msgType into "null", which
     * matches no case, so nothing is shown.
     */
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")){
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)){
                    TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()){
                        // 异步任务返回结果
                        String data = taskInfo.getData();
                        Map dataMap = (Map) SerializationUtils.fromJsonString(data, Map.class);
                        IFormView view = this.getView();
                        String msg = String.valueOf(dataMap.get("msg"));
                        String msgType = String.valueOf(dataMap.get("msgType"));
                        switch (msgType){
                            case "errorNotice":
                                view.showErrorNotification(msg);
                                break;
                            case "showMess":
                                view.showMessage(msg);
                                break;
                            case "successNotice":
                                IDataModel dataModel = this.getModel();
                                // On success, caches and the dimension list are refreshed and the
                                // log is written before the dirty markers are cleared. The page
                                // then no longer counts as having unsaved changes.
                                DynamicObject user = (DynamicObject) dataModel.getValue("user");
                                Long uId = user.getLong("id");
                                reloadCache(uId);
                                PermCommonUtil.cancelShowForm(Collections.singletonList(uId),null,false);
                                // 刷新维度对象列表
                                refreshDimObjList();
                                PermFormCommonUtil.addLog(ResManager.loadKDString("直接授权", "UserDirectAssignPermPlugin_11",
                                    "bos-permission-formplugin",
                                    new Object[0]), ResManager.loadKDString("对用户：", "UserDirectAssignPermPlugin_12",
                                    "bos-permission-formplugin",
                                    new Object[0]) + user.getString("name") + "(id = "+uId+") " + ResManager.loadKDString("直接授权", "UserDirectAssignPermPlugin_11",
                                    "bos-permission-formplugin",
                                    new Object[0]) + "，" + ResManager.loadKDString("操作成功。", "UserDirectAssignPermPlugin_13",
                                    "bos-permission-formplugin",
                                    new Object[0]), dataModel.getDataEntityType().getName());
                                permPageCacheUtil.remove("pgCache_custom_dataChanged");
                                this.setDataChanged(false);
                                this.clearUsrDireFunMayChangedDimId();
                                // 显示成功提示
                                Integer showTime = (Integer) dataMap.get("showTime");
                                view.showSuccessNotification(msg, showTime);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 通过F7选择基础资料属性后的回调，将新选中的属性添加到数据规则分录
     */
    private void refreshDataRulePropKeyByF7(ClosedCallBackEvent e)
    {
        Object retData = e.getReturnData();
        if (retData == null) {
            return;
        }
        Map<String, Object> map = null;
        if (retData instanceof Map) {
            map = (Map)retData;
            
            if (CollectionUtils.isEmpty(map)) {
                return;
            }
        }
        else {
            if (!(retData instanceof ListSelectedRowCollection)) {
                return;
            }
            // A list selection is rebuilt into the same map shape the Map-returning form sends, so
            // both paths share the code below.
            map = new HashMap<String, Object>();
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)retData;
            Set<String> ids = new HashSet<String>();
            Map<String, String> fieldKeyEntNumMap = new HashMap<String, String>();
            Map<String, String> propInfo = new HashMap<String, String>();
            for (ListSelectedRow listSelectedRow : returnData) {
                String id2Name = listSelectedRow.getPrimaryKeyValue().toString();
                
                // Each key must contain "||", or substring(0, -1) throws. "a||b" gives field "a"
                // and name "b"; "a||b||c" also records entity "c" for field "a".
                int index = id2Name.indexOf("||");
                String fieldNum = id2Name.substring(0, index);
                String fieldName = id2Name.substring(index + 2);
                
                int index2 = fieldName.indexOf("||");
                if (index2 != -1) {
                    String fieldEntNum = fieldName.substring(index2 + 2);
                    fieldName = fieldName.substring(0, index2);
                    fieldKeyEntNumMap.put(fieldNum, fieldEntNum);
                }
                ids.add(fieldNum);
                propInfo.put(fieldNum, fieldName);
            }
            
            map.put("returnDataResult", "returnDataSave");
            map.put("returnDataSelectedFieldIdArray", ids);
            map.put("returnDataSelectedFieldInfo", propInfo);
            map.put("returnData_SelectedFieldEntInfo", fieldKeyEntNumMap);
        }
        
        String returnDataResult = (String)map.get("returnDataResult");
        if ("returnDataCancel".equals(returnDataResult)) {
            return;
        }
        
        // Results other than cancel or save add no rows.
        if ("returnDataSave".equals(returnDataResult)) {
            Set<String> selBdPropKeys = (Set)map.get("returnDataSelectedFieldIdArray");
            Map<String, String> propInfo = (Map)map.get("returnDataSelectedFieldInfo");
            Map<String, String> fieldKeyEntNumMap = (Map<String, String>)map.get("returnData_SelectedFieldEntInfo");
            if (CollectionUtils.isEmpty(propInfo)) {
                return;
            }
            
            DynamicObjectCollection bdRuleEntry = this.getModel().getEntryEntity("entryentity_bddatarule");
            for (String selBdPropKey : selBdPropKeys) {
                String selBdPropName = propInfo.get(selBdPropKey);
                // In the list path, a key without a third "||" part has no entity, so bdentity is
                // set to null.
                String propEntNum = (String)fieldKeyEntNumMap.get(selBdPropKey);
                // 判断新添加的字段是否已经在分录中存在
                boolean ifFound = false;
                // Re-read each pass so a property key already in the entry is not added twice.
                bdRuleEntry = this.getModel().getEntryEntity("entryentity_bddatarule");
                for (int i = 0; i < bdRuleEntry.size(); ++i) {
                    DynamicObject row = (DynamicObject)bdRuleEntry.get(i);
                    String oldBdPropKey = row.getString("bdpropkey");
                    if (oldBdPropKey.equals(selBdPropKey)) {
                        ifFound = true;
                        break;
                    }
                }
                if (!ifFound) {
                    // beginInit/endInit set the row values without raising change events. Line 224
                    // refreshes the grid once after all rows are added.
                    this.getModel().beginInit();
                    int curIndex = this.getModel().createNewEntryRow("entryentity_bddatarule");
                    this.getModel().setValue("bdpropkey", selBdPropKey, curIndex);
                    this.getModel().setValue("bdpropname", (Object)selBdPropName, curIndex);
                    this.getModel().setValue("bdentity", propEntNum, curIndex);
                    this.getModel().setValue("bddatarule", (Object)null, curIndex);
                    this.getModel().endInit();
                }
            }
            getView().updateView("entryentity_bddatarule");
        }
        // This runs for any result other than cancel, even if no row was added, and marks the
        // selected dimension objects as possibly changed.
        List<Object> leftSelDimIds = getLeftSelDimIds();
        signMayChangedDimId(leftSelDimIds,this.getPageCache().getPageId());
    }
    
    protected String getLeftEntryControlKey() {
        return "orglist";
    }
    
    protected String getLeftEntryEntityNum() {
        return curCtrlTypeEntNum;
    }
    
    protected void fillLeftEntry(Map<Long, String> selDimObjInfos) {
        this.fillDimObjList(selDimObjInfos);
    }
    
    /**
     * 填充维度对象分录
     *
     * @param selDimObjInfos 新选择的维度对象
     */
    private void fillDimObjList(Map<Long, String> selDimObjInfos) {
        // Each selected id is written to both org_id and the current control type's field, with
        // include-sub-org off. The new ids are then marked as possibly changed.
        List<Object> dimIds = new ArrayList<>(selDimObjInfos.size());
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("org_id", new Object[0]);
        vs.addField("dimentitynum", new Object[0]);
        vs.addField(curCtrlTypeFieldKey, new Object[0]);
        vs.addField("dim_name", new Object[0]);
        vs.addField("org_include_sub_org", new Object[0]);
        for (Map.Entry<Long, String> entry : selDimObjInfos.entrySet()) {
            Long selDimObjId = entry.getKey();
            vs.addRow(new Object[] {selDimObjId, curCtrlTypeEntNum, selDimObjId, entry.getValue(), Boolean.FALSE});
            dimIds.add(selDimObjId);
        }
        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("orglist", vs);
        this.getModel().endInit();
        this.getView().updateView("orglist");
        
        // 标记可能变更的维度Id
        signMayChangedDimId(dimIds, this.getPageCache().getPageId());
    }
    
    /**
     * 判断是否存在满足条件的用户权限记录
     *
     * @param arrQf 过滤条件
     * @return 是否已授权
     */
    private boolean queryUserPerm(QFilter[] arrQf) {
        boolean exist = QueryServiceHelper.exists("perm_userperm", arrQf);
        return exist;
    }
    
    /**
     * 判断该用户的该维度对象，是否已授权
     *
     * @param userId 用户Id
     * @param dimObjId 维度对象Id
     * @return 是否已授权
     */
    private boolean queryUserPermByUserAndDimObj(Long userId, Long dimObjId) {
        QFilter[] arrQf = {new QFilter("user", "=", userId), new QFilter("org", "=", dimObjId),
            new QFilter("dimtype", "=", curCtrlType)};
        return queryUserPerm(arrQf);
    }
    
    /**
     * 根据缓存的 字段权限，保存字段权限对象
     *
     * @param dimObjId dimObjId
     * @param includeSubOrg includeSubOrg
     * @param userId userId
     * @param cacheMap cacheMap_entityKey_Row_structList
     * @param cacheKey pagecachekey
     * @return 字段权限对象及待删除信息
     */
    protected Map<String, Object> saveFieldPermByEntityCache(Long dimObjId, Object includeSubOrg, Long userId,
        Map<String, List<Map<String, String>>> cacheMap, String cacheKey) {
        // Holds fieldPermObj and userFieldPermObj, plus the two lists of items to delete. The map
        // is empty when nothing cached remains.
        HashMap<String, Object> returnMap = new HashMap<>(1);
        if (CollectionUtils.isEmpty(cacheMap)) {
            return returnMap;
        }
        Set<String> entityKeyCacheSet = cacheMap.keySet();
        if (!CollectionUtils.isEmpty(entityKeyCacheSet)) {
            List<String> allEntityKeyList = this.getAllEntityKey(cacheKey);
            Iterator<String> iterator = entityKeyCacheSet.iterator();
            // Removing through keySet removes the mapping from cacheMap itself, so the caller's
            // cached map is trimmed to entity keys still present under cacheKey.
            while (iterator.hasNext()) {
                String entityKey = iterator.next();
                if (!allEntityKeyList.contains(entityKey)) {
                    iterator.remove();
                }
            }
        }
        // The map may become empty after trimming. An empty returnMap tells saveFieldPerm to
        // create nothing for this dimension object.
        if (CollectionUtils.isEmpty(cacheMap)) {
            return returnMap;
        }
        DynamicObject userFieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userfieldperm");
        userFieldPermObj.set("user", userId);
        userFieldPermObj.set("org", dimObjId);
        userFieldPermObj.set("dimtype", curCtrlType);
        userFieldPermObj.set("includesuborg", includeSubOrg);
        List<String> forDelFieldPermObj = new ArrayList<>();
        List<String> forDelUserFieldPermObj = new ArrayList<>();
        DynamicObject fieldPermObj = saveFieldPermObj(userFieldPermObj, cacheMap, forDelFieldPermObj,
                forDelUserFieldPermObj, "fieldperm",
            "fieldperm.id");
        returnMap.put("forDelFieldPermObj", forDelFieldPermObj);
        returnMap.put("forDelUserFieldPermObj", forDelUserFieldPermObj);
        returnMap.put("fieldPermObj", fieldPermObj);
        returnMap.put("userFieldPermObj", userFieldPermObj);
        return returnMap;
    }
    
    /**
     * forDelDimObjIds is both the set of dimension objects to rewrite and the delete scope. Every
     * listed object loses its stored field permissions for this user and control type; only those
     * with cached, still-valid entries get new rows.
     */
    protected void saveFieldPerm(Long userId, List<Long> forDelDimObjIds) {
        Map<String, LinkedList<DynamicObject>> map = new HashMap<>(2);
        Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
        Map<String, Object> allDimObjIds = this.getAllDimObjIds();
        Map<String, Object> returnMap = null;
        for (Map.Entry<String, Object> dimObjInfo : allDimObjIds.entrySet()) {
            String key = dimObjInfo.getKey();
            // Keys are decimal strings of Long ids, for example "100"; parseLong throws on
            // anything else.
            Long keyLong = Long.parseLong(key);
            if (!forDelDimObjIds.contains(keyLong)) {
                continue;
            }
            Map<String, List<Map<String, String>>> entityCache = fieldPermCache.get(key);
            if (CollectionUtils.isEmpty(entityCache)) {
                continue;
            }
            // For key "100" this gives "tree_fieldperm$100".
            String cacheKey = new StringBuilder("tree_fieldperm").append('$').append(key).toString();
            returnMap = saveFieldPermByEntityCache(keyLong, dimObjInfo.getValue(), userId, entityCache, cacheKey);
            // An empty result is skipped, but the object's existing rows are still deleted below.
            if (CollectionUtils.isEmpty(returnMap)) {
                continue;
            }
            Object fieldPermObj = returnMap.get("fieldPermObj");
            if (null != fieldPermObj) {
                map.computeIfAbsent("fieldPermObj", k -> new LinkedList<>()).add((DynamicObject)fieldPermObj);
            }
            Object userFieldPermObj = returnMap.get("userFieldPermObj");
            if (null != userFieldPermObj) {
                map.computeIfAbsent("userFieldPermObj", k -> new LinkedList<>()).add((DynamicObject)userFieldPermObj);
            }
        }
        // The linked fieldperm ids must be read before line 379 deletes the perm_userfieldperm
        // rows, since those rows are the only link to them here.
        DynamicObjectCollection userFieldPermDoc = QueryServiceHelper.query("perm_userfieldperm", "fieldperm.id",
                new QFilter[] {new QFilter("user", "=", userId), new QFilter("org", "in", forDelDimObjIds),
                new QFilter("dimtype", "=", curCtrlType)});
        Set<String> fieldPermIdSet = userFieldPermDoc.stream()
            .map(x -> x.getString("fieldperm.id")).collect(Collectors.toSet());
        // The deletes and saves share one transaction handle. Any exception marks it for rollback
        // and is rethrown as KDBizException carrying the original message, so old rows are not
        // lost without new ones being saved.
        try (TXHandle h = TX.required()) {
            try {
                // Skips the delete when no linked ids exist, so no "in" filter is built from an
                // empty set.
                if (!CollectionUtils.isEmpty(fieldPermIdSet)) {
                    DeleteServiceHelper.delete("perm_fieldperm", new QFilter[] {new QFilter("id", "in", fieldPermIdSet)});
                }
                DeleteServiceHelper.delete("perm_userfieldperm",
                        new QFilter[] {new QFilter("user", "=", userId), new QFilter("org", "in", forDelDimObjIds),
                        new QFilter("dimtype", "=", curCtrlType)});
                LinkedList<DynamicObject> fieldPermObjList = map.get("fieldPermObj");
                if (!CollectionUtils.isEmpty(fieldPermObjList)) {
                    SaveServiceHelper.save(fieldPermObjList.toArray(new DynamicObject[fieldPermObjList.size()]));
                }
                LinkedList<DynamicObject> userFieldPermObjList = map.get("userFieldPermObj");
                if (!CollectionUtils.isEmpty(userFieldPermObjList)) {
                    SaveServiceHelper.save(userFieldPermObjList.toArray(new DynamicObject[userFieldPermObjList.size()]));
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error("UserDirectAssignPermPlugin.saveFieldPerm tx error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
            }
        }
    }
}
