/*
 * Edits the set of user groups assigned to one business role. When the form opens, it reads the
 * role id from the show parameter and fills the entry grid from t_perm_usrgrpbizrole. Adding
 * groups through a list picker or deleting entry rows records the affected group ids in the page
 * cache. Save deletes and reinserts rows for only those groups in one transaction, compares before
 * and after snapshots to write a permission log and grant license groups, then clears the cached
 * ids and the permission caches. The first, previous, next and last icons move through the parent
 * list's current page, asking for confirmation when data has changed, and reopen the form in place
 * with a new page id while swapping the mutex lock held in edit status.
 */
package kd.bos.permission.formplugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.BizRoleUg;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Declares no instance fields, so the touched-group state is kept in the page cache under
 * BUSIROLE_PAGE_KEY_CHANGE_UGS, where every event handler of the same page reads and writes it.
 */
public class BusiRoleAssignUsrGrpPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(BusiRoleAssignUsrGrpPlugin.class);
    public static final String BIZROLE = "bizrole";
    /**
     * Entity of the assignment rows that save2DB creates, one per reinserted user group; unlike
     * its neighbours it is not final.
     */
    private static String MAINENTITY = "perm_usrgrpbusirole";
    /**
     * Entity key for the mutex lock on a role; beforeClosed and showForm both use it, so a change
     * must be made in both places together.
     */
    private static final String PERM_BIZROLE_ENTITY = "perm_busirole";
    /**
     * Operation key for the same lock; require and release must pass identical keys, or the lock
     * taken in showForm is never freed.
     */
    private static final String OPERKEY_DONOTHING_BIZROLEASSIGNUSRGRP = "donothing_bizroleassignusrgrp";
    private static final String USRGRP_ENTRY = "usrgrp_entry";
    private static final String USRGRP = "usrgrp";
    public static final String USERTYPE = "usertype";
    public static final String SAVE = "save";
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static final String CLOSECALLBACK_RETURNDATA = "closeCallBack_returnData";
    public static final String TOOLBARMAIN = "maintoolbar";
    /**
     * Page-cache key whose value is a comma-separated list of user-group ids touched on this page
     * since the last successful save.
     */
    private static final String BUSIROLE_PAGE_KEY_CHANGE_UGS = "busirole_page_key_change_ugs";
    private static final String OP_DELETEENTRY = "deleteentry";
    /**
     * These four ids serve as the confirm-box callback ids and also choose the navigation
     * direction in ifDataChanged.
     */
    public static final String CALLBCKID_FIRST = "callBackId_doFirst";
    public static final String CALLBCKID_PREVIOUS = "callBackId_doPrevious";
    public static final String CALLBCKID_NEXT = "callBackId_doNext";
    public static final String CALLBCKID_LAST = "callBackId_doLast";
    public static final String ICON_FIRST = "icon_first";
    public static final String ICON_PREVIOUS = "icon_prev";
    public static final String ICON_NEXT = "icon_next";
    public static final String ICON_LAST = "icon_last";
    private static final String OPERKEY_DONOTHING_BIZROLEASSIGNUSER = "donothing_bizroleassignuser";

    @Override
    public void initialize() {
        super.initialize();
        this.initinitUserTypeMulCombo();
        this.addItemClickListeners(TOOLBARMAIN, "usrgrptoolbar");
        this.addClickListeners(ICON_FIRST, ICON_PREVIOUS, ICON_NEXT, ICON_LAST);
    }

    /**
     * Queries enabled user types, preset ones first and then by number, and uses each id as both
     * item id and value, so the combo value matches the role's usertype id; if the query returns
     * nothing, the combo keeps its design-time items.
     */
    private void initinitUserTypeMulCombo() {
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{enableFilter};
        DynamicObjectCollection typeList = QueryServiceHelper.query("bos_usertype", "id,name", filters, "ispreset desc,number");
        if (typeList != null && typeList.size() != 0) {
            ComboEdit userTypeField = this.getControl(USERTYPE);
            List<ComboItem> propertyItems = new ArrayList(typeList.size());

            for (DynamicObject obj : typeList) {
                ComboItem comboItem = new ComboItem();
                comboItem.setId(obj.getString("id"));
                comboItem.setValue(obj.getString("id"));
                comboItem.setCaption(new LocaleString(obj.getString("name")));
                propertyItems.add(comboItem);
            }

            userTypeField.setComboItems(propertyItems);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        if (ICON_PREVIOUS.equals(key)) {
            this.ifDataChanged(CALLBCKID_PREVIOUS);
        } else if (ICON_NEXT.equals(key)) {
            this.ifDataChanged(CALLBCKID_NEXT);
        } else if (ICON_FIRST.equals(key)) {
            this.ifDataChanged(CALLBCKID_FIRST);
        } else if (ICON_LAST.equals(key)) {
            this.ifDataChanged(CALLBCKID_LAST);
        }

    }

    /**
     * Returns true after showing a Yes/No confirm, passing the same callback id so the answer
     * comes back under it; returns false after navigating at once. An id outside the four
     * constants leaves the message empty and, when nothing has changed, does nothing.
     */
    public boolean ifDataChanged(String callBackId) {
        String info = "";
        if (callBackId.equals(CALLBCKID_PREVIOUS)) {
            info = ResManager.loadKDString("数据已经改变，是否继续查看上一个业务角色？", "BusiRoleAssignUsrGrpPlugin_0", "bos-permission-formplugin", new Object[0]);
        } else if (callBackId.equals(CALLBCKID_NEXT)) {
            info = ResManager.loadKDString("数据已经改变，是否继续查看下一个业务角色？", "BusiRoleAssignUsrGrpPlugin_1", "bos-permission-formplugin", new Object[0]);
        } else if (callBackId.equals(CALLBCKID_FIRST)) {
            info = ResManager.loadKDString("数据已经改变，是否继续查看第一个业务角色？", "BusiRoleAssignUsrGrpPlugin_2", "bos-permission-formplugin", new Object[0]);
        } else if (callBackId.equals(CALLBCKID_LAST)) {
            info = ResManager.loadKDString("数据已经改变，是否继续查看最后一个业务角色？", "BusiRoleAssignUsrGrpPlugin_3", "bos-permission-formplugin", new Object[0]);
        }

        // getDataChanged reports unsaved model edits, such as entry rows added or deleted since
        // the data was created.
        boolean ifDataChanged = this.getModel().getDataChanged();
        if (ifDataChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
            this.getView().showConfirm(info, MessageBoxOptions.YesNo, confirmCallBacks);
            return true;
        } else {
            if (callBackId.equals(CALLBCKID_PREVIOUS)) {
                this.doPrevious();
            } else if (callBackId.equals(CALLBCKID_NEXT)) {
                this.doNext();
            } else if (callBackId.equals(CALLBCKID_FIRST)) {
                this.doFirst();
            } else if (callBackId.equals(CALLBCKID_LAST)) {
                this.doLast();
            }

            return false;
        }
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The navigation methods read the parent's billlistap control, so when the parent has no
        // such list the page panel holding the icons is hidden.
        BillList billList = (BillList)this.getView().getParentView().getControl("billlistap");
        if (billList == null) {
            this.getView().setVisible(false, new String[]{"pagepanel"});
        }

        // The role id arrives as a Long custom parameter named id; showForm sets it with
        // Long.valueOf, so the cast holds on navigation too.
        Long bizRoleId = (Long)this.getView().getFormShowParameter().getCustomParam("id");
        this.getModel().setValue("bizrole", bizRoleId);
        String sql = "select fusrgrpid from t_perm_usrgrpbizrole where fbizroleid = ?";
        // Reads assigned group ids with a bound parameter; a role with no assignments yields an
        // empty list, and the grid then stays empty.
        List<Long> usrGrpIds = (List)DB.query(DBRoute.permission, sql, new Object[]{bizRoleId}, (resultSet) -> {
            List<Long> usrGrpIdList = new LinkedList();

            while(resultSet.next()) {
                usrGrpIdList.add(resultSet.getLong("fusrgrpid"));
            }

            return usrGrpIdList;
        });
        // Rows are created in one batch through TableValueSetter, one row per id with only the
        // usrgrp column set; the batch is skipped when the list is empty.
        if (!usrGrpIds.isEmpty()) {
            TableValueSetter vs = new TableValueSetter(new String[]{"usrgrp"});

            for (Long usrGrpId : usrGrpIds) {
                vs.addRow(new Object[]{usrGrpId});
            }

            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(USRGRP_ENTRY, vs);
        }

        // Runs after the entries are built, so a failure to load the role still leaves the
        // assigned groups visible.
        this.loadBizRoleUserType(bizRoleId);
    }

    /**
     * Loads only the usertype field of the role; any exception, for example when the id no longer
     * exists, is logged and the user is told the role was deleted, and the model's usertype stays
     * unchanged.
     */
    private void loadBizRoleUserType(Long bizRoleId) {
        try {
            DynamicObject bizrole = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole", USERTYPE);
            this.getModel().setValue(USERTYPE, bizrole.get(USERTYPE));
        } catch (Exception e) {
            logger.error("查询ID为" + bizRoleId + "业务角色失败", e);
            this.getView().showMessage(ResManager.loadKDString("当前业务角色已被删除，请重新选择", "BusiRoleAssignUsrGrpPlugin_4", "bos-permission-formplugin", new Object[0]));
        }

    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The first dash-separated part of the page id is the role id, because showForm builds
        // page ids by replacing that part; for page id 101-x the lock on 101 is released.
        String bizroleId = this.getView().getPageId().split("-")[0];
        // The lock is held only in edit status, since showForm switches to view status when it
        // cannot obtain the lock.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            MutexHelper.release(PERM_BIZROLE_ENTITY, OPERKEY_DONOTHING_BIZROLEASSIGNUSRGRP, bizroleId);
        }

    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equals("save")) {
            this.save();
        } else if ("addusrgrp".equals(itemKey)) {
            // Opens a multi-select user-group list whose selection returns to closedCallBack under
            // the closeCallBack_returnData action id.
            ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_usrgrp", true, 0);
            lsp.setCloseCallBack(new CloseCallBack(this, "closeCallBack_returnData"));
            List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
            EntryGrid eg = (EntryGrid)this.getView().getControl(USRGRP_ENTRY);
            EntryData ed = eg.getEntryData();
            DynamicObject[] grps = ed.getDataEntitys();
            List<Object> usrGrpList = new ArrayList(8);

            // exclude user groups already assigned
            for (DynamicObject grp : grps) {
                usrGrpList.add(grp.get("usrgrp_id"));
            }

            // Groups already in the grid are filtered out of the picker, so picking cannot add a
            // second row for the same group.
            qFilters.add(new QFilter("id", "not in", usrGrpList));
            lsp.setListFilterParameter(new ListFilterParameter(qFilters, (String)null));
            // Swaps the form for the tree-style F7 list and keeps the filter parameter set just
            // above.
            lsp.setFormId("bos_usrgrptreelistf7");
            this.getView().showForm(lsp);
        }

    }

    /**
     * Persists only the touched groups, logs the difference, grants license groups for newly
     * assigned groups, and clears the touched set and the permission caches; any failure becomes
     * an error notification.
     */
    private void save() {
        IFormView view = this.getView();

        try {
            DynamicObject bizRole = (DynamicObject)this.getModel().getValue("bizrole");
            Long bizRoleId = bizRole.getLong("id");
            Set<Long> mayChangedUgSet = this.getMayChangedUgSet();
            // When nothing was touched, success is reported without any database write, log entry
            // or cache clearing.
            if (CollectionUtils.isEmpty(mayChangedUgSet)) {
                view.showSuccessNotification(ResManager.loadKDString("保存成功。", "BusiRoleAssignUsrGrpPlugin_5", "bos-permission-formplugin", new Object[0]));
                return;
            }

            // Snapshots taken before and after the write are compared in both directions with
            // ListUtil.removeAll, and the two results are logged as del and add and drive the
            // license step.
            Set<BizRoleUg> pre = PermBusiRoleHelper.getBizRoleUgSet(bizRoleId, null);
            this.save2DB(bizRoleId, mayChangedUgSet);
            Set<BizRoleUg> after = PermBusiRoleHelper.getBizRoleUgSet(bizRoleId, null);
            List<BizRoleUg> preList = new LinkedList(pre);
            List<BizRoleUg> afterList = new LinkedList(after);
            List<BizRoleUg> delList = ListUtil.removeAll(preList, afterList);
            List<BizRoleUg> addList = ListUtil.removeAll(afterList, preList);
            // A log entry is written only when permission logging is enabled and at least one list
            // is non-empty; its content is the JSON of del, add and the request language,
            // compressed with StrUtil.compress.
            if (PermCommonUtil.isEnablePermLog() && (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList))) {
                String bizRoleName = bizRole.getString("name");
                String bizRoleNumber = bizRole.getString("number");
                String opbtn = ConstantsHelper.getSave();
                Map<String, Object> logMap = new HashMap(2);
                logMap.put("del", delList);
                logMap.put("add", addList);
                logMap.put("langStr", RequestContext.get().getLang().name());
                this.busiRoleAssignUg2PermLog("save", opbtn, bizRoleId, bizRoleNumber, bizRoleName, StrUtil.compress((new ObjectMapper()).writeValueAsString(logMap)));
            }

            // Receives only addList, so groups that were unassigned lose no license group here.
            addUserLicGroup(bizRole, addList);
            // The touched set is cleared only after every step above has succeeded; if an
            // exception skips this line, the set remains for the next save.
            this.clearChangeUgSet();
            PermissionServiceHelper.clearAllCache();
            view.showSuccessNotification(ResManager.loadKDString("保存成功。", "BusiRoleAssignUsrGrpPlugin_5", "bos-permission-formplugin", new Object[0]));
        } catch (Exception e) {
            logger.error("BusiRoleAssignUsrGrpPlugin error.", e);
            view.showErrorNotification(String.format(ResManager.loadKDString("保存失败：%s", "BusiRoleAssignUsrGrpPlugin_6", "bos-permission-formplugin", new Object[0]), e.getMessage()));
        }

    }

    /**
     * Grants license groups only when the role maps to at least one app and entity and the added
     * groups contain at least one user; the user ids of the added groups and the role's
     * app-to-entity map are passed together in one call.
     */
    private static void addUserLicGroup(DynamicObject bizRole, List<BizRoleUg> addList) {
        Map<String, List<String>> appEntityMap = PermCommonUtil.getAppEntityByBizRole((Long)bizRole.getPkValue());
        if (null != addList && !addList.isEmpty() && null != appEntityMap && !appEntityMap.isEmpty()) {
            Set<Long> addUsrGrpIdSet = addList.stream().map(BizRoleUg::getUsrGrpId).collect(Collectors.toSet());
            if (null != addUsrGrpIdSet && !addUsrGrpIdSet.isEmpty()) {
                List<Long> userIdsByGroupIds = UserGroupHelper.getUserIdsByGroupIds(addUsrGrpIdSet);
                if (null != userIdsByGroupIds && !userIdsByGroupIds.isEmpty()) {
                    LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIdsByGroupIds, appEntityMap);
                }
            }

        }
    }

    /**
     * Builds a single permission-log row and sends it through BDLogHelper; any exception is logged
     * and swallowed, so a logging failure never fails the save that called this.
     */
    private void busiRoleAssignUg2PermLog(String op, String opbtn, Long opItemId, String opItemNumber, String opItemName, String diffContent) {
        try {
            String formNum = this.getModel().getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The show parameter's app id is preferred for the cloud id, while app_id below always
            // stores the id derived from the form number.
            String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum : this.getView().getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            Map<String, Object> map = new HashMap();
            map.put("number", PermLogUtil.getPermLogFnumber());
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("busi_role_assignug");
            // When no log business type is registered for busi_role_assignug, both busi_type and
            // busi_from are stored as empty strings.
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("cloud_id", cloudId);
            map.put("app_id", appIdByFormNum);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.BizRoleAssignUserPlugin.busiRoleAssignUser2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", diffContent);
            List<Map<String, Object>> list = new ArrayList();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("BusiRoleAssignUsrGrpPlugin.busiRoleAssignUg2PermLog error, opItemNumber:{}", opItemNumber, e);
        }

    }

    // rewrites only the rows of user groups touched on this page, within one transaction
    private void save2DB(Long bizRoleId, Set<Long> mayChangedUgSet) throws Exception {
        // TX.required supplies the transaction that the delete and the save below share, so a
        // rollback undoes both together.
        TXHandle h = TX.required();
        Throwable e = null;

        try {
            try {
                // Removes this role's rows for the touched groups only; for touched ids 5 and 7
                // the statement ends with fusrgrpid in (5,7), in set iteration order, and rows of
                // other groups are left untouched.
                if (!CollectionUtils.isEmpty(mayChangedUgSet)) {
                    Set<String> mayChangedUgStrSet = mayChangedUgSet.stream().map(String::valueOf).collect(Collectors.toSet());
                    String mayChangedUgStr = String.join(",", mayChangedUgStrSet);
                    DB.execute(DBRoute.permission, "delete from t_perm_usrgrpbizrole where fbizroleid=? and fusrgrpid in (" + mayChangedUgStr + ")", new Object[]{bizRoleId});
                }

                // Reinserts a row for each grid group that is also in the touched set: a group
                // added on the page gets a new row, a deleted group was removed above and is not
                // in the grid, and an untouched group keeps its stored row.
                EntryGrid entryGrid = (EntryGrid)this.getControl(USRGRP_ENTRY);
                EntryData entryData = entryGrid.getEntryData();
                DynamicObject[] dataEntitys = entryData.getDataEntitys();
                List<DynamicObject> saveList = new LinkedList();

                for (DynamicObject dataEntity : dataEntitys) {
                    DynamicObject dynamicObject = dataEntity.getDynamicObject(USRGRP);
                    // Unboxes the group primary key, so every grid row must have a group set.
                    long usrGrpId = (Long)dynamicObject.getPkValue();
                    if (mayChangedUgSet.contains(usrGrpId)) {
                        DynamicObject usrGrpBizRoleObj = BusinessDataServiceHelper.newDynamicObject(MAINENTITY);
                        usrGrpBizRoleObj.set("usergroup", usrGrpId);
                        usrGrpBizRoleObj.set("bizrole", bizRoleId);
                        usrGrpBizRoleObj.set("createrfield", RequestContext.get().getCurrUserId());
                        usrGrpBizRoleObj.set("createdatefield", new Date());
                        saveList.add(usrGrpBizRoleObj);
                    }
                }

                // Save is skipped when only deletions were made, for example when every touched
                // group was removed from the grid.
                if (!saveList.isEmpty()) {
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e1) {
                logger.error("BusiRoleAssignUsrGrpPlugin.save2DB error...", e1);
                h.markRollback();
                throw new Exception(e1);
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (h != null) {
                if (e != null) {
                    try {
                        h.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    h.close();
                }
            }

        }

    }

    /**
     * Handles only the group picker's result; any other return type, such as no selection on
     * close, is ignored.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (CLOSECALLBACK_RETURNDATA.equals(actionId)) {
            Object returnData = e.getReturnData();
            if (!(returnData instanceof ListSelectedRowCollection)) {
                return;
            }

            ListSelectedRowCollection lsrc = (ListSelectedRowCollection)returnData;
            if (!lsrc.isEmpty()) {
                Set<Long> ugIdSet = new HashSet(lsrc.size());
                TableValueSetter vs = new TableValueSetter(new String[]{"usrgrp"});

                for (ListSelectedRow listSelectedRow : lsrc) {
                    Object pkValue = listSelectedRow.getPrimaryKeyValue();
                    vs.addRow(new Object[]{pkValue});
                    // The cast expects Long primary keys, matching the Long ids that save2DB
                    // compares against.
                    ugIdSet.add((Long)pkValue);
                }

                // The picked ids are marked as touched before their rows are created, so the next
                // save inserts rows for them.
                this.signMayChangedUgSet(ugIdSet);
                ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(USRGRP_ENTRY, vs);
            }
        }

    }

    /**
     * Selection must be read here, while the rows still exist, because after deleteentry the
     * selected indexes no longer point at those rows; the ids travel to afterDoOperation as JSON
     * in the operation option.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (e.getSource() instanceof FormOperate) {
            String opKey = ((FormOperate)e.getSource()).getOperateKey();
            if (opKey.equals("deleteentry")) {
                Set<Long> seltedUgIds = this.getSeltedUgIds();
                ((FormOperate)e.getSource()).getOption().setVariableValue("seltedUgIds", SerializationUtils.toJsonString(seltedUgIds));
            }
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // Reads back the ids stashed in beforeDoOperation and marks them as touched, so the next
        // save deletes their stored rows without inserting them again.
        if (opKey.equals("deleteentry")) {
            Object source = e.getSource();
            if (source instanceof FormOperate) {
                String seltedUgIds = ((FormOperate)source).getOption().getVariableValue("seltedUgIds");
                if (StringUtils.isNotEmpty(seltedUgIds)) {
                    List<Long> ugIdList = (List)SerializationUtils.fromJsonString(seltedUgIds, List.class);
                    this.signMayChangedUgSet(new HashSet(ugIdList));
                }
            }
        }

    }

    /**
     * Maps the selected row indexes to their usrgrp_id values; with no selection, or an empty
     * grid, it returns an empty set.
     */
    private Set<Long> getSeltedUgIds() {
        EntryGrid sourceEntity = (EntryGrid)this.getControl(USRGRP_ENTRY);
        int[] selectRows = sourceEntity.getSelectRows();
        if (null != selectRows && selectRows.length >= 1) {
            Set<Long> resultSet = new HashSet(selectRows.length);
            DynamicObject[] dataEntitys = sourceEntity.getEntryData().getDataEntitys();
            if (null != dataEntitys && dataEntitys.length > 0) {
                for (int idx : selectRows) {
                    resultSet.add(dataEntitys[idx].getLong("usrgrp_id"));
                }
            }

            return resultSet;
        } else {
            return new HashSet(1);
        }
    }

    // remembers in the page cache which user groups were added or removed on this page
    private void signMayChangedUgSet(Set<Long> ugIdSet) {
        // An empty or null set leaves the cache unchanged.
        if (!CollectionUtils.isEmpty(ugIdSet)) {
            String changedStr = this.getPageCache().get("busirole_page_key_change_ugs");
            // On the first mark the ids are written as they are; later marks merge with the stored
            // ids, for example a stored 3,5 plus {5,9} becomes the set {3,5,9}, joined with commas
            // in set order.
            if (StringUtils.isEmpty(changedStr)) {
                String ugIdSetStr = ugIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
                this.getPageCache().put("busirole_page_key_change_ugs", ugIdSetStr);
            } else {
                // Each part is trimmed before parsing, so spaces around the commas are tolerated.
                Set<Long> changedSet = Arrays.asList(changedStr.split(",")).stream().map((s) -> {
                    return Long.parseLong(s.trim());
                }).collect(Collectors.toSet());
                changedSet.addAll(ugIdSet);
                String afterChangedSetStr = changedSet.stream().map(String::valueOf).collect(Collectors.joining(","));
                this.getPageCache().put("busirole_page_key_change_ugs", afterChangedSetStr);
            }

        }
    }

    /**
     * Parses the cached comma list into a set of Longs; a missing or empty entry gives an empty
     * set, which makes save skip the database.
     */
    private Set<Long> getMayChangedUgSet() {
        String changedSetStr = this.getPageCache().get("busirole_page_key_change_ugs");
        if (StringUtils.isEmpty(changedSetStr)) {
            return new HashSet(1);
        } else {
            Set<Long> changedSet = Arrays.asList(changedSetStr.split(",")).stream().map((s) -> {
                return Long.parseLong(s.trim());
            }).collect(Collectors.toSet());
            return changedSet;
        }
    }

    /**
     * Removes the whole entry, so the next save again starts from an empty touched set.
     */
    private void clearChangeUgSet() {
        this.getPageCache().remove("busirole_page_key_change_ugs");
    }

    /**
     * Builds the text of each row on the parent list's current page, finds the current role's id
     * in that list and opens the following entry; navigation never crosses into another page of
     * the list.
     */
    private void doNext() {
        IFormView fv = this.getView();
        BillList billList = (BillList)fv.getParentView().getControl("billlistap");
        AbstractGrid.GridState state = billList.getEntryState();
        int currentPageIndex = state.getCurrentPageIndex();
        ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
        Object[] pkValues = listAllRow.toArray();
        List<String> pkList = new ArrayList();
        int i;
        if (pkValues != null && pkValues.length > 0) {
            for(i = 0; i < pkValues.length; ++i) {
                pkList.add(pkValues[i].toString());
            }
        }

        DynamicObject curBizRole = (DynamicObject)this.getModel().getValue("bizrole");
        Object currPkValue = curBizRole.get("id");
        String strCurrPkValue = currPkValue.toString();
        if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
            i = pkList.indexOf(strCurrPkValue);
            // At the last index, for example index 9 of 10 rows, a message naming the current page
            // index is shown instead of navigating.
            if (i == pkList.size() - 1) {
                String nextPk1 = String.format(ResManager.loadKDString("当前表单已是第%s页末张", "BusiRoleAssignUsrGrpPlugin_7", "bos-permission-formplugin", new Object[0]), currentPageIndex);
                fv.showMessage(nextPk1);
                return;
            }

            Object nextPk = pkList.get(i + 1);
            String strNextPk = nextPk.toString();
            if (StringUtils.isNotEmpty(strNextPk)) {
                this.showForm(strNextPk);
            }
        }

    }

    /**
     * Mirrors doNext, opening the entry just before the current role on the parent list's current
     * page.
     */
    private void doPrevious() {
        IFormView fv = this.getView();
        BillList billList = (BillList)fv.getParentView().getControl("billlistap");
        AbstractGrid.GridState state = billList.getEntryState();
        int currentPageIndex = state.getCurrentPageIndex();
        ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
        Object[] pkValues = listAllRow.toArray();
        List<String> pkList = new ArrayList();
        int i;
        if (pkValues != null && pkValues.length > 0) {
            for(i = 0; i < pkValues.length; ++i) {
                pkList.add(pkValues[i].toString());
            }
        }

        DynamicObject curBizRole = (DynamicObject)this.getModel().getValue("bizrole");
        Object currPkValue = curBizRole.get("id");
        String strCurrPkValue = currPkValue.toString();
        if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
            i = pkList.indexOf(strCurrPkValue);
            // At index 0 a message naming the current page index is shown instead of navigating.
            if (i == 0) {
                String previousPk1 = String.format(ResManager.loadKDString("当前表单已是第%s页首张", "BusiRoleAssignUsrGrpPlugin_8", "bos-permission-formplugin", new Object[0]), currentPageIndex);
                fv.showMessage(previousPk1);
                return;
            }

            Object previousPk = pkList.get(i - 1);
            String strPreviousPk = previousPk.toString();
            if (StringUtils.isNotEmpty(strPreviousPk)) {
                this.showForm(strPreviousPk);
            }
        }

    }

    /**
     * Jumps to the final entry of the current page, for example from index 3 of 10 rows straight
     * to index 9; when already there, it shows the same message doNext shows at the end of the
     * page.
     */
    private void doLast() {
        IFormView fv = this.getView();
        BillList billList = (BillList)fv.getParentView().getControl("billlistap");
        AbstractGrid.GridState state = billList.getEntryState();
        int currentPageIndex = state.getCurrentPageIndex();
        ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
        Object[] pkValues = listAllRow.toArray();
        List<String> pkList = new ArrayList();
        int i;
        if (pkValues != null && pkValues.length > 0) {
            for(i = 0; i < pkValues.length; ++i) {
                pkList.add(pkValues[i].toString());
            }
        }

        DynamicObject curBizRole = (DynamicObject)this.getModel().getValue("bizrole");
        Object currPkValue = curBizRole.get("id");
        String strCurrPkValue = currPkValue.toString();
        if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
            i = pkList.indexOf(strCurrPkValue);
            if (i == pkList.size() - 1) {
                String nextPk1 = String.format(ResManager.loadKDString("当前表单已是第%s页末张", "BusiRoleAssignUsrGrpPlugin_7", "bos-permission-formplugin", new Object[0]), currentPageIndex);
                fv.showMessage(nextPk1);
                return;
            }

            Object lastPk = pkList.get(pkList.size() - 1);
            String strLastPk = lastPk.toString();
            if (StringUtils.isNotEmpty(strLastPk)) {
                this.showForm(strLastPk);
            }
        }

    }

    /**
     * Jumps to index 0 of the current page; when already there, it shows the same message
     * doPrevious shows at the start of the page.
     */
    private void doFirst() {
        IFormView fv = this.getView();
        BillList billList = (BillList)fv.getParentView().getControl("billlistap");
        AbstractGrid.GridState state = billList.getEntryState();
        int currentPageIndex = state.getCurrentPageIndex();
        ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
        Object[] pkValues = listAllRow.toArray();
        List<String> pkList = new ArrayList();
        int i;
        if (pkValues != null && pkValues.length > 0) {
            for(i = 0; i < pkValues.length; ++i) {
                pkList.add(pkValues[i].toString());
            }
        }

        DynamicObject curBizRole = (DynamicObject)this.getModel().getValue("bizrole");
        Object currPkValue = curBizRole.get("id");
        String strCurrPkValue = currPkValue.toString();
        if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
            i = pkList.indexOf(strCurrPkValue);
            if (i == 0) {
                String previousPk1 = String.format(ResManager.loadKDString("当前表单已是第%s页首张", "BusiRoleAssignUsrGrpPlugin_8", "bos-permission-formplugin", new Object[0]), currentPageIndex);
                fv.showMessage(previousPk1);
                return;
            }

            Object firstPk = pkList.get(0);
            String strFirstPk = firstPk.toString();
            if (StringUtils.isNotEmpty(strFirstPk)) {
                this.showForm(strFirstPk);
            }
        }

    }

    /**
     * Switches the form to another role. The new page id replaces only the first dash-separated
     * part, so 101-x becomes 202-x; if a page with that id is already open the view is redirected
     * there, otherwise the current show parameter is reused to reload in place.
     */
    public void showForm(String bizRoleId) {
        FormShowParameter param = this.getView().getFormShowParameter();
        String pageId = this.getView().getPageId();
        String[] pageIdSplit = pageId.split("-");
        String oldBizRoleId = pageIdSplit[0];
        pageIdSplit[0] = bizRoleId;
        String newPageId = String.join("-", pageIdSplit);
        IFormView newFv = this.getView().getView(newPageId);
        if (newFv != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
        } else {
            param.getOpenStyle().setShowType(ShowType.InCurrentForm);
            // afterCreateNewData of the new page reads this id to load the new role's groups.
            param.setCustomParam("id", Long.valueOf(bizRoleId));
            param.setPageId(newPageId);
            StringBuilder sbErrorInfo = new StringBuilder();
            // The old role's lock is released before the new one is requested, so switching roles
            // never leaves the previous role locked.
            if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release(PERM_BIZROLE_ENTITY, OPERKEY_DONOTHING_BIZROLEASSIGNUSRGRP, oldBizRoleId);
            }

            // Edit status is granted only when the new role's lock is obtained; otherwise the form
            // opens in view status, and beforeClosed then releases nothing.
            if (MutexHelper.require(PERM_BIZROLE_ENTITY, bizRoleId, OPERKEY_DONOTHING_BIZROLEASSIGNUSRGRP, sbErrorInfo)) {
                this.getView().setStatus(OperationStatus.EDIT);
            } else {
                this.getView().setStatus(OperationStatus.VIEW);
            }

            this.getView().showForm(param);
        }
    }
}
