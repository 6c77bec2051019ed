/*
 * Drives the business-role list page: it filters rows by the current user's user types, opens role
 * edit pages and user or user-group assignment pages in new tabs, and after a delete removes each
 * role's relation rows and writes permission log entries. Child tab page ids are kept as a JSON
 * set in the page cache, so closing the list is refused while any of those tabs is still open.
 * Opening an assignment page takes a data mutex on the role, and the mutex keys are kept in a
 * shared cache per list page until pageRelease frees them. A delete runs in two steps:
 * beforeDoOperation snapshots the selected roles into parallel lists, and afterDoOperation cleans
 * up and logs only the ids that succeeded, matched by index.
 */
package kd.bos.permission.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.enumeration.OperationTypeEnum;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/**
 * @description:业务角色插件
 */
public class BusiRoleListPlugin extends AbstractListPlugin implements RowClickEventListener, TreeNodeClickListener {

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /**
     * logger
     */
    private static final Log logger = LogFactory.getLog(BusiRoleListPlugin.class);

    /**
     * 业务角色实体类型
     */
    public static final String BIZROLEASSIGNUSER = "perm_bizroleassignuser";//业务角色分配用户

    /**
     * Form id of the user-group assignment page; showForm also uses it to choose that tab's
     * caption.
     */
    public static final String BIZROLEASSIGNUSRGRP = "perm_bizroleassignusrgrp";//业务角色分配用户组


    /**
     * Custom-parameter key. When its value is non-empty, beforeShowBill opens that form for
     * editing a role instead of the default one.
     */
    public static final String FSP_BIZROLE_EDIT_FORMNUM = "formShowParm_BizRoleEditFormNum";//业务角色编辑页面

    /**
     * 按钮标识
     */
    public static final String BTN_NEW = "tblnew";
    public static final String BTN_ASSIGNUSER = "tblassignuser";
    public static final String BTN_ASSIGNUSRGRP = "tblassignusrgrp";

    /**
     * Action id of the close callback set on assignment pages. closedCallBack refreshes the list
     * only for this id.
     */
    public static final String CLOSECALLBACK_EDIT = "closeEditForm";

    /**
     * Control dimension number, resolved once in initialize. getCtrlTypeEntityNum reads it when it
     * has to look up the entity itself.
     */
    private String curCtrlType = "";

    //当前控制维度对应的实体标识
    private String curCtrlTypeEntNum = "";

    /**
     * listview的控件ID
     */
    public static final String BILLLIST = "billlistap";


    //根节点ID
    public static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";



    //与业务角色关联的实体属性标识
    public static final String PROP_DIM_ENTITYNUM = "dimentitynum";
    //参数用户选定的业务角色组，关键字：selBusiRoleGroup
    public static final String CUSTOMPARAM_SELBUSIROLEGROUP = "selBusiRoleGroup";
    //树列表控件标识
    public static final String TREEVIEW_BUSIROLEGROUP = "treeview";

    /** 权限日志 */
    private PermLogBusiType permLogBusiType = null;

    /**
     * Ids, numbers, names and pre-delete images of the roles about to be deleted. They are filled
     * in beforeDoOperation as parallel lists, so index i in each list describes the same role, and
     * ready2PermLog picks entries by that index. They stay null until a delete runs with
     * permission logging on.
     */
    private List<Long> logRoleIdList = null;

    private List<String> logRoleNumberList = null;

    private List<String> logRoleNameList = null;

    private List<String> preDataList = null;

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The opened form gets every custom parameter the list was opened with. Keys it already
        // has with the same name are overwritten.
        Map<String, Object> customParams = e.getParameter().getCustomParams();
        Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.putAll(originalCustParams);

        //判断是否有定制业务角色编辑页面
        String customBizRoleEditFormNum = getBizRoleEditFormNum();
        if (StringUtils.isNotEmpty(customBizRoleEditFormNum)) {
            e.getParameter().setFormId(customBizRoleEditFormNum);
        }

