/*
 * Form plugin for a user-group standard bill whose "entry_srcent" entry lists source entities.
 * Each row has a user field that is picked through a modal field list. A click on the
 * "userfieldname" text box opens that list for the selected row's source entity through
 * showFieldPage. closedCallBack then writes the chosen field's key and name back into the same
 * selected row. After load, each row's display name is rebuilt from its stored key, and the row's
 * source entity and field are locked. After a successful save, the rows are locked again and the
 * listen-config entry is redrawn.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;

public class UserGroupStandardPlugin extends AbstractFormPlugin implements IBillPlugin {
	private static final Log logger = LogFactory.getLog(UserGroupStandardPlugin.class);
	private static final String ENTITY = "perm_usergroupstandard";
	private static final String ENTRYENTITY = "entry_srcent";
	private static final String LISTEN_ENTITY = "entry_listenconfig";
	private static final String PROP_SOURCE_ENTITY = "source_entity";

	@Override
	public void initialize() {
		TextEdit userFieldNameEdit = getControl("userfieldname");
		userFieldNameEdit.addClickListener(new ClickListener() {
			@Override
			public void click(EventObject evt) {
				// Both this listener and closedCallBack act on the first selected row, so the row
				// that opened the picker is the row that receives the chosen field.
				EntryGrid sourceEntity = getControl(ENTRYENTITY);
				int[] selectRows = sourceEntity.getSelectRows();
				DynamicObject[] dataEntitys = sourceEntity.getEntryData().getDataEntitys();
				if (dataEntitys != null) {
					DynamicObject dataEntity = dataEntitys[selectRows[0]];
					// The source entity is a base-data field, so its number is read through the
					// dotted property path.
					String number = dataEntity.getString(PROP_SOURCE_ENTITY + ".number");
					if (StringUtils.isNotEmpty(number)) {
						showFieldPage(number);
					} else {
						// When the row has no source entity yet, the picker is not opened and a
						// two-second tip is shown instead.
						getView().showTipNotification(
								ResManager.loadKDString("请先选择“数据源实体”。", "UserGroupStandardPlugin_0",
										"bos-permission-formplugin", new Object[0]),
								2000);
					}
				}
			}
		});

	}

	/**
	 * Locks number, name and source entity only when the form was opened in EDIT status; other
	 * statuses leave them editable.
	 */
	private void setEnable() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		OperationStatus status = formShowParameter.getStatus();
		if (OperationStatus.EDIT.equals(status)) {
			getView().setEnable(false, new String[] { "number", "name", PROP_SOURCE_ENTITY });
		}
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void afterLoadData(EventObject e) {
		EntryGrid sourceEntity = getControl(ENTRYENTITY);
		DynamicObject[] dataEntitys = sourceEntity.getEntryData().getDataEntitys();
		// count is the entry row index, kept in step with the loop so setEnable and setValue
		// address the current row.
		int count = 0;
		getModel().beginInit();
		if (dataEntitys != null && dataEntitys.length > 0) {
			for (DynamicObject dataEntity : dataEntitys) {
				String number = dataEntity.getString(PROP_SOURCE_ENTITY + ".number");
				// Rows loaded from the database get their source entity and field locked, so a
				// saved row cannot be pointed at another entity.
				getView().setEnable(Boolean.valueOf(false), count, new String[] { PROP_SOURCE_ENTITY, "userfieldname" });
				String userFieldKey = dataEntity.getString("userfieldkey");
				// Only the field key is stored; the shown name is looked up each load in the
				// key-to-name map for the row's entity, and a key missing from the map sets a null
				// name.
				Map<String, String> entityUserFieldMap = PermCommonUtil.getEntityUserFieldMap(number);
				String fieldName = (String) entityUserFieldMap.get(userFieldKey);
				getModel().setValue("userfieldname", fieldName, count);
				count++;
			}
		}
		// Clearing the changed flag after the init block keeps this derived display name from
		// marking the freshly loaded bill as modified.
		getModel().endInit();
		getModel().setDataChanged(false);
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object id = getModel().getValue("id");
		if (id != null) {
			Long currentId = (Long) id;
			// When the bill is the standard whose id equals PermHelperConst.NOTCLASSIFY_STDID, the
			// save button is disabled.
			if (PermHelperConst.NOTCLASSIFY_STDID.equals(currentId)) {
				getView().setEnable(Boolean.valueOf(false), new String[] { "bar_save" });
			}
		}
		// The source and listen panels are hidden on every bind, whatever the bill.
		getView().setVisible(Boolean.FALSE, new String[] { "sourceflex", "listenflex" });
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		OperationResult operationResult = e.getOperationResult();
		// Runs only after a successful "save"; rows saved in this operation become locked like
		// rows that were loaded.
		if (operationResult.isSuccess() && "save".equals(operateKey)) {
			EntryGrid sourceEntity = getControl(ENTRYENTITY);
			DynamicObject[] dataEntitys = sourceEntity.getEntryData().getDataEntitys();
			if (dataEntitys != null && dataEntitys.length > 0) {
				getModel().beginInit();
				for (int i = 0; i < dataEntitys.length; i++) {
					getView().setEnable(Boolean.valueOf(false), i, new String[] { PROP_SOURCE_ENTITY, "userfieldname" });
				}
				getModel().endInit();
				getModel().setDataChanged(false);
				getView().updateView(LISTEN_ENTITY);
			}
		}
	}

	private void refreshListenConfig() {
		int rowCount = getModel().getEntryRowCount(ENTRYENTITY);
		if (rowCount > 0) {
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
			// Builds one placeholder per entry row, so three rows give "(?,?,?) " once the
			// trailing comma is removed below; the numbers are bound as parameters.
			StringBuilder param = new StringBuilder("(");
			List<Object> params = new ArrayList<>(rowCount);
			for (DynamicObject dataEntity : entryEntity) {
				String number = dataEntity.getString(PROP_SOURCE_ENTITY + ".number");
				param.append("?").append(",");
				params.add(number);
			}
			param.deleteCharAt(param.length() - 1).append(") ");
			// Matches events on the row entities that have a subscription whose service config
			// mentions the UgStdEvtListenPlugin class, on the workflow route.
			String sql = " SELECT a.fid,a.fnumber,b.fid FROM t_evt_event a INNER JOIN t_evt_subscription b ON a.fid = b.fevent WHERE a.fentity IN "
					+ param
					+ " AND b.fserviceconfig LIKE '%kd.bos.permission.formplugin.plugin.eventcenter.UgStdEvtListenPlugin%' ";
			Map<Long, Long> result = (Map<Long, Long>) DB.query(DBRoute.workflow, sql, params.toArray(),
					new ResultSetHandler<Map<Long, Long>>() {
						@Override
						public Map<Long, Long> handle(ResultSet resultSet) throws Exception {
							Map<Long, Long> result = new HashMap<>(16);
							while (resultSet.next()) {
								// Keys are event ids (column 1) and values are subscription ids
								// (column 3); an event with several matching subscriptions keeps
								// only the last one read.
								result.put(Long.valueOf(resultSet.getLong(1)), Long.valueOf(resultSet.getLong(3)));
							}
							return result;
						}
					});
			TableValueSetter valueSetter = new TableValueSetter(new String[] { "event", "subscription" });
			for (Map.Entry<Long, Long> event : result.entrySet()) {
				valueSetter.addRow(new Object[] { event.getKey(), event.getValue() });
			}
			((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(LISTEN_ENTITY, valueSetter);
			EntryGrid entryGrid = getControl(LISTEN_ENTITY);
			entryGrid.getEntryState().setCurrentPageIndex(1);
		}
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	private void showFieldPage(String entityNum) {
		// Opens "perm_choosecustomfield" as a modal list. entityNum tells it whose fields to list,
		// and the "chooseCustomField" callback key routes the result to closedCallBack.
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("perm_choosecustomfield", false, 0,
				true);
		listShowParameter.setCloseCallBack(new CloseCallBack(this, "chooseCustomField"));
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		listShowParameter.setCustomParam("entityNum", entityNum);
		listShowParameter.setCustomParam("show_page", "user_group_source_field");
		listShowParameter
				.setCaption(ResManager.loadKDString("选择字段", "UserGroupStandardPlugin_1", "bos-permission-formplugin", new Object[0]));
		listShowParameter.setShowTitle(true);
		listShowParameter.setHasRight(true);
		getView().showForm(listShowParameter);
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if ("chooseCustomField".equals(actionId)) {
			ListSelectedRowCollection retData = (ListSelectedRowCollection) e.getReturnData();
			if (retData != null) {
				// The picked row's primary key is a "key|name" string; the pipe is escaped because
				// split takes a regex, so "a|b" gives key "a" and name "b".
				String idStr = (String) retData.get(0).getPrimaryKeyValue();
				String[] info = idStr.split("\\|");
				EntryGrid sourceEntity = getControl(ENTRYENTITY);
				int[] selectRows = sourceEntity.getSelectRows();
				getModel().setValue("userfieldname", info[1], selectRows[0]);
				getModel().setValue("userfieldkey", info[0], selectRows[0]);
			}
		}
	}
}
