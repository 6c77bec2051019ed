package kd.bos.permission.formplugin.plugin.user;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/**
 * Form plugin for assigning permissions to a user across several dimensions at once. Settings are
 * kept in page-cache helpers, and save() checks them before running the actual assignment as an
 * asynchronous job.
 */
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin
		implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener,
		BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {

	private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

	/***************缓存对象工具***************/
	private FuncPermTreeUtil funcPermTreeUtil;
	private AssignPermCacheUtil assignPermCacheUtil;
	private boolean hasEnableOldDataRule;

	@SuppressWarnings("unchecked")
	private void showDimF7() {
		// The F7 list form is chosen by the current tab's control type, so at least one tab must
		// exist.
		String dimType = (String) this.getModel().getValue("dimtype");
		if (StringUtils.isEmpty(dimType)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先添加“权限控制类型”页签。", "UserDirectAssignPermMultiPlugin_5", "bos-permission-formplugin", new Object[0]));
			return;
		}

		// 添加已有维度，页面上展示的条件排除
		EntryGrid eg = this.getControl("dim_entry");
		DynamicObject[] col = eg.getEntryData().getDataEntitys();
		List<Long> existDimIds = new ArrayList<>(col.length);
		for (DynamicObject o : col) {
			existDimIds.add(o.getLong("dimnum_id"));
		}

		ListShowParameter listForm = ShowFormHelper.createShowListForm(dimType, true);
		ListFilterParameter listFilter = new ListFilterParameter();
		List<QFilter> filters = new ArrayList<>(10);
		// The "not in" filter is added only when rows already exist, so no filter is built with an
		// empty list.
		if (!CollectionUtils.isEmpty(existDimIds)) {
			filters.add(new QFilter("id", "not in", existDimIds));
		}

		String noAdminChargeOrgFilterParam = (String)getPageCache().get("NoAdminChargeOrgFilter");
		if ("bos_org".equals(dimType)) {
			listForm.setF7ClickByFilter(true);
			List<QFilter> customerFilter = getCustomerFilter();
			filters.addAll(customerFilter);

			// The admin org view parameters are set only when the page cache does not hold
			// NoAdminChargeOrgFilter.
			if (StringUtils.isEmpty(noAdminChargeOrgFilterParam)) {
				listForm.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
				listForm.setCustomParam("showAdminOrgViewType", Boolean.TRUE);
			}
		}

		listFilter.setQFilters(filters);
		listForm.setListFilterParameter(listFilter);
		listForm.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addDim"));
		getView().showForm(listForm);
	}

	/**
	 * 获取维度对象过滤条件。
	 *
	 * @return List<QFilter>
	 */
	private List<QFilter> getCustomerFilter(){
		// Filter sources are tried in a fixed order, and the first one that yields something wins:
		// the serialized QFilter, then org ids, then dimension object ids, then the form show
		// parameter.
		String dimObjQFilterCache = getPageCache().get("CustomQFilter_DimObjIds");
		if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
			List<QFilter> filterList = new ArrayList<>();
			QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
			filterList.add(dimObjQFilter);
			return filterList;
		}

		// Org ids take precedence over the general dimension object ids when both are cached.
		String customDimObjIds = getPageCache().get("CustomFilter_OrgIds");
		if (StringUtils.isEmpty(customDimObjIds)) {
			customDimObjIds = getPageCache().get("CustomFilter_DimObjIds");
		}

		if (StringUtils.isNotEmpty(customDimObjIds)) {
			List<String> strDimObjIdList = (List<String>) SerializationUtils.fromJsonString(customDimObjIds,
					List.class);
			List<Long> dimObjIdList = new ArrayList<>(strDimObjIdList.size());
			// Ids come back from JSON as strings or numbers, so toString before parseLong handles
			// both. A non-numeric id throws NumberFormatException.
			for (Object strDimObjId : strDimObjIdList) {
				dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
			}
			List<QFilter> filterList = new ArrayList<>();
			// An empty cached id list does not produce a filter and falls through to the
			// show-parameter ids.
			if (dimObjIdList.size() > 0) {
				filterList.add(new QFilter("id", "in", dimObjIdList));
				return filterList;
			}
		}

		List<String> filterDimObjStrIds = getDimObjIdsFromFsp();
		List<QFilter> filterList = new ArrayList<>();

		if (!CollectionUtils.isEmpty(filterDimObjStrIds)) {
			// Long.valueOf throws on any id that is not numeric.
			List<Long> filterDimObjIds = filterDimObjStrIds.stream().map(Long::valueOf).collect(Collectors.toList());
			filterList.add(new QFilter("id", "in", filterDimObjIds));
			return filterList;
		}

		// The list is empty here, so the F7 adds no restriction of its own.
		return filterList;
	}

	/**
	 * 获取传入的维度对象Id集合
	 *
	 * @return 维度对象Id集合
	 */
	public List<String> getDimObjIdsFromFsp(){
		List<String> resultList = new ArrayList<>();
		String dimObjIds = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimensionObjIds");
		if (StringUtils.isNotEmpty(dimObjIds)) {
			// For example, "1, 2,,3" gives ["1", "2", "3"]: the empty segment is skipped and " 2"
			// is trimmed.
			String[] arrDimObjId = dimObjIds.split(",");
			for (String dimObjId : arrDimObjId) {
				if (!StringUtils.isEmpty(dimObjId)) {
					dimObjId = dimObjId.trim();
					resultList.add(dimObjId);
				}
			}
		}
		return resultList;
	}

	/**
	 * Checks run in a fixed order: functional permission, data permission, then data rules. Only
	 * the first problem found is shown, and save stops there.
	 */
	protected void save() {
		//校验功能权限、数据权限、数据规则
		boolean singleOrg = PermCommonUtil.isSingleOrg();//单组织不需要校验功能权限
		// With a single organization, the empty-functional-permission check is skipped.
		if(!singleOrg) {
			Map<String,String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();
			if(!emptyDimMap.isEmpty()) {
				Collection<String> values = emptyDimMap.values();
				Iterator<String> iterator = values.iterator();
				if(iterator.hasNext()) {
					String dimInfo = iterator.next();
					// Entries have the form "dimTypeName,dimName".
					String[]  arr = dimInfo.split(",");
					String dimTypeName = arr[0];
					String dimName = arr[1];
					getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：“%2$s”未分配功能权限。", "UserDirectAssignPermMultiPlugin_6", "bos-permission-formplugin", new Object[0]), dimTypeName,dimName), 3000);
					return;
				}
			}
		}

		//数据权限
		Map<String, Map<String, String>> dataPermSettingErrorMap = assignPermCacheUtil.getDataPermSettingErrorMap();
		if(!dataPermSettingErrorMap.isEmpty()) {
			for (Map.Entry<String, Map<String, String>> entry : dataPermSettingErrorMap.entrySet()) {
				Map<String, String> errorSetting = entry.getValue();
				Collection<String> values = errorSetting.values();
				Iterator<String> iterator = values.iterator();
				if(iterator.hasNext()) {
					String errorInfo = iterator.next();
					// Entries have the form "dimTypeName|dimName|entityName|message". The pipe is
					// escaped because split takes a regex, where "|" alone means alternation.
					String[] arr = errorInfo.split("\\|");
					String dimTypeName= arr[0];
					String dimName  =arr[1];
					String entityName = arr[2];
					String message = arr[3];
					getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：“%2$s”，授权对象：”%3$s“，“数据规则”配置存在异常：%4$s", "UserDirectAssignPermMultiPlugin_7", "bos-permission-formplugin", new Object[0]), dimTypeName,dimName,entityName,message), 4000);
					return;
				}
			}
		}
		//数据规则
		Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();
		if(!dataRuleSettingErrorMap.isEmpty()){
			Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
			Map<String, String> permItemIdNameMap = funcPermTreeUtil.getPermItemIdNameMap();
			for (Map.Entry<String, Map<String, Map<String, String>>> entry : dataRuleSettingErrorMap.entrySet()) {
				Map<String, Map<String, String>> dimErrorSetting = entry.getValue();
				Map<String, String> dataRuleError = dimErrorSetting.get("pgcache_datarule");
				if(!CollectionUtils.isEmpty(dataRuleError)){
					Collection<String> values = dataRuleError.values();
					Iterator<String> iterator = values.iterator();
					if(iterator.hasNext()) {
						String errorInfo = iterator.next();
						String[] arr = errorInfo.split("\\|");
						String dimTypeName= arr[0];
						String dimName  = arr[1];
						// In data rule errors, arr[2] is an entity number and arr[3] a permission
						// item id. Both are mapped to display names, and an unmapped key yields
						// null in the message.
						String entityName = entityNumNameMap.get(arr[2]);
						String permItemName = permItemIdNameMap.get(arr[3]);
						getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：“%2$s”，授权对象：”%3$s“，数据规则的“%4$s”权限项未配置数据规则方案。", "UserDirectAssignPermMultiPlugin_8", "bos-permission-formplugin", new Object[0]), dimTypeName,dimName,entityName,permItemName), 4000);
						return;
					}
				}

				Map<String, String> bdDataRuleError = dimErrorSetting.get("pgcache_bddatarule");
				if(!CollectionUtils.isEmpty(bdDataRuleError)){
					Collection<String> values = bdDataRuleError.values();
					Iterator<String> iterator = values.iterator();
					if(iterator.hasNext()) {
						String errorInfo = iterator.next();
						String[] arr = errorInfo.split("\\|");
						String dimTypeName= arr[0];
						String dimName = arr[1];
						String entityName = entityNumNameMap.get(arr[2]);
						// For base data range errors, arr[3] is shown as the property name without
						// any lookup.
						String propName = arr[3];
						getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：“%2$s”，授权对象：”%3$s“，基础资料数据范围的“%4$s”属性未配置数据规则方案。", "UserDirectAssignPermMultiPlugin_9", "bos-permission-formplugin", new Object[0]), dimTypeName,dimName,entityName,propName), 4000);
						return;
					}
				}

			}
		}

		Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
		boolean dataChange = (boolean) getModel().getValue("datachangeflag");
		// The job is started only if the form flag or some dimension's change set shows a
		// modification. Otherwise the success notice is shown and nothing is written.
		if (dataChange || !dimDataChangeSet.isEmpty()) {
			dispatch();
		} else {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("保存成功。", "UserDirectAssignPermMultiPlugin_10", "bos-permission-formplugin", new Object[0]), 3000);
		}
	}

	private void dispatch() {
		try {
			JobInfo jobInfo = new JobInfo();
			jobInfo.setRunByLang(Lang.get());
			jobInfo.setAppId("bos");
			jobInfo.setJobType(JobType.REALTIME);
			jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
			jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
			jobInfo.setName("perm-userDirectAssignPermMultiTask job");
			// The random job id is logged so that log lines can be matched to this run.
			String jobId = UUID.randomUUID().toString();
			jobInfo.setId(jobId);
			logger.info("userDirectAssignPermMultiTask.dispatch JobId:{}",jobId);

			jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.UserDirectAssignPermMultiTask");

			Map<String, Object> params = new HashMap<>();

			String formNum = this.getModel().getDataEntityType().getName();
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			// The app id from the show parameter is preferred. The one looked up from the form
			// number is used only when that is empty.
			String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum : this.getView().getFormShowParameter().getAppId();
			params.put("appId", appId);
			params.put("formNum", formNum);
			params.put("oper_id", RequestContext.get().getCurrUserId());
			params.put("oper_org_id", RequestContext.get().getOrgId());
			params.put("client_type", RequestContext.get().getClient());
			params.put("client_ip",RequestContext.get().getLoginIP());
			params.put("client_name",RequestContext.get().getClient());
			// The page id and the old-data-rule flag travel as job parameters because the task
			// runs as a separate job, outside this form.
			params.put("pageId",getPageCache().getPageId());
			params.put("hasEnableOldDataRule",hasEnableOldDataRule);

			jobInfo.setParams(params);

			CloseCallBack closeCallBack = new CloseCallBack(this, "task_closeCallback");

			JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
			jobFormInfo.setCaption(ResManager.loadKDString("用户直接授权异步任务的执行", "UserDirectAssignPermMultiPlugin_12", "bos-permission-formplugin", new Object[0]));
			jobFormInfo.setCloseCallBack(closeCallBack);
			jobFormInfo.setCanBackground(true);
			jobFormInfo.setCanStop(true);
			jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
			// The outcome returns through task_closeCallback. The job may continue in the
			// background and can be stopped by the user.
			JobForm.dispatch(jobFormInfo, this.getView());
		} catch (Exception e) {
			logger.error("userDirectAssignPermMultiTask.dispatch error", e);
			// Any failure while building or dispatching the job is logged with its stack trace,
			// then rethrown as a KDBizException with code "0" and the original message.
			throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Vector) {
			Vector vector = (Vector) evt.getSource();
			String key = vector.getKey();
			// Existing tab keys are kept as a JSON list in the page cache and passed to the dialog
			// so it knows which control types are already present.
			String pageCache_tabKeys = (String) this.getPageCache().get("pgcache_dimtabkeys");
			if ("adddimtab".equals(key)) {
				FormShowParameter fsp = new FormShowParameter();
				fsp.setFormId("perm_add_auth_scope");
				List<String> tabKeys = new ArrayList<>(1);
				if (StringUtils.isNotEmpty(pageCache_tabKeys)) {
					tabKeys = (List<String>) SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
				}
				fsp.setCustomParam("showFormCustomParam_existCtrlTypes", tabKeys);
				fsp.getOpenStyle().setShowType(ShowType.Modal);
				fsp.setHasRight(true);
				fsp.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addAuthScope"));
				getView().showForm(fsp);
			} else if ("deldimtab".equals(key)) {
				@SuppressWarnings("unchecked")
				List<String> dimTabKeys = (List<String>) SerializationUtils
						.fromJsonString((String) this.getPageCache().get("pgcache_dimtabkeys"), List.class);
				Tab tab = this.getControl("dimtab");
				String currentTab = tab.getCurrentTab();
				// Deletion needs both a selected tab and at least one recorded tab key.
				if (StringUtils.isEmpty(currentTab) || CollectionUtils.isEmpty(dimTabKeys)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("没有“权限控制类型”页签可删除。", "UserDirectAssignPermMultiPlugin_13", "bos-permission-formplugin", new Object[0]));
					return;
				}

				EntryGrid ec = this.getControl("dim_entry");
				EntryData e = ec.getEntryData();
				if (e != null) {
					DynamicObject[] dataEntity = e.getDataEntitys();
					// A tab can be removed only when its dimension grid has no rows, so that
					// assigned data is not dropped silently.
					if (dataEntity.length != 0) {
						this.getView().showTipNotification(
								ResManager.loadKDString("当前页签下存在分配的权限数据，请先清除权限数据。", "UserDirectAssignPermMultiPlugin_14", "bos-permission-formplugin", new Object[0]), 2000);
						return;
					}
					delDimTab(tab, currentTab);
				}
			}
		} else if (source instanceof Button) {
			Button button = (Button) source;
			String key = button.getKey();
			if ("btn_addnode".equals(key)) {
				TreeView tv = this.getControl("tree_allfunctionperm");
				// Adding copies the nodes checked in the full functional permission tree, while
				// removal uses the checked nodes of the assigned tree. Each action requires at
				// least one checked node.
				List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
				if (CollectionUtils.isEmpty(checkedNodeIds)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择功能权限树。", "UserDirectAssignPermMultiPlugin_15", "bos-permission-formplugin", new Object[0]));
					return;
				}
				addNodeData(tv, checkedNodeIds);
			} else if ("btn_delnode".equals(key)) {
				TreeView tv = this.getControl("tree_funcperm");
				List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
				if (CollectionUtils.isEmpty(checkedNodeIds)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择已分配权限树。", "UserDirectAssignPermMultiPlugin_16", "bos-permission-formplugin", new Object[0]));
					return;
				}
				removeNodeData(checkedNodeIds);
			}
		}
	}
}
