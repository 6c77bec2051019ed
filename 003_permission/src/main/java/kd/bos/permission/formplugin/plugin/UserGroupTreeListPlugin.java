/*
 * Drives a tree-and-list page. A user-group tree on the left filters a user list on the right, and
 * toolbar buttons act on the ticked users: assigning roles or permissions, unlocking, resetting
 * passwords, clearing permission data, group membership and validity periods. Tree buttons create,
 * edit or delete groups. The page cache carries the focused tree node and its parent, a
 * search-mode flag and an admin-check flag from one event to the next, and it is handed to
 * UserDataProvider. Most actions run in two steps: beforeItemClick or beforeDoOperation validates
 * and may cancel, then itemClick or afterDoOperation opens the target form. Deletes, permission
 * clears and initial-password resets wait for a confirm dialog answered in confirmCallBack, and
 * child forms report back through closedCallBack.
 */
package kd.bos.permission.formplugin.plugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.plugin.dataprovider.UserDataProvider;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Listens to three sources: the filter container's search button through click(SearchClickEvent),
 * list row clicks, and child forms opened with CloseCallBack(this, ...), which report back to
 * closedCallBack with the action id given at opening.
 */
public class UserGroupTreeListPlugin extends AbstractTreeListPlugin
    implements AfterSearchClickListener, RowClickEventListener, ICloseCallBack {

  /**
   * Id of the synthetic root node of the group tree, and every action that needs a real group
   * rejects it. Real node ids are split on '-' and their first part parsed as a Long. The root id
   * must be filtered out before that parsing, because its first segment is not a number and would
   * throw.
   */
  private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
  private static final String TREE_USERGROUP = "treeview";
  private static final String USER_LIST = "billlistap";
  private static final String BARITEM_ASSIGNROLE = "btn_allocprem";
  private static final String BARITEM_ASSIGNROLEMULTI = "btn_allocpremmulti";
  private static final String BARITEM_ASSIGN_BIZROLE = "btn_assign_bizrole";
  protected static final String BARITEM_ASSIGNPERM = "baritem_assignperm";
  protected static final String BARITEM_ASSIGNPERMMULTI = "baritem_assignpermmulti";
  protected static final String BTN_DIRECTDISFUN = "btn_directdisfun";
  protected static final String BTN_DIRECTDISFUNMULTI = "btn_directdisfunmulti";
  protected static final String BARITEM_COPYPERM = "btn_copyperm";
  private static final String BARITEM_CLEARCACHE = "btn_clearcache";
  protected static final String BARITEM_SHARE = "tbn_share";
  private static final String BARITEM_UNLOCK = "btn_unlock";
  private static final String BTN_RESETPWD = "btn_resetpwd";
  private static final String BTN_PWDSTRATEGY = "btn_pwdstrategy";
  private static final String BARITEM_CLEARPERM = "btn_clearperm";
  private static final String BARITEM_REFRESH = "btn_refresh";
  private static final String BARITEM_CLOSE = "btn_close";
  private static final String CTRL_FILTERCONTAINER = "filtercontainerap";
  private static final String BARITEM_ALERTUSERPERM = "baritem_alteruserperm";
  private static final String BARITEM_USERASSIGNUSRGRP =
      "btn_userassignusrgrp"; // 用户分配所在用户组
  private static final String BARITEM_USRGRPASSIGNUSER =
      "btn_usrgrpassignuser"; // 用户组分配用户
  private static final String BARITEM_MORE = "baritem_more"; // 操作的分组
  private static final String BTN_NEW = "btnnew";
  private static final String BTN_EDIT = "btnedit";
  private static final String BTN_DEL = "btndel";
  private static final String BARITEM_SUBDISABLE = "tblsubdisable"; // 禁用
  private static final String BARITEM_SUBENABLE = "tblsubscriberenable"; // 启用
  private static final String CONFIRMCALLBACK_DELUSERGROUP = "confirmCallBack_deleteUserGroup";
  private static final String FSP_FORMNAME_ASSIGNROLE = "formShowParam_formName_assignRole";
  private static final String FSP_FORMNAME_ASSIGNBIZROLE = "formShowParam_formName_assignBizRole";
  private static final String FSP_FORMNAME_ASSIGNPERM = "formShowParam_formName_assignPerm";
  /**
   * Custom show-parameter key. When its string value parses to true, the page counts as a
   * non-permission page: authorization and account buttons are hidden, the group-standard combo is
   * shown and required, and the tree's new, edit and delete buttons are hidden.
   */
  private static final String FORMSHOWPARAMETER_NOTPERMPAGE = "FormShowParameter_notPermPage";
  public static final String BILLLIST = "billlistap";
  private static final String CONFIRMCALLBACK_CLEARPERM = "confirmCallBack_clearPerm";
  private static final String SYSTEM_TYPE = "bos-permission-formplugin";
  private static final String BOS_USER_ENTITY = "bos_user";
  private static final String PROP_DPT_NAME = "dpt.name";
  private static final String FOCUS_NODE_ID = "focusNodeId";
  private static final String NEED_CHECK_ADMIN = "need_check_admin";
  /**
   * Toolbar keys that beforeItemClick cancels with a tip when no user row is ticked. The static
   * block below fills it once per class load, and itemClick relies on it, for example when it cuts
   * trailing commas for the user-to-group form.
   */
  private static List<String> NEED_SELECT_USER_ITEM = null;
  private static final String PSW_SETTING = "psw_setting";
  private static final String BTN_USERPERIOD = "btn_userperiod"; // 用户时效设置
  private static final Log logger = LogFactory.getLog(UserGroupTreeListPlugin.class);

  static {
    // 需要先勾选用户才能点击的按钮
    NEED_SELECT_USER_ITEM = new ArrayList<>(16);
    NEED_SELECT_USER_ITEM.add(BARITEM_USERASSIGNUSRGRP);
    NEED_SELECT_USER_ITEM.add(BARITEM_ASSIGNROLE);
    NEED_SELECT_USER_ITEM.add(BARITEM_ASSIGNROLEMULTI);
    NEED_SELECT_USER_ITEM.add(BARITEM_ASSIGN_BIZROLE);
    NEED_SELECT_USER_ITEM.add(BARITEM_ASSIGNPERM);
    NEED_SELECT_USER_ITEM.add(BARITEM_ASSIGNPERMMULTI);
    NEED_SELECT_USER_ITEM.add(BTN_DIRECTDISFUN);
    NEED_SELECT_USER_ITEM.add(BTN_DIRECTDISFUNMULTI);
    NEED_SELECT_USER_ITEM.add(BARITEM_COPYPERM);
    NEED_SELECT_USER_ITEM.add(BARITEM_SHARE);
    NEED_SELECT_USER_ITEM.add(BARITEM_UNLOCK);
    NEED_SELECT_USER_ITEM.add(BTN_RESETPWD);
    NEED_SELECT_USER_ITEM.add(BTN_PWDSTRATEGY);
    NEED_SELECT_USER_ITEM.add(BARITEM_SUBDISABLE);
    NEED_SELECT_USER_ITEM.add(BARITEM_SUBENABLE);
    NEED_SELECT_USER_ITEM.add(BARITEM_CLEARPERM);
    NEED_SELECT_USER_ITEM.add(BTN_USERPERIOD);
  }

  /**
   * Runs before the page opens, and the checks stop at the first match. A special-user flag equal
   * to "true" skips all checks. A non-empty unable-info parameter cancels opening and shows that
   * text. Otherwise, unless the list is opened as a lookup, PermCommonUtil.showMesIfUserIsNotAdmin
   * gets the event to handle non-admin users. The show parameter is cast to ListShowParameter at
   * that last step.
   */
  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
    super.preOpenForm(e);
    FormShowParameter fsp = e.getFormShowParameter();
    // 特权，进来跳过检查
    String showFormSpecial = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
    if ("true".equals(showFormSpecial)) {
      return;
    }

    String unableShowInfo = (String) fsp.getCustomParam("formShowParm_show_unableInfo");
    if (StringUtils.isNotEmpty(unableShowInfo)) { // 不能使用该功能的错误提示
      e.setCancel(true);
      e.setCancelMessage(unableShowInfo);
      return;
    }
    ListShowParameter lsp = (ListShowParameter) fsp;
    if (!lsp.isLookUp()) {
      PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }
  }

  /**
   * Wires the filter container's search button to click(SearchClickEvent) and the three tree
   * toolbar buttons to click(EventObject). Without these registrations neither handler below is
   * ever called.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    FilterContainer fc = this.getControl(CTRL_FILTERCONTAINER);
    fc.addAfterSearchClickListener(this);
    addClickListeners(BTN_NEW, BTN_EDIT, BTN_DEL);
  }

  /**
   * Handles the tree toolbar buttons. New and edit read the focused node from the page cache and
   * fall back to the tree's own focus state when the cache is empty. Delete uses only the cached
   * value.
   */
  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control ctrl = (Control) evt.getSource();
    String ctrlKey = ctrl.getKey();
    if (BTN_NEW.equals(ctrlKey)) {
      BaseShowParameter bsp = new BaseShowParameter();
      bsp.setFormId("bos_usrgrp");
      bsp.setStatus(OperationStatus.ADDNEW);
      bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

      TreeView userGroupTree = getControl(TREE_USERGROUP);
      String focusNodeId = getView().getPageCache().get(FOCUS_NODE_ID); // 当前的树节点记录的值
      if (StringUtils.isEmpty(focusNodeId)) {
        focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
      }
      // The root node gets no parent group. For any other node only the text before the first '-'
      // is the group id, so a node id "12345-1" passes parent group 12345 to the new group form.
      if (focusNodeId != null && !ID_ROOTNODE.equals(focusNodeId)) {
        focusNodeId = focusNodeId.split("-")[0];
        bsp.setCustomParam("FormShowParameter_parentGroup", Long.valueOf(focusNodeId));
      }
      getView().showForm(bsp);
    } else if (BTN_EDIT.equals(ctrlKey)) {
      String focusNodeId = getView().getPageCache().get(FOCUS_NODE_ID);
      if (StringUtils.isEmpty(focusNodeId)) {
        TreeView userGroupTree = getControl(TREE_USERGROUP);
        focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
      }
      // Editing needs a real group, so a null focus or the root node only shows a tip.
      if (focusNodeId == null || ID_ROOTNODE.equals(focusNodeId)) {
        getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "请先选中“用户组”节点。", "UserGroupTreeListPlugin_0", SYSTEM_TYPE, new Object[0]));
        return;
      }
      focusNodeId = focusNodeId.split("-")[0];
      String parentPageId = getView().getPageId();
      // The edit page id is this page id, "_showForm_", the user form key and the group id.
      // Opening the same group again therefore finds the existing view through getViewNoPlugin and
      // redirects to that tab instead of opening a second editor.
      String prePageId =
          new StringBuilder()
              .append(parentPageId)
              .append("_showForm_")
              .append("bos_usergroup_user")
              .append(focusNodeId)
              .toString();
      IFormView iformView = getView().getViewNoPlugin(prePageId);
      if (iformView != null) {
        PermCommonUtil.redirectToExistedPage(prePageId, getView());
        return;
      }
      BaseShowParameter bsp = new BaseShowParameter();
      bsp.setFormId("bos_usrgrp");
      bsp.setPkId(focusNodeId);
      bsp.setStatus(OperationStatus.EDIT);
      bsp.setPageId(prePageId);
      bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      getView().showForm(bsp);
    } else if (BTN_DEL.equals(ctrlKey)) {
      String focusNodeId = getView().getPageCache().get(FOCUS_NODE_ID);
      String curUserGroupName = getView().getPageCache().get("userGroupName");
      // Delete does not fall back to the tree state. Without a cached focus node, or on the root,
      // it only shows the tip.
      if (StringUtils.isEmpty(focusNodeId) || ID_ROOTNODE.equals(focusNodeId)) {
        getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "请先选中“用户组”节点。", "UserGroupTreeListPlugin_0", SYSTEM_TYPE, new Object[0]));
        return;
      }
      // A focus whose cached group name equals the localized "all" label is refused as well,
      // because it is not a real group that can be removed.
      if (ResManager.loadKDString("全部", "UserGroupTreeListPlugin_1", SYSTEM_TYPE, new Object[0])
          .equals(curUserGroupName)) {
        getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "请先选中“用户组”节点。", "UserGroupTreeListPlugin_0", SYSTEM_TYPE, new Object[0]));
        return;
      }
      // 检查在该分组下是否存在用户，若存在用户则不允许移除
      Long nodeId = Long.valueOf(focusNodeId.split("-")[0]);
      // Only enabled members count. A group whose members are all disabled passes this check and
      // can be deleted, and its member relations are removed with it.
      DynamicObject dynamicObject =
          BusinessDataServiceHelper.loadSingle(
              "bos_usergroupstaff",
              "id",
              new QFilter[] {
                new QFilter("usergroup", "=", nodeId)
                    .and(new QFilter("user.enable", "=", Boolean.TRUE))
              });
      if (dynamicObject != null) {
        getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "用户组“%s”删除不成功，因为该用户组下还存在用户。",
                    "UserGroupTreeListPlugin_2", SYSTEM_TYPE, new Object[] {curUserGroupName}));
        return;
      }
      // Nothing is deleted here. The actual removal runs in confirmCallBack under
      // CONFIRMCALLBACK_DELUSERGROUP once the user answers Yes.
      getView()
          .showConfirm(
              ResManager.loadKDString(
                  "您确认删除用户分组 “%s”？\r\n删除用户组代表删除该用户组对应的组与组继承关系、组和人员的关系。",
                  "UserGroupTreeListPlugin_3", SYSTEM_TYPE, new Object[] {curUserGroupName}),
              MessageBoxOptions.OKCancel,
              new ConfirmCallBackListener(CONFIRMCALLBACK_DELUSERGROUP));
    }
  }

  /**
   * Runs after a list operation and opens the matching form for the first selected user. params
   * carries that user's id as a string, plus a DIM_ORG dimension when the page was not given one.
   * Each authorization branch calls checkRobots with its own message, refuses when the selected
   * user is the logged-in user, then calls showDynamicFormByOper and passes the event on so the
   * mutex outcome can be adjusted.
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs e) {
    String operateKey = e.getOperateKey();
    BillList billList = getView().getControl(BILLLIST);
    ListSelectedRowCollection rows = billList.getSelectedRows();
    Map<String, Object> params = new HashMap<>();
    // Stays 0 when no row is selected. In that case paramUserId is absent, so the self-grant
    // comparison below never matches.
    Long userIdl = 0L;
    if (rows != null && rows.size() > 0) {
      String userId = String.valueOf(rows.get(0).getPrimaryKeyValue());
      userIdl = (Long) rows.get(0).getPrimaryKeyValue();
      params.put("paramUserId", userId); // 用户ID
    }
    Map<String, Object> customParamsFromFsp = getView().getFormShowParameter().getCustomParams();
    if (customParamsFromFsp.get("FormShowParam_dimension") == null) {
      params.put("FormShowParam_dimension", "DIM_ORG"); // 授权维度
    }
    // The logged-in user id, compared as a string with paramUserId so that nobody can open an
    // authorization form for themselves.
    Long adminId = Long.parseLong(RequestContext.get().getUserId());
    switch (operateKey) {
      case "assignrole": // 分配通用角色
        PermCommonUtil.checkRobots(
            userIdl,
            ResManager.loadKDString(
                "“机器人用户”不可通过“通用角色”进行授权。",
                "UserGroupTreeListPlugin_4",
                SYSTEM_TYPE,
                new Object[0]));
        // 不能为自己授权
        if (adminId.toString().equals(params.get("paramUserId"))) {
          getView()
              .showErrorNotification(
                  ResManager.loadKDString(
                      "不允许给自己授权。",
                      "UserGroupTreeListPlugin_5",
                      SYSTEM_TYPE,
                      new Object[0]));
          return;
        }
        this.showDynamicFormByOper("perm_user_assignrole", params, null, ShowType.MainNewTabPage, e);
        break;
      case "assignrolemulti": // 分配通用角色(批量)
        PermCommonUtil.checkRobots(
            userIdl,
            ResManager.loadKDString(
                "“机器人用户”不可通过“通用角色”进行授权。",
                "UserGroupTreeListPlugin_4",
                SYSTEM_TYPE,
                new Object[0]));
        // 不能为自己授权
        if (adminId.toString().equals(params.get("paramUserId"))) {
          getView()
              .showErrorNotification(
                  ResManager.loadKDString(
                      "不允许给自己授权。",
                      "UserGroupTreeListPlugin_5",
                      SYSTEM_TYPE,
                      new Object[0]));
          return;
        }
        this.showDynamicFormByOper(
            "perm_userassignrole_multi", params, null, ShowType.MainNewTabPage, e);
        break;
      case "assignbizrole": // 分配业务角色
        PermCommonUtil.checkRobots(
            userIdl,
            ResManager.loadKDString(
                "“机器人用户”不可通过“业务角色”进行授权。",
                "UserGroupTreeListPlugin_6",
                SYSTEM_TYPE,
                new Object[0]));
        // 不能为自己授权
        if (adminId.toString().equals(params.get("paramUserId"))) {
          getView()
              .showErrorNotification(
                  ResManager.loadKDString(
                      "不允许给自己授权。",
                      "UserGroupTreeListPlugin_5",
                      SYSTEM_TYPE,
                      new Object[0]));
          return;
        }
        this.showDynamicFormByOper(
            "perm_user_assignbizrole", params, null, ShowType.MainNewTabPage, e);
        break;
      case "directassign": // 授权权限
        PermCommonUtil.checkRobots(
            userIdl,
            ResManager.loadKDString(
                "“机器人用户”不可直接授权。",
                "UserGroupTreeListPlugin_7",
                SYSTEM_TYPE,
                new Object[0]));
        // 不能为自己授权
        if (adminId.toString().equals(params.get("paramUserId"))) {
          getView()
              .showErrorNotification(
                  ResManager.loadKDString(
                      "不允许给自己授权。",
                      "UserGroupTreeListPlugin_5",
                      SYSTEM_TYPE,
                      new Object[0]));
          return;
        }
        this.showDynamicFormByOper("perm_user_assignperm", params, null, ShowType.MainNewTabPage, e);
        break;
      case "directassignmulti": // 权限分配(批量)
        PermCommonUtil.checkRobots(
            userIdl,
            ResManager.loadKDString(
                "“机器人用户”不可直接授权。",
                "UserGroupTreeListPlugin_7",
                SYSTEM_TYPE,
                new Object[0]));
        // 不能为自己授权
        if (adminId.toString().equals(params.get("paramUserId"))) {
          getView()
              .showErrorNotification(
                  ResManager.loadKDString(
                      "不允许给自己授权。",
                      "UserGroupTreeListPlugin_5",
                      SYSTEM_TYPE,
                      new Object[0]));
          return;
        }
        this.showDynamicFormByOper(
            "perm_direct_perm_multi", params, null, ShowType.MainNewTabPage, e);
        break;
      case "assigndisfun": // 设置禁用
        PermCommonUtil.checkRobots(
            userIdl,
            ResManager.loadKDString(
                "“机器人用户”不可直接禁权。",
                "UserGroupTreeListPlugin_8",
                SYSTEM_TYPE,
                new Object[0]));
        if (adminId.toString().equals(params.get("paramUserId"))) {
          getView()
              .showErrorNotification(
                  ResManager.loadKDString(
                      "不允许给自己授权。",
                      "UserGroupTreeListPlugin_5",
                      SYSTEM_TYPE,
                      new Object[0]));
          return;
        }
        this.showDynamicFormByOper("perm_user_assigndisfun", params, null, ShowType.MainNewTabPage, e);
        break;
      case "directdisfunmulti": // 禁权分配(批量)
        PermCommonUtil.checkRobots(
            userIdl,
            ResManager.loadKDString(
                "“机器人用户”不可直接禁权。",
                "UserGroupTreeListPlugin_8",
                SYSTEM_TYPE,
                new Object[0]));
        // 不能为自己授权
        if (adminId.toString().equals(params.get("paramUserId"))) {
          getView()
              .showErrorNotification(
                  ResManager.loadKDString(
                      "不允许给自己授权。",
                      "UserGroupTreeListPlugin_5",
                      SYSTEM_TYPE,
                      new Object[0]));
          return;
        }
        this.showDynamicFormByOper(
            "perm_direct_disperm_multi", params, null, ShowType.MainNewTabPage, e);
        break;
      // Enable and disable only need the list reloaded so the new state shows.
      case "subscriberdisable":
      case "subscriberenable":
        billList.refresh();
        break;
      // Copy permission skips the self-grant check and opens modally through showDynamicForm, so
      // it takes no mutex and reuses no page.
      case "copypermoper": // 复制权限
        PermCommonUtil.checkRobots(
            userIdl,
            ResManager.loadKDString(
                "“机器人用户”不可复制权限。",
                "UserGroupTreeListPlugin_9",
                SYSTEM_TYPE,
                new Object[0]));
        this.showDynamicForm("bos_copyperm", params, null, ShowType.Modal);
        break;
      default:
        break;
    }
  }

  /**
   * Handles the list toolbar. Selected rows are first de-duplicated by primary key, keeping the
   * first row for each key, so keys [7, 7, 9] become [7, 9]. Every branch below works on this
   * copy, not on the raw selection.
   */
  @Override
  public void itemClick(ItemClickEvent evt) {
    String itemkey = evt.getItemKey();

    BillList billList = getView().getControl(BILLLIST);
    ListSelectedRowCollection oriRrows = billList.getSelectedRows();
    ListSelectedRowCollection rows = new ListSelectedRowCollection();
    if (null != oriRrows && !oriRrows.isEmpty()) {
      Map<Object, Object> map = new HashMap<>(8);
      for (ListSelectedRow oriRrow : oriRrows) {
        Object primaryKeyValue = oriRrow.getPrimaryKeyValue();
        Object o = map.get(primaryKeyValue);
        if (null == o) {
          rows.add(oriRrow);
          map.put(primaryKeyValue, 1);
        }
      }
    }

    // paramUserId is always taken from the first de-duplicated row, and the DIM_ORG default works
    // as in afterDoOperation.
    Map<String, Object> params = new HashMap<>();
    if (rows != null && rows.size() > 0) {
      String userId = String.valueOf(rows.get(0).getPrimaryKeyValue());
      params.put("paramUserId", userId); // 用户ID
    }
    Map<String, Object> customParamsFromFsp = getView().getFormShowParameter().getCustomParams();
    if (customParamsFromFsp.get("FormShowParam_dimension") == null) {
      params.put("FormShowParam_dimension", "DIM_ORG"); // 授权维度
    }

    switch (itemkey) {
      // Collects every selected user id, not just the first, and starts a chat with all of them
      // through chatYZJ.
      case BARITEM_SHARE: // 协作
        if (rows == null || rows.size() == 0) {
          getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "请先勾选“用户”。",
                      "UserGroupTreeListPlugin_10",
                      SYSTEM_TYPE,
                      new Object[0]),
                  2500);
          return;
        }
        int rowSize = rows.size();
        List<Long> lstUserId = new ArrayList<>(rowSize);
        for (int i = 0; i < rowSize; i++) {
          long userId = (Long) rows.get(i).getPrimaryKeyValue();
          lstUserId.add(userId);
        }
        chatYZJ(lstUserId);
        break;
      case BARITEM_CLEARCACHE: // 清除权限缓存
        // 清除权限缓存
        CacheMrg.clearAllCache();
        // 重新判断是否存在旧的admin
        CacheMrg.clearHasEnableOldAdmin();
        // 清除本地缓存
        CacheMrg.clearAllLocalCache();
        getView()
            .showSuccessNotification(
                ResManager.loadKDString(
                    "权限缓存已清理。",
                    "UserGroupTreeListPlugin_11",
                    SYSTEM_TYPE,
                    new Object[0]),
                2500);
        break;
      case BARITEM_UNLOCK: // 解锁
        if (rows == null || rows.isEmpty()) {
          getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "请先勾选“用户”。",
                      "UserGroupTreeListPlugin_10",
                      SYSTEM_TYPE,
                      new Object[0]),
                  2500);
          return;
        }
        // 执行解锁操作
        try (TXHandle h = TX.required()) {
          try {
            // Counts selected users that were not locked. The summary derives both figures from
            // it: with 5 rows and 2 already unlocked, it reports 3 unlocked and 2 not locked.
            int i = 0;
            List<Long> userIds = new ArrayList<>(rows.size());
            for (ListSelectedRow row : rows) {
              userIds.add((Long) row.getPrimaryKeyValue());
            }
            DynamicObject[] objects =
                BusinessDataServiceHelper.load(
                    BOS_USER_ENTITY,
                    "id,islocked,errcount,lockedtime,username",
                    new QFilter[] {new QFilter("id", "in", userIds)});
            for (DynamicObject user : objects) {
              boolean isLocked = (boolean) user.get("islocked");
              // Tips for each user appear only when exactly one row is selected, and larger
              // selections get a summary later. Every not-locked user still gets its own
              // application log entry.
              if (!isLocked) {
                i++;
                if (rows.size() == 1) {
                  getView()
                      .showTipNotification(
                          ResManager.loadKDString(
                              "用户未锁定，无需解锁。",
                              "UserGroupTreeListPlugin_12",
                              SYSTEM_TYPE,
                              new Object[0]),
                          7000);
                }
                LogServiceHelper.addLog(
                    wrapLogInfo(
                        "83bfebc8000037ac",
                        "bos_user",
                        ResManager.loadKDString(
                            "解锁", "UserGroupTreeListPlugin_43", SYSTEM_TYPE, new Object[0]),
                        String.format(
                            ResManager.loadKDString(
                                "用户：%s，未锁定，无需解锁。",
                                "UserGroupTreeListPlugin_23",
                                SYSTEM_TYPE,
                                new Object[0]),
                            user.get("username")),
                        0l));
              } else {
                // Unlocking sets the lock flag to false, resets the error count to 0 and clears
                // the locked time. The changed objects are saved after the loop.
                user.set("islocked", Boolean.FALSE);
                user.set("errcount", 0);
                user.set("lockedtime", null);
                if (rows.size() == 1) {
                  getView()
                      .showSuccessNotification(
                          ResManager.loadKDString(
                              "解锁成功。",
                              "UserGroupTreeListPlugin_13",
                              SYSTEM_TYPE,
                              new Object[0]),
                          2500);
                }
                // 解锁后，清除之前的密码错误次数
                Account currentAccount =
                    AccountUtils.getAccountById(RequestContext.get().getAccountId());
                // Also clears the login strategy's wrong-password counter for the WEB client of
                // the current account, keyed by the user id as a string.
                StrategeUtils.clearPasswordWrongTimes(
                    currentAccount, user.get("id").toString(), LoginClientEnum.WEB.toString());
                StringBuilder mes =
                    new StringBuilder(
                            ResManager.loadKDString(
                                "用户：",
                                "UserGroupTreeListPlugin_44",
                                SYSTEM_TYPE,
                                new Object[0]))
                        .append(user.get("username"))
                        .append(
                            ResManager.loadKDString(
                                " 解锁成功！",
                                "UserGroupTreeListPlugin_45",
                                SYSTEM_TYPE,
                                new Object[0]));
                LogServiceHelper.addLog(
                    wrapLogInfo(
                        "83bfebc8000037ac",
                        "bos_user",
                        ResManager.loadKDString(
                            "解锁", "UserGroupTreeListPlugin_43", SYSTEM_TYPE, new Object[0]),
                        mes.toString(),
                        0l));
              }
            }
            // The save is skipped only when every selected row was counted as not locked, because
            // then no object changed.
            if (i != rows.size()) {
              SaveServiceHelper.save(objects);
            }
            // Multiple selections get one dialog that shows the total, the unlocked count and the
            // not-locked count, in that order.
            if (rows.size() != 1) {
              String mes =
                  String.format(
                      ResManager.loadKDString(
                          "共%1$s个用户，成功解锁%2$s个用户，%3$s个用户未锁定",
                          "UserGroupTreeListPlugin_14",
                          SYSTEM_TYPE,
                          new Object[0]),
                      rows.size(),
                      rows.size() - i,
                      i);
              getView().showConfirm(mes, MessageBoxOptions.OKCancel);
            }
            billList.refresh();
          } catch (Exception e) {
            logger.error(e.getMessage());
            h.markRollback();
          }
        }
        break;
      // Password reset checks that a selection exists, that the first row is not the current user,
      // and that the batch is no larger than 20. When PermCommonUtil.permResetInitPwd() is true, a
      // confirm dialog leads to RESETPSSW in confirmCallBack. Otherwise only one user is allowed
      // and the password setting form opens modally.
      case BTN_RESETPWD: // 重置密码
        if (rows == null || rows.isEmpty()) {
          getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "请先勾选“用户”。",
                      "UserGroupTreeListPlugin_10",
                      SYSTEM_TYPE,
                      new Object[0]),
                  2500);
          break;
        }

        final Long currUserId = RequestContext.get().getCurrUserId();

        // Only the first selected row is compared with the current user.
        if (java.util.Objects.equals(rows.get(0).getPrimaryKeyValue(), currUserId)) {
          getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "不能对自己重置密码，请通过【个人设置-修改密码】处理。",
                      "UserGroupTreeListPlugin_18",
                      SYSTEM_TYPE,
                      new Object[0]));
          break;
        }

        // Refuses any batch of more than 20 users, such as 21 rows. Batches of 20 or fewer
        // continue.
        if (1 < rows.size() && 20 < rows.size()) {
          getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "批量重置密码不能超过20个用户。",
                      "UserGroupTreeListPlugin_19",
                      SYSTEM_TYPE,
                      new Object[0]),
                  2500);
          break;
        }

        boolean permResetInitPwd = PermCommonUtil.permResetInitPwd();
        if (permResetInitPwd) {
          getView()
              .showConfirm(
                  ConstantsHelper.getResetPsswConfirmMsg(),
                  MessageBoxOptions.OKCancel,
                  new ConfirmCallBackListener("RESETPSSW", this));
        } else {
          if (1 < rows.size()) {
            getView()
                .showTipNotification(
                    ResManager.loadKDString(
                        "只能选中一条数据。",
                        "UserGroupTreeListPlugin_20",
                        SYSTEM_TYPE,
                        new Object[0]),
                    2500);
            break;
          }
          // The setting form receives the user id as a string and reports back under PSW_SETTING,
          // where closedCallBack shows any returned text as a success message.
          FormShowParameter resetPw_fsp = new FormShowParameter();
          resetPw_fsp.setFormId("bos_passwordsetting");
          resetPw_fsp.getOpenStyle().setShowType(ShowType.Modal);
          Map<String, Object> customMap = new HashMap<>();
          customMap.put("userId", String.valueOf(rows.get(0).getPrimaryKeyValue()));
          resetPw_fsp.setCustomParams(customMap);
          resetPw_fsp.setCloseCallBack(new CloseCallBack(this, PSW_SETTING));
          getView().showForm(resetPw_fsp);
        }
        break;
      // Opens the selected user's form modally and allows exactly one row.
      case BTN_PWDSTRATEGY: // 密码策略
        if (rows == null || rows.isEmpty()) {
          getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "请先勾选“用户”。",
                      "UserGroupTreeListPlugin_10",
                      SYSTEM_TYPE,
                      new Object[0]),
                  2500);
          break;
        }
        if (rows.size() > 1) {
          getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "只能选中一条数据。",
                      "UserGroupTreeListPlugin_20",
                      SYSTEM_TYPE,
                      new Object[0]),
                  2500);
          break;
        }
        BillShowParameter fsp = new BillShowParameter();
        fsp.setPkId(rows.get(0).getPrimaryKeyValue());
        fsp.setFormId("bos_usergroup_user");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(fsp);
        break;
      case BARITEM_REFRESH:
        this.refresh();
        break;
      // Clearing permission data is limited to one user. The clear itself runs only after the
      // confirm dialog, under CONFIRMCALLBACK_CLEARPERM in confirmCallBack.
      case BARITEM_CLEARPERM: // 清除用户权限数据
        if (rows == null || rows.isEmpty()) {
          getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "请先勾选“用户”。",
                      "UserGroupTreeListPlugin_10",
                      SYSTEM_TYPE,
                      new Object[0]),
                  2500);
          break;
        }
        if (rows.size() > 1) {
          getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "只能选中一条数据。",
                      "UserGroupTreeListPlugin_20",
                      SYSTEM_TYPE,
                      new Object[0]),
                  2500);
          break;
        }
        getView()
            .showConfirm(
                ResManager.loadKDString(
                    "清除用户权限数据后将无法复原，继续操作？（如果用户所在用户组有分配权限，将会将用户移出对应用户组）",
                    "UserGroupTreeListPlugin_21",
                    SYSTEM_TYPE,
                    new Object[0]),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CONFIRMCALLBACK_CLEARPERM));
        break;
      // Builds comma-joined ids, names and numbers in row order. An empty name or number becomes a
      // single space, so all three lists keep the same number of entries, one per user.
      case BARITEM_USERASSIGNUSRGRP: // 用户分配所在用户组
        params = new HashMap<>();
        StringBuilder userIds = new StringBuilder();
        StringBuilder userNames = new StringBuilder();
        StringBuilder userNumbers = new StringBuilder();
        for (ListSelectedRow row : rows) {
          String userId = String.valueOf(row.getPrimaryKeyValue());
          String userName = String.valueOf(row.getName());
          String userNumber = String.valueOf(row.getNumber());
          userIds.append(userId).append(',');
          userNames.append(StringUtils.isEmpty(userName) ? " " : userName).append(',');
          userNumbers.append(StringUtils.isEmpty(userNumber) ? " " : userNumber).append(',');
        }
        // Cuts the trailing comma, so rows 7 and 9 give "7,9". This needs at least one row, and
        // beforeItemClick cancels this button when none is ticked.
        params.put("userIds", userIds.substring(0, userIds.length() - 1));
        params.put("userNames", userNames.substring(0, userNames.length() - 1));
        params.put("userNumbers", userNumbers.substring(0, userNumbers.length() - 1));
        // The isFromPermPage flag is added unless the page is marked as a non-permission page.
        boolean notPermPage =
            Boolean.parseBoolean(
                (String)
                    getView().getFormShowParameter().getCustomParam(FORMSHOWPARAMETER_NOTPERMPAGE));
        if (!notPermPage) {
          params.put("isFromPermPage", "true"); // 记录该标志位
        }
        this.showDynamicForm("bos_userassignusrgrp", params, null, ShowType.Modal);
        break;
      // Assigning users to a group needs a real focused group, and the root is filtered out both
      // in beforeItemClick and again before opening. The first '-' segment of the node id becomes
      // usrgrpid. On close, closedCallBack clicks the focused node again to reload its users.
      case BARITEM_USRGRPASSIGNUSER: // 用户组分配用户
        params = new HashMap<>(8);
        String focusNodeId = getView().getPageCache().get(FOCUS_NODE_ID); // 当前的树节点记录的值
        if (StringUtils.isEmpty(focusNodeId)) {
          TreeView userGroupTree = getControl(TREE_USERGROUP);
          focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
        }
        params.put("usrgrpid", focusNodeId.split("-")[0]);
        params.put("formIdentity", "bos_usergroup_user");
        // A log business type is passed only when permission logging is on. A disabled log or an
        // unknown type both yield an empty string, so the key is always present.
        boolean enablePermLog = PermCommonUtil.isEnablePermLog();
        if (enablePermLog) {
          PermLogBusiType permLogBusiType =
              PermLogService.getPermLogBusiType("ug_assign_user"); // 用户组分配用户
          params.put(
              "permLogBusiType", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        } else {
          params.put("permLogBusiType", "");
        }
        if (StringUtils.isNotEmpty(focusNodeId) && !ID_ROOTNODE.equals(focusNodeId)) {
          this.showDynamicForm(
              "perm_usrgrpassignuser",
              params,
              new CloseCallBack(this, "CloseCallBack_usrgrpAssignUser"),
              ShowType.Modal);
        }
        break;
      // Passes every selected user id as one comma string, such as "7,9". The outcome returns to
      // closedCallBack under BTN_USERPERIOD.
      case BTN_USERPERIOD: // 用户时效
        params = new HashMap<>(8);
        StringJoiner sj = new StringJoiner(",");
        rows.forEach(row -> sj.add(row.getPrimaryKeyValue().toString()));
        params.put("userids", sj.toString());
        CloseCallBack userPeriodCloseCallBack = new CloseCallBack(this, BTN_USERPERIOD);
        showDynamicForm(
            "bos_usergroup_userperiod", params, userPeriodCloseCallBack, ShowType.Modal);
        break;
      default:
        break;
    }
  }

  /**
   * Opens an authorization form. For the seven per-user forms, the page id joins this page id, the
   * form id and the user id with '|', so a repeat request redirects to the open tab. Otherwise
   * fillFsp takes a mutex on that user and sets the form to EDIT or VIEW. This page's custom
   * params are then merged into params, and three form ids may be replaced by form names given in
   * those params.
   */
  private void showDynamicFormByOper(
      String formId,
      Map<String, Object> params,
      CloseCallBack closeCallBack,
      ShowType showType,
      AfterDoOperationEventArgs e) {
    FormShowParameter fsp = new FormShowParameter();
    if ("perm_user_assignperm".equals(formId)
        || "perm_user_assigndisfun".equals(formId)
        || "perm_direct_disperm_multi".equals(formId)
        || "perm_user_assignrole".equals(formId)
        || "perm_user_assignbizrole".equals(formId)
        || "perm_direct_perm_multi".equals(formId)
        || "perm_userassignrole_multi".equals(formId)) {
      String pageId = getView().getPageId();
      String userId = (String) params.get("paramUserId");
      // For example, page "p1", form perm_user_assignperm and user 42 give
      // "p1|perm_user_assignperm|42". This is the same id that beforeDoOperation and
      // billListHyperLinkClick build for their reuse checks.
      String newPageId = pageId + "|" + formId + "|" + userId;
      fsp.setPageId(newPageId);
      IFormView iformView = getView().getViewNoPlugin(newPageId);
      if (iformView != null) {
        // 利用js重定向到已存在的页面
        PermCommonUtil.redirectToExistedPage(newPageId, getView());
        return;
      }

      if ("perm_user_assignperm".equals(formId)) {
        fillFsp(userId, "directassign", e, fsp);
      } else if ("perm_direct_perm_multi".equals(formId)) {
        fillFsp(userId, "directassignmulti", e, fsp);
      } else if ("perm_user_assigndisfun".equals(formId)) {
        fillFsp(userId, "assigndisfun", e, fsp);
      } else if ("perm_direct_disperm_multi".equals(formId)) {
        fillFsp(userId, "directdisfunmulti", e, fsp);
      } else if ("perm_user_assignrole".equals(formId)) {
        fillFsp(userId, "assignrole", e, fsp);
      } else if ("perm_userassignrole_multi".equals(formId)) {
        // The batch role form locks under the same assignrole key as the single role form, so the
        // two compete for one mutex per user.
        fillFsp(userId, "assignrole", e, fsp);
      } else if ("perm_user_assignbizrole".equals(formId)) {
        fillFsp(userId, "assignbizrole", e, fsp);
      }
    }

    Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
    if (params != null) {
      // putAll lets this page's custom params overwrite same-named entries already in params. When
      // params is null nothing is copied and the new form gets no custom params from here.
      params.putAll(originalCustParams);
      fsp.setCustomParams(params);
    }
    // A non-empty name stored under the matching FSP_FORMNAME_* key replaces the role,
    // business-role or permission form id, and the replacement form opens instead. The other form
    // ids are left as they are.
    if (formId.equals("perm_user_assignrole")) {
      String assignRoleFormName = (String) originalCustParams.get(FSP_FORMNAME_ASSIGNROLE);
      if (StringUtils.isNotEmpty(assignRoleFormName)) {
        formId = assignRoleFormName;
      }
    } else if (formId.equals("perm_user_assignperm")) {
      String assignPermFormName = (String) originalCustParams.get(FSP_FORMNAME_ASSIGNPERM);
      if (StringUtils.isNotEmpty(assignPermFormName)) {
        formId = assignPermFormName;
      }
    } else if (formId.equals("perm_user_assignbizrole")) {
      String assignPermFormName = (String) originalCustParams.get(FSP_FORMNAME_ASSIGNBIZROLE);
      if (StringUtils.isNotEmpty(assignPermFormName)) {
        formId = assignPermFormName;
      }
    }
    if (closeCallBack != null) {
      fsp.setCloseCallBack(closeCallBack);
    }
    fsp.setFormId(formId);
    fsp.getOpenStyle().setShowType(showType);
    this.getView().showForm(fsp);
  }

  // 利用互斥锁处理，未取得锁时以查看状态打开
  private void fillFsp(
      String userId, String opKey, AfterDoOperationEventArgs e, FormShowParameter fsp) {
    StringBuilder sbErrorInfo = new StringBuilder();
    // Tries to lock this user on bos_usergroup_user under the operation key. On failure the error
    // text collected in sbErrorInfo is shown and the form opens read-only in VIEW status. On
    // success it opens in EDIT.
    boolean require = MutexHelper.require("bos_usergroup_user", userId, opKey, sbErrorInfo);
    // The page-cache bookkeeping runs before the lock result is checked, so the cache names the
    // lock target whether or not the lock was obtained.
    this.browserCloseAndListTipsMutexDeal(e, userId, require, opKey);
    if (!require) {
      this.getView().showMessage(sbErrorInfo.toString());
      fsp.setStatus(OperationStatus.VIEW);
    } else {
      fsp.setStatus(OperationStatus.EDIT);
    }
  }

  /**
   * Stores the locked entity, operation and object id in the page cache under the MUTEX_* keys.
   * When an operation event is given and its result failed, the result is turned into a success
   * and its datamutex errors are removed, so a lock conflict shows only through fillFsp's message.
   * The hyperlink path passes null and skips that step.
   */
  private void browserCloseAndListTipsMutexDeal(
      AfterDoOperationEventArgs e, String userId, boolean require, String opKey) {

    IPageCache pageCache = getPageCache();
    pageCache.put("MUTEX_ENTITY_KEY", "bos_usergroup_user");
    pageCache.put("MUTEX_OPER_KEY", opKey);
    pageCache.put("MUTEX_OBJ_ID", userId);
    if (null != e) {
      OperationResult operationResult = e.getOperationResult();
      if (!operationResult.isSuccess()) {
        operationResult.setSuccess(true);
        List<OperateErrorInfo> allErrorInfos = operationResult.getAllErrorInfo();
        if (!CollectionUtils.isEmpty(allErrorInfos)) {
          allErrorInfos.removeIf(
              allErrorInfo -> "datamutex".equals(allErrorInfo.getErrorCode()));
        }
      }
    }
  }

  /**
   * Does the same param merge and form-id replacement as showDynamicFormByOper, but reuses no page
   * and takes no mutex. It is used for modal helper forms and the chat-free toolbar actions.
   */
  private void showDynamicForm(
      String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
    FormShowParameter fsp = new FormShowParameter();

    Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
    if (params != null) {
      params.putAll(originalCustParams);
      fsp.setCustomParams(params);
    }
    if (formId.equals("perm_user_assignrole")) {
      String assignRoleFormName = (String) originalCustParams.get(FSP_FORMNAME_ASSIGNROLE);
      if (StringUtils.isNotEmpty(assignRoleFormName)) {
        formId = assignRoleFormName;
      }
    } else if (formId.equals("perm_user_assignperm")) {
      String assignPermFormName = (String) originalCustParams.get(FSP_FORMNAME_ASSIGNPERM);
      if (StringUtils.isNotEmpty(assignPermFormName)) {
        formId = assignPermFormName;
      }
    } else if (formId.equals("perm_user_assignbizrole")) {
      String assignPermFormName = (String) originalCustParams.get(FSP_FORMNAME_ASSIGNBIZROLE);
      if (StringUtils.isNotEmpty(assignPermFormName)) {
        formId = assignPermFormName;
      }
    }

    if (closeCallBack != null) {
      fsp.setCloseCallBack(closeCallBack);
    }
    fsp.setFormId(formId);
    fsp.getOpenStyle().setShowType(showType);
    this.getView().showForm(fsp);
  }

  /**
   * For the five assign operations, cancels the operation when a tab for the same form and first
   * selected user already exists, and redirects to that tab instead. The ids built here must match
   * those in showDynamicFormByOper, otherwise the existing tab would not be found and a second one
   * would open.
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    // Only form operations are inspected, and operations from any other source pass through
    // untouched.
    if (!(args.getSource() instanceof FormOperate)) {
      return;
    }
    FormOperate formOperate = (FormOperate) args.getSource();
    String operationKey = formOperate.getOperateKey();
    if (operationKey.equals("assignrole")
        || Objects.equals("assignrolemulti", operationKey)
        || operationKey.equals("assignbizrole")
        || operationKey.equals("directassign")
        || Objects.equals("directassignmulti", operationKey)) {
      String pageId = getView().getPageId();
      ListSelectedRowCollection listSelectedData = args.getListSelectedData();
      // Only the first selected row decides which existing tab is looked for.
      Long userId = (Long) listSelectedData.get(0).getPrimaryKeyValue();
      String newPageId = "";
      if ("assignrole".equals(operationKey)) {
        newPageId = pageId + "|" + "perm_user_assignrole" + "|" + userId;
      } else if ("assignrolemulti".equals(operationKey)) {
        newPageId = pageId + "|" + "perm_userassignrole_multi" + "|" + userId;
      } else if ("assignbizrole".equals(operationKey)) {
        newPageId = pageId + "|" + "perm_user_assignbizrole" + "|" + userId;
      } else if ("directassign".equals(operationKey)) {
        newPageId = pageId + "|" + "perm_user_assignperm" + "|" + userId;
      } else if ("directassignmulti".equals(operationKey)) {
        newPageId = pageId + "|" + "perm_direct_perm_multi" + "|" + userId;
      }

      IFormView iformView = getView().getViewNoPlugin(newPageId);
      if (iformView != null) {
        // 利用js重定向到已存在的页面
        PermCommonUtil.redirectToExistedPage(newPageId, getView());
        args.setCancel(true);
      }
    }
  }

  /**
   * Validates toolbar clicks before itemClick runs. Keys in NEED_SELECT_USER_ITEM need a ticked
   * user. Single-user authorization buttons reject more than one user. Group assignment needs a
   * real focused group. The validity-period button needs at least one selected user that is not
   * forbidden.
   */
  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {
    String itemKey = evt.getItemKey();
    Object[] selectedRealRows = getSelectedRealRows();
    if (NEED_SELECT_USER_ITEM.contains(itemKey)
        && (selectedRealRows == null || 0 == selectedRealRows.length)) {
      getView()
          .showTipNotification(
              ResManager.loadKDString(
                  "请先勾选“用户”。", "UserGroupTreeListPlugin_10", SYSTEM_TYPE, new Object[0]));
      evt.setCancel(true);
      return;
    }
    boolean ifNeedCancel = false;
    switch (itemKey) {
      case BARITEM_ASSIGNROLE: // 通用角色分配
      case BARITEM_ASSIGNROLEMULTI:
      case BARITEM_ASSIGN_BIZROLE: // 业务角色分配
      case BARITEM_ASSIGNPERM: // 权限分配
      case BARITEM_ASSIGNPERMMULTI: // 权限分配(批量)
      case BARITEM_COPYPERM: // 复制权限
      case BARITEM_ALERTUSERPERM: // 用户权限控制
      case BTN_DIRECTDISFUN: // 禁用分配
      case BTN_DIRECTDISFUNMULTI: // 禁权分配(批量)
        // Two or more selected users cancel the click, and exactly one passes.
        if (selectedRealRows.length > 1) {
          getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "只能选择一个用户。",
                      "UserGroupTreeListPlugin_24",
                      SYSTEM_TYPE,
                      new Object[0]));
          ifNeedCancel = true;
        }
        break;
      case BARITEM_USRGRPASSIGNUSER: // 用户组分配用户
        // Resolves the focus the same way click does: cached value first, then the tree's focus
        // state.
        String focusNodeId = getView().getPageCache().get(FOCUS_NODE_ID);
        if (StringUtils.isEmpty(focusNodeId)) {
          TreeView userGroupTree = getControl(TREE_USERGROUP);
          focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
        }
        if (focusNodeId == null || focusNodeId.equals(ID_ROOTNODE)) {
          getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "请先选中“用户组”。",
                      "UserGroupTreeListPlugin_25",
                      SYSTEM_TYPE,
                      new Object[0]));
          ifNeedCancel = true;
        }
        break;
      case BTN_USERPERIOD:
        // 过滤用户禁用
        DynamicObjectCollection userDoc =
            QueryServiceHelper.query(
                BOS_USER_ENTITY,
                "isforbidden",
                new QFilter[] {new QFilter("id", "in", selectedRealRows)});
        List<DynamicObject> filterUserDoc =
            userDoc.stream()
                .filter(object -> object.getBoolean("isforbidden"))
                .collect(Collectors.toList());
        // Cancels when every found user is forbidden, for example 3 found and 3 forbidden. If the
        // query finds no users at all, 0 >= 0 also cancels.
        if (filterUserDoc.size() >= userDoc.size()) {
          getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "“用户禁用”为否的记录才能设置用户时效。",
                      "UserGroupTreeListPlugin_26",
                      SYSTEM_TYPE,
                      new Object[0]));
          evt.setCancel(true);
        }
        break;
      default:
        break;
    }
    if (ifNeedCancel) {
      evt.setCancel(true);
    }
  }

  /**
   * Maps user ids to open ids and joins the non-empty ones with commas, so ["a", "", "b"] gives
   * "a,b". An empty or null lookup returns an empty string. When any user lacks an open id, it
   * loads an Administrator-type perm_admin record and that user's contact fields, and shows an
   * error asking for account synchronization first. The ids that were found are still returned.
   */
  private String getOpenIdString(List<Long> lstUserId) {
    StringBuilder result = new StringBuilder();
    List<String> userOpenIdList = OrgViewServiceHelper.getOpenIdByUserId(lstUserId);
    if (userOpenIdList == null || userOpenIdList.size() == 0) {
      return result.toString();
    }
    boolean isFirst = true;
    boolean hasEmptyOpenId = false;
    for (String openId : userOpenIdList) {
      if (StringUtils.isEmpty(openId)) {
        hasEmptyOpenId = true;
        continue;
      }
      if (isFirst) {
        isFirst = false;
        result.append(openId);
      } else {
        result.append(',');
        result.append(openId);
      }
    }
    if (hasEmptyOpenId) {
      String SuName = "";
      String phoneNumber = "";
      String Email = "";
      DynamicObject[] adminIdObjects =
          BusinessDataServiceHelper.load(
              "perm_admin",
              "user_id",
              new QFilter[] {
                new QFilter("admintype", "=", Long.valueOf(AdminType.Administrator.toString())),
                new QFilter("type", "=", "10")
              });
      Long SuperAdminId = adminIdObjects[0].getLong("user_id");
      DynamicObject[] adminObjects =
          BusinessDataServiceHelper.load(
              BOS_USER_ENTITY,
              "name,phone,email",
              new QFilter[] {new QFilter("id", "=", SuperAdminId)});
      if (adminObjects != null && adminObjects.length > 0) {
        SuName = adminObjects[0].getString("name");
        phoneNumber = adminObjects[0].getString("phone");
        Email = adminObjects[0].getString("email");
      }

      getView()
          .showErrorNotification(
              ResManager.loadKDString(
                  "获取人员的云之家账号失败，请先执行“云之家差异对比”的“同步云之家账号”操作。",
                  "UserGroupTreeListPlugin_27",
                  SYSTEM_TYPE,
                  new Object[0]));
    }
    return result.toString();
  }

  /**
   * Does nothing when no open id was found. Otherwise it binds a YzjContextMenuClickPlugin to this
   * view and calls createAndChat with the comma list, an empty user name and the chat_pc chat
   * type.
   */
  private void chatYZJ(List<Long> lstUserId) {
    String openId = getOpenIdString(lstUserId);
    if (StringUtils.isEmpty(openId)) {
      return;
    }
    YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
    yzj.setView(this.getView());
    Map<String, Object> mData = new HashMap<>();
    mData.put("openId", openId);
    mData.put("userName", "");
    mData.put("chattype", "chat_pc");
    yzj.yzjInterface("createAndChat", mData);
  }

  /**
   * Builds the list filter. need_check_admin becomes "1" for ordinary pages that are neither
   * special nor lookup, and for organization-base-data pages opened by an admin user; otherwise it
   * stays "0". Quick-filter ftlike conditions are dropped unless a search is active. Everything
   * then moves into the custom filters with an enabled-only condition and four fixed ids excluded.
   */
  @Override
  public void setFilter(SetFilterEvent e) {
    super.setFilter(e);
    IPageCache pageCache = this.getPageCache();
    // Defaults to "0", and either rule below can raise it to "1".
    pageCache.put("need_check_admin", "0");
    String showForSpecial =
        (String) getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
    ListShowParameter lsp = (ListShowParameter) getView().getFormShowParameter();
    if (!"true".equals(showForSpecial) && !lsp.isLookUp()) {
      // 普通权限配置，无论用户是不是管理员都要检查
      pageCache.put("need_check_admin", "1");
    }
    Object isOrgBaseAdmin = lsp.getCustomParam("isOrgBaseAdmin");
    long currUserId = RequestContext.get().getCurrUserId();
    if (isOrgBaseAdmin != null
        && (boolean) isOrgBaseAdmin
        && AdminUserCache.isAdminUser(currUserId + "")) {
      // 组织基础数据授权，管理员不能给自己授权
      pageCache.put("need_check_admin", "1");
    }

    List<QFilter> allFilter = new ArrayList<>(10);
    List<QFilter> qFilters = e.getQFilters();
    // 排除快速过滤器里面的过滤条件
    if (null == getPageCache().get("isSearchMode") && !CollectionUtils.isEmpty(qFilters)) {
      Iterator<QFilter> iterator = qFilters.iterator();
      while (iterator.hasNext()) {
        String cp = iterator.next().getCP();
        if ("ftlike".equals(cp)) {
          iterator.remove();
        }
      }
    }
    allFilter.addAll(qFilters);
    List<QFilter> customQFilters = e.getCustomQFilters();
    allFilter.addAll(customQFilters);
    allFilter.add(new QFilter("enable", "=", "1"));
    // Four fixed ids are always excluded from the list, whatever the other filters select.
    allFilter.add(
        new QFilter(
            "id",
            "not in",
            Sets.newHashSet(
                Long.valueOf(1L), Long.valueOf(2L), Long.valueOf(3L), Long.valueOf(10L))));
    e.setCustomQFilters(allFilter);
    // The plain filter list is emptied because its conditions already sit in the custom list.
    // Keeping both would apply them twice.
    e.setQFilters(new ArrayList<>(1));
  }

  /**
   * Handles three confirm dialogs: group deletion, permission clearing and initial-password reset.
   * Each acts only on Yes, and each re-reads the focused node or the current selection when the
   * dialog is answered instead of using a value captured earlier.
   */
  @Override
  public void confirmCallBack(MessageBoxClosedEvent event) {
    String callBackId = event.getCallBackId();
    TreeView userGroupTree = getControl(TREE_USERGROUP);
    if (CONFIRMCALLBACK_DELUSERGROUP.equals(callBackId)) {
      if (event.getResult() == MessageBoxResult.Yes) {
        String strNodeId = getView().getPageCache().get(FOCUS_NODE_ID);
        if (StringUtils.isEmpty(strNodeId)) {
          strNodeId = userGroupTree.getTreeState().getFocusNodeId();
        }
        // 根节点不能删除
        if (strNodeId.equals(ID_ROOTNODE)) {
          return;
        }
        // Strips the '-' suffix before parsing, as click does, so "12345-1" deletes group 12345.
        strNodeId = strNodeId.split("-")[0];
        Long nodeId = Long.parseLong(strNodeId);
        // The group and its related data are deleted in one required transaction. A failure rolls
        // it back, logs the error and shows a failure tip.
        try (TXHandle h = TX.required()) {
          try {
            UserGroupService.deleteUsrGrpRelatedData(nodeId);
            getView()
                .showSuccessNotification(
                    ResManager.loadKDString(
                        "删除成功。", "UserGroupTreeListPlugin_28", SYSTEM_TYPE, new Object[0]));
          } catch (Exception e) {
            logger.error("删除用户组失败", e);
            h.markRollback();
            getView()
                .showErrorNotification(
                    ResManager.loadKDString(
                        "删除失败。", "UserGroupTreeListPlugin_29", SYSTEM_TYPE, new Object[0]));
          }
        }
        // The tree is rebuilt whether deletion succeeded or failed, using the group standard
        // currently chosen in the usrgrpstd field.
        UserGroupService.initTree(
            (TreeView) getControl(TREE_USERGROUP),
            ID_ROOTNODE,
            Long.valueOf((String) getModel().getValue("usrgrpstd")));
      }
    } else if (CONFIRMCALLBACK_CLEARPERM.equals(callBackId)) {
      if (event.getResult() == MessageBoxResult.Yes) {
        BillList billList = this.getControl(BILLLIST);
        if (billList == null) {
          getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "请先勾选“用户”。",
                      "UserGroupTreeListPlugin_10",
                      SYSTEM_TYPE,
                      new Object[0]));
          return;
        }
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
          getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "请先勾选“用户”。",
                      "UserGroupTreeListPlugin_10",
                      SYSTEM_TYPE,
                      new Object[0]));
          return;
        }
        Long userId = Long.valueOf(selectedRows.get(0).toString());

        // 如果正在编辑中就不予执行
        Set<String> editingPermUserId = UserHelper.getEditingPermUserId();
        // The editing set holds ids as strings, so the Long id is compared as text. A user whose
        // authorization page is open is refused.
        if (editingPermUserId.contains(userId + "")) {
          getView()
              .showErrorNotification(
                  ResManager.loadKDString(
                      "清除失败，如需“清除权限”请先关闭该用户的授权界面。",
                      "UserGroupTreeListPlugin_30",
                      SYSTEM_TYPE,
                      new Object[0]));
          return;
        }
        String name = selectedRows.get(0).getName();
        // 执行权限清除
        List<Long> userIDs = new ArrayList<>(1);
        userIDs.add(userId);
        StringBuilder errorInfo = new StringBuilder();
        // Both outcomes are written to the operation log under perm_userperm. The message names
        // the user and id, with success or failure wording.
        boolean isSuccess = PermissionServiceHelper.deleteUserPermission(userIDs, errorInfo);
        if (isSuccess) {
          getView()
              .showSuccessNotification(
                  ResManager.loadKDString(
                      "执行成功。", "UserGroupTreeListPlugin_31", SYSTEM_TYPE, new Object[0]));
          PermFormCommonUtil.addLog(
              ResManager.loadKDString(
                  "清除权限", "UserGroupTreeListPlugin_32", SYSTEM_TYPE, new Object[0]),
              ResManager.loadKDString(
                      "清除用户：", "UserGroupTreeListPlugin_33", SYSTEM_TYPE, new Object[0])
                  + name
                  + "(id = "
                  + userId
                  + ")"
                  + ResManager.loadKDString(
                      " 所有权限配置 成功",
                      "UserGroupTreeListPlugin_34",
                      SYSTEM_TYPE,
                      new Object[0]),
              "perm_userperm");
          // 记录权限日志
          if (PermCommonUtil.isEnablePermLog()) {
            String langStr = RequestContext.get().getLang().name();
            String afterData = PermDirectLogHelper.clearPermSaveImage(userId, langStr, true);
            String opbtn = ConstantsHelper.getClearPerm();
            String userNumber = selectedRows.get(0).getNumber();
            this.clearPermSave2PermLog(
                BARITEM_CLEARPERM, opbtn, String.valueOf(userId), userNumber, name, "", afterData);
          }
        } else {
          getView()
              .showErrorNotification(
                  ResManager.loadKDString(
                      "执行失败。", "UserGroupTreeListPlugin_35", SYSTEM_TYPE, new Object[0]));
          String mes =
              ResManager.loadKDString(
                      "清除用户：", "UserGroupTreeListPlugin_33", SYSTEM_TYPE, new Object[0])
                  + name
                  + "(id = "
                  + userId
                  + ")"
                  + ResManager.loadKDString(
                      " 所有权限配置 失败",
                      "UserGroupTreeListPlugin_36",
                      SYSTEM_TYPE,
                      new Object[0]);
          logger.error(mes);
          PermFormCommonUtil.addLog(
              ResManager.loadKDString(
                  "清除权限", "UserGroupTreeListPlugin_32", SYSTEM_TYPE, new Object[0]),
              mes,
              "perm_userperm");
        }
      }
    } else if (java.util.Objects.equals("RESETPSSW", callBackId)) {
      if (event.getResult() == MessageBoxResult.Yes) {
        // The reset policy is checked again when the dialog is answered. If it no longer holds,
        // nothing is reset.
        boolean permResetInitPwd = PermCommonUtil.permResetInitPwd();
        if (!permResetInitPwd) {
          return;
        }
        BillList billList = this.getControl(BILLLIST);
        if (billList == null) {
          getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "请先勾选“用户”。",
                      "UserGroupTreeListPlugin_10",
                      SYSTEM_TYPE,
                      new Object[0]));
          return;
        }
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
          getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "请先勾选“用户”。",
                      "UserGroupTreeListPlugin_10",
                      SYSTEM_TYPE,
                      new Object[0]));
          return;
        }
        // A set removes duplicate ids, and the user info map is looked up by the same ids in the
        // request language.
        Set<Long> userIdSet =
            selectedRows.stream()
                .map(x -> (Long) x.getPrimaryKeyValue())
                .collect(Collectors.toSet());
        Map<Long, User> userInfoMap =
            UserHelper.getUserInfoMapByIds(userIdSet, RequestContext.get().getLang().name());
        // The reset result message is shown for 10 seconds, as a success or as a tip depending on
        // isOk.
        PermResult resetPsswPermResult = UserHelper.resetPssw(userInfoMap);
        String resetPsswMsg = resetPsswPermResult.getMsg();
        if (resetPsswPermResult.isOk()) {
          getView().showSuccessNotification(resetPsswMsg, 10000);
        } else {
          getView().showTipNotification(resetPsswMsg, 10000);
        }
        // 给出没有电话和邮箱地址的用户的信息
        List<StringBuilder> sblogList = new ArrayList<>(userInfoMap.size());
        StringBuilder sb = new StringBuilder();
        String full_phoneemail =
            ResManager.loadKDString(
                "用户手机和邮箱均未设置，无法通过找回密码设置新密码，请补充手机或邮箱信息。",
                "UserGroupTreeListPlugin_37",
                SYSTEM_TYPE,
                new Object[0]);
        sb.append(full_phoneemail);
        int noPhoneAndEmailCount = 0;
        for (Map.Entry<Long, User> userInfo : userInfoMap.entrySet()) {
          User value = userInfo.getValue();
          // Ids without an info record are skipped, so they get neither a log line nor a place in
          // the warning.
          if (null == value) {
            continue;
          }
          String ftruename = value.getFtruename();
          String fnumber = value.getFnumber();
          sblogList.add(new StringBuilder().append("\n").append(ftruename).append("  ").append(fnumber));
          sb.append("\n");
          String fphone = value.getFphone();
          String femail = value.getFemail();
          if (StringUtils.isEmpty(fphone) && StringUtils.isEmpty(femail)) {
            // 邮箱和手机号都是空
            sb.append(ftruename).append("  ").append(fnumber);
            // 手机和邮箱都未设置
            noPhoneAndEmailCount++;
          }
        }
        // A single selected user without contact data gets the short warning. Any other case with
        // such users gets the full list of names and numbers. Both are shown for 15 seconds.
        if (java.util.Objects.equals(Integer.valueOf(1), Integer.valueOf(userIdSet.size()))
            && noPhoneAndEmailCount > 0) {
          getView().showTipNotification(full_phoneemail, 15000);
        } else if (noPhoneAndEmailCount > 0) {
          getView().showTipNotification(sb.toString(), 15000);
        }
        // Log entries use this page's app id when it has one and a fixed default app id otherwise.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String appId = "0XWTKVOQW+ML";
        if (null != formShowParameter && !StringUtils.isEmpty(formShowParameter.getAppId())) {
          appId = formShowParameter.getAppId();
        }
        // Writes one reset log entry for each user collected above.
        for (StringBuilder sblog : sblogList) {
          PermFormCommonUtil.addLogWithAppId(
              ResManager.loadKDString(
                  "重置密码", "UserGroupTreeListPlugin_38", SYSTEM_TYPE, new Object[0]),
              ResManager.loadKDString(
                  "重置密码成功。用户如下：%s",
                  "UserGroupTreeListPlugin_39", SYSTEM_TYPE, new Object[] {sblog.toString()}),
              "bos_usergroup_user",
              appId);
        }
      }
    }
  }

  /**
   * Writes one permission-log record for a clear operation. The cloud id comes from this page's
   * app id or, if that is empty, from the app owning perm_user_assignperm, while app_id always
   * comes from the latter. busi_from and busi_type come from the userclearperm_save business type
   * and are empty when it is unknown. Any exception is logged and swallowed, so logging cannot
   * break the clear.
   */
  private void clearPermSave2PermLog(
      String op,
      String opbtn,
      String opItemId,
      String opItemNumber,
      String opItemName,
      String preData,
      String afterData) {
    try {
      String formNum = "perm_user_assignperm";
      String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
      String appId =
          StringUtils.isEmpty(getView().getFormShowParameter().getAppId())
              ? appIdByFormNum
              : getView().getFormShowParameter().getAppId();
      String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
      Map<String, Object> map = new HashMap<>();
      map.put("number", PermLogUtil.getPermLogFnumber());
      PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userclearperm_save");
      map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
      map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
      map.put("cloud_id", cloudId);
      map.put("app_id", appIdByFormNum);
      map.put("form_identity", formNum);
      map.put("op", op);
      map.put("opbtn", opbtn);
      map.put(
          "interface_method",
          "kd.bos.permission.formplugin.plugin.UserGroupTreeListPlugin.clearPermSave2PermLog");
      map.put("op_item_id", opItemId);
      map.put("op_item_number", opItemNumber);
      map.put("op_item_name", opItemName);
      map.put("pre_data", preData);
      map.put("after_data", afterData);
      List<Map<String, Object>> list = new ArrayList<>();
      list.add(map);
      BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
      BDLogHelper.addBDLog(info);
    } catch (Exception e) {
      logger.error("UserGroupTreeListPlugin.clearPermSave2PermLog error, opItemNumber:{}", opItemNumber, e);
    }
  }

  /**
   * Turns the first quick-filter entry into a query. Each listed field name gets a like %value%
   * condition on the first value, and the conditions are OR-ed: fields name and number with value
   * ab give name like %ab% or number like %ab%. Returns null when there are no quick values, field
   * names or values.
   */
  private QFilter getSearchFilter() {
    // 搜索框中搜索的值
    FilterContainer fc = getControl(CTRL_FILTERCONTAINER);
    FilterContainerFilterValues filterContainerAp = fc.getCachedFilterValues();
    FilterKeyValueCollections fastFilterFilterKeyValueCollections =
        filterContainerAp.getFastFilterValues();
    if (fastFilterFilterKeyValueCollections != null) {
      List<Map<String, List<Object>>> fastFilterValues =
          fastFilterFilterKeyValueCollections.createFilterValuesList();
      if (CollectionUtils.isEmpty(fastFilterValues)) {
        return null;
      }
      Map<String, List<Object>> map = fastFilterValues.get(0);
      List<Object> fieldNames = map.get("FieldName");
      List<Object> values = map.get("Value");
      if (fieldNames == null || fieldNames.size() == 0) {
        return null;
      }
      if (values == null || values.size() == 0) {
        return null;
      }
      QFilter qFilter = null;
      for (Object fieldName : fieldNames) {
        QFilter curFilter = new QFilter(fieldName.toString(), "like", "%" + values.get(0) + "%");
        if (qFilter == null) {
          qFilter = curFilter;
        } else {
          qFilter = qFilter.or(curFilter);
        }
      }
      return qFilter;
    }
    return null;
  }

  /**
   * On filter-container searches, records in isSearchMode whether fast filters are active so
   * setFilter keeps them. Except in lookup mode, it warns a non-admin without the special flag
   * that they cannot authorize. It also warns an admin whose search matches exactly themselves.
   * The warnings do not stop the search itself.
   */
  @Override
  public void click(SearchClickEvent e) {
    long curUserId = RequestContext.get().getCurrUserId();
    Object source = e.getSource();
    if (source instanceof FilterContainer) {
      List<QFilter> fastQFilters = e.getFastQFilters();
      if (!CollectionUtils.isEmpty(fastQFilters)) {
        getPageCache().put("isSearchMode", "1");
      } else {
        getPageCache().remove("isSearchMode");
      }
      // 普通授权界面不允许通过Administrator给自己授权
      // 组织基础数据授权界面，组织基础数据管理员也不允许给自己授权
      FormShowParameter fsp = getView().getFormShowParameter();
      boolean isLookUp = false;
      if (fsp instanceof ListShowParameter) {
        isLookUp = ((ListShowParameter) fsp).isLookUp();
      }
      if (isLookUp) {
        return;
      }
      String showFormSpecial =
          (String)
              getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
      boolean isAdminUser = PermissionServiceHelper.isAdminUser(curUserId);
      if (StringUtils.isEmpty(showFormSpecial) && !isAdminUser) {
        getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "当前用户不是管理员，不能授权。", "UserGroupTreeListPlugin_40", SYSTEM_TYPE, new Object[0]));
        return;
      }
      QFilter qFilter = getSearchFilter();
      if (qFilter == null) {
        return;
      }
      DynamicObjectCollection doc =
          QueryServiceHelper.query("bos_usergroup_user", "id", new QFilter[] {qFilter});
      // Only a search that matches exactly one user is checked. Zero or several matches return
      // without a warning.
      if (doc == null || doc.size() == 0 || doc.size() > 1) {
        return;
      }
      List<Long> queryUserIds = new ArrayList<>();
      for (DynamicObject row : doc) {
        queryUserIds.add(row.getLong("id"));
      }
      if (queryUserIds == null || queryUserIds.size() == 0) {
        return;
      }
      if (queryUserIds.contains(curUserId)) {
        getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "管理员不能给自己授权。",
                    "UserGroupTreeListPlugin_41",
                    SYSTEM_TYPE,
                    new Object[0]));
      }
    }
  }

  /**
   * Replaces the list's data source with UserDataProvider, giving it the page cache, view, model
   * and group tree it reads from.
   */
  @Override
  public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    args.setListDataProvider(
        new UserDataProvider(
            getPageCache(), getView(), getModel(), this.getControl(TREE_USERGROUP)));
  }

  /**
   * Builds an application log entry for the current user, with the request's client type and login
   * IP and the current time. orgId is passed in, and unlock entries use 0.
   */
  private static AppLogInfo wrapLogInfo(
      String bizAppId, String bizObjId, String opName, String message, Long orgId) {
    AppLogInfo logInfo = new AppLogInfo();
    logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
    logInfo.setBizAppID(bizAppId);
    logInfo.setBizObjID(bizObjId);
    logInfo.setOrgID(orgId);
    logInfo.setOpTime(new Date());
    logInfo.setClientType(RequestContext.get().getClient());
    logInfo.setClientIP(RequestContext.get().getLoginIP());
    logInfo.setOpName(opName);
    logInfo.setOpDescription(message);
    return logInfo;
  }

  /**
   * Reacts to child forms closing. After group assignment it clicks the cached focus node again,
   * or the root when none is cached, to reload the list. After password setting it shows any
   * returned text. After the validity-period form, and only when an OperationResult comes back, it
   * shows success or the result and refreshes the list.
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    super.closedCallBack(e);
    // 判断调用事件ActionID
    String actionId = e.getActionId();
    if ("CloseCallBack_usrgrpAssignUser".equals(actionId)) {
      String focusNodeId = getView().getPageCache().get(FOCUS_NODE_ID);
      String parentId = getView().getPageCache().get("focusNodeParentId");
      TreeView tree = getControl(TREE_USERGROUP);
      if (StringUtils.isNotEmpty(focusNodeId) && StringUtils.isNotEmpty(parentId)) {
        tree.treeNodeClick(parentId, focusNodeId);
      } else {
        tree.treeNodeClick("", ID_ROOTNODE);
      }
    } else if (PSW_SETTING.equals(actionId)) {
      Object returnDataObj = e.getReturnData();
      if (returnDataObj != null) {
        getView().showSuccessNotification(returnDataObj.toString());
      }
    } else if (BTN_USERPERIOD.equals(actionId)) {
      // 返回操作结果
      Object returnData = e.getReturnData();
      if (returnData instanceof OperationResult) {
        OperationResult operationResult = (OperationResult) returnData;
        if (operationResult.isSuccess()) {
          getView()
              .showSuccessNotification(
                  ResManager.loadKDString(
                      "用户时效设置成功。",
                      "UserGroupTreeListPlugin_42",
                      SYSTEM_TYPE,
                      new Object[0]));
        } else {
          getView().showOperationResult(operationResult);
        }
        BillList billlist = getControl(BILLLIST);
        billlist.refresh();
      }
    }
  }

  /**
   * Rebuilds the group tree and reloads the list, clearing search mode first. On non-permission
   * pages the group-standard combo is refilled and made required, and the current standard is kept
   * if it is still offered; otherwise the field falls back to a fixed default standard. Permission
   * pages always use that default. Finally the cached focus node is clicked again, or the root
   * when no node or parent is cached.
   */
  private void refresh() {
    getPageCache().remove("isSearchMode");
    TreeView tree = getControl(TREE_USERGROUP);
    // 树设置标准
    boolean notPermPage =
        Boolean.parseBoolean(
            (String)
                getView().getFormShowParameter().getCustomParam(FORMSHOWPARAMETER_NOTPERMPAGE));

    String focusNodeId = getView().getPageCache().get(FOCUS_NODE_ID);
    String parentId = getView().getPageCache().get("focusNodeParentId");

    if (notPermPage) { // 非权限页面，可以编辑用户组标准
      String curUsrGrpStd = (String) this.getModel().getValue("usrgrpstd");
      ComboEdit comboEdit = getControl("usrgrpstd");
      comboEdit.setMustInput(true); // 必录一项用户组标准
      List<ComboItem> usrGrpStds = UserGroupService.getAllUsrGrpStd();
      comboEdit.setComboItems(usrGrpStds);
      boolean curUsrGrpStdStillExists = false;
      for (ComboItem item : usrGrpStds) {
        if (curUsrGrpStd.equals(item.getValue())) {
          curUsrGrpStdStillExists = true;
          break;
        }
      }
      if (curUsrGrpStdStillExists) {
        // 当前用户组标准还在，则直接设置回去
        this.getModel().setValue("usrgrpstd", curUsrGrpStd);
        UserGroupService.initTree(tree, ID_ROOTNODE, Long.valueOf(curUsrGrpStd));
      } else {
        // 用户组标准不存在就还原为默认的用户组标准
        this.getModel().setValue("usrgrpstd", "1404221671421785088");
        UserGroupService.initTree(tree, ID_ROOTNODE);
      }
    } else { // 使用默认的用户组标准
      this.getModel().setValue("usrgrpstd", "1404221671421785088");
      UserGroupService.initTree(tree, ID_ROOTNODE, null, true);
    }

    // 重新点击焦点节点
    if (StringUtils.isNotEmpty(focusNodeId) && StringUtils.isNotEmpty(parentId)) {
      tree.treeNodeClick(parentId, focusNodeId);
    } else {
      tree.treeNodeClick("", ID_ROOTNODE);
    }
  }

  /**
   * Every node click clears the quick filter and the search-mode flag, so the list shows the
   * clicked group without the previous search text.
   */
  @Override
  public void treeNodeClick(TreeNodeEvent e) {
    super.treeNodeClick(e);
    FilterContainer fc = this.getControl(CTRL_FILTERCONTAINER);
    fc.clearFast();
    getPageCache().remove("isSearchMode");
  }

  /**
   * Non-permission pages hide the authorization and account buttons. Permission pages hide the
   * group-standard combo instead, because their tree always uses the default standard.
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // 树设置标准
    boolean notPermPage =
        Boolean.parseBoolean(
            (String)
                getView().getFormShowParameter().getCustomParam(FORMSHOWPARAMETER_NOTPERMPAGE));
    if (notPermPage) { // 非权限页面，隐藏授权相关按钮
      getView()
          .setVisible(
              false,
              BARITEM_ASSIGNROLE,
              BARITEM_ASSIGNROLEMULTI,
              BARITEM_ASSIGN_BIZROLE,
              BARITEM_ASSIGNPERM,
              BARITEM_ASSIGNPERMMULTI,
              BARITEM_COPYPERM,
              BARITEM_CLEARCACHE,
              BARITEM_SHARE,
              BARITEM_UNLOCK,
              BTN_RESETPWD,
              BTN_PWDSTRATEGY,
              BARITEM_CLEARPERM,
              BARITEM_SUBDISABLE);

    } else {
      getView().setVisible(false, "usrgrpstd");
    }
  }

  /**
   * When IsoDimHelper reports the dimension as authorized in the system tree, only the batch
   * permission and batch role buttons are shown. Otherwise only the single-user ones are shown, so
   * exactly one of each pair is visible.
   */
  @Override
  public void initialize() {
    super.initialize();
    String dimType =
        (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
    if (IsoDimHelper.checkAuthInSysTree(dimType)) {
      getView().setVisible(false, BARITEM_ASSIGNPERM); // 权限分配
      getView().setVisible(false, BARITEM_ASSIGNROLE); // 通用角色分配
      getView().setVisible(true, BARITEM_ASSIGNPERMMULTI); // 权限分配(批量)
      getView().setVisible(true, BARITEM_ASSIGNROLEMULTI); // 通用角色分配(批量)
    } else {
      getView().setVisible(false, BARITEM_ASSIGNPERMMULTI); // 权限分配(批量)
      getView().setVisible(false, BARITEM_ASSIGNROLEMULTI); // 通用角色分配(批量)
      getView().setVisible(true, BARITEM_ASSIGNPERM); // 权限分配
      getView().setVisible(true, BARITEM_ASSIGNROLE); // 通用角色分配
    }
  }

  /**
   * Non-permission pages hide the tree's new, edit and delete buttons, so groups cannot be changed
   * from there.
   */
  @Override
  public void initTreeToolbar(EventObject e) {
    super.initTreeToolbar(e);
    // 树设置标准
    boolean notPermPage =
        Boolean.parseBoolean(
            (String)
                getView().getFormShowParameter().getCustomParam(FORMSHOWPARAMETER_NOTPERMPAGE));
    if (notPermPage) { // 非权限页面，隐藏用户组的新增、修改、删除
      getView().setVisible(Boolean.FALSE, BTN_NEW, BTN_EDIT, BTN_DEL);
    }
  }

  /** 获取选中行的主键的value */
  private Object[] getSelectedRealRows() {
    BillList billList = (BillList) getView().getControl(BILLLIST);
    return billList.getSelectedRows().getPrimaryKeyValues();
  }

  /**
   * A click on a user link opens that user's permission form instead of the default link action,
   * and lookup pages keep the default handling. The not-perm-page flag is first copied into the
   * page cache. The DIM_ORG dimension, given or defaulted, opens the batch form, and any other
   * dimension opens the single-user form. Self-grant is refused, and an already-open batch-form
   * tab for that user is reused.
   */
  @Override
  public void billListHyperLinkClick(HyperLinkClickArgs args) {
    getView()
        .getPageCache()
        .put(
            FORMSHOWPARAMETER_NOTPERMPAGE,
            (String)
                getView().getFormShowParameter().getCustomParam(FORMSHOWPARAMETER_NOTPERMPAGE));

    FormShowParameter fsp = getView().getFormShowParameter();
    ListShowParameter lsp = (ListShowParameter) fsp;
    if (!lsp.isLookUp()) {
      BillList billList = getView().getControl(BILLLIST);
      Object focusRowPkId = billList.getFocusRowPkId(); // 焦点行的主键ID
      // A missing focus row, or a key equal to Integer 0, counts as no user and cancels the click.
      if (null == focusRowPkId || Objects.equals(focusRowPkId, 0)) {
        getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "请先勾选“用户”。", "UserGroupTreeListPlugin_10", SYSTEM_TYPE, new Object[0]));
        args.setCancel(true);
        return;
      }

      PermCommonUtil.checkRobots(
          (Long) focusRowPkId,
          ResManager.loadKDString(
              "“机器人用户”不可直接授权。", "UserGroupTreeListPlugin_7", SYSTEM_TYPE, new Object[0]));
      String pageId = getView().getPageId();
      String newPageId = pageId + "|" + "perm_direct_perm_multi" + "|" + focusRowPkId;
      IFormView iformView = getView().getViewNoPlugin(newPageId);
      if (iformView != null) { // 当前新界面已经存在
        // 利用js重定向到已存在的页面
        PermCommonUtil.redirectToExistedPage(newPageId, getView());
        args.setCancel(true);
        return;
      }
      Map<String, Object> params = new HashMap<>();
      params.put("paramUserId", String.valueOf(focusRowPkId));
      Map<String, Object> customParamsFromFsp = getView().getFormShowParameter().getCustomParams();
      // This page's custom params are merged after paramUserId, so a same-named page param
      // overwrites it.
      params.putAll(customParamsFromFsp);
      String formId = "perm_direct_perm_multi";
      if (customParamsFromFsp.get("FormShowParam_dimension") == null) {
        params.put("FormShowParam_dimension", "DIM_ORG"); // 授权维度
      } else if (!"DIM_ORG".equals(customParamsFromFsp.get("FormShowParam_dimension"))) {
        formId = "perm_user_assignperm";
      }

      Long adminId = RequestContext.get().getCurrUserId();
      // 不能为自己授权
      if (adminId.toString().equals(params.get("paramUserId"))) {
        getView()
            .showErrorNotification(
                ResManager.loadKDString(
                    "不允许给自己授权。", "UserGroupTreeListPlugin_5", SYSTEM_TYPE, new Object[0]));
        args.setCancel(true);
        return;
      }
      // Passes null for the event, so the mutex bookkeeping in fillFsp skips the operation-result
      // step. The default link handling is then cancelled.
      this.showDynamicFormByOper(formId, params, null, ShowType.MainNewTabPage, null);
      // 取消默认的超链接处理
      args.setCancel(true);
    }
  }
}
