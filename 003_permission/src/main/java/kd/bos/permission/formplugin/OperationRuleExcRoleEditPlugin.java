/*
 * Edits the exception roles stored in perm_exceptrole for one operation rule object, whose id
 * comes from the CustParam_OperationRuleObjId custom parameter. When new data is created, the
 * stored rows are loaded into the entryentity grid. The toolbar's add item opens a multi-select
 * role list and replaces the grid with what the user returns, and its delete item removes the
 * selected rows. OK takes a before image when permission logging is enabled, rewrites the stored
 * rows in one transaction, and then writes an after image and a log entry and closes. The
 * saveFailed field carries the save outcome from saveExcRoleInfo back to click.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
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
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.OprLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class OperationRuleExcRoleEditPlugin extends AbstractFormPlugin {
    private Log logger = LogFactory.getLog(OperationRuleExcRoleEditPlugin.class);
    /**
     * Reset to false at the start of saveExcRoleInfo and set to true only in its catch block;
     * click reads it right after that call to decide whether to log and close.
     */
    private boolean saveFailed;

    public void initialize() {
        super.initialize();
        // The OK and cancel buttons are handled in click, while the new and delete keys are
        // handled in itemClick as items of the advcontoolbarap toolbar.
        addClickListeners(new String[]{"btnnew", "btndel", "btnok", "btncancel"});
        addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Super users and admin users may always open the form; anyone else may open it only when
        // it is launched from perm_operationruleassign or ide_formdesigner.
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        if (isSuperUser) {
            return;
        }
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (isAdminUser) {
            return;
        }
        String formId = e.getFormShowParameter().getParentFormId();
        // A null parent form id is refused as well, so the form cannot be opened directly by a
        // user without those rights.
        if (formId == null || !formId.equals("perm_operationruleassign") && !formId.equals("ide_formdesigner")) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("对不起，您无权访问当前页面。",
                    "OperationRuleExcRoleEditPlugin_0",
                    "bos-permission-formplugin", new Object[0]));
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if ((source instanceof Button)) {
            Button btn = (Button) source;
            String key = btn.getKey();
            if (key.equals("btnok")) {
                String langStr = RequestContext.get().getLang().name();

                String opRuleObjId = (String) getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");

                // The rule object's row supplies the rule id, app, entity and name used for the
                // images and the log; if it is empty, nothing is saved and the form stays open.
                Map<String, Object> oprObjMap = OprLogHelper.getOpr(opRuleObjId, langStr);
                if (CollectionUtils.isEmpty(oprObjMap)) {
                    return;
                }

                String opRuleId = (String) oprObjMap.get("foperationruleid");
                String appId = (String) oprObjMap.get("fbizappid");
                String entityNum = (String) oprObjMap.get("fentitytypeid");
                String opRuleName = (String) oprObjMap.get("oprrulename");

                // With logging disabled, permLogBusiType stays null and preData stays empty, and
                // neither image is built.
                PermLogBusiType permLogBusiType = null;
                String preData = "";
                boolean enablePermLog = PermCommonUtil.isEnablePermLog();
                if (enablePermLog) {
                    permLogBusiType = PermLogService.getPermLogBusiType("opr_exrole");
                }

                if (enablePermLog) {
                    // The before image must be taken before saveExcRoleInfo deletes the stored
                    // rows, because the after image is built against it.
                    preData = OprLogHelper.oprEventImage(opRuleId, langStr, false, permLogBusiType,
                            appId, entityNum, null);
                }

                // Save failures are caught inside saveExcRoleInfo, which shows the error; the form
                // then stays open and no after image or log entry is written.
                saveExcRoleInfo();
                if (saveFailed) {
                    return;
                }

                if (enablePermLog) {
                    // Passing true and preData builds the after image that the log entry compares
                    // with the before image.
                    String afterData = OprLogHelper.oprEventImage(opRuleId, langStr, true, permLogBusiType,
                            appId, entityNum, preData);
                    String opbtn = ConstantsHelper.getSureDesc();
                    oprEvent2PermLog("btnok", opbtn, appId, opRuleId, opRuleName, preData, afterData,
                            permLogBusiType);
                }

                // The form closes only when the save succeeded; on failure the error stays visible
                // on this form.
                getView().close();
            } else if (key.equals("btncancel")) {
                getView().close();
            }
        }
    }

    /**
     * Builds one PERM-type log record from the two images and writes it through BDLogHelper; any
     * exception is only logged, so a logging failure never stops the form from closing.
     */
    private void oprEvent2PermLog(String op, String opbtn, String selectAppId, String opItemId,
                                  String opItemName, String preData, String afterData, PermLogBusiType permLogBusiType) {
        try {
            String formNum = getModel().getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The cloud id comes from the show parameter's app id when one is set, otherwise from
            // the app that owns this form; app_id is always the form's own app.
            String appId = StringUtils.isEmpty(getView().getFormShowParameter().getAppId()) ?
                    appIdByFormNum : getView().getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();

            Map<String, Object> map = new HashMap<>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            // A null business type, which happens only if the lookup returned none, becomes empty
            // strings rather than failing.
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appIdByFormNum);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.OperationRuleExcRoleEditPlugin.oprEvent2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_name", opItemName);
            map.put("pre_data", preData);
            map.put("after_data", afterData);
            // The affected-user description uses the rule's app (selectAppId), not the form's app.
            map.put("op_desc",
                    kd.bos.permission.log.helper.ConstantsHelper.getOprAffectUserDesc(selectAppId, permLogBusiType));

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("OperationRuleExcRoleEditPlugin.oprEvent2PermLog error, opItemId:{}, opItemName:{}",
                    opItemId, opItemName, e);
        }
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equals("btnnew")) {
            ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_role", true);
            // The roles already in the grid are preselected in the list, so the returned selection
            // is the complete new set of roles.
            Set<String> rowIdSet = PermFormCommonUtil.getAllListIdSet(getModel(),
                    "entryentity", "role");
            lsp.setSelectedRows(rowIdSet.toArray());
            // The action id "btnnew" is what closedCallBack matches when the list closes.
            lsp.setCloseCallBack(new CloseCallBack(this, "btnnew"));
            getView().showForm(lsp);
        } else if (itemKey.equals("btndel")) {
            IClientViewProxy proxy = (IClientViewProxy) getView().getService(
                    IClientViewProxy.class);
            // Row indexes come from the client-side grid state; an empty selection deletes
            // nothing.
            int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();

            if (rowIndexs.length > 0) {
                getModel().deleteEntryRows("entryentity", rowIndexs);
            }
        }
    }

    /**
     * Deletes all stored rows for this object, then inserts one per grid row, both in one
     * transaction. An empty grid therefore just clears the stored roles.
     */
    private void saveExcRoleInfo() {
        // Cleared first so that a failure from an earlier click does not block a later successful
        // save.
        saveFailed = false;
        // The outer handle owns the commit: it is marked for rollback in the catch below and
        // closed in finally.
        TXHandle tx = TX.required();
        try {
            String opRuleObjId = (String) getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
            MainEntityType met = EntityMetadataCache.getDataEntityType("perm_exceptrole");
            // This transaction joins the one opened above, so the delete and the insert below
            // commit or roll back together.
            try (TXHandle h = TX.required()) {
                try {
                    DeleteServiceHelper.delete("perm_exceptrole", new QFilter[]{new QFilter("operationruleobj", "=", opRuleObjId)});
                } catch (Exception e) {
                    this.logger.error("删除例外角色失败 e = ", e);
                    // Marking the rollback and rethrowing sends control to the outer catch, which
                    // also rolls back the whole transaction.
                    h.markRollback();
                    throw e;
                }
            }
            DynamicObjectCollection newDoc = getModel().getEntryEntity("entryentity");
            // An empty or null grid skips the insert, leaving only the delete.
            if (!(CollectionUtils.isEmpty(newDoc))) {
                ArrayList<DynamicObject> listForInsertObj = new ArrayList(newDoc.size());
                for (int i = 0; i < newDoc.size(); i++) {
                    DynamicObject forSaveObj = new DynamicObject(met, null);
                    // Each stored row links the rule object id with one role id taken from the
                    // matching grid row.
                    forSaveObj.set("operationruleobj", opRuleObjId);
                    // Every grid row must have a role set; a row with no role throws here. That
                    // reaches the outer catch, which rolls back the delete and shows an error.
                    forSaveObj.set("role", ((DynamicObject) newDoc.get(i)).getDynamicObject("role").getPkValue());

                    listForInsertObj.add(forSaveObj);
                }

                try (TXHandle h = TX.required()) {
                    try {
                        SaveServiceHelper.save(listForInsertObj.toArray(new DynamicObject[0]));

                        // Copies the id of each saved object into the infoid of the grid row with
                        // the same role.
                        updateId2Model(listForInsertObj);

                        // Operation rule and operation rule object caches are cleared once the
                        // stored roles change, so later permission checks read the new roles.
                        CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
                        CacheMrg.clearCache(CacheMrg.getType4OperationRule());
                    } catch (Exception e) {
                        this.logger.error("保存例外角色失败 e = ", e);
                        h.markRollback();
                        throw e;
                    }
                }

            } else {
                // Caches are cleared even when nothing is inserted, because the delete alone
                // changed the stored roles.
                CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
                CacheMrg.clearCache(CacheMrg.getType4OperationRule());
            }

            // The success message goes to the parent view because this form closes right after. It
            // is shown only when the delete and the insert both succeeded.
            getView().getParentView().showSuccessNotification(
                    ResManager.loadKDString("例外通用角色设置成功。",
                            "OperationRuleExcRoleEditPlugin_1",
                            "bos-permission-formplugin", new Object[0]),
                    Integer.valueOf(3000));

            // Sends the parent view's pending actions, including the notification queued above, to
            // the client.
            getView().sendFormAction(getView().getParentView());
        } catch (Exception e) {
            // Rolls back the delete as well, so a failed insert leaves the previously stored roles
            // unchanged.
            tx.markRollback();
            saveFailed = true;
            this.logger.error("特殊数据权限-例外角色 保存出错：",
                    e);
            // The error is shown on this form with the exception message appended, and click then
            // leaves the form open.
            getView().showErrorNotification(ResManager.loadKDString("保存出错：",
                    "OperationRuleExcRoleEditPlugin_2",
                    "bos-permission-formplugin", new Object[0]) + e.getMessage());
        } finally {
            // Closing the outer handle commits the work, or rolls it back if it was marked.
            tx.close();
        }
    }

    /**
     * For each grid row, finds the first saved object with the same role id and writes that
     * object's id into the row's infoid. For example, rows with roles A and B and saved objects
     * (A, id1) and (B, id2) give infoid values id1 and id2. A row with no match keeps its value.
     */
    private void updateId2Model(ArrayList<DynamicObject> listForInsertObj) {
        DynamicObjectCollection entry = getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = (DynamicObject) entry.get(i);
            for (DynamicObject savedObj : listForInsertObj) {
                String savedId = savedObj.getString("id");
                String savedExcUserId = savedObj.getString("role");
                // The row's role must be set; saveExcRoleInfo has already read it for every row
                // before this is called.
                String rowExcUserId = row.getDynamicObject("role").getString("id");
                boolean equal = savedExcUserId.equals(rowExcUserId);
                if (equal) {
                    getModel().setValue("infoid", savedId, i);
                    break;
                }
            }
        }
    }

    /**
     * Works like updateId2Model, but skips rows whose infoid is already set to something other
     * than "0", and then refreshes the grid.
     */
    private void updateIdToModel(ArrayList<DynamicObject> listSavedObj) {
        DynamicObjectCollection entry = getModel().getEntryEntity("entryentity");

        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = (DynamicObject) entry.get(i);
            String rowId = row.getString("infoid");
            if ((StringUtils.isNotEmpty(rowId)) && (!"0".equals(rowId))) {
                continue;
            }
            for (DynamicObject savedObj : listSavedObj) {
                String savedId = savedObj.getString("id");
                String savedExcUserId = savedObj.getString("role");
                String rowExcUserId = row.getDynamicObject("role").getString("id");
                boolean equal = savedExcUserId.equals(rowExcUserId);
                if (equal) {
                    getModel().setValue("infoid", savedId, i);
                    break;
                }
            }
        }

        getView().updateView("entryentity");
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // Only the role list opened by btnnew is handled; if it closes without a selection
        // collection, the grid is left unchanged.
        if (("btnnew".equals(actionId)) &&
                ((returnData instanceof ListSelectedRowCollection))) {
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            List<String> allNewRoleIds = new ArrayList();
            for (ListSelectedRow lsr : lsrc) {
                String pkStr = (String) lsr.getPrimaryKeyValue();
                allNewRoleIds.add(pkStr);
            }
            // The grid is rebuilt from the returned ids, so roles the user deselected in the list
            // drop out.
            fillList(allNewRoleIds);
        }
    }

    private void fillList(List<String> allNewRoleIds) {
        // All rows are removed before the selection is written, so a role is never listed twice.
        getModel().deleteEntryData("entryentity");

        getModel().beginInit();
        // Only the role column is filled, so the new rows have no infoid; saving does not read
        // infoid.
        TableValueSetter vs = new TableValueSetter(new String[]{"role"});
        for (String newRoleId : allNewRoleIds) {
            vs.addRow(new Object[]{newRoleId});
        }

        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", vs);
        getModel().endInit();

        getView().updateView("entryentity");
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadExcRoleInfo();
    }

    /**
     * Queries the stored rows of this rule object and adds one grid row for each, holding the
     * stored id in infoid and the role id in role; with no stored rows the grid stays empty.
     */
    private void loadExcRoleInfo() {
        String opRuleObjId = (String) getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
        DynamicObjectCollection doc = QueryServiceHelper.query(getClass().getName(), "perm_exceptrole", null, new QFilter[]{new QFilter("operationruleobj", "=", opRuleObjId)}, null);

        getModel().beginInit();
        TableValueSetter vs = new TableValueSetter(new String[]{"infoid", "role"});
        for (DynamicObject dObj : doc) {
            vs.addRow(new Object[]{dObj.get("id"), dObj.getString("role.id")});
        }
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", vs);
        getModel().endInit();

        getView().updateView("entryentity");
    }
}
