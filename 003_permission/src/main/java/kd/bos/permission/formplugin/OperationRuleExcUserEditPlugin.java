/*
 * Edits which users and user groups are exempt from one operation rule object, whose id arrives as
 * the custom parameter CustParam_OperationRuleObjId. afterCreateNewData fills two entries from
 * perm_exceptuser and perm_exceptusrgrp: entryentity for users and entryentity_usrgrp for groups.
 * The F7 picker and the group list form replace an entry wholesale, the delete buttons remove
 * selected rows, and each such edit sets a page-cache flag. The OK button saves only the entries
 * whose flag is "1". It diffs them against the stored records through the hidden id columns infoid
 * and infoid_usrgrp. When permission logging is on, it writes a before and after snapshot of each
 * saved part to the base-data log.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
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
import kd.bos.util.StringUtils;

/**
 * 操作规则的例外用户及例外用户组编辑界面
 */
public class OperationRuleExcUserEditPlugin extends AbstractFormPlugin {
    /**
     * Resource project key passed to every ResManager.loadKDString call in this class, so the
     * localized messages are looked up under this project.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private Log logger = LogFactory.getLog(OperationRuleExcUserEditPlugin.class);
    /**
     * flag of changing of user
     */
    private static final String CHANGE_USER = "CHANGE_USER";
    /**
     * flag of changing of userGroup
     */
    private static final String CHANGE_USERGROUP = "CHANGE_USERGROUP";

