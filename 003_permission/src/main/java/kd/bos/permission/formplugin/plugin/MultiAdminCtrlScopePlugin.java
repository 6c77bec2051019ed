/*
 * Edits, for each admin type in one admin scheme, which admin types an administrator may unlock or
 * reset passwords for, and whether a password strategy is enabled. afterCreateNewData builds one
 * grid row per admin type of the scheme passed in the form's custom parameter, and fills each row
 * from its stored perm_multiadmin record if there is one. registerListener wires the OK button and
 * narrows both scope pickers to the scheme's other admin types. click writes the rows back to
 * t_perm_multiadmin as batched updates and inserts inside a new transaction, then clears the
 * entity cache. Scope ids are stored as comma-joined strings: they are split on load and joined by
 * dynamicColToIdStr on save.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class MultiAdminCtrlScopePlugin extends AbstractFormPlugin {
    Log logger = LogFactory.getLog(MultiAdminCtrlScopePlugin.class);
    private static final String FORMSHOWPARAMETER_ADMINSCHEMEID = "formShowParameter_adminSchemeId";
    private static final String MAIN_ENTITY = "perm_multiadmin";
    private static final String ADMINSCHEMEID = "adminschemeid";
    private static final String ADMINTYPE = "admintype";
    private static final String UNLOCKSCOPE = "unlockscope";
    private static final String RESETPSWSCOPE = "resetpswscope";
    private static final String ENABLEPSWSTRATEGY = "enablepswstrategy";
    private static final String ENTRYENTITY = "entryentity";
    private static final String BTN_OK = "btnok";

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        // The scheme id arrives as a String custom parameter, and Long.parseLong throws if it is
        // missing or not numeric. A value of 0 means there is no scheme, so the grid stays empty.
        Long adminSchemeId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("formShowParameter_adminSchemeId"));
        if (adminSchemeId == 0L) {
            return;
        }
        DynamicObject adminScheme = BusinessDataServiceHelper.loadSingle(adminSchemeId, "perm_adminscheme");
        // Each row of the scheme's entry collection names one admin type, and each becomes one
        // grid row here.
        DynamicObjectCollection adminTypeEntry = adminScheme.getDynamicObjectCollection("entryentity");
        if (adminTypeEntry == null) {
            return;
        }
        for (DynamicObject entryRow : adminTypeEntry) {
            // The returned index is the row that the later setValue calls and the setEnable calls
            // on this pass refer to.
            int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY);
            DynamicObject adminType = entryRow.getDynamicObject(ADMINTYPE);
            Long adminTypeId = (Long) adminType.get("id");
            this.getModel().setValue(ADMINTYPE, adminTypeId, newEntryRow);

            // Any non-empty onlyOneAdmin parameter disables both scope fields on every row. Values
            // loaded below are still filled in; they just cannot be edited.
            Object onlyOneAdmin = this.getView().getFormShowParameter().getCustomParam("formShowParameter_onlyOneAdmin");
            if (!ObjectUtils.isEmpty(onlyOneAdmin)) {
                MulBasedataEdit unlockScope = this.getControl(UNLOCKSCOPE);
                unlockScope.setEnable(null, false, newEntryRow);
                MulBasedataEdit resetPswScope = this.getControl(RESETPSWSCOPE);
                resetPswScope.setEnable(null, false, newEntryRow);
            }
            // A stored record is keyed by the pair (scheme id, admin type id). queryOne returns
            // null when there is none, which leaves the row holding only its admin type.
            DynamicObject multiAdminCtrlScope = QueryServiceHelper.queryOne(MAIN_ENTITY, String.join(",", UNLOCKSCOPE, RESETPSWSCOPE, ENABLEPSWSTRATEGY), new QFilter[]{new QFilter(ADMINSCHEMEID, "=", adminSchemeId).and(ADMINTYPE, "=", adminTypeId)});
            if (multiAdminCtrlScope != null) {
                String unlockScope = multiAdminCtrlScope.getString(UNLOCKSCOPE);
                String resetPswScope = multiAdminCtrlScope.getString(RESETPSWSCOPE);
                boolean enablePswStrategy = multiAdminCtrlScope.getBoolean(ENABLEPSWSTRATEGY);
                if (StringUtils.isNotEmpty(unlockScope)) {
                    DynamicObjectCollection dynamicCollection = new DynamicObjectCollection();
                    // A stored value such as "101,102" splits into two ids. Each is loaded as a
                    // perm_admintype object, and the resulting collection becomes the multi-select
                    // field's value.
                    String[] unlockScopeIdArray = unlockScope.split(",");
                    for (String unlockScopeId : unlockScopeIdArray) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(unlockScopeId, "perm_admintype");
                        dynamicCollection.add(dynamicObject);
                    }
                    this.getModel().setValue(UNLOCKSCOPE, dynamicCollection, newEntryRow);
                }
                if (StringUtils.isNotEmpty(resetPswScope)) {
                    DynamicObjectCollection dynamicCollection = new DynamicObjectCollection();
                    String[] resetPswScopeIdArray = resetPswScope.split(",");
                    for (String resetPswScopeId : resetPswScopeIdArray) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(resetPswScopeId, "perm_admintype");
                        dynamicCollection.add(dynamicObject);
                    }
                    this.getModel().setValue(RESETPSWSCOPE, dynamicCollection, newEntryRow);
                }
                // The strategy flag is set only when a stored record exists. New rows keep the
                // field's default.
                this.getModel().setValue(ENABLEPSWSTRATEGY, enablePswStrategy, newEntryRow);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both scope fields get the same picker filter, built by addBeforeF7SelectListener.
        this.addClickListeners(BTN_OK);
        MulBasedataEdit unlockScope = this.getControl(UNLOCKSCOPE);
        this.addBeforeF7SelectListener(unlockScope);
        MulBasedataEdit resetPswScope = this.getControl(RESETPSWSCOPE);
        this.addBeforeF7SelectListener(resetPswScope);
    }

    /**
     * Restricts the picker of the given scope field to the scheme's admin types other than the
     * row's own. Example: the scheme has types 1, 2 and 3 and the row's type is 2, so the filter
     * is id in (1,3). If the row's type is the scheme's only type, the list is empty, no filter is
     * added, and the picker is unrestricted.
     */
    private void addBeforeF7SelectListener(MulBasedataEdit mulBasedataEdit) {
        mulBasedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int row = beforeF7SelectEvent.getRow();
            EntryGrid eg = this.getControl("entryentity");
            // The event's row index selects the grid data entity, whose admintype is the type to
            // exclude.
            DynamicObject dataEntity = eg.getEntryData().getDataEntitys()[row];
            DynamicObject adminType = (DynamicObject) dataEntity.get("admintype");

            // The scheme is reloaded on every picker open, so the filter follows the scheme as
            // currently stored, not as it was when the form opened.
            Long adminSchemeId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("formShowParameter_adminSchemeId"));
            if (adminSchemeId == 0L) {
                return;
            }
            DynamicObject adminScheme = BusinessDataServiceHelper.loadSingle(adminSchemeId, "perm_adminscheme");
            DynamicObjectCollection adminTypeEntry = adminScheme.getDynamicObjectCollection("entryentity");
            if (adminTypeEntry == null) {
                return;
            }
            List<Long> adminTypeIds = new ArrayList<>(8);
            for (DynamicObject entryRow : adminTypeEntry) {
                DynamicObject adminTypeObj = entryRow.getDynamicObject(ADMINTYPE);
                Long adminTypeId = (Long) adminTypeObj.get("id");
                if(!adminTypeId.equals(adminType.getPkValue())){
                    adminTypeIds.add(adminTypeId);
                }
            }
            if(!adminTypeIds.isEmpty()){
                QFilter qFilter = new QFilter("id", "in", adminTypeIds);
                beforeF7SelectEvent.addCustomQFilter(qFilter);
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if(source instanceof Button){
            Button btn = (Button) source;
            String key = btn.getKey();
            // OK with no changes skips all writes. It still notifies the parent of success, sends
            // it a form action and closes this form.
            if(key.equals(BTN_OK)){
                boolean dataChanged = this.getModel().getDataChanged();
                if(!dataChanged){
                    IFormView parentView = this.getView().getParentView();
                    if(parentView != null){
                        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiAdminCtrlScopePlugin_0", "bos-permission-formplugin", new Object[0]));
                        this.getView().sendFormAction(this.getView().getParentView());
                    }
                    this.getView().close();
                    return;
                }
                //这里 注意 ，一个管理类型保存一条相应的记录，在插库时，一个管理类型保存一个记录
                Long adminSchemeId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("formShowParameter_adminSchemeId"));
                if(adminSchemeId == 0L){
                    return;
                }
                // Each grid row produces at most one database record, either updated or inserted.
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
                if(!dynamicObjectCollection.isEmpty()){
                    // TX.requiresNew runs the batch in its own transaction. Any exception inside
                    // marks it for rollback and shows an error, and the form stays open.
                    try(TXHandle h = TX.requiresNew()) {
                        try {
                            List<Object[]> forUpdateList = new ArrayList<>(3);
                            List<Object[]> forInsertList = new ArrayList<>(3);

                            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                                DynamicObject adminType = dynamicObject.getDynamicObject(ADMINTYPE);
                                long adminTypeId = adminType.getLong("id");
                                // Rows without an admin type (id 0) are skipped and never stored.
                                if(adminTypeId == 0L){
                                    continue;
                                }
                                // The flag is stored as the string "1" or "0", not as a boolean
                                // column value.
                                String enablePswStrategy = dynamicObject.getBoolean(ENABLEPSWSTRATEGY) ? "1" : "0";
                                String unlockScope = dynamicColToIdStr(dynamicObject.get(UNLOCKSCOPE));
                                String resetPswScope = dynamicColToIdStr(dynamicObject.get(RESETPSWSCOPE));

                                // Looking up the record by scheme and type decides between update
                                // and insert. An existing record's id fills the final where fid =
                                // ? placeholder.
                                DynamicObject oldDataObj = BusinessDataServiceHelper.loadSingle(MAIN_ENTITY,"id",new QFilter[]{new QFilter(ADMINSCHEMEID,"=",adminSchemeId).and(ADMINTYPE,"=",adminTypeId)});
                                if(oldDataObj != null) {
                                    long id = oldDataObj.getLong("id");
                                    // The array order matches the update statement's placeholders:
                                    // enable flag, unlock scope, reset scope, then id.
                                    forUpdateList.add(new Object[]{enablePswStrategy, unlockScope, resetPswScope, id});
                                }
                                else {
                                    // Each new record gets its id from DB.genLongId for
                                    // t_perm_multiadmin before the batch runs.
                                    long genLongId = DB.genLongId("t_perm_multiadmin");
                                    // The array order matches the insert statement's column list:
                                    // fid, scheme, enable flag, unlock scope, reset scope, admin
                                    // type.
                                    forInsertList.add(new Object[]{genLongId, adminSchemeId, enablePswStrategy, unlockScope, resetPswScope, adminTypeId});
                                }
                            }
                            if (!forUpdateList.isEmpty()) {
                                String updateSql = "update t_perm_multiadmin set fenablepswstrategy = ?,funlockscopeid = ?,fresetpswscopeid = ? where fid = ?";
                                DB.executeBatch(DBRoute.permission, updateSql, forUpdateList);
                                logger.info("MultiAdminCtrlScopePlugin_updateParam:"+ forUpdateList.toString());
                            }
                            if (!forInsertList.isEmpty()) {
                                String insertSql = "insert into t_perm_multiadmin (fid,fadminschemeid,fenablepswstrategy,funlockscopeid,fresetpswscopeid,fadmintypeid)  values (?,?,?,?,?,?) ";
                                DB.executeBatch(DBRoute.permission, insertSql, forInsertList);
                                logger.info("MultiAdminCtrlScopePlugin_insertParam:"+ forInsertList.toString());
                            }

                            // The parent is notified and the form is closed only after both
                            // batches have run without an exception.
                            IFormView parentView = this.getView().getParentView();
                            if(parentView != null){
                                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiAdminCtrlScopePlugin_0", "bos-permission-formplugin", new Object[0]));
                                this.getView().sendFormAction(this.getView().getParentView());
                            }
                            this.getView().close();
                        }catch (Exception e){
                            h.markRollback();
                            this.getView().showErrorNotification(ResManager.loadKDString("保存失败。" + e.getMessage(), "MultiAdminCtrlScopePlugin_1", "bos-permission-formplugin", new Object[0]));
                            logger.info(e.getMessage());
                        }
                    }

                    // This runs after the transaction block whether it committed or rolled back,
                    // so later reads of perm_multiadmin go to the database instead of stale cached
                    // entities.
                    CacheMrg.clearDataEntityCache(MAIN_ENTITY);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private String dynamicColToIdStr(Object dynamicObjCol) {
        if (dynamicObjCol instanceof DynamicObjectCollection) {
            StringBuilder idStr = new StringBuilder();
            for(DynamicObject dynamicObject : (DynamicObjectCollection) dynamicObjCol){
                idStr.append(dynamicObject.get("fbasedataid_id")).append(",");
            }
            if(idStr.length() != 0) {
                idStr.deleteCharAt(idStr.length() - 1);
            }
            return idStr.toString();
        }
        return "";
    }
}
