package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.bean.AdminGroupOrgSearchBean;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.permission.log.helper.PermAdminLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/**
 * 管理员组授权插件
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin
    implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener,
    BeforeF7SelectListener, TabSelectListener {

  /**
   * 日志实例
   */
  private static final Log logger = LogFactory.getLog(AdminGroupPermPlugin.class);

  /**
   * 系统权限节点名称缓存
   */
  private Map<String, String> sysNodeNameMap;

  /**
   * 业务单元节点缓存
   */
  private Map<String, String> bizUnitNodeMap;

  /**
   * 行政组织节点缓存
   */
  private Map<String, String> adminOrgNodeMap;

  /**
   * 组织名称缓存
   */
  private Map<String, String> allOrgNameMap;

  /**
   * 组织形态类型Map
   */
  private Map<String, String> orgPatternTypeMap;

  /**
   * 加入权限
   */
  private void addSys() {
    TreeView tv = this.getControl("systree");
    List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
    if (CollectionUtils.isEmpty(checkedNodeIds)) {
      // 请先选择可分配权限节点。
      this.getView().showTipNotification(
          ResManager.loadKDString("请先选择“可分配权限”节点。", "AdminGroupPermPlugin_25",
              "bos-permission-formplugin", new Object[0]), 2000);
      return;
    }

    IPageCache pageCache = this.getPageCache();
    this.getPageCache().put("dataChanged", "true");
    pageCache.put("sys_change", "true");
    // The sysRightSource entry must already exist; it is reserialized as a whole below.
    Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("sysRightSource"), Map.class);

    Map<String, List<String>> entityPermItems = new LinkedHashMap<>(16);
    Set<String> addIds = new LinkedHashSet<>(16);

    for (String nodeId : checkedNodeIds) {
      // Node ids look like "permitem#p1@e1|a1". The last '#', '@' and '|' cut out item "p1",
      // entity "e1" and app "a1". An id without those marks in that order makes substring throw.
      if (nodeId.startsWith("permitem#")) {
        int permItem = nodeId.lastIndexOf('#');
        int entity = nodeId.lastIndexOf('@');
        int app = nodeId.lastIndexOf('|');

        String permItemSub = nodeId.substring(permItem + 1, entity);
        String entitySub = nodeId.substring(entity + 1, app);
        String appSub = nodeId.substring(app + 1);

        // 用此变量存权限项，供updateAddCache接口使用
        addIds.add(appSub + "|" + entitySub + "|" + permItemSub);

        // Items are grouped per "app|entity" key in check order. The first item of a key creates
        // its list.
        entityPermItems.computeIfAbsent(appSub + "|" + entitySub, k -> new ArrayList<>(10))
            .add(permItemSub);
      }
    }

    for (Map.Entry<String, List<String>> entry : entityPermItems.entrySet()) {
      String appEntity = entry.getKey();
      // The entity number is the text after the last '|' of "app|entity". It is the lookup key for
      // the entity's display name.
      String entityNum = appEntity.substring(appEntity.lastIndexOf('|') + 1);
      List<String> permItems = entry.getValue();

      String source = dataSource.get(appEntity);
      // A new entity gets a fresh bean. For an existing one, the new items are appended to its
      // stored bean and the bean is written back.
      if (StringUtils.isEmpty(source)) {
        AdminGroupSysSearchBean bean = new AdminGroupSysSearchBean(appEntity, sysNodeNameMap.get(entityNum),
            permItems);
        dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
      } else {
        AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(source, AdminGroupSysSearchBean.class);
        bean.getPermItems().addAll(permItems);
        dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
      }
    }

    this.getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));

    // Adding puts the ids into sys_add_ids and takes them out of sys_del_ids. Re-adding an item
    // that was pending removal cancels that removal, so the two sets stay disjoint.
    this.updateAddCache(addIds, true, "sys_add_ids");
    this.updateDelCache(addIds, false, "sys_del_ids");

    // 重新构建已选权限树
    this.rebuildSysRightTree(true, addIds);
    // Unchecking after the rebuild leaves the left tree clear for the next selection.
    tv.uncheckNodes(checkedNodeIds);
  }

  /**
   * 重新构建已选权限树
   *
   * @param isAdd 是否增加权限
   */
  private void rebuildSysRightTree(boolean isAdd, Set<String> perms) {
    IPageCache pageCache = this.getPageCache();
    String adminGroupPermStr = pageCache.get("Current_SysData");
    Set<String> adminGroupPerm = new LinkedHashSet<>(16);
    if (StringUtils.isNotEmpty(adminGroupPermStr)) {
      adminGroupPerm = SerializationUtils.fromJsonString(adminGroupPermStr, Set.class);
    }
    if (isAdd) {
      adminGroupPerm.addAll(perms);
    } else {
      adminGroupPerm.removeAll(perms);
    }

    pageCache.put("Current_SysData", SerializationUtils.toJsonString(adminGroupPerm));

    TreeView tv = this.getControl("selectedsystree");
    // 清空右树
    tv.deleteAllNodes();
    // An empty selection shows the common placeholder root instead of an empty tree.
    if (adminGroupPerm.size() == 0) {
      TreeNode commonRightRootNode = getCommonRightRootNode();
      tv.addNode(commonRightRootNode);
    } else {
      getSelectPermRootNode(tv, adminGroupPerm, getSelectSysRootNodeText(), false);
    }
  }

  /**
   * 更新加入或移除树节点缓存
   *
   * @param ids 当次修改的treeNodeIdList
   * @param isDelete 缓存中是否添加本次变更值
   * @param cacheKey 缓存key
   */
  private void updateDelCache(Set<String> ids, boolean isDelete, String cacheKey) {

    // 获得上次的缓存值
    String toDeleteIdsJson = this.getPageCache().get(cacheKey);
    Set<String> toDeleteIdSet = new HashSet<>(16);
    if (StringUtils.isNotEmpty(toDeleteIdsJson)) {
      toDeleteIdSet = SerializationUtils.fromJsonString(toDeleteIdsJson, Set.class);
    }

    boolean idsChanged = false;
    // 是否添加本次变更值
    if (isDelete) {
      idsChanged = toDeleteIdSet.addAll(ids);
    } else {
      idsChanged = toDeleteIdSet.removeAll(ids);
    }

    // 如果值发生了变更，需要重新添加到缓存中
    if (idsChanged) {
      this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(toDeleteIdSet));
    }
  }

  /**
   * 更新加入或移除树节点缓存
   *
   * @param ids 当次修改的treeNodeIdList
   * @param isAdd 缓存中是否添加本次变更值
   * @param cacheKey 缓存key
   */
  private void updateAddCache(Set<String> ids, boolean isAdd, String cacheKey) {

    // 获得上次的缓存值
    String toAddIdsJson = this.getPageCache().get(cacheKey);

    // The pending-add set keeps insertion order. The pending-delete set is a plain HashSet and
    // keeps none.
    Set<String> toAddIdSet = new LinkedHashSet<>(16);
    if (StringUtils.isNotEmpty(toAddIdsJson)) {
      toAddIdSet = SerializationUtils.fromJsonString(toAddIdsJson, LinkedHashSet.class);
    }

    boolean idsChanged = false;
    // 是否添加本次变更值
    if (isAdd) {
      idsChanged = toAddIdSet.addAll(ids);
    } else {
      idsChanged = toAddIdSet.removeAll(ids);
    }

    // 如果值发生了变更，需要重新添加到缓存中
    if (idsChanged) {
      this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(toAddIdSet));
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    String itemKey = evt.getItemKey();
    switch (itemKey) {
      case "btn_save":
        DynamicObject currentAdminGroup = (DynamicObject) this.getModel().getValue("usergroup");
        Long adminGroupId = currentAdminGroup.getLong("id");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String oriPageId = (String) customParams.get("oriPageId");
        AdminGroupHelper.checkUserAdminGroupPerm(oriPageId, adminGroupId,
            ResManager.loadKDString("您无权访问该管理员组分组授权信息。", "AdminGroupPermPlugin_0",
                "bos-permission-formplugin", new Object[0]),
            OperationStatus.EDIT);
        String langStr = RequestContext.get().getLang().name();
        String preData = "";
        // The before image is taken before save() and the after image after it, and the after call
        // receives the before image. Swapping them would log the saved state as the prior one.
        if (PermCommonUtil.isEnablePermLog()) {
          preData = PermAdminLogHelper.adminGroupPermSaveImage(adminGroupId, langStr, false, null);
        }
        this.save();
        if (PermCommonUtil.isEnablePermLog()) {
          String afterData =
              PermAdminLogHelper.adminGroupPermSaveImage(adminGroupId, langStr, true, preData);
          String adminGroupName = currentAdminGroup.getString("name");
          String adminGroupNunber = currentAdminGroup.getString("number");
          String opbtn = ConstantsHelper.getSave();
          adminGroupPermSave2PermLog(itemKey, opbtn, String.valueOf(adminGroupId), adminGroupNunber,
              adminGroupName, preData, afterData);
        }
        break;
      case "add_user":
        showUserList();
        break;
      case "del_user":
        deleteExtraUser();
        break;
      default:
        break;
    }
  }

  private void adminGroupPermSave2PermLog(String op, String opbtn, String opItemId,
      String opItemNumber, String opItemName, String preData, String afterData) {
    // Log failures are caught and only written to the error log. The save above has already
    // finished and is not undone.
    try {
      // 获取当前表单的appId
      String formNum = this.getModel().getDataEntityType().getName();
      String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
      // The show parameter's app id wins when present and picks the cloud id. The app_id column
      // always records the app found from the form number.
      String appId =
          StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum
              : this.getView().getFormShowParameter().getAppId();
      String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
      Map<String, Object> map = new HashMap<>();
      map.put("number", PermLogUtil.getPermLogFnumber());
      PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("admingroupperm_save");
      // A missing business type is logged as empty strings.
      map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
      map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());

      map.put("cloud_id", cloudId);
      map.put("app_id", appIdByFormNum);
      map.put("form_identity", formNum);
      map.put("op", op);
      map.put("opbtn", opbtn);
      map.put("interface_method",
          "kd.bos.permission.formplugin.plugin.AdminGroupPermPlugin.adminGroupPermSave2PermLog");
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
      logger.error("AdminGroupPermPlugin.adminGroupPermSave2PermLog error, opItemNumber:{}",
          opItemNumber, e);
    }
  }

  /**
   * 删除特例用户
   */
  private void deleteExtraUser() {
    EntryGrid entryGrid = this.getControl("entryentity");
    int[] rowIndex = entryGrid.getSelectRows();
    if (rowIndex != null && rowIndex.length > 0) {
      String currentExtraUserIds = this.getPageCache().get("Current_ExtraUser");
      Set<String> curExtraUserIds = SerializationUtils.fromJsonString(currentExtraUserIds, Set.class);
      Set<String> delIds = new HashSet<>(16);
      // Ids are kept as strings to match the Current_ExtraUser set.
      for (int index : rowIndex) {
        Long userId =
            (Long) this.getModel().getEntryRowEntity("entryentity", index).get("admin_exception_user.id");
        delIds.add(String.valueOf(userId));
      }

      this.getPageCache().put("dataChanged", "true");
      this.getPageCache().put("extraUser_change", "true");
      // Removing a user cancels a pending add and records a pending delete.
      updateAddCache(delIds, false, "user_add_ids");
      updateDelCache(delIds, true, "user_del_ids");

      // Rows are deleted only after their user ids were read, since deletion shifts row indexes.
      this.getModel().deleteEntryRows("entryentity", rowIndex);
      // Current_ExtraUser must follow the grid, or showUserList would keep hiding removed users.
      curExtraUserIds.removeAll(delIds);
      this.getPageCache().put("Current_ExtraUser", SerializationUtils.toJsonString(curExtraUserIds));
    } else {
      // 请选择要执行的数据。
      this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AdminGroupPermPlugin_26",
          "bos-permission-formplugin", new Object[0]), 2000);
    }
  }

  /**
   * 打开用户列表选择特例用户
   */
  private void showUserList() {

    String currentExtraUserIds = this.getPageCache().get("Current_ExtraUser");

    Set<String> extraUserIdsStr = SerializationUtils.fromJsonString(currentExtraUserIds, Set.class);
    // Cached ids are strings; the "not in" filter needs Longs. A non-numeric id makes parseLong
    // throw.
    Set<Long> extraUserIds =
        extraUserIdsStr.stream().map(Long::parseLong).collect(Collectors.toSet());

    ListShowParameter listForm = ShowFormHelper.createShowListForm("bos_user", true);
    ListFilterParameter listFilterParameter = new ListFilterParameter();
    QFilter f1 = new QFilter("enable", "=", "1");

    // 排除已经加入到特例用户中的用户
    if (!CollectionUtils.isEmpty(extraUserIds)) {
      f1.and(new QFilter("id", "not in", extraUserIds));
    }

    listFilterParameter.setFilter(f1);
    listForm.setCustomParam("externalUserType", "all");
    listForm.setListFilterParameter(listFilterParameter);
    // The picked users come back through the "addUser" close callback.
    listForm.setCloseCallBack(new CloseCallBack(this, "addUser"));
    listForm.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
    getView().showForm(listForm);
  }

  /**
   * 根据管理员组ID查询对应的组织编码
   *
   * @param adminGroupId 管理员组ID
   * @param isLeftTree 是否为左侧表单树
   * @return 组织编码
   */
  private List<String> queryOrgLongNumberByAdminGroupId(Long adminGroupId, String orgViewType,
      boolean isLeftTree) {

    RequestContext.get().getLang().name();

    String entryTableName = "";
    String entryKeyField = "forgId";
    String originOrgDataCacheKey = "";
    // 行政组织
    if (orgViewType.equals("01")) {
      entryTableName = "t_perm_admingrouporg";
      originOrgDataCacheKey = adminGroupId + "_AdminOrgDatas";
      // 业务单元
    } else if (orgViewType.equals("15")) {
      entryTableName = "t_perm_admingroupbizunit";
      originOrgDataCacheKey = adminGroupId + "_BizDatas";
    }

    StringBuilder sql = new StringBuilder();
    // Id 0 lists every enabled, unfrozen org of the default view, with no group table involved. A
    // null id fails on unboxing.
    if (adminGroupId == 0) {
      // 管理员组ID为0时查询全部可用组织
      sql.append(" SELECT os.forgid, os.flongnumber, org.fnumber, org.forgpatternid ")
          .append(" FROM t_org_org org ").append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ")
          .append(" WHERE org.fenable = '1' AND os.fisfreeze = '0' ")
          .append(" AND EXISTS(SELECT 1 FROM t_org_viewschema ov WHERE ov.fid = os.fviewid ")
          .append(" AND ov.FID = ").append(Long.parseLong(orgViewType))
          .append(" AND ov.FISDEFAULT = '1') ");
    } else {
      sql.append(" SELECT os.forgid, os.flongnumber, org.fnumber, org.forgpatternid ")
          .append(" FROM ").append(entryTableName).append(" pa ")
          .append(" INNER JOIN t_org_org org ON org.fid = pa.").append(entryKeyField)
          .append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ")
          .append(" WHERE pa.fusergroupid = ").append(adminGroupId);

      // The left tree shows only enabled, unfrozen orgs. The right tree also shows assigned orgs
      // that are disabled or frozen.
      if (isLeftTree) {
        sql.append(" AND org.fenable = '1' ")
            .append(" AND os.fisfreeze = '0' ");

      }

      sql.append(" AND EXISTS (SELECT 1 FROM t_org_viewschema ov ")
          .append(" WHERE ov.fid = os.fviewid AND ov.FID = ").append(Long.parseLong(orgViewType))
          .append(" AND ov.FISDEFAULT = '1') ");
    }
    List<String> orgData = DB.query(DBRoute.basedata, sql.toString(), new ResultSetHandler<List<String>>() {
      @Override
      public List<String> handle(ResultSet rs) throws SQLException {
        List<String> result = new ArrayList<>(1000);
        Map<String, String> orgNodeMap = new HashMap<>(1000);
        List<AdminGroupOrgSearchBean> dataSource = new ArrayList<>(1000);

        while (rs.next()) {
          boolean isCorporateOrg = false;
          String orgPatternId = rs.getString(4);
          String patternType = orgPatternTypeMap.get(orgPatternId);
          // Pattern types "1" and "2" mark a corporate org. A pattern missing from the map counts
          // as non-corporate.
          if ("1".equals(patternType) || "2".equals(patternType)) {
            isCorporateOrg = true;
          }
          String orgId = rs.getString(1);
          String longNumber = rs.getString(2).replace('!', ' ');
          String number = rs.getString(3);
          // The display text is "(number) name". A name missing from allOrgNameMap shows as
          // "null".
          String orgName = '(' + number + ") " + allOrgNameMap.get(orgId);

          // The fields are id, name, long number, corporate flag and number, in that order.
          // orgDataSort reads index 2 and needs all five.
          String orgAndLongNumber =
              orgId + "_split_" + orgName + "_split_" + longNumber + "_split_" + isCorporateOrg
                  + "_split_" + number;
          result.add(orgAndLongNumber);
          orgNodeMap.put(orgId, orgAndLongNumber);

          dataSource
              .add(new AdminGroupOrgSearchBean(orgId, orgName, longNumber, isCorporateOrg, orgAndLongNumber, number));
        }

        // Left trees refresh the node map and the left search source for their view. Any right
        // tree that is not "15" writes to adminRightSource.
        if (isLeftTree && orgViewType.equals("15")) {
          bizUnitNodeMap = orgNodeMap;
          getPageCache().put("bizUnitNodeMap", SerializationUtils.toJsonString(bizUnitNodeMap));
          getPageCache().put("bizLeftSource", SerializationUtils.toJsonString(dataSource));
        } else if (isLeftTree && orgViewType.equals("01")) {
          adminOrgNodeMap = orgNodeMap;
          getPageCache().put("adminOrgNodeMap", SerializationUtils.toJsonString(adminOrgNodeMap));
          getPageCache().put("adminLeftSource", SerializationUtils.toJsonString(dataSource));
        } else {

          if (!isLeftTree && orgViewType.equals("15")) {
            getPageCache().put("bizRightSource", SerializationUtils.toJsonString(dataSource));
          } else {
            getPageCache().put("adminRightSource", SerializationUtils.toJsonString(dataSource));
          }

        }

        return result;
      }
    });
    // Only the returned list is sorted. The search beans cached inside the handler keep query
    // order.
    orgDataSort(orgData);
    getPageCache().put(originOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
    return orgData;
  }

  private void orgDataSort(List<String> orgData) {
    orgData.sort(new Comparator<String>() {
      @Override
      public int compare(String org1, String org2) {
        String[] orgFromArr = org1.split("_split_");
        String[] orgToArr = org2.split("_split_");
        // Rows whose key has fewer than five "_split_" fields compare as equal, so they keep no
        // defined place. Otherwise rows order by long number as text. Because '!' became a space,
        // which sorts before digits, "01", "01 02" and "0101" sort in that order, so each long
        // number is directly followed by the ones that extend it.
        if (orgFromArr.length >= 5 && orgToArr.length >= 5) {
          String longNumber1 = orgFromArr[2];
          String longNumber2 = orgToArr[2];
          return longNumber1.compareTo(longNumber2);
        } else {
          return 0;
        }
      }
    });
  }

}
