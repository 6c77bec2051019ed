/*
 * Drives several permission query reports from one plugin, picking its behaviour by the view's
 * entity id. initialize fills fieldNumMap with that report's control keys, and every later handler
 * looks up controls through it. The control dimension selector switches between an organization
 * filter and a single dimension filter, verifyQuery limits how empty or how large the filters may
 * be, and packageData and export run the same per-row processing. On the user permission overview
 * report, hyperlink clicks open direct-permission forms or other reports, passing the dimension
 * type through the page cache key pgcache_hyperlink_dimtype. The opened report reads that key from
 * its parent view in initialize and afterCreateNewData, and afterCreateNewData then removes it.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;

public class PermReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
  private static Log logger = LogFactory.getLog(PermReportFormPlugin.class);

  /**
   * Entity ids of the reports this plugin tells apart. The column keys below are read from row
   * data or from sort and filter events.
   */
  private static final String USERPERM_OVERVIEW_REPORT = "userperm_overview_report";
  private static final String USER_PERM_REPORT = "userspermreport";
  private static final String PERM_FIELDPERM_REPORT = "perm_fieldperm_report";
  private static final String PERM_DATARULE_REPORT = "perm_datarule_report";
  private static final String ROLE_PERM_REPORT = "role_perm_report";
  private static final String BIZROLE_PERM_REPORT = "bizrole_perm_report";
  private static final String FUNC_PERMITEM = "funcpermitem";
  private static final String DATARULE_PERMITEM = "datarulepermitem";
  private static final String PERMSTATUS = "permstatus";
  private static final String ENTITY = "entity";
  private static final String USERID = "userid";
  private static final String WORKNUMBER = "worknumber";

  // 用于存放不同报表的动态控件的Key值
  private Map<String, String> fieldNumMap = new HashMap<>(10);

  /**
   * Columns not in the exclusion list below get sort and filter switched on. The excluded columns
   * (entity, function and data-rule permission items, user id, work number, isforbidden, islocked)
   * keep whatever the superclass set.
   */
  @Override
  public void setSortAndFilter(List<SortAndFilterEvent> list) {
    super.setSortAndFilter(list);

    for (SortAndFilterEvent event : list) {
      String columnName = event.getColumnName();
      if (ENTITY.equals(columnName) || FUNC_PERMITEM.equals(columnName)
          || DATARULE_PERMITEM.equals(columnName)
          || USERID.equals(columnName)
          || WORKNUMBER.equals(columnName)
          || "isforbidden".equals(columnName)
          || "islocked".equals(columnName)) {
        continue;
      }
      event.setSort(true);
      event.setFilter(true);
    }
  }

  @Override
  public void initialize() {
    super.initialize();

    // The map must be loaded before anything else, because every other handler turns logical names
    // such as selectdimtype or orgfilter into this report's control keys through it. The role
    // report has no dimension selector, so it stops here with only the map filled.
    String entityId = this.getView().getEntityId();
    PermQueryReportUtil.loadFieldNumMap(fieldNumMap, entityId);

    if (ROLE_PERM_REPORT.equals(entityId)) {
      return;
    }

    String dimTypeField = fieldNumMap.get("selectdimtype");
    String selDimType;
    // Any failure reading the selector falls back to bos_org without writing the model and without
    // setting the skip flag.
    try {
      selDimType = (String) this.getModel().getValue(dimTypeField);
      // An empty selector is defaulted to bos_org. pgcache_skip is stored first so that
      // propertyChanged ignores one change instead of resetting the filters for this default.
      if (selDimType == null) {
        selDimType = "bos_org";
        this.getPageCache().put("pgcache_skip", "true");
        this.getModel().setValue(dimTypeField, "bos_org");
      }
    } catch (Exception e) {
      selDimType = "bos_org";
    }
    // 由链接打开时，使用父视图缓存的控制维度
    IFormView parentView = this.getView().getParentView();
    // When a hyperlink opened this report, the parent's cached dimension wins over the model
    // value. It is only read here; afterCreateNewData removes it.
    if (parentView != null) {
      String hyperlinkDimtype = parentView.getPageCache().get("pgcache_hyperlink_dimtype");
      if (StringUtils.isNotEmpty(hyperlinkDimtype)) {
        selDimType = hyperlinkDimtype;
      }
    }
    // The item type follows the chosen dimension's entity metadata. When no metadata exists for
    // that id, the type is left unchanged and only a log line is written.
    ItemClassTypeProp ictp =
        (ItemClassTypeProp) this.getModel().getProperty(dimTypeField);
    // 根据控制维度设置ItemClassTypeProp属性的ItemType
    if (ictp != null) {
      MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(selDimType);
      if (mainEntityType != null) {
        ictp.setItemType(mainEntityType);
      } else {
        logger.info("PermReportFormPlugin: dimtype=" + selDimType + " MainEntityType is null");
      }
    }
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    String entityId = this.getView().getEntityId();
    // Same early exit as initialize, because the role report has no dimension controls to set up.
    if (ROLE_PERM_REPORT.equals(entityId)) {
      return;
    }
    String dimTypeField = fieldNumMap.get("selectdimtype");
    ItemClassTypeEdit selectDimTypeFields =
        (ItemClassTypeEdit) this.getControl(dimTypeField);
    // Fills the selector control with the available dimension types. The org filter is then hidden
    // when PermCommonUtil reports a single organization.
    PermCommonUtil.buildDimTypeItemClassType(selectDimTypeFields);
    this.getView().setVisible(!PermCommonUtil.isSingleOrg(),
        new String[] { fieldNumMap.get("orgfilter") });
    // 链接查询报表时赋控制维度默认值
    IFormView parentView = this.getView().getParentView();
    // The cached dimension is removed as soon as it is read, so a report opened later from the
    // same parent without a link starts from bos_org again.
    if (parentView != null) {
      IPageCache parentViewPageCache = parentView.getPageCache();
      String dimType = parentViewPageCache.get("pgcache_hyperlink_dimtype");
      parentViewPageCache.remove("pgcache_hyperlink_dimtype");
      // A non-org dimension from a link shows the dimension filter under that dimension's caption
      // and hides the org filter. It returns before the selector is reset to bos_org below.
      if (dimType != null && !"bos_org".equals(dimType)) {
        this.getView().setVisible(Boolean.TRUE, new String[] { fieldNumMap.get("dimfilter") });
        this.getView().setVisible(Boolean.FALSE, new String[]{fieldNumMap.get("orgfilter")});
        // 按控制维度名称设置label名称
        String dimTypeName = PermCommonUtil.getDimTypeName(dimType);
        Map<String, Object> captionInfo = new HashMap<>(1);
        captionInfo.put("caption", new LocaleString(dimTypeName));
        this.getView().updateControlMetadata(fieldNumMap.get("dimfilter"), captionInfo);
        return;
      }
    }
    // 打开界面,隐藏控制维度基础资料类型的F7,并重置控制维度选中值
    this.getModel().setValue(dimTypeField, "bos_org");
    this.getView().setVisible(Boolean.FALSE, new String[] { fieldNumMap.get("dimfilter") });
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // The five filter controls are handed to PermQueryReportUtil together with the model and the
    // key map, so the filters it attaches can use this report's own field keys.
    BasedataEdit cloudF7 =
        (BasedataEdit) this.getControl(fieldNumMap.get("cloudfilter"));
    BasedataEdit appF7 = (BasedataEdit) this.getControl(fieldNumMap.get("appfilter"));
    BasedataEdit entityF7 =
        (BasedataEdit) this.getControl(fieldNumMap.get("entityfilter"));
    BasedataEdit permItemF7 =
        (BasedataEdit) this.getControl(fieldNumMap.get("permitemfilter"));
    BasedataEdit userF7 =
        (BasedataEdit) this.getControl(fieldNumMap.get("userfilter"));
    PermQueryReportUtil.addF7Filter(cloudF7, appF7, entityF7, permItemF7, userF7,
        this.getModel(), fieldNumMap);
    // The hyperlink listener is registered only on the overview report, so hyperLinkClick runs for
    // no other report.
    if (USERPERM_OVERVIEW_REPORT.equals(this.getView().getEntityId())) {
      ReportList list = (ReportList) this.getControl("reportlistap");
      list.addHyperClickListener(this);
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // The skip flag is checked before the property name, so the first property change of any field
    // after initialize set it is swallowed and the flag cleared.
    if ("true".equals(this.getPageCache().get("pgcache_skip"))) {
      this.getPageCache().remove("pgcache_skip");
      return;
    }
    String propName = e.getProperty().getName();
    // 控制维度变化时回调下面的方法
    if (propName.equals(fieldNumMap.get("selectdimtype"))) {
      // Only the first change-set entry is read. A null new value turns into the string "null",
      // which is not bos_org and so takes the non-org branch.
      Object newValue = e.getChangeSet()[0].getNewValue();
      String selDimType = newValue + "";
      boolean isSelOrg = "bos_org".equals(selDimType);

      this.getView().showLoading(
          new LocaleString(ResManager.loadKDString("正在加载...",
              "PermReportFormPlugin_0", "bos-permission-formplugin", new Object[0])));
      // 控制维度变化时,重置控制维度基础资料类型F7属性，且重置选中值
      String dimTypeField = fieldNumMap.get("selectdimtype");
      ItemClassTypeProp ictp =
          (ItemClassTypeProp) this.getModel().getProperty(dimTypeField);
      // The item type is re-pointed to the new dimension's entity before the filter values below
      // are reset.
      if (ictp != null) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(selDimType);
        if (mainEntityType != null) {
          ictp.setItemType(mainEntityType);
        }
      }
      if (isSelOrg) {
        // 根据控制维度赋值过滤组织值，默认全组织
        Object[] org = new Object[] { 0L };
        this.getModel().setValue(fieldNumMap.get("dimfilter"), 0L);
        this.getModel().setValue(fieldNumMap.get("orgfilter"), org);
      } else {
        // 按控制维度名称设置label名称
        String dimTypeName = PermCommonUtil.getDimTypeName(selDimType);
        Map<String, Object> captionInfo = new HashMap<>(1);
        captionInfo.put("caption", new LocaleString(dimTypeName));
        this.getView().updateControlMetadata(fieldNumMap.get("dimfilter"), captionInfo);
        // For a non-org dimension the org selection is cleared, and the dimension filter keeps the
        // value it already has.
        this.getModel().setValue(fieldNumMap.get("orgfilter"), null);
      }
      // The two filters always end with opposite visibility: the org filter shows only for
      // bos_org, the dimension filter only otherwise.
      this.getView().setVisible(!isSelOrg, new String[] {fieldNumMap.get("dimfilter")});
      this.getView().setVisible(isSelOrg, new String[] { fieldNumMap.get("orgfilter") });
      this.getView().hideLoading();
    }
  }

  /**
   * 获取过滤条件数量
   * 
   * @param filterNum
   *          控件key
   * @param queryParam
   *          查询参数
   * @return 过滤条件数量
   */
  private int getFilterCount(String filterNum, ReportQueryParam queryParam) {
    // Keys other than the two dimension keys count the entries of their multi-select filter, 0
    // when absent.
    FilterInfo filter = queryParam.getFilter();

    // For dimfilter or orgfilter the key passed in is ignored, and the current selector value
    // decides what is counted. Under bos_org it counts the org entries, for example 3 selected
    // orgs give 3. Under other dimensions the single dimension value counts as 0 or 1.
    if (!fieldNumMap.get("dimfilter").equals(filterNum)
        && !fieldNumMap.get("orgfilter").equals(filterNum)) {
      DynamicObjectCollection dynamicObjectCollection =
          filter.getDynamicObjectCollection(filterNum);

      return dynamicObjectCollection == null ? 0
          : dynamicObjectCollection.size();
    } else {
      String dimType = (String) this.getModel().getValue(fieldNumMap.get("selectdimtype"));
      if ("bos_org".equals(dimType)) {
        DynamicObjectCollection orgCol =
            filter.getDynamicObjectCollection(fieldNumMap.get("orgfilter"));
        return orgCol == null ? 0 : orgCol.size();
      } else {
        DynamicObject dimFilter = filter.getDynamicObject(fieldNumMap.get("dimfilter"));
        return dimFilter == null ? 0 : 1;
      }
    }
  }

  /**
   * 校验过滤条件，可根据传入的参数，校验不同的控件
   * 
   * @param containDim
   *          字段是否包含控制维度
   * @param queryParam
   *          查询参数：包含了过滤的信息
   * @param params
   *          要校验的控件标识：字段的key或页面自定义参数的key
   * @return true代表校验成功，false校验失败
   */
  private boolean verifyParam(boolean containDim, ReportQueryParam queryParam, String... params) {
    // 报表最大查询数
    int dimMaxCount = 10;
    // The dimension filter may hold at most 10 values and every other filter at most 100.
    int otherMaxCount = 100;

    // Sized for every named filter plus the dimension.
    List<String> nullParamNameList = new ArrayList<>(params.length + 1);
    StringBuilder isOverMaxMes = new StringBuilder();

    // The dimension is checked before the named filters. The first filter found with 1 up to its
    // maximum values makes the whole check pass at once, whatever the later filters hold.
    if (containDim) {
      String dimType = (String) this.getModel().getValue(fieldNumMap.get("selectdimtype"));
      String dimTypeName = PermCommonUtil.getDimTypeName(dimType);
      int dimCount = getFilterCount(fieldNumMap.get("dimfilter"), queryParam);
      if (dimCount == 0) {
        // 过滤对象为空，则加到空名list
        nullParamNameList.add(dimTypeName);
      } else {
        // 过滤对象有效，则判断数量是否越界
        if (0 < dimCount && dimCount <= dimMaxCount) {
          return true;
        }
        isOverMaxMes.append(String.format(ResManager.loadKDString("“%1$s”数量不能超过%2$s",
            "PermReportFormPlugin_1", "bos-permission-formplugin", new Object[0]),
            dimTypeName, dimMaxCount)).append("，");
      }
    }

    for (String param : params) {
      int paramCount = getFilterCount(param, queryParam);

      // Keys not matched below keep an empty display name in the messages.
      String paramName = "";
      // 根据参数标识获取参数名称
      if (fieldNumMap.get("userfilter").equals(param)) {
        paramName = ResManager.loadKDString("用户", "PermReportFormPlugin_2",
            "bos-permission-formplugin", new Object[0]);
      } else if ("selectrole".equals(param)) {
        paramName = ResManager.loadKDString("通用角色", "PermReportFormPlugin_3",
            "bos-permission-formplugin", new Object[0]);
      } else if ("selectbizrole".equals(param)) {
        paramName = ResManager.loadKDString("业务角色", "PermReportFormPlugin_4",
            "bos-permission-formplugin", new Object[0]);
      } else if (fieldNumMap.get("entityfilter").equals(param)) {
        paramName = ResManager.loadKDString("业务对象", "PermReportFormPlugin_5",
            "bos-permission-formplugin", new Object[0]);
      }
      if (paramCount == 0) {
        // 过滤对象为空，则加到名称list
        nullParamNameList.add(paramName);
      } else {
        // 过滤对象有效，则判断数量是否越界
        if (0 < paramCount && paramCount <= otherMaxCount) {
          return true;
        }
        isOverMaxMes.append(String.format(ResManager.loadKDString("“%1$s”数量不能超过%2$s",
            "PermReportFormPlugin_1", "bos-permission-formplugin", new Object[0]),
            paramName, otherMaxCount)).append("，");
      }
    }

    // 为空的过滤条件进行提示
    StringBuilder mes = new StringBuilder();
    // When some filters were empty and none qualified, the message lists the empty names joined by
    // "、". The trailing separator is then removed.
    if (!nullParamNameList.isEmpty()) {
      for (String nullParamName : nullParamNameList) {
        mes.append("“").append(nullParamName).append("”、");
      }
      mes.deleteCharAt(mes.length() - 1);
      // Counts the empty filters against the number of filters checked, with the dimension adding
      // one. Only when every one is empty is the "cannot all be empty" error shown.
      boolean isAllNull = containDim ? nullParamNameList.size() == params.length + 1 :
          nullParamNameList.size() == params.length;
      if (isAllNull) {
        mes.append(ResManager.loadKDString("不能同时为空，请至少输入一项。",
            "PermReportFormPlugin_6", "bos-permission-formplugin", new Object[0]));
        this.getView().showErrorNotification(mes.toString());
        return false;
      }
      // Some filter was non-empty yet failed, so the message goes on as "when these are empty, …"
      // followed by the over-limit text.
      mes.append(ResManager.loadKDString("为空时", "PermReportFormPlugin_7",
          "bos-permission-formplugin", new Object[0])).append("，");
    }

    // 数量越界时进行提示
    isOverMaxMes.deleteCharAt(isOverMaxMes.length() - 1).append("。");
    mes.append(isOverMaxMes);
    this.getView().showErrorNotification(mes.toString());
    return false;
  }

  @Override
  public boolean verifyQuery(ReportQueryParam queryParam) {
    // The role report passes false for containDim because it has no dimension selector, so only
    // role and business object are checked for it. Entity ids not listed pass without checks.
    String entityId = this.getView().getEntityId();

    if (USERPERM_OVERVIEW_REPORT.equals(entityId)) {
      // 用户权限总览报表，控制维度、用户其中一个必填
      return this.verifyParam(true, queryParam, fieldNumMap.get("userfilter"));
    } else if (USER_PERM_REPORT.equals(entityId)
        || PERM_FIELDPERM_REPORT.equals(entityId)
        || PERM_DATARULE_REPORT.equals(entityId)) {
      // 用户权限报表、字段权限控制报表、数据规则报表，控制维度、用户、业务对象其中一个必填
      return this.verifyParam(true, queryParam, fieldNumMap.get("userfilter"),
          fieldNumMap.get("entityfilter"));
    } else if (ROLE_PERM_REPORT.equals(entityId)) {
      // 功能权限角色控制报表，角色、业务对象其中一个必填
      return this.verifyParam(false, queryParam, "selectrole",
          fieldNumMap.get("entityfilter"));
    } else if (BIZROLE_PERM_REPORT.equals(entityId)) {
      // 功能权限业务角色控制报表，控制维度、业务角色、业务对象其中一个必填
      return this.verifyParam(true, queryParam, "selectbizrole",
          fieldNumMap.get("entityfilter"));
    }
    // 其他报表，不需要校验
    return true;
  }

  /**
   * Shared by packageData for each displayed row and by preProcessExportData for each exported
   * row, so screen and export get the same processing. Both helpers are given the row's entity
   * object.
   */
  private void handleDataAfterQuery(DynamicObject rowData) {
    String entityId = this.getView().getEntityId();
    // 数据规则报表不处理字段权限数据
    if (!PERM_DATARULE_REPORT.equals(entityId)) {
      PermQueryReportUtil.fieldPermDataHandle(rowData, rowData.getDynamicObject(ENTITY));
    }
    // 字段权限控制报表不处理数据规则数据
    if (!PERM_FIELDPERM_REPORT.equals(entityId)) {
      PermQueryReportUtil.dataRuleHandle(rowData, rowData.getDynamicObject(ENTITY));
    }
    // 功能权限业务角色控制报表，无权限项时清空权限状态
    if (BIZROLE_PERM_REPORT.equals(entityId)) {
      String funcPermItem = rowData.getString(FUNC_PERMITEM);
      if (StringUtils.isEmpty(funcPermItem)) {
        rowData.set(PERMSTATUS, "");
      }
    }
  }

  @Override
  public void packageData(PackageDataEvent e) {
    // The superclass runs first. The overview and user permission reports then skip the per-row
    // processing altogether.
    super.packageData(e);
    String entityId = this.getView().getEntityId();
    // 用户权限总览报表单独处理视图，处理了视图后不需要处理下面的字段
    if (USERPERM_OVERVIEW_REPORT.equals(entityId)) {
      return;
    }
    // 用户权限报表单独处理视图，处理了视图后不需要处理下面的字段
    if (USER_PERM_REPORT.equals(entityId)) {
      return;
    }
    handleDataAfterQuery(e.getRowData());
  }

  @Override
  public void preProcessExportData(List<AbstractReportColumn> exportColumns,
      DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
    // The same two reports are skipped here as in packageData, and every other report has each
    // exported row processed in place.
    super.preProcessExportData(exportColumns, data, numberFormatProvider);
    String entityId = this.getView().getEntityId();
    // 用户权限总览报表单独处理视图，处理了视图后不需要处理下面的字段
    if (USERPERM_OVERVIEW_REPORT.equals(entityId)) {
      return;
    }
    // 用户权限报表单独处理视图，处理了视图后不需要处理下面的字段
    if (USER_PERM_REPORT.equals(entityId)) {
      return;
    }
    for (DynamicObject rowData : data) {
      handleDataAfterQuery(rowData);
    }
  }

  @Override
  public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    String fieldName = hyperLinkClickEvent.getFieldName();
    DynamicObject rowData = hyperLinkClickEvent.getRowData();
    // A click on an empty cell does nothing.
    Object fieldData = rowData.get(fieldName);
    if (fieldData == null) {
      return;
    }
    String permtype = rowData.getString("permtype");
    // An empty selector gives the string "null", which fails the bos_org check below.
    String selDimType = this.getModel().getValue(fieldNumMap.get("selectdimtype")) + "";
    // 根据权限项类型、字段名称判断
    if ("funcperm".equals(fieldName)
        && (ResManager.loadKDString("直接禁权", "PermReportFormPlugin_8",
            "bos-permission-formplugin", new Object[0]).equals(permtype)
            || ResManager.loadKDString("直接授权", "PermReportFormPlugin_9",
                "bos-permission-formplugin", new Object[0])
                .equals(permtype))) {
      if (!"bos_org".equals(selDimType)) {
        this.getView().showErrorNotification(ResManager.loadKDString(
            "仅支持“组织”权限控制类型链接串联查询权限。", "PermReportFormPlugin_10",
            "bos-permission-formplugin", new Object[0]));
        return;
      }
      FormShowParameter fsp = new FormShowParameter();
      // A "direct grant" row opens the grant list form, and anything else reaching this line (a
      // direct deny) opens the deny list form.
      String formId = ResManager.loadKDString("直接授权", "PermReportFormPlugin_9",
          "bos-permission-formplugin", new Object[0]).equals(permtype)
              ? "perm_direct_perm_multi"
              : "perm_direct_disperm_multi";
      // 以当前页面、表单和用户组合页面标识，已打开时直接跳转到该页面
      String pageId = this.getView().getPageId();
      DynamicObject user = rowData.getDynamicObject(USERID);
      if (user == null) {
        this.getView().showErrorNotification(ResManager.loadKDString(
            "所选用户不存在，不能查询。", "PermReportFormPlugin_11",
            "bos-permission-formplugin", new Object[0]));
        return;
      }
      // The user's primary key is cast to Long.
      Long userId = (Long) user.getPkValue();
      // One tab per report page, form and user, for example
      // "<pageId>|perm_direct_perm_multi|1001". A second click for the same user switches to the
      // open tab instead of opening another.
      String newPageId = pageId + '|' + formId + '|' + userId;
      fsp.setPageId(newPageId);
      IFormView iformView = this.getView().getViewNoPlugin(newPageId);
      if (iformView != null) {
        PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
        return;
      }
      Map<String, Object> params = new HashMap<>(1);
      // The user id is passed as a string custom parameter, and the form opens read-only in a new
      // main tab.
      params.put("paramUserId", userId + "");
      fsp.setCustomParams(params);
      fsp.setStatus(OperationStatus.VIEW);
      fsp.setFormId(formId);
      fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      this.getView().showForm(fsp);
    } else {
      ReportShowParameter reportShowParameter = new ReportShowParameter();
      reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      ReportQueryParam reportQueryParam = new ReportQueryParam();
      FilterInfo filterInfo = new FilterInfo();
      String formId = null;
      // For function permission cells, id4hyperlink names the role. "bizrole_" is tested before
      // "role_" because every business role id also contains "role_". split("_")[1] takes the text
      // between the first and second underscore, for example "bizrole_123" gives "123".
      if ("funcperm".equals(fieldName)) {
        // 通用角色、业务角色
        String id4hyperlink = rowData.getString("id4hyperlink");
        // 业务角色查询报表
        if (id4hyperlink.contains("bizrole_")) {
          formId = BIZROLE_PERM_REPORT;
          filterInfo.addFilterItem(fieldNumMap.get("selectdimtype"), selDimType);
          // The dimension type is written to this view's page cache, so the opened business role
          // report can read it from its parent view. The role report gets no dimension because it
          // has none.
          this.getPageCache().put("pgcache_hyperlink_dimtype", selDimType);
          filterInfo.addFilterItem("selectbizrole", id4hyperlink.split("_")[1]);
        } else if (id4hyperlink.contains("role_")) {
          formId = ROLE_PERM_REPORT;
          filterInfo.addFilterItem("selectrole", id4hyperlink.split("_")[1]);
        }
      } else {
        // 用户
        Object userid = rowData.get("userid");
        if (userid == null) {
          this.getView().showErrorNotification(ResManager.loadKDString(
              "所选用户不存在，不能查询。", "PermReportFormPlugin_11",
              "bos-permission-formplugin", new Object[0]));
          return;
        }
        // 使用新的局部字段map加载目标报表的字段映射，不影响当前报表的字段map
        Map<String, String> fieldNumMap = new HashMap<>(10);
        if (USERID.equals(fieldName)) {
          // 用户权限报表，选择用户、权限状态为预期生效、控制维度
          formId = USER_PERM_REPORT;
          PermQueryReportUtil.loadFieldNumMap(fieldNumMap, formId);
          filterInfo.addFilterItem(fieldNumMap.get("userfilter"), userid);
          // Besides user and dimension, the user permission report gets permission status 0 and
          // the field permission report gets control mode 1.
          filterInfo.addFilterItem("selectpermstatus", 0);
          filterInfo.addFilterItem(fieldNumMap.get("selectdimtype"), selDimType);
          this.getPageCache().put("pgcache_hyperlink_dimtype", selDimType);
        } else if ("fieldperm".equals(fieldName)) {
          // 字段权限控制报表，选择用户、控制类型为可见控制、控制维度
          formId = PERM_FIELDPERM_REPORT;
          PermQueryReportUtil.loadFieldNumMap(fieldNumMap, formId);
          filterInfo.addFilterItem(fieldNumMap.get("userfilter"), userid);
          filterInfo.addFilterItem("controlmode", 1);
          filterInfo.addFilterItem(fieldNumMap.get("selectdimtype"), selDimType);
          this.getPageCache().put("pgcache_hyperlink_dimtype", selDimType);
        } else if ("datarule".equals(fieldName)) {
          // 数据规则报表，选择用户、控制维度
          formId = PERM_DATARULE_REPORT;
          PermQueryReportUtil.loadFieldNumMap(fieldNumMap, formId);
          filterInfo.addFilterItem(fieldNumMap.get("userfilter"), userid);
          filterInfo.addFilterItem(fieldNumMap.get("selectdimtype"), selDimType);
          this.getPageCache().put("pgcache_hyperlink_dimtype", selDimType);
        }
      }

      // A column not matched above, or an id4hyperlink with neither prefix, leaves formId null,
      // and nothing is opened.
      if (StringUtils.isEmpty(formId)) {
        return;
      }

      reportShowParameter.setFormId(formId);

      reportQueryParam.setFilter(filterInfo);
      reportShowParameter.setQueryParam(reportQueryParam);

      this.getView().showForm(reportShowParameter);
    }
  }

  @Override
  public void afterCreateColumn(CreateColumnEvent event) {
    super.afterCreateColumn(event);
    String entityId = this.getView().getEntityId();
    // Columns of the data rule report are left as the superclass built them.
    if (PERM_DATARULE_REPORT.equals(entityId)) {
      return;
    }
    List<AbstractReportColumn> columns = event.getColumns();
    // When validity time is disabled, every date-time column that comes before the first combo
    // column is hidden.
    boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
    for (AbstractReportColumn column : columns) {
      if (!enableValidateTime && column instanceof DateTimeReportColumn) {
        ((DateTimeReportColumn) column).setHide(true);
      } else if (column instanceof ComboReportColumn) {
        // 包含模型下拉项的报表对列进行处理
        buildComboReportColumn((ComboReportColumn) column);
        // The loop ends after the first combo column has its items rebuilt, so columns after it
        // are neither hidden nor checked.
        return;
      } else if (column instanceof ReportColumn) {
        String fieldKey = ((ReportColumn) column).getFieldKey();
        // The include-sub-dimension column is hidden unless the selector currently holds bos_org.
        if ("includesubdim".equals(fieldKey)) {
          String dimTypeField = fieldNumMap.get("selectdimtype");
          if (!"bos_org".equals(this.getModel().getValue(dimTypeField))) {
            ((ReportColumn) column).setHide(true);
          }
        }
      }
    }
  }

  /**
   * Replaces the column's combo items with one entry per element type found under the distinct
   * model types. Each entry uses the class name as value and the localized name as label.
   */
  private static void buildComboReportColumn(ComboReportColumn ctrlFieldType) {
    if (null == ctrlFieldType) {
      return;
    }

    Set<String> modelTypeSet = FormHelper.getDistinctModelTypeSet();

    // 生成ValueMapItem
    List<ValueMapItem> valueMapItems = new ArrayList<>(10);
    for (String modelType : modelTypeSet) {
      if (StringUtils.isEmpty(modelType)) {
        continue;
      }
      DomainModelType domainModelType = DomainModelType.getDomainModelType(modelType);
      List<Category> categories = domainModelType.getCategories();
      if (CollectionUtils.isEmpty(categories)) {
        continue;
      }
      for (Category category : categories) {
        List<ElementType> elementTypes = category.getElementTypes();
        if (null == elementTypes || elementTypes.isEmpty()) {
          continue;
        }
        for (ElementType elementType : elementTypes) {
          String className = elementType.getClassName();
          LocaleString localeString = elementType.getName();
          // Element types without a class name, without a name object or without a localized value
          // are skipped. So are classes outside kd.bos.metadata.entity.
          if (StringUtils.isEmpty(className) || null == localeString) {
            continue;
          }
          String name = localeString.getLocaleValue();
          // 仅保留kd.bos.metadata.entity下的元素类型
          if (StringUtils.isEmpty(name) || !className.startsWith("kd.bos.metadata.entity")) {
            continue;
          }
          ValueMapItem valueMapItem = new ValueMapItem();
          valueMapItem.setValue(className);
          valueMapItem.setName(new LocaleString(name));
          valueMapItems.add(valueMapItem);
        }
      }
    }

    // Done even when no element type qualifies, which leaves the column with an empty item list.
    ctrlFieldType.setComboItems(valueMapItems);
  }
}
