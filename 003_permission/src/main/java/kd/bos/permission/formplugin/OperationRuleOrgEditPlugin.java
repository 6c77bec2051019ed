/*
 * Edits the org entry of one perm_operationruleobj record, whose id comes from the
 * CustParam_OperationRuleObjId custom parameter. afterCreateNewData copies the stored org rows
 * into the orgentity grid. The toolbar's add-line item opens a multi-select bos_org list
 * preselected with the grid's orgs, and its callback brings the grid in line with the selection.
 * The save button rebuilds the stored org entry from the grid, saves it and clears the operation
 * rule caches. The grid and the stored record meet only at load and at save.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperationRuleOrgEditPlugin extends AbstractFormPlugin {
    private static final String BTN_SAVE = "btnsave";
    private static final String TOOL_BAR = "toolbar";

    private static final String BTN_ADD_LINE = "btnaddline";
    private static final String ENTITY_ORG = "orgentity";
    private static final String ENTRYPROP_ORG = "orgid";
    private static final String ENTRYPROP_ISINCLUDESUB = "isincludesuborg";

    private static final String FSP_CURENTNUM = "curEntityNum";

    private static final String CLSCALLBACK_OPENORGF7 = "openOrgF7";

    private static final String PROP_ORGENTRY = "orgentry";

    public void initialize() {
        addClickListeners(new String[]{"btnsave"});
        addItemClickListeners(new String[]{"toolbar"});
    }

    public void itemClick(ItemClickEvent evt) {
        // The key is lower-cased so that the case label matches whatever case the toolbar item key
        // uses.
        String itemKey = evt.getItemKey().toLowerCase();
        switch (itemKey) {
            case "btnaddline":
                openOrgF7();
                break;
        }
    }

    private void openOrgF7() {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_org", true);

        int orgListCount = getModel().getEntryRowCount(ENTITY_ORG);
        // The array has one slot per grid row; a row with no org or with org id 0 leaves its slot
        // null. For example, rows holding orgs 10, none and 30 give [10, null, 30].
        Long[] arrOrgId = new Long[orgListCount];
        for (int i = 0; i < orgListCount; i++) {
            DynamicObject orgDObj = (DynamicObject) getModel().getValue(ENTRYPROP_ORG, i);
            if (orgDObj != null) {
                Long orgId = (Long) orgDObj.getPkValue();
                if (orgId.longValue() != 0L) {
                    arrOrgId[i] = orgId;
                }
            }
        }

        lsp.setSelectedRows(arrOrgId);
        // The action id "openOrgF7" is what closedCallBack matches when the org list closes.
        lsp.setCloseCallBack(new CloseCallBack(this, "openOrgF7"));
        getView().showForm(lsp);
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        Object rtnData = e.getReturnData();
        // If the list closes without a selection collection, the grid is left unchanged.
        if (("openOrgF7".equals(actionId)) && ((rtnData instanceof ListSelectedRowCollection))) {
            ListSelectedRowCollection lsr = (ListSelectedRowCollection) rtnData;
            Object[] primaryKeyValues = lsr.getPrimaryKeyValues();
            List<Object> f7NewPkValues = Arrays.asList(primaryKeyValues);

            List<Integer> forDelIndexs = new ArrayList();

            Set<Object> orgIdsInEntry = new HashSet();

            int orgListCount = getModel().getEntryRowCount(ENTITY_ORG);
            for (int i = 0; i < orgListCount; i++) {
                DynamicObject orgDObj = (DynamicObject) getModel().getValue(ENTRYPROP_ORG, i);
                if (orgDObj != null) {
                    Object orgPk = orgDObj.getPkValue();

                    // Rows whose org is missing from the selection are collected first and deleted
                    // in a single call, so an earlier deletion cannot shift the index of a later
                    // one.
                    if (!(f7NewPkValues.contains(orgDObj.getPkValue()))) {
                        forDelIndexs.add(Integer.valueOf(i));
                    }

                    // Every org in the grid is recorded, including rows about to be deleted; those
                    // are absent from the selection, so they are never re-added.
                    orgIdsInEntry.add(orgPk);
                }
            }
            if (forDelIndexs.size() != 0) {
                int[] forDelIndexsArr = new int[forDelIndexs.size()];
                for (int i = 0; i < forDelIndexs.size(); i++) {
                    forDelIndexsArr[i] = ((Integer) forDelIndexs.get(i)).intValue();
                }
                getModel().deleteEntryRows(ENTITY_ORG, forDelIndexsArr);
            }

            // Selected orgs that are not yet in the grid are appended. For example, a grid with
            // {10, 20} and a selection of {20, 30} deletes 10, keeps 20 with its include-sub flag
            // and adds 30.
            List<Object> forAddOrgIds = new ArrayList();
            for (int i = 0; i < f7NewPkValues.size(); i++) {
                Object f7OrgId = f7NewPkValues.get(i);
                if (!(orgIdsInEntry.contains(f7OrgId))) {
                    forAddOrgIds.add(f7OrgId);
                }
            }
            if (CollectionUtils.isEmpty(forAddOrgIds)) {
                return;
            }
            for (int i = 0; i < forAddOrgIds.size(); i++) {
                // An appended row gets only its org; its include-sub flag keeps the entry's
                // default.
                int newIndex = getModel().createNewEntryRow(ENTITY_ORG);
                getModel().setValue(ENTRYPROP_ORG,
                        (Long) forAddOrgIds.get(i),
                        newIndex);
            }
        }
    }

    public void afterCreateNewData(EventObject e) {
        String opRuleObjId = (String) getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
        DynamicObject opRuleObj = BusinessDataServiceHelper.loadSingle(opRuleObjId, "perm_operationruleobj", "id, orgentry.org, orgentry.isincludesuborg");

        // A missing record or an empty org entry leaves the grid with no rows.
        if (opRuleObj == null) return;
        DynamicObjectCollection orgDObjs = opRuleObj.getDynamicObjectCollection(PROP_ORGENTRY);
        int orgSize = orgDObjs.size();
        if (orgSize == 0) {
            return;
        }
        // All rows are created first and then filled by index, so a stored row without an org
        // remains a blank grid row at the same position.
        getModel().batchCreateNewEntryRow(ENTITY_ORG, orgSize);

        for (int i = 0; i < orgSize; i++) {
            DynamicObject orgRow = (DynamicObject) orgDObjs.get(i);
            if (orgRow != null) {
                DynamicObject org = orgRow.getDynamicObject("org");
                if (org != null) {
                    boolean isIncludeSub = orgRow.getBoolean("isincludesuborg");
                    getModel().setValue(ENTRYPROP_ORG, org.getPkValue(), i);
                    getModel().setValue(ENTRYPROP_ISINCLUDESUB, Boolean.valueOf(isIncludeSub), i);
                }
            }
        }
    }

    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String itemkey = c.getKey().toLowerCase();
        switch (itemkey) {
            case "btnsave":
                FormShowParameter fsp = getView().getFormShowParameter();
                String opRuleObjId = (String) fsp.getCustomParam("CustParam_OperationRuleObjId");
                String opType = (String) fsp.getCustomParam("CustParam_OperationType");
                String entityNum = (String) fsp.getCustomParam("CustParam_EntityNum");
                String appId = (String) fsp.getCustomParam("CustParam_APPID");

                // The record is reloaded here rather than reused from load time, and its org entry
                // is fully replaced by the grid's rows.
                DynamicObject opRuleObjDObj = BusinessDataServiceHelper.loadSingle(opRuleObjId, "perm_operationruleobj", "id,orgentry.seq,org,isincludesuborg");
                DynamicObjectCollection doc = opRuleObjDObj.getDynamicObjectCollection("orgentry");

                // rebuild the org entry from the rows currently shown in the form
                doc.clear();
                DynamicObjectType entryRowType = doc.getDynamicObjectType();

                int entryRowCount = getModel().getEntryRowCount(ENTITY_ORG);
                for (int i = 0; i < entryRowCount; i++) {
                    DynamicObject row = new DynamicObject(entryRowType);
                    // seq takes the grid's 0-based row index, so the stored order follows the grid
                    // order.
                    row.set("seq", Integer.valueOf(i));
                    row.set("org",
                            getModel().getValue(ENTRYPROP_ORG, i));
                    row.set("isincludesuborg",
                            getModel().getValue(ENTRYPROP_ISINCLUDESUB, i));
                    doc.add(row);
                }
                // If the save throws, the success notification and the cache clearing below do not
                // run.
                SaveServiceHelper.save(new DynamicObject[]{opRuleObjDObj});

                getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                        "OperationRuleOrgEditPlugin_0",
                        "bos-permission-formplugin", new Object[0]),
                        Integer.valueOf(3000));

                // Both caches are cleared after a save so that later permission checks read the
                // new orgs.
                CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
                CacheMrg.clearCache(CacheMrg.getType4OperationRule());
                break;
        }
    }
}