        // The id has the form listPageId_perm_busirole_pk; for example, list page P1 with focused
        // row 42 gives P1_perm_busirole_42. It is recorded only when no view with that id exists
        // yet, and beforeClosed later checks these ids.
        String pkValue = String.valueOf(getFocusRowPkId());
        String pageId = this.getView().getPageId() + "_perm_busirole_" + pkValue;
        IFormView iFormView = this.getView().getView(pageId);
        if (iFormView == null) {
            recordOpenedChildPage(pageId);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter fsp = e.getFormShowParameter();
        String showFormSpecial = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        // 为特殊用户展示时跳过后续校验
        if ("true".equals(showFormSpecial)) {
            return;
        }
        // A non-empty unable-info parameter cancels opening and shows its text as the reason.
        String unableShowInfo = (String) fsp.getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
        //查找模式下不提示
        ListShowParameter lsp = (ListShowParameter) fsp;
        // The cast requires the show parameter to be a ListShowParameter. The admin check runs
        // only outside lookup mode.
        if (!lsp.isLookUp()) {
            PermCommonUtil.showMesIfUserIsNotAdmin(e);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // The two containment fields are hidden in every mode, while panel flexpanelap1 stays
        // visible only in lookup mode.
        getView().setVisible(Boolean.FALSE, new String[]{"iscontainnow", "iscontainlower"});
        ListShowParameter lsp = (ListShowParameter) this.getView().getFormShowParameter();
        boolean lookUp = lsp.isLookUp();
        if (!lookUp) {
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
        }

        //给树控件添加节点点击事件侦听器
        TreeView tv = (TreeView) this.getControl(TREEVIEW_BUSIROLEGROUP);
        if (tv != null) {
            tv.addTreeNodeClickListener(this);
        }

        //获取控制维度及其对应的实体标识
        curCtrlType = getCtrlType();
        curCtrlTypeEntNum = getCtrlTypeEntityNum();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // 来自业务角色切换时不做校验
        Object source = e.getSource();
        // A close triggered by switching roles skips the open-tab check below.
        if (source.toString().contains("switchbizrole")) {
            return;
        }

        // Only ids whose view can still be found block closing. The set itself is never pruned
        // here, so ids of tabs already closed stay in it without effect.
        String childPageSetJson = getPageCache().get("childPageSet");
        if (StringUtils.isNotEmpty(childPageSetJson)) {
            Set<String> childPageSet = JSON.parseObject(childPageSetJson, Set.class);
            for (String childPageId : childPageSet) {
                IFormView view = getView().getView(childPageId);
                if (view != null) {
                    getView().showMessage(ResManager.loadKDString("当前存在未关闭的“业务角色”编辑页签、“分配用户”页签或“分配用户组”页签，请先关闭", "BusiRoleListPlugin_0", "bos-permission-formplugin", new Object[]{}));
                    e.setCancel(true);
                    return;
                }
            }
        }

    }

    private void showBizRoleAssignUser(String formId, AfterDoOperationEventArgs afterDoOperationEventArgs) {
        BillList billList = this.getControl(BILLLIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Nothing opens when no row is selected. More than one row only shows a tip, because an
        // assignment page works on a single role.
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一个业务角色。", "BusiRoleListPlugin_1", "bos-permission-formplugin", new Object[]{}));
            return;

        } else {
            Map<String, Object> param = new HashMap<>();
            // The primary key is cast to Long. FromList marks the opened page as launched from
            // this list.
            Long bizroleId = (Long) selectedRows.get(0).getPrimaryKeyValue();
            param.put("id", bizroleId);
            //标记从 业务角色列表页面过来
            param.put("FromList", "true");
            showForm(formId, param, new CloseCallBack(this, CLOSECALLBACK_EDIT), afterDoOperationEventArgs);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the callback that showBizRoleAssignUser registers refreshes the list, so changes
        // made on the assignment page show up once it closes.
        if (e.getActionId().equals(CLOSECALLBACK_EDIT)) {
            BillList billList = (BillList) this.getControl("billlistap");
            billList.refresh();
        }
    }


    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (params == null) {
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        IFormView fv = null;
        String bizRoleId = params.get("id").toString();
        // The tab page id is roleId-formId-listPageId; for example, role 1001 opened for user
        // assignment from list page P1 gives 1001-perm_bizroleassignuser-P1. beforeDoOperation
        // builds the same id to detect a tab that is already open.
        String newPageId = bizRoleId + "-" + formId + "-" + this.getView().getPageId();
        fsp.setPageId(newPageId);
        fv = this.getView().getView(newPageId);
        // When a view with this id already exists, the mutex, cache and status steps are skipped
        // and the form is shown without a status being set.
        if (fv == null) {
            StringBuilder sbErrorInfo = new StringBuilder();
            String opkey;
            // Every form id other than the user-assignment one is handled as user-group
            // assignment.
            if (formId.equals(BIZROLEASSIGNUSER)) {
                opkey = "donothing_bizroleassignuser";
            } else {
                opkey = "donothing_bizroleassignusrgrp";
            }
            // require tries to take the perm_busirole mutex for this role and operation. On
            // failure, sbErrorInfo carries the message shown below and the tab opens in view mode.
            boolean require = MutexHelper.require("perm_busirole", bizRoleId, opkey, sbErrorInfo);
            IPageCache pageCache = this.getPageCache();
            // The key is per list page, for example BUSIROLE_MUTEXT_TYPE|P1. Its map links
            // opkey|roleId to perm_busirole|roleId, such as donothing_bizroleassignuser|1001 to
            // perm_busirole|1001, and is read, extended and written back whole.
            String type = "BUSIROLE_MUTEXT_TYPE" + "|" + pageCache.getPageId();
            Map<String, String> busiRoleMutexTypeMap = CacheMrg.getCache(type);
            if (CollectionUtils.isEmpty(busiRoleMutexTypeMap)) {
                busiRoleMutexTypeMap = new HashMap<>(8);
            }
            // Each opkey and role pair holds its own entry per list page, so pageRelease releases
            // every role opened with that operation.
            busiRoleMutexTypeMap.put(opkey + "|" + bizRoleId, "perm_busirole" + "|" + bizRoleId);
            CacheMrg.putCache(type, busiRoleMutexTypeMap);

            // 业务角色被他人占用时，操作结果中会带有 datamutex 错误；
            // 这里只需校验当前操作是否被锁定并提示用户，所以去除该错误
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // The result is marked successful and only datamutex errors are removed; any other
            // error infos stay in the list.
            if (!operationResult.isSuccess()) {
                operationResult.setSuccess(true);
                List<OperateErrorInfo> allErrorInfos = operationResult.getAllErrorInfo();
                if (!CollectionUtils.isEmpty(allErrorInfos)) {
                    allErrorInfos.removeIf(allErrorInfo -> "datamutex".equals(allErrorInfo.getErrorCode()));
                }
            }

            // 操作被锁定
            if (!require) {
                this.getView().showMessage(sbErrorInfo.toString());
                fsp.setStatus(OperationStatus.VIEW);
            } else {
                fsp.setStatus(OperationStatus.EDIT);
            }
            // Recording the page id lets beforeClosed refuse to close the list while this tab is
            // open.
            recordOpenedChildPage(newPageId);
        }
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId(formId);
        if (BIZROLEASSIGNUSRGRP.equals(formId)) {//用户组分配
            fsp.setCaption(ResManager.loadKDString("分配用户组", "BusiRoleListPlugin_2", "bos-permission-formplugin", new Object[]{}));
        }
        // The list's parameters are copied first and params after, so id and FromList override
        // same-named list parameters.
        fsp.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        fsp.getCustomParams().putAll(params);
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        // 操作处理
        this.getView().showForm(fsp);
    }

    /**
     * 释放业务角色互斥
     *
     * @param e
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        IPageCache pageCache = this.getPageCache();
        String type = "BUSIROLE_MUTEXT_TYPE" + "|" + pageCache.getPageId();
        Map<String, String> busiRoleMutexTypeMap = CacheMrg.getCache(type);
        // An empty or missing map still clears the key, so nothing is left in the shared cache for
        // this page.
        if (CollectionUtils.isEmpty(busiRoleMutexTypeMap)) {
            CacheMrg.clearCache(type);
            return;
        }
        for (Map.Entry<String, String> entry : busiRoleMutexTypeMap.entrySet()) {
            String mutex_oper_key = entry.getKey().split("\\|")[0];
            String value = entry.getValue();
            // Each value is stored as "entity|id" in showForm, so split[0] is the mutex entity and
            // split[1] is the role id. The map key starts with the operation key.
            String[] split = value.split("\\|");
            String mutex_entity_key = split[0];
            String mutex_obj_id = split[1];
            // For key donothing_bizroleassignuser|1001 with value perm_busirole|1001, this
            // releases the mutex with perm_busirole, donothing_bizroleassignuser and 1001.
            MutexHelper.release(mutex_entity_key, mutex_oper_key, mutex_obj_id);
        }
        CacheMrg.clearCache(type);
    }

    /**
     * 数据过滤，过滤用户类型
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter resultFilter = null;
        // The user's types arrive comma-separated. For example, "1,7, 3" yields [1, 3]: empty
        // pieces and an exact "7" are skipped, and the rest are trimmed.
        String curUserType = RequestContext.get().getUserType();
        List<String> userTypeList = new ArrayList<>();
        if (StringUtils.isNotEmpty(curUserType)) {
            String[] userTypes = curUserType.split(",");
            for (String userType : userTypes) {
                if (StringUtils.isEmpty(userType) || "7".equals(userType)) {//去除用户类型7
                    continue;
                }
                userType = userType.trim();
                userTypeList.add(userType);
            }
        }

        if (userTypeList != null && !userTypeList.isEmpty()) {
            QFilter userTypeFilter = null;
            for (String userType : userTypeList) {
                if (userTypeFilter == null) {
                    // The four conditions match the type as a whole element of the role's
                    // comma-separated usertype: in the middle, alone, at the end or at the start.
                    // For type 3 they accept 3, 3,5, 1,3 and 1,3,5, but not 13 or 33,1.
                    userTypeFilter = new QFilter("usertype", "like", "%," + userType + ",%")
                            .or(new QFilter("usertype", "=", userType))
                            .or(new QFilter("usertype", "like", "%," + userType))
                            .or(new QFilter("usertype", "like", userType + ",%"));
                } else {
                    // Each further type is ORed onto the same filter, so a role is listed when it
                    // carries any one of the user's types.
                    userTypeFilter = userTypeFilter
                            .or(new QFilter("usertype", "like", "%," + userType + ",%"))
                            .or(new QFilter("usertype", "=", userType))
                            .or(new QFilter("usertype", "like", "%," + userType))
                            .or(new QFilter("usertype", "like", userType + ",%"));
                }
            }
            resultFilter = userTypeFilter;
        }
        e.getQFilters().add(resultFilter);
    }

    /**
     * 根据传入参数获取控制维度信息
     *
     * @return
     */
    private String getCtrlType() {
        // The resolved dimension is put into the page cache below, so later calls return it
        // without another lookup.
        String ctrlType = getPageCache().get("FormShowParam_dimension");
        if (StringUtils.isNotEmpty(ctrlType)) {
            return ctrlType;
        }
        ctrlType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        if (StringUtils.isEmpty(ctrlType)) {
            ctrlType = "DIM_ORG";//默认为组织
        } else {
            // A non-empty parameter is treated as an entity id and mapped to the perm_ctrltype
            // number whose bizobjectid matches it. When no row matches, the parameter value itself
            // is kept.
            DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
                    "number", new QFilter[]{new QFilter("bizobjectid", "=", ctrlType)});
            if (curCtryTypeObj != null) {
                ctrlType = curCtryTypeObj.getString("number");
            }
        }
        getPageCache().put("FormShowParam_dimension", ctrlType);
        return ctrlType;
    }

    /**
     * 获取控制维度对应的实体标识
     *
     * @return
     */
    private String getCtrlTypeEntityNum() {
        // The lookup order is page cache, then the FormShowParam_CtrlType_EntityNum parameter,
        // then a perm_ctrltype query by curCtrlType. Each value found this way is cached for the
        // page.
        String ctrlTypeEntNum = getPageCache().get("FormShowParam_CtrlType_EntityNum");
        if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            return ctrlTypeEntNum;
        }
        ctrlTypeEntNum = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_EntityNum");
        if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);//放入缓存
            return ctrlTypeEntNum;
        }
        // This branch relies on curCtrlType, which initialize sets just before calling this
        // method. The matching row's bizobjectid.id becomes the entity identifier.
        DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
                "bizobjectid.id", new QFilter[]{new QFilter("number", "=", curCtrlType)});
        ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");
        getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);//放入缓存
        return ctrlTypeEntNum;
    }

    /**
     * 获取最终的业务角色编辑页面
     *
     * @return
     */
    private String getBizRoleEditFormNum() {
        // Returns null, not an empty string, when the parameter is absent or empty; beforeShowBill
        // then keeps the default edit form.
        String bizRoleEditFormNum = (String) this.getView().getFormShowParameter().getCustomParam(FSP_BIZROLE_EDIT_FORMNUM);
        if (StringUtils.isNotEmpty(bizRoleEditFormNum)) {
            return bizRoleEditFormNum;
        }
        return null;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only form operations are handled. The delete branch gathers log data, and the two
        // assignment branches stop a second tab from opening for the same role.
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) args.getSource();
            String operationKey = formOperate.getOperateKey();
            // 删除按钮操作
            if ("delete".equals(operationKey)) {
                // Number, name and pre-delete image are collected here, before the operation runs,
                // so ready2PermLog can pair each one with an after image taken once the delete has
                // succeeded.
                if (PermCommonUtil.isEnablePermLog()) {
                    String langStr = RequestContext.get().getLang().name();
                    this.permLogBusiType = PermLogService.getPermLogBusiType("busirole_role_del");
                    Object[] selectedIdArr = args.getListSelectedData().getPrimaryKeyValues();
                    if (null == selectedIdArr || 0 == selectedIdArr.length) {
                        return;
                    }
                    int size = selectedIdArr.length;
                    this.logRoleIdList = new ArrayList<>(size);
                    this.logRoleNumberList = new ArrayList<>(size);
                    this.logRoleNameList = new ArrayList<>(size);
                    this.preDataList = new ArrayList<>(size);
                    List<Long> selectedIdList = Stream.of(selectedIdArr).map(x -> (Long) x).collect(Collectors.toList());
                    // The lists are filled in roleMap's iteration order, not the selection order,
                    // and only roles present in the map are recorded; all four lists still share
                    // indexes.
                    Map<Long, Map<String, Object>> roleMap = PermBusiRoleHelper.getRoleMap(selectedIdList, langStr);
                    for (Map.Entry<Long, Map<String, Object>> map : roleMap.entrySet()) {
                        Long key = map.getKey();
                        Map<String, Object> value = map.getValue();
                        this.logRoleIdList.add(key);
                        this.logRoleNumberList.add((String) value.get("fnumber"));
                        this.logRoleNameList.add((String) value.get("fname"));
                        String preData = PermBusiRoleLogHelper.busiRoleEventImage(key, langStr, false);//keyId, langStr, isdeleted
                        this.preDataList.add(preData);
                    }
                }
            }
            // 互斥校验，打开了，则不再打开
            else if ("donothing_bizroleassignuser".equals(operationKey) || "donothing_bizroleassignusrgrp".equals(operationKey)) {
                IFormView fv;
                Object[] selectedIdArr = args.getListSelectedData().getPrimaryKeyValues();
                // The check applies only when exactly one role is selected; otherwise the
                // operation goes on and showBizRoleAssignUser deals with the selection.
                if (null == selectedIdArr || selectedIdArr.length != 1) {
                    return;
                }
                String formId = "donothing_bizroleassignuser".equals(operationKey) ? "perm_bizroleassignuser" : "perm_bizroleassignusrgrp";
                Long bizRoleId = (Long) selectedIdArr[0];
                // This builds the same id as showForm, for example
                // 1001-perm_bizroleassignusrgrp-P1. When that view exists, the page id goes to
                // redirectToExistedPage and the operation is cancelled, so showForm is not reached
                // for that role again.
                String newPageId = bizRoleId + "-" + formId + "-" + this.getView().getPageId();
                fv = this.getView().getView(newPageId);
                if (fv != null) {
                    PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tv = (TreeView) this.getControl(TREEVIEW_BUSIROLEGROUP);

        // An empty focus id leaves the stored group unchanged. The root node removes the stored
        // group, and any other node stores its id under selBusiRoleGroup.
        String focusNodeId = tv.getTreeState().getFocusNodeId();
        if (StringUtils.isNotEmpty(focusNodeId)) {
            if (ROOTNODEID.equals(focusNodeId)) { //选中根节点表示显示所有业务角色
                getView().getPageCache().remove(CUSTOMPARAM_SELBUSIROLEGROUP);
            } else {
                getView().getPageCache().put(CUSTOMPARAM_SELBUSIROLEGROUP, focusNodeId);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (OperationTypeEnum.DELETE.getType().equals(operateKey)) {
            // Relations are deleted one role at a time, only for ids the delete reported as
            // successful; the log step then uses the same list.
            List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            //删除业务角色相关信息
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(successPkIds)) {
                for (Object successPkId : successPkIds) {
                    Long bizRoleId = (Long) successPkId;
                    deleteBizRoleRelation(bizRoleId);
                }
            }
            ready2PermLog(operateKey, successPkIds);
        }
        // 业务角色分配用户
        else if ("donothing_bizroleassignuser".equals(operateKey)) {
            showBizRoleAssignUser(BIZROLEASSIGNUSER, afterDoOperationEventArgs);
        }
        // 业务角色分配用户组
        else if ("donothing_bizroleassignusrgrp".equals(operateKey)) {
            showBizRoleAssignUser(BIZROLEASSIGNUSRGRP, afterDoOperationEventArgs);
        }
    }

    private void ready2PermLog(String operateKey, List<Object> successPkIds) {
        // 操作实体id为空，返回
        if (kd.bos.orm.util.CollectionUtils.isEmpty(successPkIds)) {
            return;
        }

        if (!PermCommonUtil.isEnablePermLog()) {
            return;
        }

        // 删除
        if ("delete".equals(operateKey)) {
            // list中记录要写权限日志的数据的下标
            List<Integer> indexList = new ArrayList<>(successPkIds.size());
            // Walks the snapshot lists rather than successPkIds, so log order follows the
            // snapshots and only roles both snapshotted and deleted are kept. For example,
            // snapshots [5, 8, 9] with successes [9, 5] give indexes [0, 2].
            for (int i = 0; i < this.logRoleIdList.size(); i++) {
                if (successPkIds.contains(this.logRoleIdList.get(i))) {
                    indexList.add(i);
                }
            }
            if (kd.bos.orm.util.CollectionUtils.isEmpty(indexList)) {
                return;
            }
            int size = indexList.size();
            String langStr = RequestContext.get().getLang().name();
            List<Long> sucLogRoleIdList = new ArrayList<>(size);
            List<String>  sucLogRoleNameList = new ArrayList<>(size);
            List<String> sucLogRoleNumberList = new ArrayList<>(size);
            List<String> sucPreDataList = new ArrayList<>(size);
            List<String> sucAfterDataList = new ArrayList<>(size);
            for (Integer index : indexList) {
                Long id = this.logRoleIdList.get(index);
                sucLogRoleIdList.add(id);
                sucLogRoleNameList.add(this.logRoleNameList.get(index));
                sucLogRoleNumberList.add(this.logRoleNumberList.get(index));
                sucPreDataList.add(this.preDataList.get(index));
                // The after image is built with the deleted flag set, since the role has just been
                // removed.
                String afterData = PermBusiRoleLogHelper.busiRoleEventImage(id, langStr, true);
                sucAfterDataList.add(afterData);
            }
            String opbtn = ConstantsHelper.getDel();
            busiRoleEvent2PermLogList(operateKey, // op
                    opbtn, // opbtn
                    sucLogRoleIdList, // opItemIdList
                    sucLogRoleNameList, // opItemNameList
                    sucLogRoleNumberList, // opItemNumberList
                    sucPreDataList, // preDataList
                    sucAfterDataList, // afterDataList
                    this.permLogBusiType);// permLogBusiType
        }
    }

    /**
     * 角色事件写入权限日志
     *
     * @param op
     * @param opbtn
     * @param opItemIdList
     * @param opItemNameList
     * @param opItemNumberList
     * @param preDataList
     * @param afterDataList
     * @param permLogBusiType
     */
    private void busiRoleEvent2PermLogList(String op, String opbtn, List<Long> opItemIdList, List<String> opItemNameList,
                                           List<String> opItemNumberList, List<String> preDataList, List<String> afterDataList,
                                           PermLogBusiType permLogBusiType) {
        try {
            String formNum = "perm_busirole";
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The app id comes from the show parameter when it is set, otherwise from the app
            // owning perm_busirole. cloudId follows that choice, while the app_id field below
            // always uses the form's own app.
            String appId =
                    StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum :
                            this.getView().getFormShowParameter().getAppId();
	        String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            int size = opItemIdList.size();
            List<Map<String, Object>> list = new ArrayList<>(size);
            // One log record is built per role, reading the same index from every list, so every
            // list must be at least as long as opItemIdList.
            for (int i = 0; i < size; i++) {
                String opItemId = String.valueOf(opItemIdList.get(i));
                String opItemName = opItemNameList.get(i);
                String opItemNumber = opItemNumberList.get(i);
                String preData = preDataList.get(i);
                String afterData = afterDataList.get(i);
                Map<String, Object> map = new HashMap<>();
                map.put("number", PermLogUtil.getPermLogFnumber());
                // With no business type, both busi_from and busi_type are written as empty
                // strings.
                map.put("busi_from", null==permLogBusiType ? "" :permLogBusiType.getBusiTypeDesc());
                map.put("busi_type", null==permLogBusiType ? "" :permLogBusiType.getBusiType());
                map.put("cloud_id", cloudId);
                map.put("app_id", appIdByFormNum);
                map.put("form_identity", formNum);
                map.put("op", op);
                map.put("opbtn", opbtn);
                map.put("interface_method", "kd.bos.permission.formplugin.BusiRoleListPlugin.busiRoleEvent2PermLogList");
                map.put("op_item_id", opItemId);
                map.put("op_item_number", opItemNumber);
                map.put("op_item_name", opItemName);
                map.put("pre_data", preData);
                map.put("after_data", afterData);
                list.add(map);
            }
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            // A failure while building or writing the log is only logged, so the delete that
            // already happened is not reported as failed.
            logger.error("BusiRoleListPlugin.busiRoleEvent2PermLogList error, opItemIdList:{}, opItemNameList:{}",
                    opItemIdList, opItemNameList, e);
        }
    }

    /**
     * 删除业务角色关联的权限分配、排除用户分配、管控组织、通用角色及用户业务角色信息
     *
     * @param bizRoleId
     */
    private void deleteBizRoleRelation(Long bizRoleId) {
        boolean result = true;
        StringBuilder processInfo = new StringBuilder();
        // The message is built as a role-id label, a relation label, and then a success or failure
        // text appended after the deletes.
        processInfo.append(ResManager.loadKDString("业务角色(id = ", "BusiRoleListPlugin_3", "bos-permission-formplugin", new Object[]{}))
                .append(bizRoleId).append(")")
                .append(ResManager.loadKDString("关联信息--", "BusiRoleListPlugin_4", "bos-permission-formplugin", new Object[]{}));
        try {
            //业务角色权限分配表
            String bizRolePermSql = "DELETE FROM T_PERM_BIZROLEPERM WHERE FID = " + bizRoleId;
            DB.execute(DBRoute.permission, bizRolePermSql, null);

            //排除用户分配表
            String bizRoleDisPermSql = "DELETE FROM T_PERM_BIZROLEDISPERM WHERE FID = " + bizRoleId;
            DB.execute(DBRoute.permission, bizRoleDisPermSql, null);

            //业务角色管控的组织
            String bizRoleOrgSql = "DELETE FROM T_PERM_BIZROLEORG WHERE FID = " + bizRoleId;
            DB.execute(DBRoute.permission, bizRoleOrgSql, null);

            //业务角色包含的通用角色
            String bizRoleComRoleSql = "DELETE FROM T_PERM_BIZROLECOMROLE WHERE FID = " + bizRoleId;
            DB.execute(DBRoute.permission, bizRoleComRoleSql, null);

            //用户业务角色
            String userBizRoleSql = "DELETE FROM T_PERM_USERBIZROLE WHERE FBIZROLEID = " + bizRoleId;
            DB.execute(DBRoute.permission, userBizRoleSql, null);//直接物理删除
        } catch (Exception e) {
            result = false;
            logger.error("[deleteBizRoleRelation]删除业务角色：id =" + bizRoleId + "关联信息异常:" + e.getMessage());
        }
        if (result) {
            processInfo.append(ResManager.loadKDString("删除成功", "BusiRoleListPlugin_5", "bos-permission-formplugin", new Object[]{}));
        } else {
            processInfo.append(ResManager.loadKDString("删除失败", "BusiRoleListPlugin_6", "bos-permission-formplugin", new Object[]{}));
        }
        // An operation log entry is written whether or not the deletes succeeded, and the outcome
        // text in processInfo tells which.
        PermFormCommonUtil.addLog(ResManager.loadKDString("删除业务角色相关信息", "BusiRoleListPlugin_7", "bos-permission-formplugin", new Object[]{}),
                processInfo.toString(), "perm_busirole");
    }

    private void recordOpenedChildPage(String childPageId) {
        // The set lives as a JSON string in the page cache, so each call parses it, adds the id
        // and writes it back; adding an id already present changes nothing.
        String childPageSetJson = getPageCache().get("childPageSet");
        Set<String> childPageSet;
        if (StringUtils.isNotEmpty(childPageSetJson)) {
            childPageSet = JSON.parseObject(childPageSetJson, HashSet.class);
        } else {
            childPageSet = new HashSet<>(8);
        }
        childPageSet.add(childPageId);
        getPageCache().put("childPageSet", JSON.toJSONString(childPageSet));
    }

}
