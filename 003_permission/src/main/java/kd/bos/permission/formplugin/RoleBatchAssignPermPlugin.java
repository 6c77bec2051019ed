/*
 * Runs a list form that shows every function permission item on the left and the items granted to
 * one role on the right, and lets the user stage additions and removals before saving them to the
 * role permission tables. Pending additions and removals are serialized into page-cache keys
 * tagged with the page id, and the right-hand data provider folds them into the current list when
 * it refreshes. The provider then clears them. Column filters are serialized into the page cache
 * by a SetFilterListener and read back by both data providers, which filter, sort and page plain
 * PermItem lists in memory rather than through a query. The role is locked through MutexHelper
 * while the page is in edit status. The page id starts with the role id, which is how changeRole,
 * release and ifDataChanged recover the role. Saving compares the current list with the database
 * list, writes the new detail rows in one new transaction, then updates licences, open forms,
 * caches and the permission log.
 */
package kd.bos.permission.formplugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class RoleBatchAssignPermPlugin extends AbstractListPlugin {
    private static Log logger = LogFactory.getLog(RoleBatchAssignPermPlugin.class);
    private static final String OPER_KEY_DONOTHING_BATCHASSIGNPERM = "modify";
    private static final String ALLFUNCPERM_BILLLIST = "allfuncpermbilllist";
    private static final String ROLEFUNCPERM_BILLLIST = "rolefuncpermbilllist";
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static final String BARITEM_SAVE = "bar_save";
    private static final String BTN_ADD = "btn_add";
    private static final String BTN_REMOVE = "btn_remove";
    public static final String CALLBCKID_CLOSE = "callBackId_close";
    public static final String CALLBCKID_ROLENUM = "callbckid_rolenum";
    /**
     * Page-cache key templates whose %s is filled with the page id, so pending appends, pending
     * removes and the current granted list are kept apart per page.
     */
    private static final String PGCACHEKEY_ROLEAPPPEND = "roleAppend_%s";
    private static final String PGCACHEKEY_ROLEREMOVE = "roleRemove_%s";
    private static final String PGCACHEKEY_ROLECUR = "roleCur_%s";
    private static final String FORM_PERM_ROLEBATCHASSIGNOBJ = "perm_rolebatchassignobj";
    /**
     * Page-cache key under which each data provider stores the row count of its last getData; both
     * providers write this same key, so it holds whichever list loaded last.
     */
    private static final String MAX_COUNT = "maxCount";
    private static final String PLAINPERMITEMLIST_PGCACHE = "plainPermItemListPgCache";
    /**
     * Big-object page-cache key for the full plain permission-item list, filled on the first
     * AllPermDataProvider load and reused on later loads of this page.
     */
    private static final String PGCACHEKEY_PLAINPERMITEMLIST = "PGCACHEKEY_PLAINPERMITEMLIST";
    /**
     * Each pair is a localized caption and a field key; the field keys match the property names
     * that filterPlainPermItermList, sortAndSub and wrapResultDoc check.
     */
    private static final String[][] listColumns = {new String[]{ResManager.loadKDString("云", "RoleBatchAssignPermPlugin_0", SYSTEM_TYPE, new Object[0]), "cloudname"}, new String[]{ResManager.loadKDString("应用", "RoleBatchAssignPermPlugin_1", SYSTEM_TYPE, new Object[0]), "appname"}, new String[]{ResManager.loadKDString("业务对象", "RoleBatchAssignPermPlugin_2", SYSTEM_TYPE, new Object[0]), "entname"}, new String[]{ResManager.loadKDString("权限项", "RoleBatchAssignPermPlugin_3", SYSTEM_TYPE, new Object[0]), "permitemname"}};

    /**
     * Builds one list column whose field name, key and list-field key are all the second array
     * element, with column filtering and ordering turned on so the user's filters reach
     * setFilterWithPgCache.
     */
    private ListColumn createListColumn(String[] arr) {
        ListColumn listColumn = new ListColumn();
        String flag = arr[1];
        LocaleString caption = new LocaleString(arr[0]);
        listColumn.setCaption(caption);
        listColumn.setFieldName(flag);
        listColumn.setKey(flag);
        listColumn.setListFieldKey(flag);
        listColumn.setColumnFilter(true);
        listColumn.setBlankFieldCanOrderAndFilter(true);
        listColumn.setColumnOrder(true);
        return listColumn;
    }

    /**
     * Registered for both bill lists in initialize, so the all-items list and the role list get
     * the same four columns appended after any existing ones.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        for (String[] listColumn : listColumns) {
            columns.add(createListColumn(listColumn));
        }
    }

    /**
     * Runs only when the form was opened with a roleId custom parameter; it fills the role field
     * and then narrows what the user may do according to the role's system flag, the requested
     * status and admin rights.
     */
    public void afterCreateNewData(EventObject e) {
        String roleId = (String) getView().getFormShowParameter().getCustomParam("roleId");
        if (StringUtils.isNotEmpty(roleId)) {
            getModel().setValue("role_number", roleId);
            Map<String, Map<String, Object>> roleMap = PermRoleHelper.getRoleMap(Collections.singletonList(roleId), RequestContext.get().getLang().name());
            Map<String, Object> map = roleMap.get(roleId);
            // A preset role keeps its buttons disabled whatever status the lock step below sets.
            Boolean fissystem = (Boolean) map.get("fissystem");
            IFormView view = getView();
            if (Boolean.TRUE.equals(fissystem)) {
                view.setEnable(false, new String[]{BARITEM_SAVE, BTN_ADD, BTN_REMOVE});
                view.showTipNotification(ResManager.loadKDString("预置角色不可修改，不支持批量追加授权。", "RoleBatchAssignPermPlugin_4", SYSTEM_TYPE, new Object[0]), 3000);
            }
            String status = (String) getView().getFormShowParameter().getCustomParam("status");
            if (StringUtils.isNotEmpty(status)) {
                StringBuilder sbErrorInfo = new StringBuilder();
                // The role is locked only when the caller asked for edit and MutexHelper grants
                // the modify lock; any other status value, or a refused lock, leaves the page
                // read-only in VIEW.
                boolean locked = "edit".equalsIgnoreCase(status) && MutexHelper.require(view, "perm_role", roleId, "modify", true, sbErrorInfo);
                getView().setStatus(locked ? OperationStatus.EDIT : OperationStatus.VIEW);
            }
            // Admins who may not modify this role lose add and remove, and the save item is hidden
            // rather than only disabled.
            if (!adminCanModifyRoleCheck()) {
                view.setEnable(false, new String[]{BTN_ADD, BTN_REMOVE});
                view.setVisible(false, new String[]{BARITEM_SAVE});
            }
        }
    }

    /**
     * Switching the role field reopens the form for the other role; the pending new id is parked
     * in the page cache because the confirm dialog answers later in confirmCallBack.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("role_number".equals(name)) {
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            if (newValue != null) {
                String newRoleId = (String) newValue.getPkValue();
                String pageId = getView().getPageId();
                // Page ids have the form roleId-batchAssignPerm-suffix, e.g.
                // "1001-batchAssignPerm-x9" gives old role "1001"; setting the field back to this
                // same id is ignored here.
                String[] pageIdSplit = pageId.split("-batchAssignPerm-");
                String oldRoleId = pageIdSplit[0];
                if (!oldRoleId.equals(newRoleId)) {
                    getPageCache().put("pageCache_newRoleId", newRoleId);
                    // With unsaved changes ifDataChanged shows a confirm and returns true, so the
                    // switch waits for confirmCallBack; otherwise the role changes at once.
                    if (!ifDataChanged(CALLBCKID_ROLENUM)) {
                        changeRole();
                    }
                }
            }
        }
    }

    /**
     * Both lists get the same column builder and data-provider factory, and each gets a filter
     * listener tagged with its own control key so their filters are cached under separate
     * page-cache keys.
     */
    public void initialize() {
        super.initialize();
        BillList allFuncPermBillList = getControl("allfuncpermbilllist");
        allFuncPermBillList.addCreateListColumnsListener(this::beforeCreateListColumns);
        allFuncPermBillList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        allFuncPermBillList.addSetFilterListener(new SetFilterListener() {
            public void setFilter(SetFilterEvent args) {
                RoleBatchAssignPermPlugin.this.setFilterWithPgCache(args, "allfuncpermbilllist");
            }
        });
        BillList roleFuncPermBillList = getControl("rolefuncpermbilllist");
        roleFuncPermBillList.addCreateListColumnsListener(this::beforeCreateListColumns);
        roleFuncPermBillList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        roleFuncPermBillList.addSetFilterListener(new SetFilterListener() {
            public void setFilter(SetFilterEvent args) {
                RoleBatchAssignPermPlugin.this.setFilterWithPgCache(args, "rolefuncpermbilllist");
            }
        });
    }

    private void setFilterWithPgCache(SetFilterEvent args, String keyFlag) {
        String key = keyFlag + "@@" + "filter";
        List<QFilter> qFilters = args.getQFilters();
        // An empty string is stored rather than removing the key, and getQfilter treats it as no
        // filter.
        if (CollectionUtils.isEmpty(qFilters)) {
            getPageCache().put(key, "");
            return;
        }
        List<String> qfilterStrs = new ArrayList<>(qFilters.size());
        for (QFilter qfilter : qFilters) {
            // Nested filters are saved as separate entries and then cleared from their parent, so
            // each condition becomes one flat entry; filterPlainPermItermList later requires every
            // entry to match.
            List<QFilter.QFilterNest> nests = qfilter.getNests(true);
            if (!CollectionUtils.isEmpty(nests)) {
                for (QFilter.QFilterNest nest : nests) {
                    qfilterStrs.add(nest.getFilter().toSerializedString());
                }
                qfilter.clearNests();
            }
            String filterStr = qfilter.toSerializedString();
            qfilterStrs.add(filterStr);
        }
        // The cached value is a JSON array of serialized QFilter strings.
        String qfilterStr = SerializationUtils.toJsonString(qfilterStrs);
        getPageCache().put(key, qfilterStr);
    }

    /**
     * Wires the save toolbar item, the role F7 and the add and remove buttons; add and remove only
     * change page-cache keys and refresh the role list, and nothing reaches the database until
     * save.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbarMain = getControl("toolbarap");
        toolbarMain.addItemClickListener(new ItemClickListener() {
            public void itemClick(ItemClickEvent evt) {
                if (evt.getItemKey().equals(RoleBatchAssignPermPlugin.BARITEM_SAVE)) {
                    // The save path rechecks admin rights, since the toolbar item may still be
                    // clicked when the check in afterCreateNewData passed earlier.
                    if (!RoleBatchAssignPermPlugin.this.adminCanModifyRoleCheck()) {
                        return;
                    }
                    RoleBatchAssignPermPlugin.this.save();
                }
            }
        });
        BasedataEdit roleF7 = getControl("role_number");
        // The role selector opens with this form's own custom parameters, so flags such as the
        // special-user one carry into the F7.
        roleF7.addBeforeF7SelectListener(evt -> {
            evt.getFormShowParameter().setCustomParams(getView().getFormShowParameter().getCustomParams());
        });
        Button btnAdd = getControl(BTN_ADD);
        IFormView view = getView();
        btnAdd.addClickListener(new ClickListener() {
            // Cancels the click before click() runs when nothing is selected in the all-items
            // list.
            public void beforeClick(BeforeClickEvent evt) {
                BillList allFuncPermBillList = RoleBatchAssignPermPlugin.this.getControl("allfuncpermbilllist");
                ListSelectedRowCollection selectedRows = allFuncPermBillList.getSelectedRows();
                if (selectedRows == null || selectedRows.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请先选中至少一行功能权限表的数据再进行操作。", "RoleBatchAssignPermPlugin_5", RoleBatchAssignPermPlugin.SYSTEM_TYPE, new Object[0]));
                    evt.setCancel(true);
                }
            }

            // Turns the selected rows of the all-items list into PermItems, drops those already on
            // the role list, and stages the rest as the pending append for the role list's next
            // load.
            public void click(EventObject evt) {
                BillList allFuncPermBillList = RoleBatchAssignPermPlugin.this.getControl("allfuncpermbilllist");
                ListSelectedRowCollection selectedRows = allFuncPermBillList.getSelectedRows();
                if (!CollectionUtils.isEmpty(selectedRows)) {
                    List<PermItem> appendPermItemList = new ArrayList<>(selectedRows.size());
                    for (ListSelectedRow selectedRow : selectedRows) {
                        String primaryKeyValue = (String) selectedRow.getPrimaryKeyValue();
                        // The primary key is the twelve fields joined by "|@@|" in wrapResultDoc;
                        // the limit of 12 keeps any later separators inside the last field, the
                        // permission item name, so indexes 0 to 11 always exist when the key has
                        // all twelve parts.
                        String[] split = primaryKeyValue.split("\\|@@\\|", 12);
                        PermItem permItem = new PermItem();
                        permItem.setCloudId(split[0]);
                        permItem.setCloudNumber(split[1]);
                        permItem.setCloudName(split[2]);
                        permItem.setAppId(split[3]);
                        permItem.setAppNumber(split[4]);
                        permItem.setAppName(split[5]);
                        permItem.setEntityId(split[6]);
                        permItem.setEntityNumber(split[7]);
                        permItem.setEntityName(split[8]);
                        permItem.setPermItemId(split[9]);
                        permItem.setPermItemNumber(split[10]);
                        permItem.setPermItemName(split[11]);
                        appendPermItemList.add(permItem);
                    }
                    int wantSize = appendPermItemList.size();
                    IPageCache pageCache = RoleBatchAssignPermPlugin.this.getPageCache();
                    String pageId = pageCache.getPageId();
                    // The current list is the role list as last shown, including earlier appends
                    // and removes that have not been saved.
                    String roleCurStr = pageCache.get(String.format(RoleBatchAssignPermPlugin.PGCACHEKEY_ROLECUR, pageId));
                    if (StringUtils.isNotEmpty(roleCurStr)) {
                        List<PermItem> plainPermItemList = SerializationUtils.fromJsonStringToList(roleCurStr, PermItem.class);
                        // Example: selecting 5 rows of which 2 are already on the current list
                        // leaves 3 to append; if all 5 were there, the list is empty and the
                        // warning below is shown.
                        appendPermItemList = ListUtil.removeAll(appendPermItemList, plainPermItemList);
                    }
                    if (CollectionUtils.isEmpty(appendPermItemList)) {
                        view.showTipNotification(ResManager.loadKDString("本次添加的功能权限均已授权，请勿重复添加。", "RoleBatchAssignPermPlugin_6", RoleBatchAssignPermPlugin.SYSTEM_TYPE, new Object[0]));
                        return;
                    }
                    // The pending-append key is replaced, not merged; this works because
                    // RolePermDataProvider.getData applies and clears it during the refresh just
                    // below.
                    pageCache.put(String.format(RoleBatchAssignPermPlugin.PGCACHEKEY_ROLEAPPPEND, pageId), SerializationUtils.toJsonString(appendPermItemList));
                    BillList roleFuncPermBillList = RoleBatchAssignPermPlugin.this.getControl("rolefuncpermbilllist");
                    // The refresh calls RolePermDataProvider.getData, which moves the pending
                    // items into the current list.
                    roleFuncPermBillList.refresh();
                    allFuncPermBillList.clearSelection();
                    int realSize = appendPermItemList.size();
                    // The success tip is shown when the staged count is no larger than the
                    // selected count, as in the 5 selected and 3 appended example.
                    if (wantSize >= realSize) {
                        view.showSuccessNotification(ResManager.loadKDString("操作成功。", "RoleBatchAssignPermPlugin_7", RoleBatchAssignPermPlugin.SYSTEM_TYPE, new Object[0]));
                    }
                }
            }
        });
        Button btnRemove = getControl(BTN_REMOVE);
        btnRemove.addClickListener(new ClickListener() {
            public void beforeClick(BeforeClickEvent evt) {
                BillList roleFuncPermBillList = RoleBatchAssignPermPlugin.this.getControl("rolefuncpermbilllist");
                ListSelectedRowCollection selectedRows = roleFuncPermBillList.getSelectedRows();
                if (selectedRows == null || selectedRows.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请先选中至少一行批量授权表的数据再进行操作。", "RoleBatchAssignPermPlugin_8", RoleBatchAssignPermPlugin.SYSTEM_TYPE, new Object[0]));
                    evt.setCancel(true);
                }
            }

            // Removing mirrors adding but reads selections from the role list and does not check
            // for duplicates; the selected items become the pending remove for the refresh.
            public void click(EventObject evt) {
                BillList roleFuncPermBillList = RoleBatchAssignPermPlugin.this.getControl("rolefuncpermbilllist");
                ListSelectedRowCollection selectedRows = roleFuncPermBillList.getSelectedRows();
                if (!CollectionUtils.isEmpty(selectedRows)) {
                    List<PermItem> appendPermItemList = new ArrayList<>(selectedRows.size());
                    for (ListSelectedRow selectedRow : selectedRows) {
                        String primaryKeyValue = (String) selectedRow.getPrimaryKeyValue();
                        String[] split = primaryKeyValue.split("\\|@@\\|", 12);
                        PermItem permItem = new PermItem();
                        permItem.setCloudId(split[0]);
                        permItem.setCloudNumber(split[1]);
                        permItem.setCloudName(split[2]);
                        permItem.setAppId(split[3]);
                        permItem.setAppNumber(split[4]);
                        permItem.setAppName(split[5]);
                        permItem.setEntityId(split[6]);
                        permItem.setEntityNumber(split[7]);
                        permItem.setEntityName(split[8]);
                        permItem.setPermItemId(split[9]);
                        permItem.setPermItemNumber(split[10]);
                        permItem.setPermItemName(split[11]);
                        appendPermItemList.add(permItem);
                    }
                    IPageCache pageCache = RoleBatchAssignPermPlugin.this.getPageCache();
                    String pageId = pageCache.getPageId();
                    // As with appends, the value is replaced each time and consumed by the refresh
                    // on the next line.
                    pageCache.put(String.format(RoleBatchAssignPermPlugin.PGCACHEKEY_ROLEREMOVE, pageId), SerializationUtils.toJsonString(appendPermItemList));
                    roleFuncPermBillList.refresh();
                    roleFuncPermBillList.clearSelection();
                    view.showSuccessNotification(ResManager.loadKDString("操作成功。", "RoleBatchAssignPermPlugin_7", RoleBatchAssignPermPlugin.SYSTEM_TYPE, new Object[0]));
                }
            }
        });
    }

    /**
     * Returns false with a tip when no role is chosen, or when AdminGroupService reports any entry
     * for the current user and role that is not TRUE; an empty answer map counts as allowed.
     */
    private boolean adminCanModifyRoleCheck() {
        DynamicObject role = (DynamicObject) getModel().getValue("role_number");
        if (null == role) {
            getView().showTipNotification(ResManager.loadKDString("通用角色编码不能为空。", "RoleBatchAssignPermPlugin_9", SYSTEM_TYPE, new Object[0]), 5000);
            return false;
        }
        String roleId = (String) role.getPkValue();
        Map<String, Boolean> canModifyMap = AdminGroupService.canModifyRole(Long.valueOf(RequestContext.get().getCurrUserId()), Collections.singletonList(roleId));
        for (Map.Entry<String, Boolean> entry : canModifyMap.entrySet()) {
            Boolean canModify = entry.getValue();
            if (!Boolean.TRUE.equals(canModify)) {
                getView().showTipNotification(ResManager.loadKDString("当前管理员不允许修改该通用角色。", "RoleBatchAssignPermPlugin_10", SYSTEM_TYPE, new Object[0]), 5000);
                return false;
            }
        }
        return true;
    }

    /**
     * Closing with unsaved changes is cancelled and a confirm is shown instead; confirmCallBack
     * releases the lock and closes the client form on Yes.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (ifDataChanged(CALLBCKID_CLOSE)) {
            e.setCancel(true);
            return;
        }
        // On a clean close the role lock is released before the page-cache keys for this page are
        // removed.
        release();
        clearPageCache();
    }

    /**
     * Returns true when a confirm was shown, telling the caller to stop and wait for
     * confirmCallBack under the same callBackId; returns false when nothing differs from the
     * database.
     */
    private boolean ifDataChanged(String callBackId) {
        String info = "";
        if (callBackId.equals(CALLBCKID_CLOSE)) {
            info = ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleBatchAssignPermPlugin_11", SYSTEM_TYPE, new Object[0]);
        } else if (callBackId.equals(CALLBCKID_ROLENUM)) {
            info = ResManager.loadKDString("数据已经改变，是否继续切换角色？", "RoleBatchAssignPermPlugin_12", SYSTEM_TYPE, new Object[0]);
        }
        // The role id is taken from the page id up to its first dash.
        String roleId = getView().getPageId().split("-")[0];
        Map<String, Object> diffMap = getDiffMap(roleId);
        boolean dataChanged = ((Boolean) diffMap.get("dataChanged")).booleanValue();
        if (!dataChanged) {
            return false;
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
        getView().showConfirm(info, MessageBoxOptions.YesNo, confirmCallBacks);
        return true;
    }

    /**
     * Builds the map that save and ifDataChanged read: "add" holds the current items not in the
     * database list, "del" a removal list, and "dataChanged" is true when either list is
     * non-empty.
     */
    private Map<String, Object> getDiffMap(String roleId) {
        Set<PermItem> curSet;
        IPageCache pageCache = getPageCache();
        String pageId = pageCache.getPageId();
        // The database list is fetched for the role and page through PermRoleHelper each time the
        // diff is built.
        List<PermItem> DBList = PermRoleHelper.getRolePlainPermItemList(roleId, pageId);
        String roleCurStr = pageCache.get(String.format(PGCACHEKEY_ROLECUR, pageId));
        if (StringUtils.isEmpty(roleCurStr)) {
            curSet = new HashSet<>(1);
        } else {
            List<PermItem> curList = SerializationUtils.fromJsonStringToList(roleCurStr, PermItem.class);
            curSet = new HashSet<>(curList);
        }
        List<PermItem> delList = new ArrayList<>(1);
        // The current list goes through a HashSet first, so items that are equal under PermItem
        // equality count once before ListUtil.removeAll takes out those in the database list.
        List<PermItem> addList = ListUtil.removeAll(new LinkedList<>(curSet), DBList);
        boolean dataChanged = false;
        if (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList)) {
            dataChanged = true;
        }
        Map<String, Object> map = new HashMap<>(3);
        map.put("del", delList);
        map.put("add", addList);
        map.put("dataChanged", Boolean.valueOf(dataChanged));
        return map;
    }

    /**
     * Moves the page to the role stored in "pageCache_newRoleId": it switches to an open tab for
     * that role if one exists, or else reopens this form in place under a new page id.
     */
    private void changeRole() {
        String pageId = getView().getPageId();
        String[] pageIdSplit = pageId.split("-batchAssignPerm-");
        String oldRoleId = pageIdSplit[0];
        String newRoleId = getPageCache().get("pageCache_newRoleId");
        // The new page id keeps the old suffix, e.g. "1001-batchAssignPerm-x9" becomes
        // "2002-batchAssignPerm-x9", so a page already opened for role 2002 from the same origin
        // is found.
        String newPageId = newRoleId + "-batchAssignPerm-" + pageIdSplit[1];
        IFormView newFv = getView().getViewNoPlugin(newPageId);
        // When a view with that page id exists, this page resets its role field and dirty flag so
        // closing raises no prompt, then closes and brings the existing tab forward.
        if (newFv != null) {
            Tab tab = (Tab) getView().getParentView().getParentView().getControl("_submaintab_");
            if (tab != null) {
                getModel().setValue("role_number", oldRoleId);
                getModel().setDataChanged(false);
                getView().close();
                tab.activeTab(newPageId);
                // The tab switch is done on the grandparent view, so that view's actions are
                // pushed to the client explicitly.
                getView().sendFormAction(getView().getParentView().getParentView());
                return;
            }
            // If the grandparent has no "_submaintab_" tab control, nothing changes and the role
            // field keeps the new value.
            return;
        }
        FormShowParameter param = getView().getFormShowParameter();
        // Showing the same parameter in the current form with the new page id replaces this page
        // instead of opening a new tab.
        param.getOpenStyle().setShowType(ShowType.InCurrentForm);
        param.setPageId(newPageId);
        StringBuilder sbErrorInfo = new StringBuilder();
        // The modify lock moves with the page: the old role's lock is released only if this page
        // held it in edit status, then a lock is tried on the new role and decides EDIT or VIEW.
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            MutexHelper.release("perm_role", "modify", oldRoleId);
        }
        if (MutexHelper.require("perm_role", newRoleId, "modify", true, sbErrorInfo)) {
            getView().setStatus(OperationStatus.EDIT);
        } else {
            getView().setStatus(OperationStatus.VIEW);
        }
        param.setCustomParam("roleId", newRoleId);
        getView().showForm(param);
    }

    /**
     * Handles the answers to the confirms raised by ifDataChanged; a No to the close prompt does
     * nothing, because beforeClosed already cancelled the close.
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if (callBackId.equals(CALLBCKID_CLOSE)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                release();
            }
        } else if (callBackId.equals(CALLBCKID_ROLENUM)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                changeRole();
                return;
            }
            // On No to a role switch the pending id is dropped and the field goes back to the
            // page's role; propertyChanged sees that this id matches the page id and does nothing.
            String pageId = getView().getPageId();
            String[] pageIdSplit = pageId.split("-batchAssignPerm-");
            String oldRoleId = pageIdSplit[0];
            getPageCache().remove("pageCache_newRoleId");
            getModel().setValue("role_number", oldRoleId);
        }
    }

    /**
     * The lock is released only when the form's status is EDIT, which is set in afterCreateNewData
     * or changeRole only after a lock was granted.
     */
    private void release() {
        String roleId = getView().getPageId().split("-")[0];
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            MutexHelper.release("perm_role", "modify", roleId);
        }
        PermFormCommonUtil.closeClientForm(getView());
    }

    /**
     * Writes the staged changes for the chosen role; errors at any step are logged and shown as
     * one failure tip, and the page cache is cleared only after the database write succeeds.
     */
    private void save() {
        IFormView view = getView();
        try {
            DynamicObject role = (DynamicObject) getModel().getValue("role_number");
            String roleId = (String) role.getPkValue();
            Map<String, Object> diffMap = getDiffMap(roleId);
            boolean dataChanged = ((Boolean) diffMap.get("dataChanged")).booleanValue();
            // With no difference, nothing is written and the success tip is still shown.
            if (!dataChanged) {
                view.showSuccessNotification(ResManager.loadKDString("保存成功。", "RoleBatchAssignPermPlugin_13", SYSTEM_TYPE, new Object[0]), 3000);
                return;
            }
            String rpId = "";
            boolean genNewRolepermId = false;
            Set<String> rolepermIdSet = new HashSet<>(8);
            // Collects every t_perm_roleperm header id for the role to decide whether an existing
            // header can be reused.
            DataSet dataSet = DB.queryDataSet(getClass().getName(), DBRoute.basedata, "select fid from t_perm_roleperm where froleid = ?", new Object[]{roleId});
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                rolepermIdSet.add(row.getString("fid"));
            }
            // Exactly one header is reused; none or several means a fresh id, and save2DB then
            // deletes all headers for the role, inserts this one and points all the role's detail
            // rows at it.
            if (CollectionUtils.isEmpty(rolepermIdSet) || rolepermIdSet.size() > 1) {
                rpId = DB.genStringId("t_perm_roleperm");
                genNewRolepermId = true;
            } else {
                rpId = new ArrayList<>(rolepermIdSet).get(0);
            }
            Set<String> rolepermDetailIdSet = null;
            // Detail entry ids of the removal list become the delete keys for save2DB.
            List<PermItem> delList = (List) diffMap.get("del");
            List<PermItem> addList = (List) diffMap.get("add");
            if (!CollectionUtils.isEmpty(delList)) {
                rolepermDetailIdSet = new HashSet<>(delList.size());
                for (PermItem permItem : delList) {
                    rolepermDetailIdSet.add(permItem.getRolepermDetailId());
                }
            }
            // Maps app id to the entity numbers being added, e.g. two items in app A for entities
            // X and Y give {A: [X, Y]}; this feeds the licence assignment after the write.
            Map<String, List<String>> appEntity = new HashMap<>(16);
            List<Object[]> rpdParamList = null;
            if (!CollectionUtils.isEmpty(addList)) {
                int size = addList.size();
                // One new entry id is generated per added item, matched by index i.
                String[] newRpdFentryIds = DB.genStringIds("t_perm_rolepermdetial", size);
                rpdParamList = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    PermItem permItem2 = addList.get(i);
                    String appId = permItem2.getAppId();
                    String entityNum = permItem2.getEntityNumber();
                    // Parameter order follows the insert in save2DB: header id, entry id, sequence
                    // 0, blank control mode, item id, blank inherit mode, entity number, app id,
                    // role id.
                    rpdParamList.add(new Object[]{rpId, newRpdFentryIds[i], 0, " ", permItem2.getPermItemId(), " ", entityNum, appId, roleId});
                    appEntity.computeIfAbsent(appId, k -> {
                        return new ArrayList<>();
                    }).add(entityNum);
                }
            }
            // Throws when the transaction fails, skipping everything below, so licences, caches
            // and the page's pending keys are left as they were.
            save2DB(roleId, genNewRolepermId, rolepermDetailIdSet, rpId, rpdParamList);
            List<Long> userIDs = PermCommonUtil.getUserByRole(roleId);
            // Licences are added only when the role has users and at least one item was added.
            if (!CollectionUtils.isEmpty(userIDs) && appEntity != null && appEntity.size() > 0) {
                LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIDs, appEntity);
            }
            // Users affected by the role change are passed to cancelShowForm.
            List<Long> influencedUser = PermCommonUtil.getInfluencedUserByRole(Collections.singletonList(roleId));
            PermCommonUtil.cancelShowForm(influencedUser, null, false);
            IPageCache pageCache = getPageCache();
            // Only the pending append and remove keys are cleared; the current list stays because
            // it now matches what was saved.
            clearAppendRemovePageCache(pageCache);
            PermissionServiceHelper.clearAllCache();
            // A log entry is written only when permission logging is on and the diff has additions
            // or removals; the diff map, with the language added, is turned into JSON and
            // compressed as the log content.
            if (PermCommonUtil.isEnablePermLog() && !CollectionUtils.isEmpty(diffMap) && (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList))) {
                String roleNumber = role.getString("number");
                String roleName = role.getString("name");
                String opbtn = ConstantsHelper.getSave();
                diffMap.put("langStr", RequestContext.get().getLang().name());
                roleBatchAssignPerm2PermLog("bar_save", opbtn, roleId, roleNumber, roleName, StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)));
            }
            view.showSuccessNotification(ResManager.loadKDString("保存成功。", "RoleBatchAssignPermPlugin_13", SYSTEM_TYPE, new Object[0]), 3000);
        } catch (Exception e) {
            logger.error("RoleBatchAssignPermPlugin.save error", e);
            view.showErrorNotification(ResManager.loadKDString("通用角色批量授权配置保存失败。", "RoleBatchAssignPermPlugin_14", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * Builds one permission-log record for the save and passes it to BDLogHelper; failures are
     * logged and swallowed so they never turn a successful save into an error.
     */
    private void roleBatchAssignPerm2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String diffContent) {
        try {
            String formNum = getModel().getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The app id from the show parameter is used when present, falling back to the one
            // found from the form number; only the cloud id depends on this choice, as app_id
            // below always records the form-number app.
            String appId = StringUtils.isEmpty(getView().getFormShowParameter().getAppId()) ? appIdByFormNum : getView().getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            Map<String, Object> map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("common_role_batchassignperm");
            // When the business type lookup returns null, both its source and type fields are
            // logged as empty strings.
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appIdByFormNum);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.RoleBatchAssignPermPlugin.roleBatchAssignPerm2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", diffContent);
            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_org_id", RequestContext.get().getOrgId());
            map.put("client_type", RequestContext.get().getClient());
            map.put("client_ip", RequestContext.get().getLoginIP());
            map.put("client_name", RequestContext.get().getClient());
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("RoleBatchAssignPermPlugin.roleBatchAssignPerm2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * Runs the deletes, header replacement and detail inserts in one new transaction, so they
     * succeed or fail together.
     */
    private void save2DB(String roleId, boolean genNewRolepermId, Set<String> rolepermDetailIdSet, String rpId, List<Object[]> rpdParamList) throws Exception {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Detail entry ids are joined into a quoted IN list, e.g. {a, b} gives "in(
                // 'a','b')".
                if (!CollectionUtils.isEmpty(rolepermDetailIdSet)) {
                    String rolepermDetailIdStr = String.join("','", rolepermDetailIdSet);
                    StringBuilder delSb = new StringBuilder();
                    delSb.append("delete from t_perm_rolepermdetial where fentryid in( '").append(rolepermDetailIdStr).append("')");
                    DB.execute(DBRoute.basedata, delSb.toString());
                }
                // Replaces every header for the role with a single row under rpId, then points all
                // existing detail rows at it; the new detail rows inserted below already carry
                // rpId.
                if (genNewRolepermId) {
                    DB.execute(DBRoute.basedata, "delete from t_perm_roleperm where froleid = ?", new Object[]{roleId});
                    StringBuilder insertPermRoleSql = new StringBuilder();
                    insertPermRoleSql.append("insert into t_perm_roleperm (fid, froleid, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fstatus, fenable, fnumber, fmasterid)");
                    insertPermRoleSql.append(" values(?, ?, null, 0, null, 0, ' ', '0', ' ', ' ')");
                    DB.execute(DBRoute.basedata, insertPermRoleSql.toString(), new Object[]{rpId, roleId});
                    DB.execute(DBRoute.basedata, "update t_perm_rolepermdetial set fid = ? where froleid = ?", new Object[]{rpId, roleId});
                }
                if (!CollectionUtils.isEmpty(rpdParamList)) {
                    String rpdInsertSql = "insert into t_perm_rolepermdetial(fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid) values (?,?,?,?,?,?,?,?,?)";
                    // The rows are split into batches by SqlUtil.getBatchCount and
                    // ListUtil.averageAssign, and each batch runs as one executeBatch call.
                    int batchCount = SqlUtil.getBatchCount(PermHelperConst.SQL_INSERT_BATCH_NUM_5000, rpdParamList.size());
                    List<List<Object[]>> mainListAvg = ListUtil.averageAssign(rpdParamList, batchCount);
                    for (int i = 0; i < mainListAvg.size(); i++) {
                        int finalI = i;
                        DB.executeBatch(DBRoute.basedata, rpdInsertSql, mainListAvg.get(finalI));
                    }
                }
            } catch (Exception ex) {
                logger.error("通用角色批量授权配置保存入库失败", ex);
                txHandle.markRollback();
                throw new Exception(ex);
            }
        }
    }

    /**
     * Removes all three per-page keys, including the current list, so nothing staged survives the
     * close.
     */
    private void clearPageCache() {
        IPageCache pageCache = getPageCache();
        String pageId = pageCache.getPageId();
        pageCache.batchRemove(Arrays.asList(String.format(PGCACHEKEY_ROLEAPPPEND, pageId), String.format(PGCACHEKEY_ROLEREMOVE, pageId), String.format(PGCACHEKEY_ROLECUR, pageId)));
    }

    /**
     * Static so RolePermDataProvider can call it after it has applied the pending changes.
     */
    protected static void clearAppendRemovePageCache(IPageCache pageCache) {
        String pageId = pageCache.getPageId();
        pageCache.batchRemove(Arrays.asList(String.format(PGCACHEKEY_ROLEAPPPEND, pageId), String.format(PGCACHEKEY_ROLEREMOVE, pageId)));
    }

    /**
     * Chooses a provider by list key and passes each one the page cache and the role's dimension,
     * so data comes from in-memory lists instead of a database query.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        String roleId = (String) getView().getFormShowParameter().getCustomParam("roleId");
        // The dimension falls back to "DIM_ORG" when no roleId was passed or the role has no
        // dimension type.
        String dimension = "DIM_ORG";
        if (StringUtils.isNotEmpty(roleId)) {
            DynamicObject role = BusinessDataServiceHelper.loadSingle(roleId, "perm_role");
            DynamicObject dimType = role.getDynamicObject("dimtypeid");
            if (dimType != null) {
                dimension = dimType.getString("number");
            }
        }
        BillList source = (BillList) args.getSource();
        String key = source.getKey();
        IPageCache pageCache = getPageCache();
        String showFormSpecial = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        // The special-user flag is copied into the page cache because AllPermDataProvider reads it
        // from there, not from the show parameter.
        if ("true".equals(showFormSpecial)) {
            pageCache.put("FormShowParam_ShowForSpecialUser", "true");
        }
        if ("allfuncpermbilllist".equals(key)) {
            args.setListDataProvider(new AllPermDataProvider(pageCache, dimension));
        } else if ("rolefuncpermbilllist".equals(key)) {
            args.setListDataProvider(new RolePermDataProvider(roleId, pageCache, dimension));
        }
    }

    /**
     * Serves the right-hand list from the page-cache current list, folding in pending appends and
     * removes, then applying column filters, sort and paging.
     */
    static class RolePermDataProvider extends ListDataProvider {
        private String roleId;
        private IPageCache pageCache;
        private String dimension;

        public RolePermDataProvider(String roleId, IPageCache pageCache, String dimension) {
            this.roleId = roleId;
            this.pageCache = pageCache;
            this.dimension = dimension;
        }

        /**
         * Reads the count stored by the last getData; parseInt throws if no getData has stored it
         * yet.
         */
        public int getMaxCount() {
            return Integer.parseInt(this.pageCache.get(RoleBatchAssignPermPlugin.MAX_COUNT));
        }

        /**
         * Order matters: appends are added, then removes are taken out, and the result is saved as
         * the new current list before filtering, so the cached list is never narrowed by a column
         * filter.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            List<PermItem> plainPermItemList = null;
            String pageId = this.pageCache.getPageId();
            String roleCurStr = this.pageCache.get(String.format(RoleBatchAssignPermPlugin.PGCACHEKEY_ROLECUR, pageId));
            // An empty or missing current list starts from an empty list, so the first refresh
            // shows only what has been appended.
            if (StringUtils.isEmpty(roleCurStr)) {
                plainPermItemList = new ArrayList<>(10);
            } else {
                plainPermItemList = SerializationUtils.fromJsonStringToList(roleCurStr, PermItem.class);
            }
            String roleAppendStr = this.pageCache.get(String.format(RoleBatchAssignPermPlugin.PGCACHEKEY_ROLEAPPPEND, pageId));
            // Example: current [A, B] plus pending append [C] gives [A, B, C], which is written
            // back at once.
            if (StringUtils.isNotEmpty(roleAppendStr)) {
                List<PermItem> roleAppendList = SerializationUtils.fromJsonStringToList(roleAppendStr, PermItem.class);
                plainPermItemList.addAll(roleAppendList);
                this.pageCache.put(String.format(RoleBatchAssignPermPlugin.PGCACHEKEY_ROLECUR, pageId), SerializationUtils.toJsonString(plainPermItemList));
            }
            String roleRemoveStr = this.pageCache.get(String.format(RoleBatchAssignPermPlugin.PGCACHEKEY_ROLEREMOVE, pageId));
            // Pending removes are taken out of the list after appends, so an item both appended
            // and removed in the same load is gone.
            if (StringUtils.isNotEmpty(roleRemoveStr)) {
                List<PermItem> roleRemoveList = SerializationUtils.fromJsonStringToList(roleRemoveStr, PermItem.class);
                plainPermItemList = ListUtil.removeAll(plainPermItemList, roleRemoveList);
                this.pageCache.put(String.format(RoleBatchAssignPermPlugin.PGCACHEKEY_ROLECUR, pageId), SerializationUtils.toJsonString(plainPermItemList));
            }
            // Filtering and paging work on a local copy; dataCount below is the filtered size,
            // which is what the list shows as its total.
            plainPermItemList = RoleBatchAssignPermPlugin.filterPlainPermItermList(plainPermItemList, this.pageCache, "rolefuncpermbilllist");
            String orderByExpr = getOrderByExpr();
            DynamicObjectCollection resultDoc = RoleBatchAssignPermPlugin.wrapResultDoc(start, limit, orderByExpr, plainPermItemList);
            // Clearing the pending keys after use stops a later refresh, such as paging or
            // sorting, from applying the same append or remove twice.
            RoleBatchAssignPermPlugin.clearAppendRemovePageCache(this.pageCache);
            QueryResult queryResult = getQueryResult();
            int dataCount = plainPermItemList.size();
            queryResult.setDataCount(dataCount);
            queryResult.setCollection(resultDoc);
            this.pageCache.put(RoleBatchAssignPermPlugin.MAX_COUNT, String.valueOf(dataCount));
            return resultDoc;
        }

        public String getRoleId() {
            return this.roleId;
        }

        public void setRoleId(String roleId) {
            this.roleId = roleId;
        }

        public IPageCache getPageCache() {
            return this.pageCache;
        }

        public void setPageCache(IPageCache pageCache) {
            this.pageCache = pageCache;
        }

        public String getDimension() {
            return this.dimension;
        }

        public void setDimension(String dimension) {
            this.dimension = dimension;
        }
    }

    /**
     * Serves the left-hand list of all permission items for the dimension, loading it once per
     * page and then filtering, sorting and paging in memory.
     */
    static class AllPermDataProvider extends ListDataProvider {
        private IPageCache pageCache;
        private String dimension;

        public AllPermDataProvider(IPageCache pageCache, String dimension) {
            this.pageCache = pageCache;
            this.dimension = dimension;
        }

        /**
         * Reads the count stored by whichever provider loaded last; parseInt throws if none has
         * stored one yet.
         */
        public int getMaxCount() {
            return Integer.parseInt(this.pageCache.get(RoleBatchAssignPermPlugin.MAX_COUNT));
        }

        /**
         * Returns an empty collection of a bare type, without setting the query result, when there
         * are no items or the filters leave none.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            List<PermItem> plainPermItemList = null;
            // The big-object slot is filled on first load, so later page loads skip
            // PermItemHelper.
            String plainPermItemListStr = this.pageCache.getBigObject(RoleBatchAssignPermPlugin.PGCACHEKEY_PLAINPERMITEMLIST);
            String showForSpecial = this.pageCache.get("FormShowParam_ShowForSpecialUser");
            // The special-user flag set by beforeCreateListDataProvider is passed to
            // PermItemHelper along with the dimension.
            if (StringUtils.isEmpty(plainPermItemListStr)) {
                Map<String, Object> paraMap = new HashMap<>(8);
                paraMap.put("dimension", this.dimension);
                if ("true".equals(showForSpecial)) {
                    paraMap.put("FormShowParam_ShowForSpecialUser", "true");
                }
                plainPermItemList = PermItemHelper.getPlainPermItemList(paraMap);
                this.pageCache.putBigObject(RoleBatchAssignPermPlugin.PGCACHEKEY_PLAINPERMITEMLIST, SerializationUtils.toJsonString(plainPermItemList));
            } else {
                plainPermItemList = SerializationUtils.fromJsonStringToList(plainPermItemListStr, PermItem.class);
            }
            if (CollectionUtils.isEmpty(plainPermItemList)) {
                return new DynamicObjectCollection(new DynamicObjectType(), null);
            }
            plainPermItemList = RoleBatchAssignPermPlugin.filterPlainPermItermList(plainPermItemList, this.pageCache, "allfuncpermbilllist");
            if (CollectionUtils.isEmpty(plainPermItemList)) {
                return new DynamicObjectCollection(new DynamicObjectType(), null);
            }
            String orderByExpr = getOrderByExpr();
            DynamicObjectCollection resultDoc = RoleBatchAssignPermPlugin.wrapResultDoc(start, limit, orderByExpr, plainPermItemList);
            QueryResult queryResult = getQueryResult();
            int dataCount = plainPermItemList.size();
            queryResult.setDataCount(dataCount);
            queryResult.setCollection(resultDoc);
            this.pageCache.put(RoleBatchAssignPermPlugin.MAX_COUNT, String.valueOf(dataCount));
            return resultDoc;
        }

        public IPageCache getPageCache() {
            return this.pageCache;
        }

        public void setPageCache(IPageCache pageCache) {
            this.pageCache = pageCache;
        }

        public String getDimension() {
            return this.dimension;
        }

        public void setDimension(String dimension) {
            this.dimension = dimension;
        }
    }

    /**
     * Keeps the items for which every cached filter matches, which is an AND over all entries
     * including those flattened from nests; with no cached filters the list is returned unchanged.
     */
    private static List<PermItem> filterPlainPermItermList(List<PermItem> plainPermItemList, IPageCache pageCache, String keyFlag) {
        QFilter[] filters = getQfilter(pageCache, keyFlag);
        if (null == filters || filters.length == 0) {
            return plainPermItemList;
        }
        return plainPermItemList.stream().filter(x -> {
            boolean finalMatch = true;
            boolean oneMatch = true;
            // Each filter is matched against the PermItem field named by its property;
            // permitemnumber is matched too, although it is not one of the built columns.
            for (QFilter filter : filters) {
                String property = filter.getProperty();
                String cp = filter.getCP();
                Object value = filter.getValue();
                if ("cloudname".equals(property)) {
                    oneMatch = matchV(x.getCloudName(), cp, value);
                }
                if ("appname".equals(property)) {
                    oneMatch = matchV(x.getAppName(), cp, value);
                }
                if ("entname".equals(property)) {
                    oneMatch = matchV(x.getEntityName(), cp, value);
                }
                if ("permitemname".equals(property)) {
                    oneMatch = matchV(x.getPermItemName(), cp, value);
                }
                if ("permitemnumber".equals(property)) {
                    oneMatch = matchV(x.getPermItemNumber(), cp, value);
                }
                // The first filter that fails ends the loop and rejects the item.
                if (!finalMatch || !oneMatch) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }

    /**
     * Evaluates one filter operator on a string field; ftlike and like test containment, not like
     * tests non-containment, and =, != and is not null compare directly, with any other operator
     * failing the match.
     */
    private static boolean matchV(String fieldV, String cp, Object value) {
        // ftlike checks that the value appears anywhere in the field.
        if ("ftlike".equals(cp)) {
            return fieldV.contains((CharSequence) value);
        }
        // like removes every % and tests containment, e.g. "%sales%" checks for "sales", so "ab%"
        // and "%ab" both match any field containing "ab".
        if ("like".equals(cp)) {
            value = String.valueOf(value).replace("%", "");
            return fieldV.contains((CharSequence) value);
        } else if ("not like".equals(cp)) {
            // not like strips the first and last characters, assumed to be % signs, e.g. "%draft%"
            // rejects fields that contain "draft".
            return !fieldV.contains(((String) value).substring(1, ((String) value).length() - 1));
        } else {
            if ("like".equals(cp)) {
                String valueStr = String.valueOf(value);
                int likeIndex = valueStr.indexOf("%");
                if (0 == likeIndex) {
                    String endStr = valueStr.substring(1, valueStr.length());
                    int fieldVLen = fieldV.length();
                    int endStrLen = endStr.length();
                    if (fieldVLen < endStrLen) {
                        return false;
                    }
                    String fieldVEndStr = fieldV.substring(fieldVLen - endStrLen, fieldVLen);
                    return fieldVEndStr.equals(endStr);
                }
                String startStr = ((String) value).substring(0, valueStr.length() - 1);
                int fieldVLen2 = fieldV.length();
                int startStrLen = startStr.length();
                if (fieldVLen2 < startStrLen) {
                    return false;
                }
                String fieldVStartStr = fieldV.substring(0, startStrLen);
                return fieldVStartStr.equals(startStr);
            } else if ("=".equals(cp) && (value instanceof QEmptyValue)) {
                // An equals test against a QEmptyValue matches null or empty fields.
                return StringUtils.isEmpty(fieldV);
            } else {
                // is not null matches fields that are neither null nor empty.
                if ("is not null".equals(cp)) {
                    return StringUtils.isNotEmpty(fieldV);
                }
                if ("=".equals(cp)) {
                    return fieldV.equals(value);
                }
                if ("!=".equals(cp)) {
                    return !fieldV.equals(value);
                }
                // Operators with no branch here, such as in or >, reject every item.
                return false;
            }
        }
    }

    /**
     * Sorts and pages the items, then turns each into a DynamicObject of the
     * perm_rolebatchassignobj type by copying PermItem fields into the properties of the same
     * name.
     */
    private static DynamicObjectCollection wrapResultDoc(int start, int limit, String orderByExpr, List<PermItem> plainPermItemList) {
        List<PermItem> finalPermItemList = sortAndSub(start, limit, orderByExpr, plainPermItemList);
        DynamicObjectType itemType = EntityMetadataCache.getDataEntityType(FORM_PERM_ROLEBATCHASSIGNOBJ);
        DataEntityPropertyCollection props = itemType.getProperties();
        DynamicObjectCollection resultDoc = new DynamicObjectCollection(itemType, null);
        DynamicObject dyn = null;
        // Only the page returned by sortAndSub is converted, so the cost follows the page size and
        // not the full list.
        for (PermItem item : finalPermItemList) {
            dyn = new DynamicObject(itemType);
            Iterator<IDataEntityProperty> it = props.iterator();
            while (it.hasNext()) {
                IDataEntityProperty property = it.next();
                if (property != null) {
                    String propertyName = property.getName();
                    // Basedata reference properties are skipped here and filled by loadRefence
                    // after the loop.
                    if (property instanceof BasedataProp) {
                        continue;
                    } else if ("id".equals(propertyName)) {
                        // the row key carries every field joined by "|@@|"; the add/remove buttons split it back
                        property.setValue(dyn, item.getCloudId() + "|" + "@@" + "|" + item.getCloudNumber() + "|" + "@@" + "|" + item.getCloudName() + "|" + "@@" + "|" + item.getAppId() + "|" + "@@" + "|" + item.getAppNumber() + "|" + "@@" + "|" + item.getAppName() + "|" + "@@" + "|" + item.getEntityId() + "|" + "@@" + "|" + item.getEntityNumber() + "|" + "@@" + "|" + item.getEntityName() + "|" + "@@" + "|" + item.getPermItemId() + "|" + "@@" + "|" + item.getPermItemNumber() + "|" + "@@" + "|" + item.getPermItemName());
                    } else if ("cloud_id".equals(propertyName)) {
                        property.setValue(dyn, item.getCloudId());
                    } else if ("cloudname".equals(propertyName)) {
                        String cloudName = item.getCloudName();
                        property.setValue(dyn, cloudName);
                    } else if ("app_id".equals(propertyName)) {
                        property.setValue(dyn, item.getAppId());
                    } else if ("appname".equals(propertyName)) {
                        String appName = item.getAppName();
                        property.setValue(dyn, appName);
                    } else if ("entity_id".equals(propertyName)) {
                        // entity_id is filled with the entity number, not the entity id.
                        property.setValue(dyn, item.getEntityNumber());
                    } else if ("entname".equals(propertyName)) {
                        String entName = item.getEntityName();
                        property.setValue(dyn, entName);
                    } else if ("permitem_id".equals(propertyName)) {
                        property.setValue(dyn, item.getPermItemId());
                    } else if ("permitemname".equals(propertyName)) {
                        String permItemName = item.getPermItemName();
                        property.setValue(dyn, permItemName);
                    } else if ("permitemnumber".equals(propertyName)) {
                        String permItemNumber = item.getPermItemNumber();
                        property.setValue(dyn, permItemNumber);
                    }
                }
            }
            resultDoc.add(dyn);
        }
        // Loads the referenced basedata for all built rows in one call, filling the properties
        // skipped above.
        BusinessDataServiceHelper.loadRefence(resultDoc.toArray(), itemType);
        return resultDoc;
    }

    /**
     * Sorts by the first term of the list's order expression and then skips start rows and keeps
     * limit rows, e.g. start 20 and limit 10 returns the 21st to 30th items.
     */
    private static List<PermItem> sortAndSub(int start, int limit, String orderByExpr, List<PermItem> plainPermItemList) {
        if (StringUtils.isEmpty(orderByExpr)) {
            // With no order expression, items sort by cloud, app, entity and item ids concatenated
            // without a separator.
            return plainPermItemList.stream().sorted(Comparator.comparing(x -> {
                return x.getCloudId() + x.getAppId() + x.getEntityId() + x.getPermItemId();
            })).skip((long) start).limit((long) limit).collect(Collectors.toList());
        }
        // Terms are comma separated, e.g. "appname desc,entname asc"; only the first term is used,
        // and it must have a field and a direction separated by a space.
        String[] split = orderByExpr.split(",");
        return plainPermItemList.stream().sorted((o1, o2) -> {
            String orderStr = split[0];
            String[] orderParts = orderStr.split(" ");
            String orderField = orderParts[0];
            String orderType = orderParts[1];
            // The joined id is the tie-break and the order for unknown fields; it uses "|" between
            // parts, unlike the default key above.
            String o1Id = o1.getCloudId() + "|" + o1.getAppId() + "|" + o1.getEntityId() + "|" + o1.getPermItemId();
            String o2Id = o2.getCloudId() + "|" + o2.getAppId() + "|" + o2.getEntityId() + "|" + o2.getPermItemId();
            // Empty names are logged with both items' ids; the compareTo calls below throw on a
            // null name.
            String o1CloudName = o1.getCloudName();
            if (StringUtils.isEmpty(o1CloudName)) {
                logger.error("sortAndSub null,o1CloudName:{}, o1Id:{}, o2Id:{}", o1CloudName, o1Id, o2Id);
            }
            String o2CloudName = o2.getCloudName();
            if (StringUtils.isEmpty(o2CloudName)) {
                logger.error("sortAndSub null,o2CloudName:{}, o1Id:{}, o2Id:{}", o2CloudName, o1Id, o2Id);
            }
            String o1AppName = o1.getAppName();
            if (StringUtils.isEmpty(o1AppName)) {
                logger.error("sortAndSub null,o1AppName:{}, o1Id:{}, o2Id:{}", o1AppName, o1Id, o2Id);
            }
            String o2AppName = o2.getAppName();
            if (StringUtils.isEmpty(o2AppName)) {
                logger.error("sortAndSub null,o2AppName:{}, o1Id:{}, o2Id:{}", o2AppName, o1Id, o2Id);
            }
            String o1EntityName = o1.getEntityName();
            if (StringUtils.isEmpty(o1EntityName)) {
                logger.error("sortAndSub null,o1EntityName:{}, o1Id:{}, o2Id:{}", o1EntityName, o1Id, o2Id);
            }
            String o2EntityName = o2.getEntityName();
            if (StringUtils.isEmpty(o2EntityName)) {
                logger.error("sortAndSub null,o2EntityName:{}, o1Id:{}, o2Id:{}", o2EntityName, o1Id, o2Id);
            }
            String o1PermItemName = o1.getPermItemName();
            if (StringUtils.isEmpty(o1PermItemName)) {
                logger.error("sortAndSub null,o1PermItemName:{}, o1Id:{}, o2Id:{}", o1PermItemName, o1Id, o2Id);
            }
            String o2PermItemName = o2.getPermItemName();
            if (StringUtils.isEmpty(o2PermItemName)) {
                logger.error("sortAndSub null,o2PermItemName:{}, o1Id:{}, o2Id:{}", o2PermItemName, o1Id, o2Id);
            }
            String o1PermItemNumber = o1.getPermItemNumber();
            if (StringUtils.isEmpty(o1PermItemNumber)) {
                logger.error("sortAndSub null,o1PermItemNumber:{}, o1Id:{}, o2Id:{}", o1PermItemNumber, o1Id, o2Id);
            }
            String o2PermItemNumber = o2.getPermItemNumber();
            if (StringUtils.isEmpty(o2PermItemNumber)) {
                logger.error("sortAndSub null,o2PermItemNumber:{}, o1Id:{}, o2Id:{}", o2PermItemNumber, o1Id, o2Id);
            }
            // Any direction other than "desc", including "asc", sorts ascending.
            if (!"desc".equals(orderType)) {
                if ("cloudname".equals(orderField)) {
                    return o1CloudName.compareTo(o2CloudName);
                }
                if ("appname".equals(orderField)) {
                    return o1AppName.compareTo(o2AppName);
                }
                if ("entname".equals(orderField)) {
                    return o1EntityName.compareTo(o2EntityName);
                }
                if ("permitemname".equals(orderField)) {
                    return o1PermItemName.compareTo(o2PermItemName);
                }
                if ("permitemnumber".equals(orderField)) {
                    return o1PermItemNumber.compareTo(o2PermItemNumber);
                }
                // An unknown order field falls back to ascending id order.
                return o1Id.compareTo(o2Id);
            } else if ("cloudname".equals(orderField)) {
                return o2CloudName.compareTo(o1CloudName);
            } else {
                if ("appname".equals(orderField)) {
                    return o2AppName.compareTo(o1AppName);
                }
                if ("entname".equals(orderField)) {
                    return o2EntityName.compareTo(o1EntityName);
                }
                if ("permitemname".equals(orderField)) {
                    return o2PermItemName.compareTo(o1PermItemName);
                }
                if ("permitemnumber".equals(orderField)) {
                    return o2PermItemNumber.compareTo(o1PermItemNumber);
                }
                // In descending mode an unknown field still sorts by ascending id.
                return o1Id.compareTo(o2Id);
            }
        }).skip((long) start).limit((long) limit).collect(Collectors.toList());
    }

    /**
     * Rebuilds the filters saved by setFilterWithPgCache for the given list; returns null when
     * nothing or an empty string was stored, which callers treat as no filter.
     */
    private static QFilter[] getQfilter(IPageCache pageCache, String keyFlag) {
        String key = keyFlag + "@@" + "filter";
        String filterJson = pageCache.get(key);
        QFilter[] filter = null;
        if (StringUtils.isNotEmpty(filterJson)) {
            // The cached JSON is a list of serialized QFilter strings, each restored in turn into
            // the array.
            List<String> list = (List) SerializationUtils.fromJsonString(filterJson, List.class);
            filter = new QFilter[list.size()];
            int i = 0;
            for (String qfilterStr : list) {
                filter[i] = QFilter.fromSerializedString(qfilterStr);
                i++;
            }
        }
        return filter;
    }

    /**
     * Stops the form from opening unless the caller marked a special user, gave no unable message,
     * and the current user holds the specific perm_role permission checked here.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        // The special-user flag skips both the unable message and the permission check.
        if ("true".equals(showFormSpecial)) {
            return;
        }
        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        // A non-empty unable message passed by the caller cancels the open and is shown as the
        // reason.
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
        } else if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "83bfebc8000037ac", "perm_role", "4715a0df000000ac")) {
            // Without that permission the open is cancelled with the no-modify message.
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("没有“修改”权限，不能批量追加授权。", "RoleBatchAssignPermPlugin_15", SYSTEM_TYPE, new Object[0]));
        }
    }
}
