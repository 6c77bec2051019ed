/*
 * Drives the list of user group classification standards: opening is gated by PermCommonUtil, the
 * unclassified standard is filtered out and rows are ordered by id. Clicking the listen item with
 * exactly one row selected loads that standard's source entities, stores their form numbers as
 * JSON in the page cache, and opens a modal chooser of operations. When the chooser returns rows,
 * each chosen operation is matched to an existing evt_event or a newly created one. An
 * evt_subscription is then saved for it, and the subscribed event numbers are added to a
 * distributed cache grouped by prefix. The page cache keys sourceNum and userGroupStandardId carry
 * state from itemClick to closedCallBack and are removed there.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 用户组分类标准列表，支持为分类设置操作监听事件
 */
public class UserGroupStandardListPlugin extends AbstractListPlugin {
	private static final Log logger = LogFactory.getLog(UserGroupStandardListPlugin.class);
	/**
	 * Item key that is registered in initialize, matched in itemClick and hidden in afterBindData.
	 */
	private static final String TBL_LISTEN = "tbllisten";
	private static final String TBL_SYNCHRONIZATION = "tblsynchronization";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		PermCommonUtil.showMesIfUserIsNotAdmin(e);
	}

	@Override
	public void initialize() {
		super.initialize();
		// Only the listen item gets a click listener; the synchronization item is not registered.
		this.addItemClickListeners(TBL_LISTEN);
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Both toolbar items are hidden on every bind.
		this.getView().setVisible(Boolean.FALSE,new String[] {TBL_SYNCHRONIZATION ,TBL_LISTEN});
	}

	/**
	 * 仅显示归属业务模块不是‘未分类’的分类数据
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// Excludes the standard whose id is PermHelperConst.NOTCLASSIFY_STDID and sorts the
		// remaining rows by ascending id.
		e.getQFilters().add(new QFilter("id", "!=", PermHelperConst.NOTCLASSIFY_STDID));
		e.setOrderBy("id asc");
	}

	/**
	 * 点击监听按钮时，校验选中行并打开待监听操作页面
	 *
	 * @param evt ItemClickEvent
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String bosPermissionFormPlugin = "bos-permission-formplugin";
		String chooseDataTips = ResManager.loadKDString("请选择要执行的数据。", "UserGroupStandardListPlugin_0",
				bosPermissionFormPlugin, new Object[0]);
		String onlyOneTips = ResManager.loadKDString("只能选中一条数据。", "UserGroupStandardListPlugin_1",
				bosPermissionFormPlugin, new Object[0]);
		IFormView view = this.getView();
		if (evt.getItemKey().equals(TBL_LISTEN)) {
			BillList billList = (BillList) view.getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			// Requires exactly one selected row; an empty selection or more than one row shows a
			// tip for 2000 ms and stops.
			if (CollectionUtils.isEmpty(rows)) {
				view.showTipNotification(chooseDataTips, 2000);
				return;
			}
			if (rows.size() > 1) {
				view.showTipNotification(onlyOneTips, 2000);
				return;
			}
			// The primary key is cast to Long and stored as a string in the page cache;
			// closedCallBack removes it.
			Long userGroupStandardId = (Long) rows.get(0).getPrimaryKeyValue();
			getPageCache().put("userGroupStandardId", String.valueOf(userGroupStandardId));
			showEvtEventPage(userGroupStandardId);

		} else if (evt.getItemKey().equals(TBL_SYNCHRONIZATION)) {
			
		}
	}

	/**
	 * 展示选择单据字段的页面
	 *
	 * @param userGroupStandardId 用户组分类标准id
	 */
	private void showEvtEventPage(Long userGroupStandardId) {
		DynamicObject userGroupStandard = BusinessDataServiceHelper.loadSingleFromCache(userGroupStandardId,
				"perm_usergroupstandard", "id, entry_srcent.source_entity");
		// The standard's source entity entry lists the forms whose operations can be listened to;
		// if it is empty, a tip is shown and no chooser opens.
		DynamicObjectCollection sourceEntityCollection = userGroupStandard.getDynamicObjectCollection("entry_srcent");
		if (CollectionUtils.isEmpty(sourceEntityCollection)) {
			getView().showTipNotification(
					ResManager.loadKDString("该分类未设置“数据源”。", "UserGroupStandardListPlugin_2",
							"bos-permission-formplugin", new Object[0]), 2000);
			return;
		}
		// 表单编码
		List<String> sourceNum = new ArrayList<>(10);
		for (DynamicObject sourceEntity : sourceEntityCollection) {
			// source_entity.number 字段编码, 如: bos_user;
			sourceNum.add(sourceEntity.getString("source_entity.number"));
		}
		// The form numbers are saved because closedCallBack, which runs after the modal closes,
		// needs them to look up existing events.
		String sourceNumJson = SerializationUtils.toJsonString(sourceNum);
		getPageCache().put("sourceNum", sourceNumJson);
		ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_choosecustomfield", true, 0, true);
		// The callback id chooseCustomField is what closedCallBack matches; show_page and the
		// standard id are passed to the chooser as custom parameters.
		lsp.setCloseCallBack(new CloseCallBack(this, "chooseCustomField"));
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		// 自定义参数，显示事件监听页面
		lsp.setCustomParam("show_page", "event_listen");
		// 用户组分类标准id
		lsp.setCustomParam("userGroupStandardId", String.valueOf(userGroupStandardId));
		lsp.setCaption(ResManager.loadKDString("待监听操作", "UserGroupStandardListPlugin_3",
				"bos-permission-formplugin", new Object[0]));
		lsp.setShowTitle(true);
		lsp.setHasRight(true);
		getView().showForm(lsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// 自定义标识
		String actionId = e.getActionId();
		if ("chooseCustomField".equals(actionId)) {
			// 返回的数据
			ListSelectedRowCollection retData = (ListSelectedRowCollection) e.getReturnData();
			// A null return means the chooser closed without a selection, so nothing is created,
			// but both page cache keys are still cleared below.
			if (retData != null) {
				// 表单编码
				List<String> sourceNum = SerializationUtils.fromJsonString(getPageCache().get("sourceNum"), List.class);
				DynamicObject[] events = BusinessDataServiceHelper.load("evt_event", "id,number",
						new QFilter[] { new QFilter("entity", "in", sourceNum) });
				// Maps event number to id for the existing events of the source entities; if two
				// events share a number, the later one in the result wins.
				Map<String, Long> existNum = new HashMap<>(16);
				for (DynamicObject event : events) {
					Long id = event.getLong("id");
					String number = event.getString("number");
					existNum.put(number, id);
				}
				List<Long> ids = new ArrayList<>(retData.size());
				for (ListSelectedRow retDatum : retData) {
					// Each key is expected as "number|name", where number is "entity.operationKey"
					// and name is "entityName.operationName". For example,
					// "bos_user.save|User.Save" gives entityNum bos_user, operationKey save and
					// operationName Save.
					String idStr = (String) retDatum.getPrimaryKeyValue();
					String[] info = idStr.split("\\|");
					String number = info[0];
					String eventName = info[1];
					String[] numberInfo = number.split("\\.");
					String[] nameInfo = eventName.split("\\.");
					String entityNum = numberInfo[0];
					String operationKey = numberInfo[1];
					String entityName = nameInfo[0];
					String operationName = nameInfo[1];
					// 先根据单据获取appId
					String appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
					Long eventId;
					String eventNum;
					// 当前单据的这个操作的事件是否已经存在了? 存在就直接拿事件id, 不存在就造一个新事件返回eventid
					if (existNum.containsKey(number)) {
						// 拿到已经存在的事件id
						eventId = existNum.get(number);
						eventNum = number;
					} else {
						// 造一个新的事件并且返回事件id和事件编号
						Object[] eventInfo = createEvent(entityNum, appId, operationName, operationKey, number,
								eventName);
						eventId = (Long) eventInfo[0];
						eventNum = (String) eventInfo[1];
					}
					// 根据事件ID 创建订阅并返回订阅ID
					Long subscriptionId = createSubscription(eventId, eventNum, eventName);
					ids.add(subscriptionId);
				}
				// The cache update runs once, after all subscriptions are saved, using their ids.
				eventCacheHandle(ids);
				getView().showSuccessNotification(
						ResManager.loadKDString("“监听事件”设置成功。", "UserGroupStandardListPlugin_4",
								"bos-permission-formplugin", new Object[0]),
						2000);
			}
			// 清理缓存数据
			getPageCache().remove("userGroupStandardId");
			getPageCache().remove("sourceNum");
		}
	}

	/**
	 * Reads eventnumber back from the saved subscriptions and groups the numbers by the text
	 * before the first dot, or by "defaultGroup" when there is none. For example, "bos_user.save"
	 * goes into group bos_user.
	 */
	private void eventCacheHandle(List<Long> ids) {
		// 将订阅的事件存入缓存
		// 先根据订阅id获取订阅编码
		DynamicObject[] savedSubscriptions = BusinessDataServiceHelper.load("evt_subscription", "eventnumber",
				new QFilter[] { new QFilter("id", "in", ids) });
		Map<String, List<String>> needCachedEvtNums = new HashMap<>();
		for (DynamicObject o : savedSubscriptions) {
			String evtNumber = o.getString("eventnumber");

			String groupNumber;
			if (evtNumber.contains(".")) {
				groupNumber = evtNumber.split("\\.")[0];
			} else {
				groupNumber = "defaultGroup";
			}
			List<String> needRemovedEvent = needCachedEvtNums.get(groupNumber);
			if (needRemovedEvent == null) {
				needRemovedEvent = new ArrayList<>();
				needCachedEvtNums.put(groupNumber, needRemovedEvent);
			}
			needRemovedEvent.add(evtNumber);
		}
		// 缓存一下订阅编号
		// 生成缓存key
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("workflow", new DistributeCacheHAPolicy(true, true));
		StringBuilder sb = new StringBuilder();
		sb.append(RequestContext.get().getAccountId()).append(".evt.").append("cacheEvent");
		Set<Map.Entry<String, List<String>>> entrySet = needCachedEvtNums.entrySet();
		for (Map.Entry<String, List<String>> entry : entrySet) {
			String deleteKey = String.format("%s.%s", sb, entry.getKey());
			cache.addToSet(deleteKey, entry.getValue().toArray(new String[0]), Integer.MAX_VALUE);
		}
	}

	/**
	 * Builds an evt_subscription linked to the event id and a fixed service id, numbered eventNum
	 * + ".executePlugin". It is named after the event with a localized suffix and saved, and its
	 * primary key, read after the save, is returned.
	 */
	private Long createSubscription(Long eventId, String eventNum, String eventName) {
		DynamicObject opEventSubscrpObj = BusinessDataServiceHelper.newDynamicObject("evt_subscription");
		opEventSubscrpObj.set("event", eventId);
		opEventSubscrpObj.set("service", 904236026388547584L);
		// 订阅编号
		opEventSubscrpObj.set("number", eventNum + ".executePlugin");
		opEventSubscrpObj.set("eventnumber", eventNum);
		opEventSubscrpObj.set("isconcurrent", "1");
		// 状态
		opEventSubscrpObj.set("status", "1");
		// 错误策略
		opEventSubscrpObj.set("errorstrategy", "retry");
		// 服务编码
		opEventSubscrpObj.set("servicenumber", "executePlugin");
		StringBuilder mes = new StringBuilder(eventName)
				.append(ResManager.loadKDString(".自动同步", "UserGroupStandardListPlugin_5", "bos-permission-formplugin", new Object[0]));
		// 服务名称
		opEventSubscrpObj.set("name", mes.toString());
		// 前置影响数据,都是否
		opEventSubscrpObj.set("ispreinsdata", "0");
		// 启用状态变更支持,都是是
		opEventSubscrpObj.set("ismodified", "1");

		// 服务配置
		opEventSubscrpObj.set("serviceconfig",
				"{\"scriptid\":\"\",\"type\":\"class\",\"value\":\"{\\\"appid\\\":\\\"base\\\",\\\"class\\\":\\\"kd.bos.permission.formplugin.plugin.eventcenter.UgStdEvtListenPlugin\\\"}\"}");
		// 保存事件功能订阅
		SaveServiceHelper.save(ArrayUtils.toArray(opEventSubscrpObj));
		return (Long) opEventSubscrpObj.getPkValue();
	}

	/**
	 * Saves a new evt_event of type cosmic for the operation, with scene operate, number and
	 * numberview both eventNum, and name and description eventName. Returns {primary key, number},
	 * which closedCallBack casts to Long and String.
	 */
	private Object[] createEvent(String entityNum, String appId, String operationName, String operationKey,
			String eventNum, String eventName) {
		DynamicObject opEventObj = BusinessDataServiceHelper.newDynamicObject("evt_event");
		// 事件类型 系统事件 固定值
		opEventObj.set("type", "cosmic");
		opEventObj.set("entity", entityNum);
		// 应用id
		opEventObj.set("source", appId);
		// 操作
		opEventObj.set("operation", operationName);
		// 操作编码
		opEventObj.set("opernumber", operationKey);
		// 执行时机 执行操作前后, 固定值
		opEventObj.set("scene", "operate");
		// 事件编号（view）
		opEventObj.set("numberview", eventNum);
		opEventObj.set("number", eventNum);
		// 名称
		opEventObj.set("name", eventName);
		// 描述信息
		opEventObj.set("description", eventName);
		// 状态
		opEventObj.set("status", "1");
		// 启用状态变更支持
		opEventObj.set("ismodified", "1");
		// 前置影响数据
		opEventObj.set("ispreinsdata", "0");
		// 保存系统事件
		SaveServiceHelper.save(ArrayUtils.toArray(opEventObj));
		// Both values are read after the save, so the primary key is the one the save assigned.
		return new Object[] { opEventObj.getPkValue(), opEventObj.getString("number") };
	}
}
