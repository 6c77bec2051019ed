/*
 * Backs the list page of admin control schemes (`perm_adminscheme`). Before the page opens, it
 * checks the license and requires the current user to match the user tagged with admin tag "10".
 * Toolbar buttons open the edit form or flip `isallowbizoperate` on the selected rows. The enable
 * operation is always cancelled in `beforeDoOperation` and replaced by a confirm dialog; on Yes,
 * `confirmCallBack` switches the enabled scheme and the admin users inside one new transaction.
 * For the `donothing_del` operation, `afterDoOperation` removes the successful rows' admin groups,
 * their link rows and the scheme rows, while `beforeDoOperation` keeps preset schemes from
 * reaching delete.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.UpgradeAdminUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class AdminSchemeListPlugin extends AbstractListPlugin {
    // 管理控制策略编辑页面
    private static final String PERM_ADMINSCHEME_EDIT = "perm_adminscheme_edit";
    // 新增管理控制策略
    public static final String BTN_NEW = "tblnew";
    // 允许业务操作
    public static final String BTN_ALLOWBIZOPERATE = "allowbizoperate";
    // 禁止业务操作
    public static final String BTN_DONTALLOWBIZOPERATE = "dontallowbizoperate";
    // 管理员信息回调
    public static final String CLOSECALLBACK_EDIT = "closeEditForm";
    /**
     * Callback id that ties the confirm dialog raised in `beforeDoOperation` to the enabling
     * branch in `confirmCallBack`.
     */
    private static final String ENABLE_CALLBACK = "enableCallBack";
    /**
     * Key of the list control whose selection `itemClick`, `beforeDoOperation`, `confirmCallBack`
     * and `afterDoOperation` read.
     */
    public static final String BILLLIST = "billlistap";
    private static final String OP_ENABLE = "enable";
    private static final String OP_DELETE = "delete";
    /**
     * Operation key acted on in `afterDoOperation`; once the operation reports success, this
     * plugin deletes the related group and scheme data itself.
     */
    private static final String OP_DONOTHING_DELETE = "donothing_del";
    // 实体：用户管理员标签
    private static final String ENTITY_USERADMINTAGS = "perm_useradmintags";
    private static final String PROP_ADMINTAG = "admintag";
    private static final String PROP_USER = "user";
    /**
     * Resource project passed to every `ResManager.loadKDString` call here, so all messages come
     * from one resource set.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static Log logger = LogFactory.getLog(AdminSchemeListPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // 判断是否具有权限管理服务包许可
        int modeType = LicenseServiceHelper.getModeType();
        // The product version must parse as a float; "5.0" gives 5.0f, and a string that is not a
        // float literal throws `NumberFormatException` before any check runs.
        float version = Float.parseFloat(LicenseServiceHelper.getProductVersion());
        // `&&` binds tighter than `||`, so the license check runs for mode 2, for mode 4, or for
        // mode 3 only when version >= 5.0; mode 3 with version 4.5 skips it.
        if (modeType == 2 || modeType == 4
            || modeType == 3 && version >= 5.0f) {
            LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("SOP");
            if (!checkResult.getHasLicense()) { // 没有许可
                e.setCancel(true);
                e.setCancelMessage(checkResult.getMsg());
                return;
            }
        }
        String userId = RequestContext.get().getUserId();
        // Loads the one `perm_useradmintags` row whose `admintag` is "10", reading only its `user`
        // field; when no such row exists, the method returns at the next step and every user may
        // open the page.
        DynamicObject cosmicRel = BusinessDataServiceHelper.loadSingle(ENTITY_USERADMINTAGS, "user", new QFilter[] {new QFilter(PROP_ADMINTAG, "=", "10")});
        if(cosmicRel == null){
            return;
        }
        // `user_id` holds the id of the referenced user; it is compared as a string with the
        // request's user id.
        String cosmicUserId = cosmicRel.getString("user_id");

        if(!userId.equals(cosmicUserId)){
            //提示当前用户非cosmic管理员，不允许使用此功能
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户非cosmic管理员，不允许使用此功能", "AdminSchemeListPlugin_0", SYSTEM_TYPE, new Object[0]));
            return;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The selection is read before the switch but only the two business-operation buttons use
        // it; the new button ignores it.
        BillList billList = (BillList) getView().getControl(BILLLIST);
        ListSelectedRowCollection rows = billList.getSelectedRows();

        String itemKey = evt.getItemKey();
        switch (itemKey) {

            // Opens the edit form in ADDNEW status with no params, so `showForm` skips its
            // tab-reuse branch and always opens a fresh page.
            case BTN_NEW:
                // 跳转编辑页面
                showForm(PERM_ADMINSCHEME_EDIT, null, new CloseCallBack(this, CLOSECALLBACK_EDIT),
                        ShowType.MainNewTabPage, OperationStatus.ADDNEW);
                break;
            case BTN_ALLOWBIZOPERATE:
                this.setAllowBizOperate(rows, true);
                break;
            case BTN_DONTALLOWBIZOPERATE:
                this.setAllowBizOperate(rows, false);
                break;
            default:
                break;
        }
    }

    /**
     * Checks every selected row before saving any of them, then saves all changed rows in one
     * batch. If any row already has the target value, a tip is shown and nothing is saved. For
     * example, with one allowed and one forbidden row selected, clicking allow saves neither.
     */
    private void setAllowBizOperate(ListSelectedRowCollection rows, boolean allowOrNot) {
        if (rows == null || rows.isEmpty()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AdminSchemeListPlugin_1",
                            SYSTEM_TYPE, new Object[0]));
            return;
        }
        // Sized to the selection and filled slot by slot; the save below is reached only after
        // every slot has been set.
        DynamicObject[] dynamicObjects = new DynamicObject[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            long adminSchemeID = (Long) rows.get(i).getPrimaryKeyValue();
            // A zero primary key ends the method quietly, with no notification and no save.
            if (adminSchemeID == 0) {
                return;
            }
            DynamicObject adminScheme =
                    BusinessDataServiceHelper.loadSingle(adminSchemeID, "perm_adminscheme");
            // A scheme that can't be loaded is logged and ends the method; rows already changed in
            // memory are not saved.
            if (adminScheme == null) {
                AdminSchemeListPlugin.logger.error("查询管理员方案失败，方案ID： " + adminSchemeID);
                return;
            } else {
                boolean oldValue = adminScheme.getBoolean("isallowbizoperate");
                if(oldValue == allowOrNot){
                    if (allowOrNot) {
                        this.getView()
                                .showTipNotification(
                                        ResManager.loadKDString("数据已为“允许业务操作”状态。",
                                                "AdminSchemeListPlugin_2", SYSTEM_TYPE, new Object[0]),
                                        Integer.valueOf(2000));
                    }
                    else {
                        this.getView()
                                .showTipNotification(
                                        ResManager.loadKDString("数据已为“禁止业务操作”状态。",
                                                "AdminSchemeListPlugin_3", SYSTEM_TYPE, new Object[0]),
                                        Integer.valueOf(2000));
                    }
                    return;
                }
                adminScheme.set("isallowbizoperate", allowOrNot);
                dynamicObjects[i] = adminScheme;
            }
        }
        // A null or empty result from the batch save is treated as failure.
        Object[] objects = SaveServiceHelper.save(dynamicObjects);
        if (objects == null || objects.length == 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("设置失败。", "AdminSchemeListPlugin_5", SYSTEM_TYPE, new Object[0]));
        }
        else {
            // Permission caches are cleared only after a successful save, so cached permission
            // data reflects the new flag.
            PermissionServiceHelper.clearAllCache();
            this.getView()
                    .showSuccessNotification(
                            ResManager.loadKDString("设置成功。", "AdminSchemeListPlugin_4", SYSTEM_TYPE, new Object[0]),
                            Integer.valueOf(2000));
        }
        // Runs on both outcomes so the list shows the stored state.
        this.getView().updateView();

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.isEmpty(operateKey)) {
            return;
        }
        // This branch always cancels the platform's enable operation: either a check fails, or the
        // real work is handed to `confirmCallBack`, which runs only if the user confirms.
        if (OP_ENABLE.equals(operateKey)) {
            BillList billList = (BillList) this.getControl(BILLLIST);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            IFormView view = this.getView();
            if (selectedRows == null || selectedRows.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AdminSchemeListPlugin_1", SYSTEM_TYPE, new Object[0]));
                args.setCancel(true);
                return;
            }
            // Only one scheme can be enabled at a time, so selecting more than one row stops here
            // before anything is loaded.
            if(selectedRows.size() > 1) {
                //只能启用一个“权限控制策略”。
                view.showTipNotification(ResManager.loadKDString("只能启用一个“权限控制策略”。", "AdminSchemeListPlugin_6", SYSTEM_TYPE, new Object[0]));
                args.setCancel(true);
                return;
            }

            Long enableSchemeId = Long.valueOf(selectedRows.get(0).toString());
            DynamicObject forEnableAdminScheme = BusinessDataServiceHelper.loadSingle(enableSchemeId, "perm_adminscheme");
            // Reloads the scheme so that a row already enabled is reported instead of being run
            // through the disable-all and enable steps again.
            if(forEnableAdminScheme.getBoolean("enable")){
                //数据已为“启用”状态。
                view.showTipNotification(ResManager.loadKDString("数据已为“启用”状态。", "AdminSchemeListPlugin_7", SYSTEM_TYPE, new Object[0]));
                args.setCancel(true);
                return;
            }
            // The helper must report that every virtual admin of this scheme has a contact bound;
            // otherwise the enable is refused with a three-second tip.
            boolean allVirAdminBindedContact = AdminSchemeHelper.isAllVirAdminBindedContact(enableSchemeId);
            if(allVirAdminBindedContact == false){
                view.showTipNotification(ResManager.loadKDString("为保证虚拟管理员账户安全。请先到“虚拟管理员类型”页面维护虚拟管理员联系方式。", "AdminSchemeListPlugin_8", SYSTEM_TYPE, new Object[0]), 3000);
                args.setCancel(true);
                return;
            }
            //弹窗确认。
            view.showConfirm(ResManager.loadKDString("启用当前方案，将禁用原方案。是否确定启用？", "AdminSchemeListPlugin_9",
                    SYSTEM_TYPE, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ENABLE_CALLBACK));
            // Cancelled even after the confirm is shown, so the platform's enable never runs and
            // only the confirm callback changes data.
            args.setCancel(true);
        }
        else if(OP_DELETE.equals(operateKey)){
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // With an empty selection no row is checked and the delete goes ahead unchanged.
            if(listSelectedData != null && listSelectedData.size() > 0){
                for(ListSelectedRow listSelectedRow : listSelectedData){
                    Long pkId = (Long)listSelectedRow.getPrimaryKeyValue();
                    DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(pkId, "perm_adminscheme", "ispreset");
                    if(loadSingle.getBoolean("ispreset")){
                        args.setCancel(true);
                        String msg = ResManager.loadKDString("选中方案中包含预置方案，不能删除。", "AdminSchemeListPlugin_10",SYSTEM_TYPE, new Object[0]);
                        args.setCancelMessage(msg);
                        getView().showErrorNotification(msg);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        String formId = billList.getView().getFormShowParameter().getFormId();
        // Inside the F7 selection list (`bos_listf7`), the platform's default link behaviour is
        // kept.
        if (formId.equals("bos_listf7")) {
            // 列表F7中点击链接时不做处理
            return;
        }
        else {
            args.setCancel(true);// 阻止超链接默认打开详情页行为。改为走自定义form流程。
            Map<String, Object> param = new HashMap<>();
            Object focusRowPkId = billList.getFocusRowPkId();
            param.put("id", focusRowPkId);
            // The page id is the list's page id followed by the row key; for example, page "abc"
            // and key 123 give "abc123". Because of this, `showForm` finds the tab already open
            // for the same scheme and jumps to it instead of opening a second one.
            param.put("preOpenPageID", this.getView().getPageId() + focusRowPkId);
            showForm(PERM_ADMINSCHEME_EDIT, param, new CloseCallBack(this, CLOSECALLBACK_EDIT),
                    ShowType.MainNewTabPage, OperationStatus.EDIT);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Closing the edit form, whether it was opened by the new button or by a link, refreshes
        // the list; other action ids are ignored.
        if (e.getActionId().equals(CLOSECALLBACK_EDIT)) {
            BillList billList = (BillList) this.getControl(BILLLIST);
            billList.refresh();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (ENABLE_CALLBACK.equals(e.getCallBackId())) {
            // Only a Yes result enables anything; any other result leaves all schemes as they were
            // and skips the refresh below.
            if(MessageBoxResult.Yes.equals(e.getResult())){
                //禁用原方案中的管理员
                List<Long> disableSchemeIds = new ArrayList<>();

                // A new transaction wraps the disable-all update, the save, the user switching and
                // the upgrade; any exception in the inner block marks it for rollback, so these
                // steps are undone together.
                try (TXHandle txHandle = TX.requiresNew();) {
                    try {
                        BillList billList = (BillList) this.getControl(BILLLIST);
                        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                        // Takes the first selected row again at callback time; `beforeDoOperation`
                        // has already ensured exactly one row was selected.
                        Long enableSchemeId = Long.valueOf(selectedRows.get(0).toString());

                        DynamicObject forEnableAdminScheme = BusinessDataServiceHelper.loadSingle(enableSchemeId, "perm_adminscheme");
                        //处于启用状态的管理方案
                        DynamicObjectCollection forDisableObjs = QueryServiceHelper.query("perm_adminscheme", "id",
                                new QFilter[]{new QFilter("enable", "=", "1")});

                        // The ids of the currently enabled schemes must be collected before the
                        // update below; afterwards no row still has `enable` = 1, so the old
                        // schemes could not be found.
                        for (DynamicObject forDisableObj : forDisableObjs) {
                            disableSchemeIds.add(forDisableObj.getLong("id"));
                        }

                        // Raw SQL disables every enabled scheme in the permission database. It
                        // must run after the id query above and before the new scheme is saved, or
                        // the new scheme would be switched off again.
                        String sql = "UPDATE t_perm_adminscheme SET FENABLE = '0' WHERE FENABLE = '1' ";
                        DB.execute(DBRoute.permission, sql);
                        forEnableAdminScheme.set("enable", "1");

                        DynamicObjectCollection admins = forEnableAdminScheme.getDynamicObjectCollection("entryentity");
                        for (DynamicObject admin : admins) {
                            admin.getInt("admintype_id");
                        }
                        // Saves the chosen scheme with `enable` set, after all others were
                        // switched off.
                        SaveServiceHelper.save(new DynamicObject[]{forEnableAdminScheme});

                        // disableAndEnableVirtualAdmin catches its own exceptions and returns
                        // false; that result is raised here so the transaction rolls back and
                        // the error message shows.
                        if (!disableAndEnableVirtualAdmin(disableSchemeIds, enableSchemeId)) {
                            throw new IllegalStateException("disableAndEnableVirtualAdmin returned false");
                        }
                        // 更新至最新授权方案
                        StringBuilder initSchemeInfo = new StringBuilder();
                        // `initSchemeInfo` gathers text from the upgrade that is written to the
                        // log on failure; the exception is rethrown so the outer catch rolls back
                        // the whole enable.
                        try{
                            UpgradeAdminUtil.upgrade(1, initSchemeInfo, 2);
                        } catch(Exception ex){
                            logger.error("启用新策略后升级管理员数据异常：" + initSchemeInfo + "----", ex);
                            throw ex;
                        }

                        // 启用成功
                        this.getView()
                            .showSuccessNotification(ResManager.loadKDString("启用成功。", "AdminSchemeListPlugin_11",SYSTEM_TYPE, new Object[0]));

                        // 清除权限缓存
                        PermissionServiceHelper.clearAllCache();
                    }
                    catch(Exception ex){
                        // On any failure the success message and cache clearing above are skipped,
                        // the transaction rolls back, and only the error notification is shown.
                        txHandle.markRollback();
                        AdminSchemeListPlugin.logger.error("启用失败", ex);
                        this.getView()
                                .showErrorNotification(
                                        ResManager.loadKDString("启用失败。", "AdminSchemeListPlugin_12", SYSTEM_TYPE, new Object[0]));
                    }
                }

                // Refreshes through the toolbar's refresh item after the transaction has closed,
                // whether the enable succeeded or not.
                Toolbar toolbar = (Toolbar) this.getControl("toolbarap");
                toolbar.itemClick("tblrefresh", "refresh");
            }
        }
    }

    /**
     * Loads only the `enable` field of the given `bos_user` rows, sets it to "1" or "0", and saves
     * all of them in one batch; when no user matches, nothing is saved.
     */
    private void enableOrDisableUser(List<Long> forProcessUserIds, boolean isEnable){

        String enableStr = isEnable ? "1" : "0";

        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "enable", new QFilter[] {
                new QFilter("id", "in", forProcessUserIds)
        });

        if (users != null && users.length > 0) {
            for (DynamicObject user : users) {
                user.set("enable", enableStr);
            }
            SaveServiceHelper.save(users);
        }
    }

    /**
     * Collects the admin type ids from the entry rows of the old schemes and of the new scheme,
     * then switches users depending on `PermCommonUtil.hasEnableOldAdmin`. The disable half runs
     * before the enable half, so a user whose admin type is in both lists ends up enabled; for
     * example, type 5 in both gives disable then enable, leaving "1". Every exception is caught
     * and turned into false, which the caller raises so the transaction rolls back.
     */
    private boolean disableAndEnableVirtualAdmin(List<Long> disableAdminSchemeIds, Long enableAdminSchemeId) {
        try{
            boolean hasEnableOldAdmin = PermCommonUtil.hasEnableOldAdmin();

            DynamicObject[] forDisableAdminSchemes = BusinessDataServiceHelper.load("perm_adminscheme", "admintype", new QFilter[] {
                    new QFilter("id", "in", disableAdminSchemeIds)
            });

            // May hold the same type id more than once when several old schemes share it; the "in"
            // filters below accept repeats.
            List<Long> forDisableAdminTypeList = new ArrayList<>(10);//需要禁用的管理员类型
            for(DynamicObject adminScheme : forDisableAdminSchemes){
                DynamicObjectCollection adminTypes = adminScheme.getDynamicObjectCollection("entryentity");
                for(DynamicObject adminTypeObj : adminTypes){
                    long adminType = adminTypeObj.getLong("admintype_id");
                    forDisableAdminTypeList.add(adminType);
                }
            }

            //管理员账户启用策略：

            //- 虚拟：是启用；根据启用的管理类型，将相关虚拟管理员账户启用。
            //- 真实：不处理

            DynamicObject[] forEnableAdminSchemes = BusinessDataServiceHelper.load("perm_adminscheme", "admintype", new QFilter[] {
                    new QFilter("id", "=", enableAdminSchemeId)
            });

            List<Long> forEnableAdminTypeList = new ArrayList<>(10);//需要启用的管理员类型
            for(DynamicObject adminScheme : forEnableAdminSchemes){
                DynamicObjectCollection adminTypes = adminScheme.getDynamicObjectCollection("entryentity");
                for(DynamicObject adminTypeObj : adminTypes){
                    Long adminType = adminTypeObj.getLong("admintype_id");
                    forEnableAdminTypeList.add(adminType);
                }
            }
            logger.info("AdminSchemeListPlugin_enableAdminType:" + forEnableAdminTypeList);

            if(hasEnableOldAdmin){
                // `perm_admin` rows with type "10" have their users disabled and their app cache
                // cleared; rows with type "20" only have their app cache cleared, and their
                // accounts are left as they are.
                if(forDisableAdminTypeList.size() > 0 ){
                    //1.获取管理员类型对应的虚拟管理员
                    DynamicObjectCollection forDisableVirtualUsers = QueryServiceHelper.query("perm_admin", "user", new QFilter[] {
                            new QFilter("admintype", "in", forDisableAdminTypeList),
                            new QFilter("type", "=", "10")
                    });

                    //将被禁用的虚拟管理员删除对应的缓存
                    List<Long> forClearCacheUserIds = new ArrayList<>();
                    List<Long> forDisableVirUserList = new ArrayList<>();
                    for (DynamicObject forDisableVirUser : forDisableVirtualUsers) {
                        // Column 0 is the only selected field, `user`, so this reads the admin's
                        // user id.
                        Long userId = forDisableVirUser.getLong(0);
                        forClearCacheUserIds.add(userId);
                        forDisableVirUserList.add(userId);
                    }

                    //禁用虚拟用户
                    enableOrDisableUser(forDisableVirUserList, false);

                    DynamicObjectCollection forClearCacheRealUsers = QueryServiceHelper.query("perm_admin", "user", new QFilter[] {
                            new QFilter("admintype", "in", forDisableAdminTypeList),
                            new QFilter("type", "=", "20")
                    });
                    for (DynamicObject forClearCacheRealUser : forClearCacheRealUsers) {
                        Long userId = forClearCacheRealUser.getLong(0);
                        forClearCacheUserIds.add(userId);
                    }

                    UserAppCache.removeCache(forClearCacheUserIds);
                    // The menu cache is cleared for all users, not only the collected ones.
                    UserMenuCache.removeUserMenuAllCache();
                }

                // Mirrors the disable half for the new scheme's types: users in type "10" rows are
                // enabled, and users in both type "10" and type "20" rows lose their app cache.
                if(forEnableAdminTypeList.size() > 0 ){
                    //1.获取管理员类型对应的虚拟管理员
                    DynamicObjectCollection forEnableVirUsers = QueryServiceHelper.query("perm_admin", "user", new QFilter[] {
                            new QFilter("admintype", "in", forEnableAdminTypeList),
                            new QFilter("type", "=", "10")
                    });

                    //将被启用的虚拟管理员删除对应的缓存
                    List<Long> forClearCacheUserIds = new ArrayList<>();
                    List<Long> forEnableUserList = new ArrayList<>();
                    for (DynamicObject forEnableVirUser : forEnableVirUsers) {
                        Long userId = forEnableVirUser.getLong(0);
                        forClearCacheUserIds.add(userId);
                        forEnableUserList.add(userId);
                    }

                    //启用虚拟用户
                    enableOrDisableUser(forEnableUserList, true);

                    DynamicObjectCollection forEnableRealUsers = QueryServiceHelper.query("perm_admin", "user", new QFilter[] {
                            new QFilter("admintype", "in", forEnableAdminTypeList),
                            new QFilter("type", "=", "20")
                    });
                    for (DynamicObject forEnableRealUser : forEnableRealUsers) {
                        Long userId = forEnableRealUser.getLong(0);
                        forClearCacheUserIds.add(userId);
                    }
                    UserAppCache.removeCache(forClearCacheUserIds);
                    UserMenuCache.removeUserMenuAllCache();
                }
                // Runs once after both halves, whether or not either list was empty.
                AdminUserCache.removeAllCache();
            }
            else{
                //禁用管理员账户
                enableOrDisableUser(forDisableAdminTypeList, false);
                //新策略中的管理员账户启用
                enableOrDisableUser(forEnableAdminTypeList, true);

                // 清除权限缓存
                CacheMrg.clearAllCache();
                // Clears the stored `hasEnableOldAdmin` result along with the other caches, so the
                // next check reads it fresh.
                CacheMrg.clearHasEnableOldAdmin();

            }
        }
        catch(Exception e){
            // The error is logged and swallowed here; the caller learns of it only through the
            // false result.
            logger.error(e);
            return false;
        }
        return true;
    }

    /**
     * 显示form表单
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
            OperationStatus opStatus) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);

        // Only the hyperlink path passes params. If a view with the computed page id is already
        // open, the user is redirected to it and the method returns without registering another
        // close callback; otherwise the new form takes that page id, so a later click on the same
        // row finds it.
        if (params != null) {
            String preOpenPageID = (String) params.get("preOpenPageID");
            IFormView view = this.getView().getView(preOpenPageID);
            if (view != null) {
                PermCommonUtil.redirectToExistedPage(preOpenPageID, this.getView());
                return;
            }
            param.setPageId(preOpenPageID);
            // The custom params carry `id`, which the edit form receives for the clicked scheme,
            // together with the page id.
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        if (opStatus != null) {
            param.setStatus(opStatus);
        }
        this.getView().showForm(param);
    }

    /**
     * 操作执行之后触发,页面刷新问题,提示框
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // Only the `donothing_del` operation is handled; the refresh steps at the end also run
        // when the operation failed.
        if (OP_DONOTHING_DELETE.equals(opKey)) {
            boolean success = e.getOperationResult().isSuccess();
            if (success) {
                try (TXHandle txHandle = TX.requiresNew();) {
                    try {
                        // 获取删除成功的数据id
                        List<Object> adminSchemeIds = e.getOperationResult().getSuccessPkIds();

                        boolean hasEnableOldAdmin = PermCommonUtil.hasEnableOldAdmin();

                        if(!hasEnableOldAdmin){//启用旧策略后，不对管理员类型数据做删除处理
                            //1.查询方案下的管理员组
                            DynamicObject[] adminGroups = BusinessDataServiceHelper.load("perm_admingroup", "id", new QFilter[] {
                                    new QFilter("adminscheme", "in", adminSchemeIds)
                            });

                            // When no admin group belongs to these schemes, the link and group
                            // deletes are skipped and only the scheme rows are removed.
                            if(adminGroups != null && adminGroups.length > 0){
                                // 删除 perm_useradmingroup perm_admingroupbizunit perm_admingrouporg
                                // perm_admingroupapp perm_admingroupadduser perm_admingroupfunperm perm_admingroup

                                List<Long> adminGroupIds = new ArrayList<>(10);
                                for(DynamicObject adminGroup : adminGroups){
                                    adminGroupIds.add(adminGroup.getLong("id"));
                                }

                                // The same `usergroup` filter is reused for the six link entities;
                                // they are deleted before the groups they point to, which are then
                                // deleted by their own ids.
                                QFilter[] filters = new QFilter[] {
                                        new QFilter("usergroup", "in", adminGroupIds)
                                };
                                DeleteServiceHelper.delete("perm_useradmingroup", filters);
                                DeleteServiceHelper.delete("perm_admingroupbizunit", filters);
                                DeleteServiceHelper.delete("perm_admingrouporg", filters);
                                DeleteServiceHelper.delete("perm_admingroupapp", filters);
                                DeleteServiceHelper.delete("perm_admingroupadduser", filters);
                                DeleteServiceHelper.delete("perm_admingroupfunperm", filters);
                                DeleteServiceHelper.delete("perm_admingroup", new QFilter[] {
                                        new QFilter("id", "in", adminGroupIds)
                                });

                                //清除管理员缓存
                                AdminUserCache.removeAllCache();
                            }

                        }

                        //删除 方案数据
                        DeleteServiceHelper.delete("perm_adminscheme", new QFilter[] {
                                new QFilter("id", "in", adminSchemeIds)
                        });

                        //成功提醒
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AdminSchemeListPlugin_13",SYSTEM_TYPE, new Object[0]));
                    } catch(Exception ex){
                        // Rolls back every delete made in this transaction and shows an error
                        // instead of the success notice.
                        txHandle.markRollback();
                        logger.error("删除管理控制策略失败", ex);
                        this.getView()
                                .showErrorNotification(
                                        ResManager.loadKDString("删除失败。", "AdminSchemeListPlugin_14", SYSTEM_TYPE, new Object[0]));
                    }
                }
            }
            // Runs whether or not the deletion succeeded: clearing the selection drops keys of
            // rows that may no longer exist, the list is reloaded, and the permission caches are
            // cleared.
            this.getView().updateView();
            BillList billList = (BillList) this.getView().getControl(BILLLIST);
            billList.clearSelection();
            billList.refresh();
            PermissionServiceHelper.clearAllCache();
        }

    }
}
