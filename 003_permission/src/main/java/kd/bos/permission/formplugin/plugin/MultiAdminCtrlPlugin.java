/*
 * Backs a page that lists the administrator users of the enabled admin scheme, with a password
 * strategy name and a lock state for each, and lets the current user unlock or reset the password
 * of another administrator. It can also open the password strategy form, open the control scope
 * form, or refresh the grid. preOpenForm decides whether the page may open at all. refreshPage
 * rebuilds the grid and writes page cache entries: the scheme id and, for users other than id 10,
 * JSON lists of the user ids they may unlock or reset. itemClick reads these lists back through
 * checkScope, so refreshPage must have run before an unlock or reset. afterCreateNewData stores
 * the scheme id seen at creation, and beforeItemClick compares it with the currently enabled
 * scheme.
 */
package kd.bos.permission.formplugin.plugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class MultiAdminCtrlPlugin extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(MultiAdminCtrlPlugin.class);

	/**
	 * User entity used for the grid's lock state, for unlocking, and for clearing the entity cache
	 * before reads.
	 */
	private static final String BOS_USER_ENTITY = "bos_user";

	private static final String ITEM_PSW_STRATEGY = "pswstrategy";

	private static final String ITEM_UNLOCK = "unlock";

	private static final String ITEM_RESET_PSW = "resetpsw";

	private static final String ITEM_CONTROL_SCOPE = "controlscope";

	private static final String ITEM_REFRESH = "refresh";

	/**
	 * Close callback id for the strategy form; closedCallBack refreshes the grid when it fires.
	 */
	private static final String PSW_STRATEGY_CLOSE_CALLBACK = "psw_strategy_close_callback";

	/**
	 * Close callback id for the password setting form; closedCallBack shows the message that form
	 * returns.
	 */
	private static final String PSW_SETTING = "psw_setting";

	@Override
	public void initialize() {
		// Without this registration, clicks on the "toolbarap" toolbar would reach neither
		// beforeItemClick nor itemClick.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The id is stored only here, when the page data is created, and never on refresh. It
		// therefore stays the baseline that beforeItemClick checks for a scheme change for the
		// life of the page.
		DynamicObject adminScheme = BusinessDataServiceHelper.loadSingle("perm_adminscheme",
				"id,entryentity.admintype", new QFilter[] { new QFilter("enable", "=", true) });
		long adminSchemeId = adminScheme.getLong("id");
		this.getPageCache().put("lastAdminSchemeId", String.valueOf(adminSchemeId));
	}

	@Override
	public void afterBindData(EventObject e) {
		refreshPage();
	}

	/**
	 * Each admintype.id in the enabled scheme's entry rows is used as a bos_user id. The grid is
	 * rebuilt from those ids, and the page cache keys read by checkScope and showFunctionPage are
	 * rewritten.
	 */
	private void refreshPage() {
		DynamicObject adminScheme = BusinessDataServiceHelper.loadSingle("perm_adminscheme",
				"id,entryentity.admintype", new QFilter[] { new QFilter("enable", "=", true) });
		long adminSchemeId = adminScheme.getLong("id");
		// Values collected here are written to the page cache in one put at the end. The scheme id
		// is also written directly on the next line.
		Map<String, String> paramMap = new HashMap<String, String>(16);
		paramMap.put("formShowParameter_adminSchemeId", String.valueOf(adminSchemeId));
		this.getPageCache().put("formShowParameter_adminSchemeId", String.valueOf(adminSchemeId));
		DynamicObjectCollection collection = adminScheme.getDynamicObjectCollection("entryentity");
		List<Long> adminIds = new ArrayList<Long>(8);
		for (DynamicObject dynamicObject : collection) {
			Long id = dynamicObject.getLong("admintype.id");
			adminIds.add(id);
		}
		// The flag is written only when the scheme has exactly one entry row. showFunctionPage
		// forwards whatever the cache holds under this key.
		if (adminIds.size() == 1) {
			paramMap.put("formShowParameter_onlyOneAdmin", "true");
		}
		// Clearing the cached bos_user entities first makes loadFromCache read islocked fresh, so
		// a lock state saved by the unlock action shows up.
		CacheMrg.clearDataEntityCache(BOS_USER_ENTITY);
		Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache(BOS_USER_ENTITY,
				"id,islocked,pswstrategy", new QFilter[] { new QFilter("id", "in", adminIds) });
		// Every row shows the name of this one fixed strategy record. If the record is missing,
		// the column is left empty.
		DynamicObject adminStrategyDyn = BusinessDataServiceHelper.loadSingle(Long.valueOf(123456789850648000L),
				"perm_pswstrategy", "name");
		String adminStrategyName = (null == adminStrategyDyn) ? "" : adminStrategyDyn.getString("name");
		this.getModel().deleteEntryData("entryentity");
		this.getModel().beginInit();
		// Values passed to addRow must follow the field order added here: admintype, then
		// pswstrategyfield, then lockfield.
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("admintype", new Object[0]);
		vs.addField("pswstrategyfield", new Object[0]);
		vs.addField("lockfield", new Object[0]);
		for (Long admin : adminIds) {
			DynamicObject dynamicObject = users.get(admin);
			// The lock column holds localized "yes"/"no" text, not a boolean. A locked user gets
			// the "是" string.
			String islocked = ResManager.loadKDString("否", "MultiAdminCtrlPlugin_0", "bos-permission-formplugin");
			if (dynamicObject.getBoolean("islocked")) {
				islocked = ResManager.loadKDString("是", "MultiAdminCtrlPlugin_1", "bos-permission-formplugin");
			}
			vs.addRow(new Object[] { admin, adminStrategyName, islocked });
		}
		((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", vs);
		long currUserId = RequestContext.get().getCurrUserId();
		// 非超级管理员，按照分配的权限控制
		if (currUserId != 10L) {
			// For users other than id 10, the strategy and scope items are hidden. The strategy
			// item is shown again only when the user's scope record enables it.
			this.getView().setVisible(false, new String[] { "pswstrategy", "controlscope" });
			AdminType adminType = AdminUserCache.getAdminType(String.valueOf(currUserId));
			DynamicObject adminScope = null;
			if (adminType != null) {
				// The AdminType enum ordinal, together with the scheme id, selects the
				// perm_multiadmin record. Reordering the enum constants would change which record
				// matches.
				int ordinal = adminType.ordinal();
				adminScope = BusinessDataServiceHelper.loadSingle("perm_multiadmin",
						new QFilter[] { new QFilter("adminschemeid", "=", adminSchemeId)
								.and("admintype", "=", Integer.valueOf(ordinal)) });
			}
			// The empty defaults are serialized as "[]" when there is no scope record or the field
			// is empty. checkScope then rejects every target user.
			List<String> unlockScopeList = new ArrayList<String>(8);
			List<String> resetPswScopeList = new ArrayList<String>(8);
			boolean enablePswStrategy = false;
			if (adminScope != null) {
				String unlockScope = adminScope.getString("unlockscope");
				if (StringUtils.isNotEmpty(unlockScope)) {
					// Scope fields are comma-separated user ids, and no trimming is done. For
					// example, "1001,1002" becomes ["1001","1002"], while "1001, 1002" would leave
					// " 1002", which never matches.
					String[] unlockScopeArr = unlockScope.split(",");
					unlockScopeList = Arrays.asList(unlockScopeArr);
				}
				String resetPswScope = adminScope.getString("resetpswscope");
				if (StringUtils.isNotEmpty(resetPswScope)) {
					String[] resetPswScopeArr = resetPswScope.split(",");
					resetPswScopeList = Arrays.asList(resetPswScopeArr);
				}
				enablePswStrategy = adminScope.getBoolean("enablepswstrategy");
				if (enablePswStrategy) {
					this.getView().setVisible(true, new String[] { "pswstrategy" });
				}
			}
			// These exact keys, "unlockscope" and "resetPswScope", are the ones itemClick passes
			// to checkScope.
			paramMap.put("unlockscope", SerializationUtils.toJsonString(unlockScopeList));
			paramMap.put("resetPswScope", SerializationUtils.toJsonString(resetPswScopeList));
			paramMap.put("enablePswStrategy", String.valueOf(enablePswStrategy));
		}
		this.getModel().endInit();
		this.getView().updateView("entryentity");
		this.getPageCache().put(paramMap);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Strategy, scope and refresh work with no selection. Unlock and reset need at least one
		// selected row and act only on the first one.
		String itemKey = evt.getItemKey();
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] rowIndex = entryGrid.getSelectRows();
		if (!ITEM_PSW_STRATEGY.equals(itemKey) && !ITEM_CONTROL_SCOPE.equals(itemKey) && !ITEM_REFRESH.equals(itemKey)
				&& rowIndex.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "MultiAdminCtrlPlugin_2", "bos-permission-formplugin"), 2000);
			return;
		}
		long userId = 0;
		long currUserId = 0;
		switch (itemKey) {
		case ITEM_PSW_STRATEGY:
			BillShowParameter params = new BillShowParameter();
			params.setFormId("perm_pswstrategy");
			// 页面打开样式为模态窗口
			params.getOpenStyle().setShowType(ShowType.Modal);
			// Opens the same fixed strategy record whose name fills the grid column, with the
			// right flag set. Its close callback refreshes the grid.
			params.setPkId(123456789850648000L);
			params.setHasRight(true);
			Map<String, Object> customMap = new HashMap<String, Object>(16);
			customMap.put("userId", String.valueOf(userId));
			customMap.put("formShowParameter_adminSchemeId",
					this.getPageCache().get("formShowParameter_adminSchemeId"));
			params.setCustomParams(customMap);
			params.setCloseCallBack(new CloseCallBack(this, PSW_STRATEGY_CLOSE_CALLBACK));
			this.getView().showForm(params);
			break;
		case ITEM_UNLOCK:
			// 获取选中行数的第一行
			DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", rowIndex[0]);
			if (entryentity == null) {
				return;
			}
			// The admintype column holds the user id that is loaded from bos_user below.
			userId = entryentity.getLong("admintype.id");
			currUserId = RequestContext.get().getCurrUserId();
			if (currUserId == userId) {
				this.getView().showTipNotification(
						ResManager.loadKDString("用户不可为自己解锁。", "MultiAdminCtrlPlugin_3", "bos-permission-formplugin"),
						2000);
				return;
			}
			// The target id is matched as a string against the cached unlock list built by
			// refreshPage.
			boolean unlockScope = checkScope("unlockscope", String.valueOf(userId));
			if (!unlockScope) {
				this.getView().showTipNotification(
						ResManager.loadKDString("无该管理员的解锁权限。", "MultiAdminCtrlPlugin_4", "bos-permission-formplugin"),
						2000);
				return;
			}
			// The unlock clears islocked, errcount and lockedtime and the web-client
			// wrong-password count, then saves and writes an operation log. Any exception is
			// logged and the transaction marked for rollback, after which the grid still
			// refreshes.
			try (TXHandle txHandle = TX.required()) {
				try {
					DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, BOS_USER_ENTITY,
							"id,islocked,errcount,lockedtime,username");
					boolean isLocked = (Boolean) user.get("islocked");
					if (isLocked) {
						user.set("islocked", false);
						user.set("errcount", 0);
						user.set("lockedtime", null);
						Account currentAccount = AccountUtils.getAccountById(RequestContext.get().getAccountId());
						StrategeUtils.clearPasswordWrongTimes(currentAccount, user.get("id").toString(),
								LoginClientEnum.WEB.toString());
						SaveServiceHelper.save(new DynamicObject[] { user });
						PermCommonUtil.addLog(
								ResManager.loadKDString("解锁", "MultiAdminCtrlPlugin_6", "bos-permission-formplugin"),
								ResManager.loadKDString("用户：%s 解锁成功！", "MultiAdminCtrlPlugin_7",
										"bos-permission-formplugin", user.get("username")),
								"perm_multiadminctrl", null);
						this.getView().showSuccessNotification(
								ResManager.loadKDString("解锁成功。", "MultiAdminCtrlPlugin_8", "bos-permission-formplugin"), 2500);
					} else {
						this.getView().showTipNotification(ResManager.loadKDString("用户未锁定，无需解锁。",
								"MultiAdminCtrlPlugin_5", "bos-permission-formplugin"), 7000);
						// Returning here skips refreshPage, because nothing was changed.
						return;
					}
				} catch (Exception ex) {
					logger.error(ex.getMessage());
					txHandle.markRollback();
				}
			}
			// Refreshing after the transaction block lets the lock column show the saved state.
			refreshPage();
			break;
		case ITEM_RESET_PSW:
			// 获取选中行数的第一行
			DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", rowIndex[0]);
			if (entry == null) {
				return;
			}
			userId = entry.getLong("admintype.id");
			currUserId = RequestContext.get().getCurrUserId();
			if (currUserId == userId) {
				this.getView().showTipNotification(ResManager.loadKDString("用户不可为自己重置密码。",
						"MultiAdminCtrlPlugin_9", "bos-permission-formplugin"), 2000);
				return;
			}
			boolean resetPswScope = checkScope("resetPswScope", String.valueOf(userId));
			if (!resetPswScope) {
				this.getView().showTipNotification(ResManager.loadKDString("无该管理员的重置密码权限。",
						"MultiAdminCtrlPlugin_10", "bos-permission-formplugin"), 2000);
				return;
			}
			// There are two reset paths. When permResetInitPwd is true, a confirmation is shown
			// and confirmCallBack resets to the initial password. Otherwise the
			// bos_passwordsetting form is opened for the user, and its result message arrives in
			// closedCallBack.
			boolean permResetInitPwd = PermCommonUtil.permResetInitPwd();
			if (permResetInitPwd) {
				DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, BOS_USER_ENTITY);
				String userName = user.getString("name");
				this.getView().showConfirm(String.format(ResManager.loadKDString(
						"即将重置%1$s密码为初始密码。\r\n重置后%2$s用户以初始密码登录，通过手机或邮箱修改密码。",
						"MultiAdminCtrlPlugin_11", "bos-permission-formplugin"), userName, userName),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("manualResetPsw", this));
			} else {
				FormShowParameter resetPwParams = new FormShowParameter();
				resetPwParams.setFormId("bos_passwordsetting");
				// 页面打开样式为模态窗口
				resetPwParams.getOpenStyle().setShowType(ShowType.Modal);
				Map<String, Object> customParamMap = new HashMap<>();
				customParamMap.put("userId", String.valueOf(userId));
				resetPwParams.setCustomParams(customParamMap);
				resetPwParams.setCloseCallBack(new CloseCallBack(this, PSW_SETTING));
				this.getView().showForm(resetPwParams);
			}
			break;
		case ITEM_CONTROL_SCOPE:
			showFunctionPage(userId, "perm_multiadminctrlscope");
			break;
		case ITEM_REFRESH:
			refreshPage();
			break;
		default:
			break;
		}
	}

	/**
	 * Here scope is the page cache key and checkScope is the target user id as a string. User id
	 * 10 passes every check. For others, for example, cached "[\"1001\"]" with target "1001"
	 * returns true.
	 */
	private boolean checkScope(String scope, String checkScope) {
		long currUserId = RequestContext.get().getCurrUserId();
		if (currUserId == 10L) {
			return true;
		}
		List<String> currentAdminScope = SerializationUtils.fromJsonString(this.getPageCache().get(scope), List.class);
		return currentAdminScope.contains(checkScope);
	}

	/**
	 * Opens the given form modally and forwards the cached scheme id and single-admin flag. No
	 * close callback is set, so the grid is not refreshed when that form closes.
	 */
	private void showFunctionPage(long userId, String formId) {
		FormShowParameter params = new FormShowParameter();
		params.setFormId(formId);
		// 页面打开样式为模态窗口
		params.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> customMap = new HashMap<String, Object>(16);
		customMap.put("userId", String.valueOf(userId));
		customMap.put("formShowParameter_adminSchemeId", this.getPageCache().get("formShowParameter_adminSchemeId"));
		customMap.put("formShowParameter_onlyOneAdmin", this.getPageCache().get("formShowParameter_onlyOneAdmin"));
		params.setCustomParams(customMap);
		this.getView().showForm(params);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if (e.getActionId().equals(PSW_STRATEGY_CLOSE_CALLBACK)) {
			refreshPage();
		} else if (PSW_SETTING.equals(e.getActionId())) {
			Object returnDataObj = e.getReturnData();
			// A null return means the password form closed without a message, and nothing is
			// shown.
			if (returnDataObj != null) {
				this.getView().showSuccessNotification(returnDataObj.toString());
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		// The selected rows are read again when the dialog closes, so the reset applies to the
		// first row selected at that moment.
		if (callBackId.equals("manualResetPsw") && e.getResult().equals(MessageBoxResult.Yes)) {
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] rowIndex = entryGrid.getSelectRows();
			long userId = this.getModel().getEntryRowEntity("entryentity", rowIndex[0]).getLong("admintype.id");
			Set<Long> userIdSet = Sets.newHashSet(Long.valueOf(userId));
			// The user's details are fetched in the current request language. resetPssw's message
			// is then shown as a 10-second success notice or as an error.
			Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(userIdSet,
					RequestContext.get().getLang().name());
			PermResult resetPsswPermResult = UserHelper.resetPssw(userInfoMap);
			String resetPsswMsg = resetPsswPermResult.getMsg();
			if (resetPsswPermResult.isOk()) {
				this.getView().showSuccessNotification(resetPsswMsg, 10000);
			} else {
				this.getView().showErrorNotification(resetPsswMsg);
			}
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// The product version is parsed as a float. For example, "5.0" gives 5.0, which requires
		// the SOP license group. Below 5.0 the license check is skipped.
		float version = Float.parseFloat(LicenseServiceHelper.getProductVersion());
		if (version >= 5.0) {
			LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("SOP");
			boolean hasLicense = checkResult.getHasLicense();
			if (!hasLicense) {
				e.setCancel(true);
				e.setCancelMessage(checkResult.getMsg());
				return;
			}
		}
		DynamicObject adminScheme = BusinessDataServiceHelper.loadSingle("perm_adminscheme",
				"id,entryentity.admintype", new QFilter[] { new QFilter("enable", "=", true) });
		long adminSchemeId = adminScheme.getLong("id");
		// When the enabled scheme is the super admin strategy, the page is refused.
		if (adminSchemeId == PermHelperConst.SUPERADMIN_STRATEGY_ID) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("“超级管理权限策略”不需要该配置。", "MultiAdminCtrlPlugin_12",
					"bos-permission-formplugin"));
			return;
		}
		long currUserId = RequestContext.get().getCurrUserId();
		// Opening needs the current user to be either an admin user under type "10" or a cosmic
		// user. If both checks fail, the open is cancelled.
		boolean adminUser = AdminUserCache.isAdminUser(String.valueOf(currUserId), "10");
		boolean isCosmic = PermCommonUtil.isCosmicUser(currUserId);
		if (!adminUser && !isCosmic) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("只允许虚拟管理员使用该配置。", "MultiAdminCtrlPlugin_13",
					"bos-permission-formplugin"));
			return;
		}
		// Clearing here means the first refreshPage after opening reads current user data.
		CacheMrg.clearDataEntityCache(BOS_USER_ENTITY);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Exit is exempt, so the page can still be closed after the scheme changes.
		if ("exit".equals(itemKey)) {
			return;
		}
		DynamicObject adminScheme = BusinessDataServiceHelper.loadSingle("perm_adminscheme",
				"id,entryentity.admintype", new QFilter[] { new QFilter("enable", "=", true) });
		long adminSchemeId = adminScheme.getLong("id");
		// If the enabled scheme differs from the one recorded at page creation, the click is
		// cancelled and itemClick never runs.
		long lastAdminSchemeId = Long.parseLong(this.getPageCache().get("lastAdminSchemeId"));
		if (adminSchemeId != lastAdminSchemeId) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("“权限控制策略”已变更，请重新登录。", "MultiAdminCtrlPlugin_14", "bos-permission-formplugin"));
			evt.setCancel(true);
		}
	}
}
