/*
 * Drives the edit form of a field permission scheme. It fills and locks the business object from
 * the opening or parent page, switches the form between per-field grid rows and per-field-type
 * settings, and keeps the field grid in step with a field picker dialog. Each grid row's control
 * mode is mirrored in the page cache as a JSON map keyed by field number. fullEntry writes that
 * map on load or copy, propertyChanged patches it when the forbid-view box changes, and the picker
 * callback reads it back so earlier modes survive a new pick. beforeDoOperation validates
 * operations and stores the log business type and a before-snapshot in instance fields.
 * afterDoOperation then opens the picker, or clears caches and writes a permission log after a
 * successful save, enable or disable.
 */
package kd.bos.permission.formplugin.plugin.field;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.EnumsFieldPermCtrlMode;
import kd.bos.permission.enums.EnumsFpsFieldFrom;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.FieldPermSchemeLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/**
 * 字段权限方案页面插件
 */
public class FieldPermSchemePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/**
	 * Shared by every instance of the plugin; only addPermLog writes to it, and it records
	 * log-writing failures there instead of showing them to the user.
	 */
	private static Log logger = LogFactory.getLog(FieldPermSchemePlugin.class);

	// 基本信息字段
	/** * 应用 */
	private String PROP_APP = "app";
	/** * 业务对象实体 */
	private String PROP_ENT = "ent";
	/** * 预置数据 */
	private String PROP_ISSYSTEM = "issystem";
	/** * 数据来源 */
	private String PROP_FIELDFROM = "fieldfrom";

	/**
	 * Sensitive flag field; afterLoadData locks it together with the business object and the field
	 * source whenever the form is not in view status.
	 */
	private String PROP_SENSITIVE = "sensitive";
	/** * 控制字段类型 */
	private String PROP_CONTROLFIELDTYPE = "controlfieldtype";
	/** * 控制模式 */
	private String PROP_CONTROLMODE = "controlmode";

	// 权限设置字段
	/** * 字段编码 */
	private String PROP_FIELDPERM_FIELDNUM = "fieldperm_fieldnum";

	/** * 字段名称 */
	private String PROP_FIELDPERM_FIELDNAME = "fieldperm_fieldname";

	/** * 控制方式 */
	private String PROP_FIELDPERM_ROWCONDITION = "fieldperm_rowcondition";

	/** * 禁止查看 */
	private String PROP_FIELDPERM_NOT_ALLOW_QUERY = "fieldperm_not_allow_query";

	private String PROP_DESC = "desc";

	/**
	 * Page cache key for the JSON map from field number to "fieldNumber|controlMode", e.g.
	 * "amount" -> "amount|<mode>". fullEntry, propertyChanged and handleAddFieldPermCallBack read
	 * it or replace it.
	 */
	private String PAGECACHEKEY_LASTSETTING = "lastSetting";

	/**
	 * Log business type chosen in beforeDoOperation for save, enable or disable, and read by
	 * addPermLog after the operation. It is null until logging is on and one of those operations
	 * has started; addPermLog then writes empty busi_from and busi_type.
	 */
	private PermLogBusiType permLogBusiType = null;

	/**
	 * Snapshot of the stored scheme taken in beforeDoOperation. ready2PermLog pairs it with the
	 * after-snapshot, so the before hook must run for the same operation or the log carries an
	 * empty or earlier state.
	 */
	private String preData = "";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit entBdEdit = this.getControl(this.PROP_ENT);
		entBdEdit.addBeforeF7SelectListener(this);
	}

	/**
	 * 业务对象上建f7是弹出基础列表，打标之后caption列显示的是模型，通过改显示标题改成所属模块
	 *
	 * @param evt
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Loads the localized title through its resource key and hands it to the shared helper,
		// which applies it to the F7 opened for the ent field.
		String modelTitle = ResManager.loadKDString("业务对象", "FieldPermSchemePlugin_0", "bos-permission-formplugin");
		PermFormCommonUtil.entF7ChangeF7Caption(this.PROP_ENT, modelTitle, evt);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// 是否预置数据，值为“是”时无法修改
		this.getView().setEnable(Boolean.FALSE, this.PROP_ISSYSTEM);

		// 从上级菜单做菜单授权时，取值填充并不允许点击
		IFormView parentView = this.getView().getParentView();
		if (null != parentView) {
			IPageCache parentViewPageCache = parentView.getPageCache();
			if (null != parentViewPageCache) {
				// Both keys come from the parent page's cache. Only a non-empty entity number
				// copies the object and app into this form and locks the object field.
				String parentViewEntNum = parentViewPageCache.get("formShowCustomParam_entityNumviewdetail");
				String parentViewAppId = parentViewPageCache.get("formShowCustomParam_appIdviewdetail");
				if (StringUtils.isNotEmpty(parentViewEntNum)) {
					this.getModel().setValue(this.PROP_ENT, parentViewEntNum);
					this.getModel().setValue(this.PROP_APP, parentViewAppId);
					this.getView().setEnable(Boolean.FALSE, this.PROP_ENT);
				}
			}
		}

		// 控制字段类型
		buildControlFieldTypeComboEditInPlugin();

		// 判断页面是否可以编辑
		setEnableControl();

		// 兼容旧的权限方案，构造另外一个字段，便于查询
		fullEntry();

		// Outside view status, such as edit, the business object, field source and sensitive flag
		// are locked. In view status only the advanced condition panel is disabled.
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (!status.equals(OperationStatus.VIEW)) {
			this.getView().setEnable(Boolean.valueOf(false), new String[] { PROP_ENT, PROP_FIELDFROM, PROP_SENSITIVE });
		} else {
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "advconap" });// 通过工具条上载入按钮控制高级按钮
		}

		// The setValue calls and row writes above mark the model dirty. Clearing the flag keeps a
		// freshly loaded scheme from counting as unsaved, which beforeDoOperation checks before
		// enable or disable.
		this.getModel().setDataChanged(false);

	}

	@Override
	public void afterCopyData(EventObject e) {
		// Repeats the load preparation for a copied scheme, so the copy gets the same combo items,
		// enablement, row names and cached settings. Unlike afterLoadData, it neither reads the
		// parent page nor clears the changed flag.
		super.afterCopyData(e);

		// 是否预置数据，值为“是”时无法修改
		this.getView().setEnable(Boolean.FALSE, this.PROP_ISSYSTEM);

		// 控制字段类型
		buildControlFieldTypeComboEditInPlugin();

		// 判断页面是否可以编辑
		setEnableControl();

		// 兼容旧的权限方案，构造另外一个字段，便于查询
		fullEntry();
	}

	/**
	 * 兼容旧的权限方案，构造另外一个字段，便于查询
	 */
	private void fullEntry() {
		// Returns early when no business object or no grid is set. Otherwise each row gets its
		// display name from the entity's field map (empty when the field is unknown) and its
		// forbid-view box from the stored mode; any other mode leaves the box as it is. The fresh
		// map then replaces the cache, so the cache mirrors exactly the loaded rows.
		IDataModel dataModel = this.getModel();
		Object entNumObj = dataModel.getValue("ent");
		Object fieldperm_entryObj = dataModel.getValue("fieldperm_entry");
		if (Objects.isNull(entNumObj) || Objects.isNull(fieldperm_entryObj)) {
			return;
		}
		DynamicObject entity = (DynamicObject) entNumObj;
		if (Objects.isNull(entity)) {
			return;
		}
		String entityNumber = entity.getString("number");
		// Map from field number to display name for this entity.
		Map<String, Object> fieldNameMap = FormHelper.getAllFieldsMultiEnt(entityNumber);

		DynamicObjectCollection fieldperm_entry = (DynamicObjectCollection) fieldperm_entryObj;
		// 旧权限数据及控制新权限数据同步缓存到本地页面，便于权限方案前端操作，再到后端构造配置信息入库，使用序列化减少页内存占用
		Map<String, String> lastSetting = new HashMap<>(fieldperm_entry.size());
		for (DynamicObject dyn : fieldperm_entry) {
			String fieldName = dyn.getString(PROP_FIELDPERM_FIELDNUM);
			dyn.set(PROP_FIELDPERM_FIELDNAME, Objects.isNull(fieldNameMap.get(fieldName)) ? "" : (String) fieldNameMap.get(fieldName));
			String controlMode = dyn.getString(PROP_FIELDPERM_ROWCONDITION);
			if (Objects.equals(EnumsFieldPermCtrlMode.FORBID_VIEW.getType(), controlMode)) {
				dyn.set(PROP_FIELDPERM_NOT_ALLOW_QUERY, "1");
			} else if (Objects.equals(EnumsFieldPermCtrlMode.FORBID_EDIT.getType(), controlMode)) {
				dyn.set(PROP_FIELDPERM_NOT_ALLOW_QUERY, "0");
			}
			// Key and value both carry the field number, e.g. "amount" -> "amount|<mode>", which
			// is the format fillFieldPermToPage later splits on the bar.
			lastSetting.put(fieldName, fieldName + "|" + controlMode);
		}
		this.getPageCache().put(this.PAGECACHEKEY_LASTSETTING, SerializationUtils.toJsonString(lastSetting));
	}

	/**
	 * 新增页面，通过关联到业务对象ID判断，可否编辑
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 判断页面是否可以编辑
		setEnableControl();

		// 业务对象自动赋值且不可编辑
		String prevFocusEntNum = (String) this.getView().getFormShowParameter().getCustomParam("formShowCustomParam_entityNum");
		String prevFocusEntAppId = (String) this.getView().getFormShowParameter().getCustomParam("formShowCustomParam_appId");
		if (StringUtils.isNotEmpty(prevFocusEntNum)) {
			this.getModel().setValue(this.PROP_ENT, prevFocusEntNum);
			this.getModel().setValue(this.PROP_APP, prevFocusEntAppId);
			this.getView().setEnable(Boolean.FALSE, this.PROP_ENT);
		} else {

			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// String.valueOf turns an absent parameter into the text "null", which is why both
			// values are compared against "null" below.
			String entityNum = String.valueOf(customParams.get("FieldPermScheme_entityNum"));
			String treeSelected = String.valueOf(customParams.get("FieldPermScheme_treeSelected"));
			if (entityNum != null && !entityNum.equals("null")) {
				this.getModel().setValue(this.PROP_ENT, entityNum);
				this.getView().setEnable(Boolean.FALSE, this.PROP_ENT);
			} else if (treeSelected != null && !treeSelected.equals("null")) {
				this.getModel().setValue(this.PROP_ENT, treeSelected);
				this.getView().setEnable(Boolean.FALSE, this.PROP_ENT);
			} else {
				this.getView().setEnable(Boolean.TRUE, this.PROP_ENT);
			}

		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Only the first entry of the change set is used, both for the new value and, in the
		// checkbox branch, for the row index.
		Object newValue = e.getChangeSet()[0].getNewValue();
		if (Objects.equals(this.PROP_FIELDFROM, propName)) {
			// A new field source may clear the type and mode or empty the grid through
			// setEnableControl, and the combo items are then refreshed for the current object.
			setEnableControl();
			buildControlFieldTypeComboEditInPlugin();
		} else if (Objects.equals(this.PROP_FIELDPERM_NOT_ALLOW_QUERY, propName)) {
			// 记录上一次的设置
			String lastSettingStr = this.getPageCache().get(this.PAGECACHEKEY_LASTSETTING);
			if (StringUtils.isEmpty(lastSettingStr)) {
				lastSettingStr = "{}"; // 为空则当前选定行的禁止查看改变之前旧权限方案也为空
			}
			// Rebuilds the cached map, changes only the edited field's pair and writes the map
			// back, so the other fields keep their modes.
			Map<String, String> lastSetting = (Map<String, String>)SerializationUtils.fromJsonString(lastSettingStr, Map.class);
			// The row is taken from the change set, so the checkbox change applies to the row
			// that was actually edited.
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			String fieldName = (String) this.getModel().getValue(this.PROP_FIELDPERM_FIELDNUM, rowIndex);
			// Ticked maps to FORBID_VIEW and unticked to FORBID_EDIT. The cache pair and the row's
			// control-mode column receive the same value, so they agree at save time.
			boolean notAllowQuery = (Boolean) newValue;
			String controlMode = notAllowQuery ? EnumsFieldPermCtrlMode.FORBID_VIEW.getType() : EnumsFieldPermCtrlMode.FORBID_EDIT.getType();
			lastSetting.put(fieldName, fieldName + "|" + controlMode);
			if (notAllowQuery) {// 禁止查看，则禁止编辑必定要置是
				// Unticking forbid-view does not clear the forbid-edit box; that box keeps its
				// current value.
				this.getModel().setValue("fieldperm_not_allow_edit", true, rowIndex);
			}
			// 这里也要设置，方便点保存按钮时，前端不控制，后端可以读出具体禁止查看/允许查看的字段。
			this.getModel().setValue(this.PROP_FIELDPERM_ROWCONDITION, controlMode, rowIndex);
			// 更新页面缓存
			this.getPageCache().put(this.PAGECACHEKEY_LASTSETTING, SerializationUtils.toJsonString(lastSetting));
		} else if (Objects.equals(this.PROP_ENT, propName)) {
			// The combo items are built from the entity number, so they are rebuilt for the newly
			// chosen object.
			buildControlFieldTypeComboEditInPlugin();
		}
	}

	/**
	 * 控制字段类型下拉框数据插入
	 * <p>
	 */
	private void buildControlFieldTypeComboEditInPlugin() {
		// Does nothing when no business object is chosen; otherwise the helper fills the combo's
		// items from the object's number.
		Object entNumObj = this.getModel().getValue(this.PROP_ENT);
		if (Objects.isNull(entNumObj) || Objects.isNull((DynamicObject) entNumObj)) {
			return;
		}
		DynamicObject dyn = (DynamicObject) entNumObj;
		String entNum = dyn.getString("number");
		ComboEdit selectControlFieldTypeComboEdit = (ComboEdit) this.getControl(this.PROP_CONTROLFIELDTYPE);
		FieldPermSchemeHelper.buildControlFieldTypeComboEdit(entNum, selectControlFieldTypeComboEdit);
	}

	/**
	 * 编辑自定义控制按钮、选择字段按钮可编辑性
	 */
	private void setEnableControl() {
		IDataModel dataModel = this.getModel();
		// Only the two known field sources change anything. Any other value, including an unset
		// one, leaves the controls as they are.
		String fieldfrom = (String) dataModel.getValue(this.PROP_FIELDFROM);
		IFormView view = this.getView();
		if (Objects.equals(EnumsFpsFieldFrom.FIELD.getType(), fieldfrom)) {
			// 按字段
			this.getModel().setValue(this.PROP_CONTROLFIELDTYPE, "");
			this.getModel().setValue(this.PROP_CONTROLMODE, "");
			view.setEnable(Boolean.valueOf(false), new String[] { PROP_CONTROLFIELDTYPE, PROP_CONTROLMODE });
			view.setEnable(Boolean.valueOf(true), new String[] { "advconap" });// 通过工具条上载入按钮控制高级按钮
		} else if (Objects.equals(EnumsFpsFieldFrom.FIELD_TYPE.getType(), fieldfrom)) {
			// 按字段属性
			this.getModel().deleteEntryData("fieldperm_entry");
			view.setEnable(Boolean.valueOf(false), new String[] { "advconap" });
			view.setEnable(Boolean.valueOf(true), new String[] { PROP_CONTROLFIELDTYPE, PROP_CONTROLMODE });
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		// An operation not raised as a FormOperate is cancelled outright. Inside the switch, each
		// failed check cancels the operation and shows a tip.
		Object source = e.getSource();
		if (!(source instanceof FormOperate)) {
			e.setCancel(true);
			return;
		}
		FormOperate op = (FormOperate) source;
		String opKey = op.getOperateKey();
		Object prop_fieldfrom = this.getModel().getValue(this.PROP_FIELDFROM);
		switch (opKey) {
		// The picker itself opens in afterDoOperation, so cancelling here keeps it closed for
		// per-type schemes or when no business object is chosen.
		case "donothing_choosefield":
			// 如果 是按字段属性的无需处理
			if (Objects.equals(EnumsFpsFieldFrom.FIELD_TYPE.getType(), String.valueOf(prop_fieldfrom))) {
				this.getView().showTipNotification(ResManager.loadKDString("“按字段属性”的方案无需设置字段。", "FieldPermSchemePlugin_1", "bos-permission-formplugin"),Integer.valueOf(2000));
				e.setCancel(true);
				return;
			}
			// 入库必填值校验前置
			Object entNum = this.getModel().getValue(this.PROP_ENT);
			if (Objects.isNull(entNum)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择业务对象节点。", "FieldPermSchemePlugin_2", "bos-permission-formplugin"), Integer.valueOf(2000));
				e.setCancel(true);
				return;
			}
			break;
		case "deleteentry_fieldperm":
			// 如果 是按字段属性的无需处理
			if (Objects.equals(EnumsFpsFieldFrom.FIELD_TYPE.getType(), String.valueOf(prop_fieldfrom))) {
				this.getView().showTipNotification(ResManager.loadKDString("“按字段属性”的方案无需设置字段。", "FieldPermSchemePlugin_1", "bos-permission-formplugin"),
						Integer.valueOf(2000));
				e.setCancel(true);
				return;
			}
			// Only whether any field numbers were selected matters here; an empty selection
			// cancels the delete.
			List<String> delFieldPerm = getDelFieldPerm();
			if (CollectionUtils.isEmpty(delFieldPerm)) {
				this.getView().showTipNotification(ResManager.loadKDString("请勾选需要删除的行。", "FieldPermSchemePlugin_3", "bos-permission-formplugin"));
				e.setCancel(true);
				return;
			}
			break;
		case "save":
			// 按字段属性 或者 按字段 的方式，必填值校验后置
			if (Objects.equals(EnumsFpsFieldFrom.FIELD_TYPE.getType(), String.valueOf(prop_fieldfrom))) {
				String controlfieldtype = (String) this.getModel().getValue(this.PROP_CONTROLFIELDTYPE);
				String controlmode = (String) this.getModel().getValue(this.PROP_CONTROLMODE);
				if (StringUtils.isEmpty(controlfieldtype)) {
					this.getView().showTipNotification(ResManager.loadKDString("“按字段属性”的方案，必须设置“控件字段类型”。", "FieldPermSchemePlugin_4", "bos-permission-formplugin"));
					e.setCancel(true);
					return;
				}
				if (StringUtils.isEmpty(controlmode)) {
					this.getView().showTipNotification(ResManager.loadKDString("“按字段属性”的方案，必须设置“控制模式”。", "FieldPermSchemePlugin_5", "bos-permission-formplugin"));
					e.setCancel(true);
					return;
				}
			}
			if (Objects.equals(EnumsFpsFieldFrom.FIELD.getType(), String.valueOf(prop_fieldfrom))) {
				// A per-field scheme with zero grid rows cannot be saved. Per-type schemes were
				// checked above for both control field type and control mode instead.
				int count = this.getModel().getEntryRowCount("fieldperm_entry");
				if (Objects.equals(Integer.valueOf(0), Integer.valueOf(count))) {
					this.getView().showTipNotification(ResManager.loadKDString("“按字段”的方案，必须设置“字段权限明细”。", "FieldPermSchemePlugin_6", "bos-permission-formplugin"));
					e.setCancel(true);
					return;
				}
			}
			if(PermCommonUtil.isEnablePermLog()) {
				// A null or zero primary key means the scheme is not stored yet, so the save is
				// logged as an add; any other key is logged as a modify. The before-snapshot is
				// taken before the save changes the data.
				Long mainId = (Long)this.getModel().getDataEntity().getPkValue();
				if (null==mainId || 0L==mainId.longValue()) {
					permLogBusiType = PermLogService.getPermLogBusiType("fps_add_save");
				}else {
					permLogBusiType = PermLogService.getPermLogBusiType("fps_modify_save");
				}
				preData = FieldPermSchemeLogHelper.snapshot(mainId, false);
			}
			break;
		case "disable":
		case "enable":
			// 请先保存单据
			boolean dataChanged = this.getModel().getDataChanged();
			if (dataChanged) {
				String please_save_first = ResManager.loadKDString("请先保存单据。", "FieldPermSchemePlugin_7", "bos-permission-formplugin");
				e.setCancel(true);
				e.setCancelMessage(please_save_first);
				this.getView().showTipNotification(please_save_first);
				return;
			}
			if(PermCommonUtil.isEnablePermLog()) {
				Long mainId = (Long)this.getModel().getDataEntity().getPkValue();
				// Chooses the business type from the operation key and snapshots the stored scheme
				// before the switch takes effect.
				permLogBusiType="disable".equals(opKey)?PermLogService.getPermLogBusiType("fps_disable"):
																													PermLogService.getPermLogBusiType("fps_enable");
				preData = FieldPermSchemeLogHelper.snapshot(mainId, false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 获取即将删除的字段权限
	 * <p>
	 * @return List<String>
	 */
	private List<String> getDelFieldPerm() {
		// Maps each selected grid row index, in selection order, to its field number. With nothing
		// selected it returns an empty list.
		EntryGrid eg = (EntryGrid) this.getControl("fieldperm_entry");
		int[] selectRows = eg.getSelectRows();
		List<String> data = new ArrayList<>(selectRows.length);
		String filedNum = null;
		for (int selectRow : selectRows) {
			filedNum = (String) this.getModel().getValue(this.PROP_FIELDPERM_FIELDNUM, selectRow);
			data.add(filedNum);
		}
		return data;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		Object source = e.getSource();
		// Sources that are not form operations are ignored here, just as they are cancelled before
		// the operation.
		if (!(source instanceof FormOperate)) {
			return;
		}
		String operateKey = e.getOperateKey();
		OperationResult operationResult = e.getOperationResult();
		// A missing result counts as failure, so neither cache clearing nor logging runs.
		boolean success = null == operationResult ? false : operationResult.isSuccess();

		switch (operateKey) {
		case "donothing_choosefield":
			// Reached only when beforeDoOperation let the choose-field operation through.
			showFieldForm("fieldperm_entry");
			break;
		case "save":
			// 缓存清理
			if (success) {
				// Cache clearing and logging both require success; a failed save leaves the caches
				// and the log untouched.
				CacheMrg.clearAllCache();
			}
			// 权限日志处理
			if (success) {
				if(PermCommonUtil.isEnablePermLog()) {
					// Only the first successful primary key is logged.
					long successPkId = (Long)operationResult.getSuccessPkIds().get(0);
					String opbtn = ConstantsHelper.getSave();
					ready2PermLog(operateKey, successPkId, opbtn);
				}
			}
			break;
		case "disable":
		case "enable":
			if (success) {
				CacheMrg.clearAllCache();
			}
			// 权限日志处理
			if (success) {
				if(PermCommonUtil.isEnablePermLog()) {
					long successPkId = (Long)operationResult.getSuccessPkIds().get(0);
					String opbtn = "disable".equals(operateKey)?ConstantsHelper.getDisable():
																													ConstantsHelper.getEnable();
					ready2PermLog(operateKey, successPkId, opbtn);
				}
			}
			break;
		default:
			break;
		}

	}

	private void ready2PermLog(String operateKey, long successPkId, String opbtn) {
		// Checks the logging switch again, reads the scheme's number and localized name from the
		// form, and takes the after-snapshot by primary key. Together with preData and
		// permLogBusiType from beforeDoOperation, these form one log record.
		if(PermCommonUtil.isEnablePermLog()) {
			String number = this.getModel().getValue("number").toString();
			String name = ((ILocaleString)this.getModel().getValue("name")).getLocaleValue();
			String afterData = FieldPermSchemeLogHelper.snapshot(successPkId, true);
			addPermLog(operateKey, opbtn, String.valueOf(successPkId), number, name, preData, afterData, permLogBusiType);
		}
	}

	// 权限日志
	private void addPermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String preData, String afterData, PermLogBusiType permLogBusiType) {
		try {
			String formNum = this.getModel().getDataEntityType().getName();
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			// The show parameter's app id wins when it is present, but it is used only to find the
			// cloud. The logged app_id is always the one resolved from the form number.
			String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum : this.getView().getFormShowParameter().getAppId();
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();

			// Builds one record per call; busi_from holds the type's description and busi_type its
			// code, or empty text when no type was set.
			Map<String, Object> map = new HashMap<>();
			map.put("number", PermLogUtil.getPermLogFnumber());
			// busi_from  busi_type 均取权限方案 日志功能点编码决定
			map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
			map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
			map.put("cloud_id", cloudId);
			map.put("app_id", appIdByFormNum);
			map.put("form_identity", formNum);
			map.put("op", op);
			map.put("opbtn", opbtn);
			map.put("interface_method", "kd.bos.permission.formplugin.plugin.field.FieldPermSchemePlugin.addPermLog");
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
			// A failure while building or writing the log is only logged and not rethrown, so
			// afterDoOperation completes even when logging fails.
			logger.error("FieldPermSchemePlugin.addPermLog error, opItemId:{}, opItemName:{}", new Object[] { opItemId, opItemName, e });
		}
	}

	/**
	 * 字段选择页面
	 * <p>
	 * 
	 * @param pageType void
	 */
	private void showFieldForm(String pageType) {
		// Only the fieldperm_entry page type opens anything. Other page types, and a form with no
		// business object, return without showing a form.
		String entityNum = ""; // 业务实体编号
		String idField = ""; // 属性标识
		String nameField = ""; // 属性名称
		int listRowCount = 0;
		ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);
		if ("fieldperm_entry".equals(pageType)) {
			Object entNum = this.getModel().getValue(this.PROP_ENT);
			if (Objects.isNull(entNum) || Objects.isNull((DynamicObject) entNum)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择业务对象节点。", "FieldPermSchemePlugin_2", "bos-permission-formplugin"),
						Integer.valueOf(2000));
				return;
			}
			DynamicObject dyn = (DynamicObject) entNum;
			entityNum = dyn.getString("number");
			idField = this.PROP_FIELDPERM_FIELDNUM;
			nameField = this.PROP_FIELDPERM_FIELDNAME;
			// 已有行数据，(用于预选)
			listRowCount = this.getModel().getEntryRowCount("fieldperm_entry");
			// closedCallBack switches on this action id to route the picked rows back to the grid.
			fsp.setCloseCallBack(new CloseCallBack(this, "perm_choosefieldpage"));
		} else {
			return;
		}
		Set<String> idSet = new HashSet<>();
		String id = null;
		String name = null;
		ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
		StringBuilder key = new StringBuilder();
		// Each existing row becomes a preselected entry whose key joins number and name; for
		// example "amount" and "Amount" give "amount||Amount". handleAddFieldPermCallBack splits
		// that same form apart again.
		for (int index = 0; index < listRowCount; index++) {
			id = (String) this.getModel().getValue(idField, index);
			name = (String) this.getModel().getValue(nameField, index);
			// 主键值为 编码||名称
			key.append(id).append("||").append(name);
			ListSelectedRow listSelectedRow = new ListSelectedRow(key.toString(), Boolean.FALSE);
			listSelectedRow.setName(name);
			listSelectedRow.setNumber(id);
			listSelectedRowCollection.add(listSelectedRow);
			
			if (StringUtils.isNotEmpty(id)) {
				idSet.add(id);
			}
			// Resets the reused builder so the next row's key does not append to this one.
			key.setLength(0);
		}
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("paramEntityName", entityNum);
		// Passes the non-empty field numbers already in the grid under this parameter, alongside
		// the preselected rows.
		fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);
		fsp.setListSelectedRowCollection(listSelectedRowCollection);
		fsp.setShowTitle(true);
		fsp.setHasRight(true);
		this.getView().showForm(fsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// When the dialog returns no data nothing happens; otherwise the action id picks the
		// handler.
		if (returnData == null) {
			return;
		}
		switch (actionId) {
		// 字段
		case "perm_choosefieldpage":
			handleAddFieldPermCallBack(returnData);
			break;
		default:
			break;
		}
	}

	/**
	 * 基础列表管理“业务实体”字段权限方案选择字段回调
	 * <p>
	 * 
	 * @param returnData void
	 */
	private void handleAddFieldPermCallBack(Object returnData) {
		Object entObj;
		DynamicObject dyn;
		String entityNum;
		// Only a row collection is handled. Any other return type, or a form with no business
		// object, leaves the grid unchanged.
		if (returnData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection col = (ListSelectedRowCollection) returnData;
			entObj = this.getModel().getValue(this.PROP_ENT);
			if (Objects.isNull(entObj) || Objects.isNull((DynamicObject) entObj)) {
				return;
			}
			dyn = (DynamicObject) entObj;
			entityNum = dyn.getString("number");
			Map<String, Object> fieldNameMap = FormHelper.getAllFieldsMultiEnt(entityNum);

			String lastSettingStr = this.getPageCache().get(this.PAGECACHEKEY_LASTSETTING);
			if (StringUtils.isEmpty(lastSettingStr)) {
				lastSettingStr = "{}"; // 为空则当前选定行的禁止查看改变之前旧权限方案也为空
			}
			Map<String, String> lastSetting = (Map<String, String>)SerializationUtils.fromJsonString(lastSettingStr, Map.class);
			Map<String, String> currentSetting = new LinkedHashMap<>(col.size());

			for (ListSelectedRow row : col) {
				String primaryKeyValue = (String) row.getPrimaryKeyValue();
				// The -1 limit keeps a trailing empty part, so "amount||" yields the number and an
				// empty name instead of a single element.
				String[] arr = primaryKeyValue.split("\\|\\|", -1);
				String fieldName = arr[0];
				String fieldComment = arr[1];
				// Fields absent from the entity map are added with the picker's name, so
				// fillFieldPermToPage does not skip them.
				if(!fieldNameMap.containsKey(fieldName)) {
					fieldNameMap.put(fieldName, fieldComment);
				}
				// A field seen before keeps its cached pair, and a newly picked one defaults to
				// forbid view. For example, with the cache {amount: "amount|m"}, picking amount
				// and qty gives "amount|m" and qty paired with FORBID_VIEW's type.
				String value = lastSetting.get(fieldName);
				if (StringUtils.isEmpty(value)) {
					currentSetting.put(fieldName, fieldName + "|" + EnumsFieldPermCtrlMode.FORBID_VIEW.getType());
				} else {
					currentSetting.put(fieldName, value);
				}
			}
			// The cache is replaced, not merged, so fields left out of this pick lose their mode.
			// The LinkedHashMap's insertion order becomes the grid's row order.
			this.getPageCache().put(this.PAGECACHEKEY_LASTSETTING, SerializationUtils.toJsonString(currentSetting));
			fillFieldPermToPage(fieldNameMap, currentSetting);
		}
	}

	/**
	 * 填充字段权限
	 * <p>
	 * 
	 * @param fieldPermDetail void
	 */
	private void fillFieldPermToPage(Map<String, Object> fieldNameMap, Map<String, String> fieldPermDetail) {
		// Clearing the grid first means an empty detail map leaves it empty. Rows are then added
		// in one batch between beginInit and endInit, and updateView pushes the rebuilt grid to
		// the view.
		this.getModel().deleteEntryData("fieldperm_entry");
		if (CollectionUtils.isEmpty(fieldPermDetail)) {
			return;
		}
		IDataModel dataModel = this.getModel();
		dataModel.beginInit();
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("fieldperm_fieldnum", new Object[0]);
		vs.addField("fieldperm_fieldname", new Object[0]);
		vs.addField("fieldperm_rowcondition", new Object[0]);
		vs.addField("fieldperm_not_allow_query", new Object[0]);
		vs.addField("fieldperm_not_allow_edit", new Object[0]);
		boolean showMessage = false;
		StringBuilder message = new StringBuilder();
		for (String info : fieldPermDetail.values()) {
			// Splits on a single bar, so "amount|m" gives number amount and mode m. A row whose
			// number has no name in the map is dropped.
			String[] arr = info.split("\\|");
			String fieldName = arr[0];
			Object fieldCommentObj = fieldNameMap.get(fieldName);
			if(null == fieldCommentObj) {
				continue;
			}
			String fieldComment = (String)fieldCommentObj;
			String controlMode = arr[1];
			// Forbid-view follows the FORBID_VIEW type. Forbid-edit is on for every mode except
			// the literal "0", and fields with that mode are gathered for a warning.
			boolean notAllowQuery = Objects.equals(EnumsFieldPermCtrlMode.FORBID_VIEW.getType(), controlMode);
			boolean notAllowEdit = true;
			if ("0".equals(controlMode)) {
				notAllowEdit = false;
				showMessage = true;
				message.append(fieldComment).append(",");
			}
			vs.addRow(new Object[] { fieldName, fieldComment, controlMode, notAllowQuery, notAllowEdit });
		}
		((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("fieldperm_entry", vs);
		dataModel.endInit();
		this.getView().updateView("fieldperm_entry");
		if(showMessage) {
			// Drops the trailing comma, so fields A and B appear as "A,B" in the message.
			message.deleteCharAt(message.length() - 1);
			this.getView().showTipNotification(ResManager.loadKDString("字段“%s”存在“禁止编辑”为否的配置，请及时修改或移除异常数据。", "FieldPermSchemePlugin_8", "bos-permission-formplugin", message.toString()), Integer.valueOf(3000));
		}
	}

}
