/*
 * Lets a user edit the member list of one user group in the grid entry "entryentity" and writes
 * the changes back. The group id comes from the custom parameter usrgrpid, which both loading and
 * saving read. afterCreateNewData fills the grid with stored members. The toolbar item user_add
 * opens a multi-select user list, and its choice returns through closedCallBack under the action
 * id "userAdd". btnok runs save, which turns the difference between grid and stored members into
 * cancel and increment requests before the view closes. beforeDoOperation limits grid row deletion
 * by admins to users in their charge.
 */
package kd.bos.permission.formplugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class UsrGrpAssignUserPlugin extends AbstractFormPlugin {

  private static Log logger = LogFactory.getLog(UsrGrpAssignUserPlugin.class);
  /**
   * Group id for which afterCreateNewData loads nothing and leaves the grid empty.
   */
  private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

  @Override
  public void initialize() {
    super.initialize();
    // Without this registration click never sees btnok, so save would not run.
    addClickListeners("btnok");
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    IFormView currentView = getView();
    // 清空界面现有用户数据
    getModel().deleteEntryData("entryentity");
    // 获取当前选择的用户组ID
    String usrGrpId = (String) currentView.getFormShowParameter().getCustomParam("usrgrpid");

    if (usrGrpId.equals(UsrGrpAssignUserPlugin.ID_ROOTNODE) || StringUtils.isEmpty(usrGrpId)) {
      return;
    }

    Set<Long> userIds = UserGroupService.getUsersIdByUsrGrpId(Long.valueOf(usrGrpId),null);
    // 是否只能显示管理员负责的用户
    if(PermCommonUtil.isEnableJustShowAdminCharged()){
      long currUserId = RequestContext.get().getCurrUserId();
      if(AdminUserCache.isAdminUser(currUserId + "")){
        UserScopeResult adminChargeUser = new PermissionServiceImpl().getAdminChargeUser(currUserId, false);
        if(!adminChargeUser.isAllUser()){
          List<Long> chargeUserList = adminChargeUser.getUserIDs();
          userIds.removeIf(k -> !chargeUserList.contains(k));
        }
      }
    }
    Map<Long, User> userPositionMap = UserHelper.getUPIFullJobMapByIds(userIds,
        RequestContext.get().getLang().name());
    IDataModel dataModel = getModel();
    dataModel.beginInit();
    // Field order here must match the value order in each addRow array: user, department, job.
    TableValueSetter vs = new TableValueSetter();
    vs.addField("user");
    vs.addField("department");
    vs.addField("job");
    for (Long userId : userIds) {
      User userPositionInfo = userPositionMap.get(userId);
      // Users absent from the lookup map still get a row, with department and job left empty.
      if (null == userPositionInfo) {
        vs.addRow(new Object[] {userId, null, null});
        continue;// 部门和岗位可能已删除，则不显示
      }
      vs.addRow(new Object[] {userId, userPositionInfo.getDpId(), userPositionInfo.getPosition()});
    }
    ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("entryentity", vs);

    // Init mode ends only after the batch insert, and updateView then redraws the grid with the
    // new rows.
    dataModel.endInit();
    currentView.updateView("entryentity");
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    IFormView currentView = getView();
    Toolbar tb = getControl("usertoolbar");
    // Only the user_add item is acted on; clicks on other toolbar items are ignored here.
    tb.addItemClickListener(new ItemClickListener() {
      @Override
      public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("user_add".equals(itemKey)) { // 快速添加
          QFilter userF7QFilter = new QFilter("enable", "=", true);// 禁用用户不选择
          IDataModel dataModel = getModel();
          DynamicObjectCollection userRows = dataModel.getEntryEntity("entryentity");
          if (!CollectionUtils.isEmpty(userRows)) {
            // Ids already in the grid are excluded from the picker. Example: when the grid holds
            // users 5 and 7, the list shows enabled users other than 5 and 7. An empty grid adds
            // no exclusion.
            Set<Long> userSet =
                userRows.parallelStream().map(x -> x.getDynamicObject("user").getLong("id"))
                    .collect(Collectors.toSet());
            userF7QFilter.and(new QFilter("id", "not in", userSet));// 排除已有用户
          }

          ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);
          // 显示外部用户
          lsp.setCustomParam("externalUserType", "all");
          // isOrgBaseAdmin starts true and is switched to false only when a parent view exists and
          // its FormShowParam_ShowForSpecialUser parameter is the string "true".
          lsp.setCustomParam("isOrgBaseAdmin", true);

          IFormView parentView = getView().getParentView();
          if (parentView != null) {
            String showFormSpecial = (String) parentView.getFormShowParameter()
                .getCustomParam("FormShowParam_ShowForSpecialUser");
            if (StringUtils.isNotEmpty(showFormSpecial)
                && "true".equals(showFormSpecial)) {
              lsp.setCustomParam("isOrgBaseAdmin", false);
            }
          }

          lsp.getListFilterParameter().getQFilters().add(userF7QFilter);
          // The action id "userAdd" must equal the one closedCallBack checks, or the picked users
          // are never added.
          lsp.setCloseCallBack(new CloseCallBack(UsrGrpAssignUserPlugin.this, "userAdd"));
          currentView.showForm(lsp);
        }
      }
    });

  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();
    if (StringUtils.isNotEmpty(actionId)) {
      if (actionId.equals("userAdd")) { // 快速添加返回选择
        ListSelectedRowCollection returnData =
            (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (returnData != null) {
          IDataModel dataModel = getModel();
          dataModel.beginInit();

          TableValueSetter vs = new TableValueSetter();
          vs.addField("user");
          vs.addField("department");
          vs.addField("job");

          Set<Long> collect = returnData.parallelStream().map(x -> (Long) x.getPrimaryKeyValue())
              .collect(Collectors.toSet());
          Map<Long, User> userPositionMap = UserHelper.getUPIFullJobMapByIds(collect,
              RequestContext.get().getLang().name());
          for (Long userId : collect) {
            User userPositionInfo = userPositionMap.get(userId);
            if (null == userPositionInfo) {
              vs.addRow(new Object[] {userId, null, null});
              continue;// 部门和岗位可能已删除，则不显示
            }
            vs.addRow(
                new Object[] {userId, userPositionInfo.getDpId(), userPositionInfo.getPosition()});
          }
          ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("entryentity", vs);

          dataModel.endInit();
          getView().updateView("entryentity");

        }
      }
    }
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Object source = evt.getSource();
    if (source instanceof Button) {
      Button btn = (Button) source;
      String key = btn.getKey();
      if (key.equals("btnok")) {
        save();
        this.getView().close();
      }
    }
  }

  /**
   * Saves the grid as the group's membership by difference. Stored members not in the grid are
   * cancelled and grid users not yet stored are added, each map keyed by the group id. Example
   * without a scope limit: stored {1,2} and grid {2,3} give cancel {1} and add {3}. Duplicates in
   * the grid collapse in userSet.
   */
  public void save() {
    IDataModel dataModel = getModel();
    IFormView view = getView();
    DynamicObjectCollection userRows = dataModel.getEntryEntity("entryentity");
    Set<Long> userSet = userRows.parallelStream()
        .map(x -> x.getDynamicObject("user").getLong("id"))
        .collect(Collectors.toSet());
    String usrGrpId = (String) view.getFormShowParameter().getCustomParam("usrgrpid");
    // usrgrpid must parse as a long; a non-numeric value throws here, before the try block.
    Long usrGrpIdLong = Long.valueOf(usrGrpId);
    String usrGrpNumber = (String) view.getFormShowParameter().getCustomParam("usrgrpnumber");
    String usrGrpName = (String) view.getFormShowParameter().getCustomParam("usrgrpname");
    String formIdentity = (String) view.getFormShowParameter().getCustomParam("formIdentity");
    String busiType = (String) view.getFormShowParameter().getCustomParam("permLogBusiType");

    Set<Long> preUserIds = UserGroupService.getUsersIdByUsrGrpId(usrGrpIdLong,null);
    // 管理员只处理其负责的用户
    long currUserId = RequestContext.get().getCurrUserId();
    // For an admin with a limited scope, current members are narrowed to those in charge, so
    // members outside the scope never land in the cancel list. Example: members {1,2,3}, in charge
    // {1,2}, grid {1,4}: compared set {1,2}, cancel {2}, add {4}; user 3 is left alone. An empty
    // charge list narrows the members to none, so no member is cancelled.
    if (PermissionServiceHelper.isAdminUser(currUserId)) {
      UserScopeResult adminChargeUser = PermissionServiceHelper.getAdminChargeUser(currUserId, true);
      if (!adminChargeUser.isAllUser()) {
          List<Long> adminChargeUserIds = adminChargeUser.getUserIDs();
          preUserIds = Sets.intersection(preUserIds, new HashSet<>(adminChargeUserIds));
      }
    }
    try {
      // 减少的用户组和数据
      Map<Long, Set<Long>> cancelGAndUMap = new HashMap<>(8);
      // 增加的用户组和数据
      Map<Long, Set<Long>> increGAndUMap = new HashMap<>(8);

      // 相同项目存在于list1，不存在于list2，那么该项目应该被移除。
      List<Long> removeUList =
          ListUtil.removeAll(new LinkedList<Long>(preUserIds), new LinkedList<Long>(userSet));
      if (!CollectionUtils.isEmpty(removeUList)) {
        cancelGAndUMap.put(usrGrpIdLong, new HashSet<Long>(removeUList));
      }

      List<Long> addUList =
          ListUtil.removeAll(new LinkedList<Long>(userSet), new LinkedList<Long>(preUserIds));
      if (!CollectionUtils.isEmpty(addUList)) {
        increGAndUMap.put(usrGrpIdLong, new HashSet<Long>(addUList));
      }

      // The service runs only if something changed, while the success notice and the parent action
      // below are sent either way. Both requests go in one list, cancel first, even when one of
      // the maps is empty.
      if (!CollectionUtils.isEmpty(cancelGAndUMap) || !CollectionUtils.isEmpty(increGAndUMap)) {
        GrpUsrFromTypeEnum grpUsrFromTypeEnum = GrpUsrFromTypeEnum.HAND_ADD;
        String reason =
            "UsrGrpAssignUserPlugin.save, " + grpUsrFromTypeEnum.getDesc();

        // The log request is built from the group's id, number and name and the form identity and
        // business type parameters of this view.
        PermLogReq permLogReq = getPermLogReq(usrGrpId, usrGrpNumber, usrGrpName, formIdentity, busiType);

        List<UserGroupAssignUserReq> reqList = new ArrayList<>(2);
        reqList.add(new UserGroupAssignUserReq(cancelGAndUMap, AssignModEnum.ASSIGNMODE_CANCEL,
                grpUsrFromTypeEnum, reason));
        reqList.add(new UserGroupAssignUserReq(increGAndUMap, AssignModEnum.ASSIGNMODE_INCREMENT,
                grpUsrFromTypeEnum, reason));

        UserGroupService.userGroupsAssignUserWithPermLog(reqList, permLogReq);
      }
      // The notice goes to the parent view because click closes this view right after save
      // returns.
      view.getParentView().showSuccessNotification(
          ResManager.loadKDString("操作成功。", "UsrGrpAssignUserPlugin_0", "bos-permission-formplugin"));
      view.sendFormAction(view.getParentView());
    } catch (Exception e) {
      logger.error("kd.bos.permission.formplugin.UsrGrpAssignUserPlugin.save error", e);
      // The exception message is shown as the error text, and the logged stack trace carries the
      // detail.
      view.showErrMessage(e.getMessage(), ResManager.loadKDString("操作失败。", "UsrGrpAssignUserPlugin_1",
          "bos-permission-formplugin"));
    }
  }

  /**
   * With permission logging off, returns a request flagged off with no other field set. Otherwise
   * the business type is looked up from busiType, falling back to empty strings when unknown. The
   * group's id, number and name are recorded as the operated item, together with the current time,
   * client type and login IP.
   */
  private PermLogReq getPermLogReq(String usrGrpId, String usrGrpNumber, String usrGrpName,
      String formIdentity, String busiType) {
    PermLogReq permLogReq = new PermLogReq();
    boolean enablePermLog = PermCommonUtil.isEnablePermLog();
    if (!enablePermLog) {
      permLogReq.setSignPermLog(false);
      return permLogReq;
    }
    permLogReq.setSignPermLog(true);

    PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(busiType);
    permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
    permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
    permLogReq.setFormIdentity(formIdentity);
    permLogReq.setOp("btnok");
    permLogReq.setOpbtn(ConstantsHelper.getSureDesc());
    permLogReq.setInterfaceMethod("kd.bos.permission.formplugin.UsrGrpAssignUserPlugin.save");
    permLogReq.setOpItemId(usrGrpId);
    permLogReq.setOpItemNumber(usrGrpNumber);
    permLogReq.setOpItemName(usrGrpName);
    permLogReq.setOperTime(TimeServiceHelper.now());
    permLogReq.setClientType(RequestContext.get().getClient());
    permLogReq.setClientIp(RequestContext.get().getLoginIP());
    return permLogReq;

  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    Object source = args.getSource();
    if (source instanceof FormOperate) {
      FormOperate operate = (FormOperate) source;
      String operateKey = operate.getOperateKey();
      // 删除按钮限制
      if ("deleteentry".equals(operateKey)) {
        // 只有管理员需要限制
        long currUserId = RequestContext.get().getCurrUserId();
        boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
        if(!adminUser){
          return;
        }

        if ("true"
            .equals(getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser"))) {
          // 只有管理员工作台界面进行限制
          return;
        }

        EntryGrid entryEntity = getControl("entryentity");
        int[] selectRows = entryEntity.getSelectRows();
        // 鉴权
        String opName = ResManager.loadKDString("删除", "UsrGrpAssignUserPlugin_2", "bos-permission-formplugin");
        // Going by the checks below, rows[0] holds the selected row indexes the admin may delete
        // and rows[1] those not allowed. A null rows[1] lets the deletion proceed unchanged.
        int[][] rows = new PermissionServiceImpl().checkAdminChargeUsersAndHint(getModel(),
            getView(), null, "user", selectRows, currUserId,
            opName);
        if (rows[1] != null) {
          // 说明选中的记录至少有一条是没有权限删除的
          if (selectRows.length != 1) {
            entryEntity.clearEntryState();
            // 选中有权限的行
            if(rows[0] != null) {
              entryEntity.selectRows(rows[0], rows[0][0]);
            } else {
              // 如果选中行都没有权限删除,则取消删除操作
              args.setCancel(true);
            }
          } else {
            args.setCancel(true);
          }
        }
      }
    }
  }
}