    /**
     * Hooks the multi-select user field userref. Each time its F7 list opens, it receives the
     * custom parameters externalUserType=all and isOrgBaseAdmin=true. The null check lets the
     * plugin run on a layout that has no userref control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit userEdit = (MulBasedataEdit) this.getControl("userref");
        if (userEdit != null) {
            userEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    evt.getFormShowParameter().setCustomParam("externalUserType", "all");
                    evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", true);
                }
            });
        }
    }

    /**
     * Bottom buttons go through click, where only btnok and btncancel are acted on. The two entry
     * toolbars go through itemClick, which handles btnnew, btndel, btnnew_usrgrp and btndel_usrgrp
     * by item key.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnnew", "btndel", "btnok", "btncancel", "btnnew_usrgrp", "btndel_usrgrp");
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap_usrgrp");
    }

    /**
     * The super-user check runs first and the admin check second, so the parent form id only
     * matters for other users. When no check passes, the opening is cancelled with a localized
     * no-access message and the form never shows.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 管理员可以访问本页面；其他用户只能从指定的父页面打开
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        if (isSuperUser) {
            return;
        }
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (isAdminUser) {
            return;
        }
        // A form opened without a parent id yields null here and falls through to the cancel.
        String formId = e.getFormShowParameter().getParentFormId();
        if (null != formId && (formId.equals("perm_operationruleassign") || formId.equals("ide_formdesigner"))) {
            return;
        }
        e.setCancel(true);
        e.setCancelMessage(ResManager.loadKDString("对不起，您无权访问当前页面。", "OperationRuleExcUserEditPlugin_0", SYSTEM_TYPE, new Object[0]));
    }

    /**
     * On OK, looks up the rule object's rule id, app, entity and rule name, then saves the user
     * part and the group part in that order. Each part is saved only when its page-cache flag
     * holds "1", so an unchanged part is neither saved nor logged. After both parts, it notifies
     * the parent view, pushes the action to it and closes.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            String key = btn.getKey();
            if (key.equals("btnok")) {
                try {
                    String langStr = RequestContext.get().getLang().name();
                    String opRuleObjId = (String) this.getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
                    Map<String, Object> oprObjMap = OprLogHelper.getOpr(opRuleObjId, langStr);
                    // An unknown rule object id returns here with the form left open and nothing
                    // saved or logged.
                    if (CollectionUtils.isEmpty(oprObjMap)) {
                        return;
                    }
                    String opRuleId = (String) oprObjMap.get("foperationruleid");
                    String appId = (String) oprObjMap.get("fbizappid");
                    String entityNum = (String) oprObjMap.get("fentitytypeid");
                    String opRuleName = (String) oprObjMap.get("oprrulename");
                    // 1.保存例外用户：
                    String changeUser = (String) this.getPageCache().get(CHANGE_USER);
                    // Read once and shared by both parts, so the user and group logs agree on
                    // whether logging is on.
                    boolean enablePermLog = PermCommonUtil.isEnablePermLog();
                    // The flag becomes "1" only after fillList rebuilds entryentity or the user
                    // delete button removes rows. A null or any other value skips the save.
                    if (StringUtils.isNotEmpty(changeUser) && changeUser.equals("1")) {
                        PermLogBusiType exusrPermLogBusiType = null;
                        String exusrPreData = "";
                        if (enablePermLog) {
                            // 例外用户操作前快照
                            exusrPermLogBusiType = PermLogService.getPermLogBusiType("opr_exusr");
                            // The before snapshot has to be taken ahead of saveExcUserInfo,
                            // because afterwards the stored records already show the new state.
                            // The same string is handed to the after-snapshot call.
                            exusrPreData = OprLogHelper.oprEventImage(opRuleId, langStr, false, exusrPermLogBusiType, appId, entityNum, null);
                        }
                        // 保存例外用户
                        saveExcUserInfo();
                        if (enablePermLog) {
                            // 例外用户操作后快照
                            String exusrAfterData = OprLogHelper.oprEventImage(opRuleId, langStr, true, exusrPermLogBusiType, appId, entityNum, exusrPreData);
                            String opbtn = ConstantsHelper.getSureDesc();
                            oprEvent2PermLog("btnok", opbtn, appId, opRuleId, opRuleName, exusrPreData, exusrAfterData, exusrPermLogBusiType);
                        }
                    }
                    // 2.保存例外用户组：
                    String changeUserGroup = (String) this.getPageCache().get(CHANGE_USERGROUP);
                    // Set by the group fillList and by the group delete button.
                    if (StringUtils.isNotEmpty(changeUserGroup) && changeUserGroup.equals("1")) {
                        PermLogBusiType exusrgrpPermLogBusiType = null;
                        String exusrgrpPreData = "";
                        if (enablePermLog) {
                            // 例外用户组操作前快照
                            exusrgrpPermLogBusiType = PermLogService.getPermLogBusiType("opr_exusrgrp");
                            exusrgrpPreData = OprLogHelper.oprEventImage(opRuleId, langStr, false, exusrgrpPermLogBusiType, appId, entityNum, null);
                        }
                        // 保存例外用户组信息
                        saveExcUserGroupInfo();
                        if (enablePermLog) {
                            // 例外用户组操作后快照
                            String exusrgrpAfterData = OprLogHelper.oprEventImage(opRuleId, langStr, true, exusrgrpPermLogBusiType, appId, entityNum, exusrgrpPreData);
                            String opbtn = ConstantsHelper.getSureDesc();
                            oprEvent2PermLog("btnok", opbtn, appId, opRuleId, opRuleName, exusrgrpPreData, exusrgrpAfterData, exusrgrpPermLogBusiType);
                        }
                    }
                    // Shown even when neither flag was set, in which case nothing was written.
                    getView().getParentView().showSuccessNotification(ResManager.loadKDString("例外用户设置成功。", "OperationRuleExcUserEditPlugin_1", SYSTEM_TYPE, new Object[0]), 3000);
                    // Pushes the parent view's queued actions, including the notification just
                    // added, to the client before this form closes.
                    getView().sendFormAction(getView().getParentView());
                    getView().close();
                } catch (Exception e) {
                    this.logger.error("保存例外用户和用户组时出现异常");
                }
            } else if (key.equals("btncancel")) {
                getView().close();
            }

        }
    }

    /**
     * 操作并判断开关之后打印操作记录
     *
     * @param op            操作
     * @param opbtn         操作按钮
     * @param selectAppId   选择应用标识
     * @param opItemId      操作日志操作数据的唯一标识id
     * @param opItemName    操作日志操作数据名称
     * @param preData       操作前数据
     * @param afterData     操作后数据
     * @param permLogBusiType 操作日志业务类型
     */
    private void oprEvent2PermLog(String op, String opbtn, String selectAppId, String opItemId, String opItemName, String preData,
                               String afterData, PermLogBusiType permLogBusiType) {
        // Everything is wrapped in a try, so a logging failure is only written to the logger and
        // never interrupts or undoes the save that has already happened.
        try {
            String formNum = this.getModel().getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The app used for the cloud lookup is the one the form was shown with, falling back
            // to the app that owns this form's number. The app_id field below still records the
            // form's own app, while selectAppId, the rule's app, only feeds op_desc.
            String appId = StringUtils.isEmpty(getView().getFormShowParameter().getAppId()) ? appIdByFormNum: getView().getFormShowParameter().getAppId();
            String cloudId = (AppMetadataCache.getAppInfo(appId)).getCloudId();
            Map<String, Object> map = new HashMap<>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            // A null busi type, as passed when logging is off, yields empty strings for busi_from
            // and busi_type instead of an exception.
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appIdByFormNum);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.OperationRuleExcUserEditPlugin.oprEvent2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_name", opItemName);
            map.put("pre_data", preData);
            map.put("after_data", afterData);
            map.put("op_desc", kd.bos.permission.log.helper.ConstantsHelper.getOprAffectUserDesc(selectAppId, permLogBusiType));
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            // The single map is wrapped in a list because BDLogInfo takes a batch of records. It
            // is logged under the PERM base-data log type.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            this.logger.error("OperationRuleExcUserEditPlugin.oprEvent2PermLog error, opItemId:{}, opItemName:{}", opItemId, opItemName, e);
        }
    }

    /**
     * Adding users goes through the userref F7 field, whose change reaches propertyChanged. Adding
     * groups opens a bos_usrgrp list, whose result comes back in closedCallBack under the action
     * id btnnew_usrgrp. Both delete items act on the rows selected on the client.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equals("btnnew")) {
            MulBasedataEdit userRef = (MulBasedataEdit) this.getView().getControl("userref");
            // Seeds userref with the user ids already in entryentity, converted from strings to
            // Long and deduplicated, so the picker starts from the current users.
            Set<String> rowIdSet = PermFormCommonUtil.getAllListIdSet(this.getModel(), "entryentity", "name");
            this.getModel().setValue("userref", rowIdSet.stream().map(Long::valueOf).distinct().toArray());
            // Opens the F7 of userref as if the field had been clicked.
            userRef.click();
        } else if (itemKey.equals("btnnew_usrgrp")) {
            ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_usrgrp", true);
            // Only groups of the normal user-group type are offered in the list.
            lsp.getListFilterParameter().getQFilters().add(new QFilter("usergrouptypeid", "=", PermHelperConst.NORMAL_USERGROUPTYPE_ID));
            Set<String> rowIdSet = PermFormCommonUtil.getAllListIdSet(this.getModel(), "entryentity_usrgrp", "usergroup");
            // Preselects the groups already in the entry, so the returned selection is the full
            // new group list that fillList uses to replace the entry.
            lsp.setSelectedRows(rowIdSet.toArray());
            lsp.setCloseCallBack(new CloseCallBack(this, "btnnew_usrgrp"));
            this.getView().showForm(lsp);
        } else if (itemKey.equals("btndel")) {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            // Row indexes as the client reports them. With none selected, the click does nothing
            // and the change flag keeps its value.
            int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
            if (rowIndexs.length > 0) {
                // The removal happens between beginInit and endInit, so no property change
                // handling runs for it. updateView then redraws the entry.
                this.getModel().beginInit();
                this.getModel().deleteEntryRows("entryentity", rowIndexs);
                this.getModel().endInit();
                this.getView().updateView("entryentity");
                this.getPageCache().put(CHANGE_USER, "1");
            }
        } else if (itemKey.equals("btndel_usrgrp")) {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            int[] rowIndexs = proxy.getEntryState("entryentity_usrgrp").getSelectedRows();
            if (rowIndexs.length > 0) {
                // Removes the selected group rows and marks the group part changed, so btnok saves
                // it.
                this.getModel().deleteEntryRows("entryentity_usrgrp", rowIndexs);
                this.getPageCache().put(CHANGE_USERGROUP, "1");
            }
        }
    }

    /**
     * 保存例外用户组
     */
    private void saveExcUserGroupInfo() {
        // Brings the stored perm_exceptusrgrp records of this rule object in line with
        // entryentity_usrgrp in three steps. It deletes stored records no longer in the entry,
        // builds insert and update lists, then saves both in one transaction and clears the
        // operation rule caches. Any failure is logged, shown as an error notification and
        // rethrown.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("id");
            sb.append(", ").append("operationruleobj");
            sb.append(", ").append("usergroup");
            String selectedFields = sb.toString();
            String opRuleObjId = (String) this.getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
            // Stored records of this rule object, loaded with only id, operationruleobj and
            // usergroup.
            DynamicObject[] oldDoc = BusinessDataServiceHelper.load("perm_exceptusrgrp", selectedFields, new QFilter[]{new QFilter("operationruleobj", "=", opRuleObjId)});
            DynamicObjectCollection newDoc = this.getModel().getEntryEntity("entryentity_usrgrp");
            MainEntityType met = EntityMetadataCache.getDataEntityType("perm_exceptusrgrp");
            ArrayList<String> forDeleteIds = new ArrayList<>();
            // A stored record survives only if some entry row carries its id in infoid_usrgrp, and
            // rows with an empty id never match. Example: stored ids 11 and 12, entry rows holding
            // 11 and an empty id, so 12 is queued for deletion.
            for (DynamicObject oldDObj : oldDoc) {
                String oldId = oldDObj.getString("id");
                boolean found = false;
                for (DynamicObject newDObj : newDoc) {
                    String newId = newDObj.getString("infoid_usrgrp");
                    if (!StringUtils.isEmpty(newId) && oldId.equals(newId)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    forDeleteIds.add(oldId);
                }
            }
            if (!CollectionUtils.isEmpty(forDeleteIds)) {
                // The delete runs in its own transaction, before the insert and update transaction
                // below. A failed delete is rolled back and stops the save.
                try (TXHandle h = TX.required()) {
                    try {
                        DeleteServiceHelper.delete(met, forDeleteIds.toArray());
                    } catch (Exception e) {
                        this.logger.error("例外用户组 删除出错：", e);
                        h.markRollback();
                        throw new RuntimeException(e.getMessage(), e);
                    }
                }
            }
            ArrayList<DynamicObject> listForInsertObj = new ArrayList<>();
            ArrayList<DynamicObject> listForUpdateObj = new ArrayList<>();
            // Chooses the object to save for each entry row. With no stored records, every row
            // becomes a new object. Otherwise, an empty infoid_usrgrp makes a new object on the
            // first inner pass, and an id matching a stored record reuses that record. An id
            // matching none leaves forSaveObj null and the row is skipped. Example: stored 11,
            // rows with 11 and empty: the first updates 11, the second is inserted.
            for (int i = 0; i < newDoc.size(); i++) {
                DynamicObject newDObj = (DynamicObject) newDoc.get(i);
                String newId = newDObj.getString("infoid_usrgrp");
                DynamicObject forSaveObj = null;
                if (oldDoc.length != 0) {
                    for (DynamicObject oldDObj : oldDoc) {
                        String oldId = oldDObj.getString("id");
                        if (StringUtils.isEmpty(newId)) {
                            forSaveObj = new DynamicObject(met, null);
                            break;
                        }
                        if (newId.equals(oldId)) {
                            forSaveObj = oldDObj;
                            break;
                        }
                        forSaveObj = null;
                    }
                } else {
                    forSaveObj = new DynamicObject(met, null);
                }
                if (forSaveObj != null) {
                    forSaveObj.set("operationruleobj", opRuleObjId);
                    // Only the primary key of the row's group object is stored. A row without a
                    // group throws here and aborts the whole save through the outer catch.
                    forSaveObj.set("usergroup", newDObj.getDynamicObject("usergroup").getPkValue());
                    String curId = forSaveObj.getString("id");
                    // A new object has no id yet; an id of "0" is treated as new as well.
                    if (StringUtils.isEmpty(curId) || "0".equals(curId)) {
                        listForInsertObj.add(forSaveObj);
                    } else {
                        listForUpdateObj.add(forSaveObj);
                    }
                }
            }
            // Inserts, updates, the write-back of new ids into the entry and the cache clearing
            // share one transaction. An exception marks it for rollback and is rethrown to the
            // outer catch.
            try (TXHandle h = TX.required()) {
                try {
                    SaveServiceHelper.save(listForInsertObj.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(listForUpdateObj.toArray(new DynamicObject[0]));
                    updateIdToUserGroupModel(listForInsertObj);
                    // Both the operation rule object cache and the operation rule cache are
                    // cleared, so cached rule data does not outlive the changed exceptions.
                    CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
                    CacheMrg.clearCache(CacheMrg.getType4OperationRule());
                } catch (Exception e) {
                    this.logger.error("例外用户组 保存出错：", e);
                    h.markRollback();
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            this.logger.error("特殊数据权限-例外用户组 保存出错：", e);
            getView().showErrorNotification(ResManager.loadKDString("保存出错：", "OperationRuleExcUserEditPlugin_2", SYSTEM_TYPE, new Object[0]) + e.getMessage());
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 保存例外用户
     */
    private void saveExcUserInfo() {
        // Same three-step diff as the group save, here on perm_exceptuser against entryentity.
        // Stored ids are matched with infoid, and each row's name value is saved as user.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("id");
            sb.append(", ").append("operationruleobj");
            sb.append(", ").append("user");
            String selectedFields = sb.toString();
            String opRuleObjId = (String) this.getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
            DynamicObject[] oldDoc = BusinessDataServiceHelper.load("perm_exceptuser", selectedFields, new QFilter[]{new QFilter("operationruleobj", "=", opRuleObjId)});
            DynamicObjectCollection newDoc = this.getModel().getEntryEntity("entryentity");
            MainEntityType met = EntityMetadataCache.getDataEntityType("perm_exceptuser");
            ArrayList<String> forDeleteIds = new ArrayList<>();
            for (DynamicObject oldDObj : oldDoc) {
                String oldId = oldDObj.getString("id");
                boolean found = false;
                for (DynamicObject newDObj : newDoc) {
                    String newId = newDObj.getString("infoid");
                    if (!StringUtils.isEmpty(newId) && oldId.equals(newId)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    forDeleteIds.add(oldId);
                }
            }
            // Deletion runs in its own transaction ahead of the save transaction. A failed delete
            // rolls back, is rethrown and stops the save.
            if (forDeleteIds != null && forDeleteIds.size() != 0) {
                try (TXHandle h = TX.required()) {
                    try {
                        DeleteServiceHelper.delete(met, forDeleteIds.toArray());
                    } catch (Exception e) {
                        this.logger.error("例外用户 删除出错：", e);
                        h.markRollback();
                        throw new RuntimeException(e.getMessage(), e);
                    }
                }
            }
            ArrayList<DynamicObject> listForInsertObj = new ArrayList<>();
            ArrayList<DynamicObject> listForUpdateObj = new ArrayList<>();
            // Same per-row choice as the group save: an empty infoid creates a new object, a
            // matching id reuses the stored record, and an id matching no stored record is
            // skipped.
            for (int i = 0; i < newDoc.size(); i++) {
                DynamicObject newDObj = (DynamicObject) newDoc.get(i);
                String newId = newDObj.getString("infoid");
                DynamicObject forSaveObj = null;
                if (oldDoc.length != 0) {
                    for (DynamicObject oldDObj : oldDoc) {
                        String oldId = oldDObj.getString("id");
                        if (StringUtils.isEmpty(newId)) {
                            forSaveObj = new DynamicObject(met, null);
                            break;
                        }
                        if (newId.equals(oldId)) {
                            forSaveObj = oldDObj;
                            break;
                        }
                        forSaveObj = null;
                    }
                } else {
                    forSaveObj = new DynamicObject(met, null);
                }
                if (forSaveObj != null) {
                    forSaveObj.set("operationruleobj", opRuleObjId);
                    // name holds the picked user object and is stored as is. updateIdToModel later
                    // reads user back as an object to match rows.
                    forSaveObj.set("user", newDObj.get("name"));
                    String curId = forSaveObj.getString("id");
                    // Here only an empty id counts as new. The group save also accepts "0".
                    if (StringUtils.isEmpty(curId)) {
                        listForInsertObj.add(forSaveObj);
                    } else {
                        listForUpdateObj.add(forSaveObj);
                    }
                }
            }
            try (TXHandle h = TX.required()) {
                try {
                    SaveServiceHelper.save(listForInsertObj.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(listForUpdateObj.toArray(new DynamicObject[0]));
                    // New ids are copied into infoid inside the transaction, before the caches are
                    // cleared.
                    updateIdToModel(listForInsertObj);
                    CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
                    CacheMrg.clearCache(CacheMrg.getType4OperationRule());
                } catch (Exception e) {
                    this.logger.error("例外用户 保存出错：" + e.getMessage());
                    h.markRollback();
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            this.logger.error("特殊数据权限-例外用户 保存出错：" + e.getMessage());
            getView().showErrorNotification(ResManager.loadKDString("保存出错：", "OperationRuleExcUserEditPlugin_2", SYSTEM_TYPE, new Object[0]) + e.getMessage());
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 刷新 例外用户 Model
     */
    private void updateIdToModel(ArrayList<DynamicObject> listSavedObj) {
        // Writes the ids that the inserted perm_exceptuser objects hold after saving into the
        // infoid column of matching entry rows, matching on user id. Rows already carrying a
        // non-empty, non-zero id are left alone. Example: a row for user 100 with an empty infoid,
        // and a saved object for user 100 whose id is 555, gets infoid 555. The first matching
        // object wins.
        DynamicObjectCollection entry = getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = (DynamicObject) entry.get(i);
            String rowId = row.getString("infoid");
            if (StringUtils.isNotEmpty(rowId) && !"0".equals(rowId)) {
                continue;
            }
            for (DynamicObject savedObj : listSavedObj) {
                String savedId = savedObj.getString("id");
                Long savedDirectorId = savedObj.getDynamicObject("user").getLong("id");
                Long rowExcUserId = row.getDynamicObject("name").getLong("id");
                boolean equal = savedDirectorId.equals(rowExcUserId);
                if (equal) {
                    getModel().setValue("infoid", savedId, i);
                    break;
                }
            }
        }
        // Redraws the entry once, after all rows have been updated.
        getView().updateView("entryentity");
    }

    /**
     * 刷新 例外用户组 Model
     */
    private void updateIdToUserGroupModel(ArrayList<DynamicObject> listSavedObj) {
        // Group counterpart of updateIdToModel. It fills infoid_usrgrp for rows without a non-zero
        // id, comparing the saved object's usergroup value, read as a long, with the row's group
        // id.
        DynamicObjectCollection entry = getModel().getEntryEntity("entryentity_usrgrp");
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = (DynamicObject) entry.get(i);
            String rowId = row.getString("infoid_usrgrp");
            if (StringUtils.isNotEmpty(rowId) && !"0".equals(rowId)) {
                continue;
            }
            for (DynamicObject savedObj : listSavedObj) {
                String savedId = savedObj.getString("id");
                Long savedUserGroupId = savedObj.getLong("usergroup");
                Long rowExcUserGroupId = row.getDynamicObject("usergroup").getLong("id");
                boolean equal = savedUserGroupId.equals(rowExcUserGroupId);
                if (equal) {
                    getModel().setValue("infoid_usrgrp", savedId, i);
                    break;
                }
            }
        }
        getView().updateView("entryentity_usrgrp");
    }

    /**
     * Reacts only to userref. Its new value, taken from the first change in the set, is the
     * multi-select collection the F7 produced, and the user fillList rebuilds entryentity from it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (propName.equals("userref")) {
            DynamicObjectCollection doc = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            fillList(doc);
        }
    }

    /**
     * Handles the group list closing. A cancelled list returns no ListSelectedRowCollection, so
     * nothing changes. Each selected primary key is cast to Long, so the list has to return
     * numeric keys, and is passed on as a string.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("btnnew_usrgrp".equals(actionId) && returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            List<String> allNewIds = new ArrayList<>();
            for (ListSelectedRow lsr : lsrc) {
                Long pkStr = (Long) lsr.getPrimaryKeyValue();
                allNewIds.add(String.valueOf(pkStr));
            }
            fillList(allNewIds);
        }
    }

    /**
     * 填充 例外用户组 列表
     */
    private void fillList(List<String> allNewIds) {
        // An empty selection returns here, leaving both the entry and the group change flag
        // untouched.
        if (CollectionUtils.isEmpty(allNewIds)) {
            return;
        }
        // The entry is emptied and rebuilt from the selection, so every rebuilt row has an empty
        // infoid_usrgrp. On save, every stored group record of the rule object is therefore
        // deleted and the selection is inserted anew.
        this.getModel().deleteEntryData("entryentity_usrgrp");
        this.getModel().beginInit();
        // Each row receives only the group id. The rows are created in one batch between beginInit
        // and endInit and then redrawn.
        TableValueSetter vs = new TableValueSetter(new String[]{"usergroup"});
        for (String newUserId : allNewIds) {
            vs.addRow(new Object[]{newUserId});
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity_usrgrp", vs);
        this.getModel().endInit();
        this.getView().updateView("entryentity_usrgrp");
        // Marks the group part changed for btnok.
        this.getPageCache().put(CHANGE_USERGROUP, "1");
    }

    /**
     * 填充 例外用户 列表
     */
    private void fillList(DynamicObjectCollection pNewData) {
        // An empty collection returns here, leaving both the user entry and the user change flag
        // untouched.
        if (CollectionUtils.isEmpty(pNewData)) {
            return;
        }
        // Collects the picked user ids, skipping items without an FBasedataId object, so positions
        // and departments are fetched in one call.
        Set<Long> userIdSet = (Set<Long>) pNewData.stream().filter(dObj -> null != dObj.getDynamicObject("FBasedataId"))
                .map(dObj -> dObj.getDynamicObject("FBasedataId").getLong("id")).collect(Collectors.toSet());
        Map<Long, User> userPositionMap = UserHelper.getUPIFullJobMapByIds(userIdSet, RequestContext.get().getLang().name());
        // 先删除旧的例外用户列表数据：
        this.getModel().deleteEntryData("entryentity");
        this.getModel().beginInit();
        // 重建例外用户列表数据：
        TableValueSetter vs = new TableValueSetter(new String[]{"name", "position", "dept"});
        for (DynamicObject dObj : pNewData) {
            DynamicObject user = dObj.getDynamicObject("FBasedataId");
            Long newUserId = user.getLong("id");
            // A user missing from the lookup map still gets a row, with empty position and
            // department.
            User uu = (User) userPositionMap.get(newUserId);
            if (null == uu) {
                vs.addRow(new Object[]{newUserId, "", ""});
                continue;
            }
            vs.addRow(new Object[]{newUserId, uu.getPosition(), uu.getDpId()});
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
        this.getModel().endInit();
        this.getView().updateView("entryentity");
        // Marks the user part changed for btnok.
        this.getPageCache().put(CHANGE_USER, "1");
    }

    /**
     * Fills both entries from the stored records when the form data is created. Neither load sets
     * a change flag, so pressing OK without edits saves nothing.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 加载例外用户信息
        loadExcUserInfo();
        // 加载例外用户组信息
        loadExcUserGroupInfo();
    }

    /**
     * Loads the perm_exceptuser records of the rule object and adds one row each. The record id
     * goes into infoid, so the save treats the row as existing. Positions and departments for all
     * users come from a single UserHelper call.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    private void loadExcUserInfo() {
        String opRuleObjId = (String) this.getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
        DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "perm_exceptuser", null, new QFilter[]{new QFilter("operationruleobj",
                "=", opRuleObjId)}, null);
        // With no records, the entry stays empty and no user lookup is made.
        if (CollectionUtils.isEmpty(doc)) {
            return;
        }
        Set<Long> userIdSet = (Set<Long>) doc.stream().map(x -> Long.valueOf(x.getLong("user.id"))).collect(Collectors.toSet());
        Map<Long, User> userPositionMap = UserHelper.getUPIFullJobMapByIds(userIdSet, RequestContext.get().getLang().name());
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter(new String[]{"position", "dept", "infoid", "name"});
        for (DynamicObject dObj : doc) {
            Long userId = Long.valueOf(dObj.getLong("user.id"));
            User user = (User) userPositionMap.get(userId);
            Object infoId = dObj.get("id");
            if (null != user) {
                vs.addRow(new Object[]{user.getPosition(), user.getDpId(), infoId, userId});
                continue;
            }
            // A user without lookup data keeps its record id and user id but gets empty position
            // and department.
            vs.addRow(new Object[]{"", "", infoId, userId});
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Group counterpart of loadExcUserInfo, reading id and usergroup from perm_exceptusrgrp into
     * infoid_usrgrp and usergroup. There is no empty check, so no records simply create no rows.
     */
    private void loadExcUserGroupInfo() {
        String opRuleObjId = (String) this.getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
        DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "perm_exceptusrgrp", "id,usergroup,operationruleobj", new QFilter[]{new QFilter("operationruleobj", "=", opRuleObjId)}, null);
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter(new String[]{"infoid_usrgrp", "usergroup"});
        for (DynamicObject dObj : doc) {
            vs.addRow(new Object[]{dObj.get("id"), Long.valueOf(dObj.getLong("usergroup"))});
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity_usrgrp", vs);
        this.getModel().endInit();
        this.getView().updateView("entryentity_usrgrp");
    }
}
