/*
 * Edits the directors assigned to one special data permission rule object, where each entry row
 * pairs a user ("name") with the departments ("dept") that user is in charge of. When a new form
 * opens, loadDirectorInfo reads the stored perm_director records for the rule object id passed in
 * the custom parameter and builds one row per director. Picking users in the userref F7 reaches
 * propertyChanged, and fillDirector then adds and removes rows to match the selection. On btnok,
 * validate runs and then saveDirectorInfo. In one transaction it deletes every stored
 * perm_director record of the object and inserts one per director and department pair, then clears
 * the permission caches. When permission logging is on, it also writes a before and after log; the
 * saveDone field tells click whether to close the form.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.OprLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 特殊数据权限 指定主管
 */
public class OperationRuleDirectorEditPlugin extends AbstractFormPlugin {
    /**
     * Passed as the resource project to every ResManager.loadKDString call in this class, so all
     * message keys are looked up under it.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private Log logger = LogFactory.getLog(OperationRuleDirectorEditPlugin.class);
    /**
     * Written by saveDirectorInfo and read by the btnok branch of click: it becomes true only
     * after SaveServiceHelper.save returns without throwing, and the exception handler sets it
     * back to false.
     */
    private boolean saveDone = false;
    @Override
    public void initialize() {
        super.initialize();
        // Without this registration click receives no events for these four buttons.
        this.addClickListeners(new String[]{"btnnew","btndel","btnok","btncancel"});
    }

    /**
     * Super users and admin users may always open the form. Other users may open it only when the
     * parent form is perm_operationruleassign or ide_formdesigner; otherwise opening is cancelled
     * with a no-access message.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //增加判断逻辑,如果是超级管理员则允许访问该页面
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        if(isSuperUser){
            return;
        }
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if(isAdminUser){
            return;
        }
        FormShowParameter parameter=e.getFormShowParameter();
        String formId=parameter.getParentFormId();
        // A missing parent form id is checked first and also cancels the open, which avoids
        // calling equals on null.
        if(formId ==null ||(!formId.equals("perm_operationruleassign") && !formId.equals("ide_formdesigner") )){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("对不起，您无权访问当前页面。", "OperationRuleDirectorEditPlugin_0", SYSTEM_TYPE));
        }
    }

    /**
     * Each time the userref picker opens, its list filter is replaced with enable = true, so only
     * enabled records can be chosen as directors.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit userRef = (MulBasedataEdit) this.getView().getControl("userref");
        userRef.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                List<QFilter> qList = new ArrayList<QFilter>();
                QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
                qList.add(enableFilter);
                ListShowParameter lsParam=(ListShowParameter)evt.getFormShowParameter();
                lsParam.setListFilterParameter(new ListFilterParameter(qList,null));
            }
        });
    }

    /**
     * Routes the four registered buttons by key; clicks from any other source are ignored.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            String key = btn.getKey();
            if (key.equals("btnnew")) {
                MulBasedataEdit userRef = (MulBasedataEdit) this.getView().getControl("userref");
                // Seeds userref with the directors already in the rows, so the picker starts with
                // them selected; the confirmed selection then comes back through propertyChanged.
                Set<Long> rowIdSet = PermFormCommonUtil.getAllLongIdSet(this.getModel(), "entryentity", "name");
                this.getModel().setValue("userref",rowIdSet.toArray());
                userRef.click();
            }else if(key.equals("btndel")){
                IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                // The selected row indexes come from the client view state, and nothing is deleted
                // when no row is selected.
                int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
                if(rowIndexs.length>0){
                    getModel().deleteEntryRows("entryentity",rowIndexs);
                }
            }else if(key.equals("btnok")){
                // Reset before each attempt, so a true left over from an earlier click cannot
                // close the form after a failed or skipped save.
                saveDone = false;
                saveDirectorInfo();
                if(saveDone){
                    this.getView().close();
                }

            }else if(key.equals("btncancel")){
                this.getView().close();
            }
        }
    }

    /**
     * Stops at the first row that has no director or no departments, shows a 2000 ms tip and
     * returns false. An empty entry passes, so saving with no rows removes every stored director
     * of the rule object.
     */
    private boolean validate(){
        DynamicObjectCollection newDoc = getModel().getEntryEntity("entryentity");
        for(int i=0;i< newDoc.size();i++) {
            DynamicObject newDObj = (DynamicObject) newDoc.get(i);
            Object director = newDObj.get("name");
            DynamicObjectCollection dept = newDObj.getDynamicObjectCollection("dept");
            if (director == null) {
                this.getView().showTipNotification(ResManager.loadKDString("主管信息不能为空。", "OperationRuleDirectorEditPlugin_1", SYSTEM_TYPE), 2000);
                return false;
            }
            if (dept == null || dept.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("指定负责部门不能为空。", "OperationRuleDirectorEditPlugin_2", SYSTEM_TYPE), 2000);
                return false;
            }
        }
        return  true;
    }
    /**
     * Saves by replacing: the stored records are not compared with the rows but deleted and
     * rebuilt from the current rows.
     */
    private void saveDirectorInfo(){
        //先做校验
        if(!validate()){
            return;
        }

        // The same custom parameter read by loadDirectorInfo; it names the rule object whose
        // perm_director records are replaced.
        String opRuleObjId = (String) this.getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
        String langStr = RequestContext.get().getLang().name();
        // (特殊数据权限--指定主管)日志参数：点击"保存"时(含数据状态)
        Map<String, Object> oprObjMap = OprLogHelper.getOpr(opRuleObjId, langStr);
        // Returns silently when the rule object cannot be resolved. Nothing is saved and no
        // message is shown, and btnok keeps the form open.
        if(CollectionUtils.isEmpty(oprObjMap)){
            // Nothing has been deleted at this point, so returning here leaves the stored records
            // untouched.
            return;
        }
        String opRuleId = (String) oprObjMap.get("foperationruleid");
        String appId = (String) oprObjMap.get("fbizappid");
        String entityNum = (String) oprObjMap.get("fentitytypeid");
        String opRuleName = (String) oprObjMap.get("oprrulename");
        PermLogBusiType permLogBusiType = null;
        String preData = "";
        // Read once, so the before image and the after log are either both produced or both
        // skipped.
        boolean enablePermLog = PermCommonUtil.isEnablePermLog();
        // 是否开启权限日志
        if (enablePermLog) {
            permLogBusiType = PermLogService.getPermLogBusiType("opr_director");
        }
        // 开启权限日志时事件前数据
        if (enablePermLog) {
            // Captured before the transaction starts, so preData reflects the stored state before
            // the delete.
            preData = OprLogHelper.oprEventImage(opRuleId, langStr, false, permLogBusiType, appId, entityNum, null);
        }
        // The delete and the save below run under this handle, so they are committed together or
        // rolled back together through markRollback.
        TXHandle txHandle = TX.required();
        try{
            StringBuilder sb = new StringBuilder("id").append(", ").append("operationruleobj").append(", ")
                    .append("director").append(", ").append("org");
            String selectedFields = sb.toString();
            // Loads every perm_director record of this rule object; only their ids are used, to
            // delete them all.
            DynamicObject[] oldDoc = BusinessDataServiceHelper.load("perm_director",selectedFields,
                    new QFilter[]{new QFilter("operationruleobj", "=", opRuleObjId)});
            DynamicObjectCollection newDoc = getModel().getEntryEntity("entryentity");
            MainEntityType met = EntityMetadataCache.getDataEntityType("perm_director");
            ArrayList<String> forDeleteIds = new ArrayList<>();
            for(DynamicObject oldDObj:oldDoc){
                String oldId = oldDObj.getString("id");
                forDeleteIds.add(oldId);
            }
            boolean hasDel = false;
            if(forDeleteIds!=null && forDeleteIds.size()!=0){
                // The delete is rolled back if the save below throws, so a failed save keeps
                // the stored rows.
                DeleteServiceHelper.delete(met, forDeleteIds.toArray());
                hasDel = true;
            }
            boolean needSave = false;
            ArrayList<DynamicObject> listForSaveObj = new ArrayList<DynamicObject>();
            // Each row produces one record per department. For example, director A with
            // departments X and Y plus director B with department Z give three records: (A,X),
            // (A,Y) and (B,Z).
            for(int i=0;i< newDoc.size();i++){
                DynamicObject newDObj = (DynamicObject)newDoc.get(i);
                DynamicObjectCollection deptDoc = newDObj.getDynamicObjectCollection("dept");
                for(int j=0;j<deptDoc.size();j++){
                    DynamicObject forSaveObj = BusinessDataServiceHelper.newDynamicObject("perm_director");
                    forSaveObj.set("operationruleobj",opRuleObjId);
                    forSaveObj.set("director",newDObj.getDynamicObject("name").get("id"));
                    // The department id is read from the fbasedataid_id property of each element
                    // of the dept multi-basedata collection.
                    forSaveObj.set("org",((DynamicObject)deptDoc.get(j)).get("fbasedataid_id"));
                    listForSaveObj.add(forSaveObj);
                    needSave = true;
                }
            }
            // Called even when the list is empty; saveDone is set only after this call returns.
            SaveServiceHelper.save(listForSaveObj.toArray(new DynamicObject[0]));
            saveDone = true;
            // When there was nothing stored and nothing to save, the form closes with no message
            // and the caches are left alone.
            if(!hasDel && !needSave){
                this.getView().close();
            }else{
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "OperationRuleDirectorEditPlugin_3", SYSTEM_TYPE), 3000);
                // Both rule object and rule caches are cleared, so later permission checks read
                // the new directors.
                CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
                CacheMrg.clearCache(CacheMrg.getType4OperationRule());
            }

        }catch (Exception e){
            // Marking the rollback also undoes the delete, so a failed save leaves the earlier
            // records in place.
            txHandle.markRollback();
            saveDone = false;
            logger.error("特殊数据权限-指定主管 保存出错："+e.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("保存出错：", "OperationRuleDirectorEditPlugin_4", SYSTEM_TYPE) + e.getMessage());
        }finally {
            txHandle.close();
        }

        // (特殊数据权限--指定主管)日志参数：点击"保存"后(含数据状态)
        if (enablePermLog) {
            String afterData = OprLogHelper.oprEventImage(opRuleId, langStr, true, permLogBusiType, appId, entityNum, preData);
            String opbtn = ConstantsHelper.getSureDesc();
            this.oprEvent2PermLog("btnok", opbtn, appId, opRuleId, opRuleName, preData, afterData, permLogBusiType);
        }
    }

    /**
     * 操作事件-权限日志
     *
     * @param op       操作
     * @param opbtn    按钮
     * @param opItemId 操作对象ID
     * @param preData  事件前数据
     * @param afterData  事件后数据
     * @param permLogBusiType     PermLogBusiType.{@link PermLogBusiType}
     */
    private void oprEvent2PermLog(String op, String opbtn, String selectAppId, String opItemId, String opItemName,
                                  String preData, String afterData, PermLogBusiType permLogBusiType) {
        // Exceptions are caught and logged here, so a logging failure never affects the save
        // result or the form.
        try {
            String formNum = getModel().getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The app id from the show parameter is preferred and the form-number app is the
            // fallback; only cloud_id uses this choice, while app_id always records
            // appIdByFormNum.
            String appId = StringUtils.isEmpty(getView().getFormShowParameter().getAppId()) ? appIdByFormNum
                    : getView().getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            // 接口方法
            String interface_method = "kd.bos.permission.formplugin.OperationRuleDirectorEditPlugin.oprEvent2PermLog";
            // 权限日志
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);//云id
            map.put("app_id", appIdByFormNum);// 操作功能归属应用id
            map.put("form_identity", formNum);// 操作单据标识
            map.put("op", op);// 操作
            map.put("opbtn", opbtn);// 操作按钮
            map.put("interface_method", interface_method);// 接口方法
            map.put("op_item_id", opItemId);// 操作对象ID
            map.put("op_item_name", opItemName);// 操作对象名称
            map.put("pre_data", preData);// 事件前数据
            map.put("after_data", afterData);// 事件后数据
            // 操作说明
            map.put("op_desc", kd.bos.permission.log.helper.ConstantsHelper.getOprAffectUserDesc(selectAppId, permLogBusiType));
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            list.add(map);
            // The single map is wrapped as one PERM-type log entry and submitted in one call.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("OperationRuleDirectorEditPlugin.oprEvent2PermLog error, opItemId:{}, opItemName:{}", opItemId,
                    opItemName, e);
        }
    }

    /**
     * Fills infoid on rows whose infoid is empty or "0" with the id of the first saved record that
     * has the same director. For example, a new row for director 5 takes the id of the first saved
     * record for director 5. Rows that already have an id are skipped, and the entry view is
     * refreshed at the end.
     */
    private void updateIdToModel(ArrayList<DynamicObject> listSavedObj){
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = (DynamicObject) entry.get(i);
            String rowId = row.getString("infoid");
            if (StringUtils.isNotEmpty(rowId) && !"0".equals(rowId)) {
                continue;
            }
            for(DynamicObject savedObj :listSavedObj){
                String savedId = savedObj.getString("id");
                Long savedDirectorId = savedObj.getDynamicObject("director").getLong("id");
                Long rowDirectorId = row.getDynamicObject("name").getLong("id");
                if(savedDirectorId.equals(rowDirectorId)){
                    this.getModel().setValue("infoid",savedId,i);
                    break;
                }
            }
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only userref changes are handled; the new value of the first change set holds the full
        // current selection, not just what was added.
        if(propName.equals("userref")){
            DynamicObjectCollection doc = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
            this.fillDirector(doc);
        }
    }

    /**
     * Works in two passes: it first adds a row for each selected user not yet in the entry, then
     * deletes rows whose director is no longer selected. Rows without a director are never
     * deleted.
     */
    private void fillDirector(DynamicObjectCollection pNewData){
        for(int i=0;i<pNewData.size();i++){
            DynamicObject dObj = (DynamicObject)pNewData.get(i);
            DynamicObject director = dObj.getDynamicObject("FBasedataId");
            Long newDirectorId = director.getLong("id");
            boolean ifFound = false;
            DynamicObjectCollection curList = getModel().getEntryEntity("entryentity");
            for(int j=0;j<curList.size();j++){
                DynamicObject curRow = (DynamicObject)curList.get(j);
                DynamicObject curDirector = curRow.getDynamicObject("name");
                if(curDirector!=null){
                    Long curRowId = curDirector.getLong("id");
                    // Matching is by user id, so choosing a user who already has a row does not
                    // create a duplicate and keeps that row's departments.
                    if(newDirectorId.equals(curRowId)){
                        ifFound = true;
                        break;
                    }
                }
            }
            if(!ifFound){
               //整行添加
                int newRowIndex = getModel().createNewEntryRow("entryentity");
                getModel().setValue("name",newDirectorId,newRowIndex);
                String[] arrPosition = queryPosition(newDirectorId);
                // queryPosition returns two elements only when the user is found in bos_user, so
                // position and default departments are filled only in that case.
                if(arrPosition!=null && arrPosition.length==2){
                    getModel().setValue("position",arrPosition[0],newRowIndex);
                    //获取负责部门并填入
                    List<Long> inChargeOrgIds = UserServiceHelper.getInchargeOrgs(newDirectorId,false);
                    // The default departments are the user's in-charge orgs; when there are none,
                    // the user's main org is used if its id is nonzero. Otherwise dept stays
                    // empty, and validate will reject the row.
                    if (inChargeOrgIds == null || inChargeOrgIds.size() == 0) {
                        long mainOrgId = UserServiceHelper.getUserMainOrgId(newDirectorId);
                        if (mainOrgId != 0L) {
                            inChargeOrgIds = new ArrayList<Long>();
                            inChargeOrgIds.add(mainOrgId);
                        }
                    }
                    if (inChargeOrgIds != null && inChargeOrgIds.size() > 0) {
                        getModel().setValue("dept", inChargeOrgIds.toArray(),newRowIndex);
                    }
                }
            }
        }
        DynamicObjectCollection curList = getModel().getEntryEntity("entryentity");
        // 倒序遍历，删除行后不影响未处理行的下标
        for(int i=curList.size()-1;i>=0;i--){
            DynamicObject curRow = (DynamicObject)curList.get(i);
            DynamicObject curDirector = curRow.getDynamicObject("name");
            if(curDirector!=null){
                Long curRowId = curDirector.getLong("id");
                boolean ifFound = false;
                for(int j=0;j<pNewData.size();j++) {
                    DynamicObject newDObj = (DynamicObject)pNewData.get(j);
                    DynamicObject newDirector = newDObj.getDynamicObject("FBasedataId");
                    Long newDirectorId = newDirector.getLong("id");
                    if(newDirectorId.equals(curRowId)){
                        ifFound = true;
                        break;
                    }
                }
                if(!ifFound){
                    getModel().deleteEntryRow("entryentity",i);
                }
            }
        }
    }
    /**
     * Reads the user's job entries ordered by ispartjob ascending and takes the first row's
     * position name. Both returned elements hold that same name, and an unknown user gives an
     * empty array.
     */
    private String[] queryPosition(Long userId){
        String selectedProperties = "id, entryentity.position posName";
        String orderBy = "entryentity.ispartjob asc";
        DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(),
                "bos_user",selectedProperties,
                new QFilter[]{ new QFilter("id", "=", userId)},
                orderBy);
        if(doc!=null && doc.size()>0){
            DynamicObject dObj = (DynamicObject)doc.get(0);
            String posName = dObj.getString("posName");
            String positionName = dObj.getString("posName");
            return new String[]{posName,positionName};
        }else {
            return new String[]{};
        }
    }
    /**
     * Runs when the form's data is first created, so the rows always start from the stored
     * records.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.loadDirectorInfo();
    }
    private void loadDirectorInfo(){
        String opRuleObjId = (String) this.getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
        DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(),
                "perm_director",null,
                new QFilter[]{ new QFilter("operationruleobj", "=", opRuleObjId)},
                null);
        // Groups the stored org ids by director so that each director gets a single row. For
        // example, records (A,X), (A,Y) and (B,Z) give A→[X,Y] and B→[Z]. The order of rows
        // follows HashMap iteration, not the stored order.
        Map<Long, List<Long>> userOrgsMap = new HashMap<>();
        for (DynamicObject dObj : doc) {
            Long userId = dObj.getLong("director.id");
            Long orgId = dObj.getLong("org.id");
            userOrgsMap.computeIfAbsent(userId, k -> new ArrayList<>()).add(orgId);
        }
        for (Map.Entry<Long, List<Long>> entry : userOrgsMap.entrySet()) {
            int curRowIndex = getModel().createNewEntryRow("entryentity");
            getModel().setEntryCurrentRowIndex("entryentity", curRowIndex);
            Long userId = entry.getKey();
            String[] posInfo = queryPosition(userId);
            if(posInfo!=null && posInfo.length==2){
                getModel().setValue("position", posInfo[0],curRowIndex);
            }
            getModel().setValue("name", userId,curRowIndex);
            // Sets all of the grouped org ids for this director on the new row in one call.
            getModel().setValue("dept", userOrgsMap.get(userId).toArray(),curRowIndex);
        }
    }
}
