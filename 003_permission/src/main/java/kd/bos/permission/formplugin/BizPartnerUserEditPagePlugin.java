/*
 * Form plugin for the page that adds or edits a business partner user record (bos_bizpartneruser)
 * and links it to a platform user. It narrows the partner and org pickers, and fills in an
 * existing enabled user when a phone or email is typed. When no user is linked, it builds a login
 * name from the pinyin of the typed name. Saving goes through beforeDoOperation. It cancels the
 * save when the last lookup failed the user-type check, or when the partner already has another
 * admin. In the second case it asks for confirmation, and confirmCallBack then saves, demotes the
 * other admins and refreshes the parent list.
 */
package kd.bos.permission.formplugin;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.HZPinyin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 给商务伙伴增加用户
 */
public class BizPartnerUserEditPagePlugin extends AbstractFormPlugin {

	private static Log logger = LogFactory.getLog(BizPartnerUserEditPagePlugin.class);
	public static final String ENTITY_BIZPARTNERUSER = "bos_bizpartneruser";
	public static final String ENTITY_SUPPLIER = "bd_supplier";
	public static final String LISTFORM_PARENT = "bos_treelist";
	public static final String LISTFORM_EMPTY = "empty";
	public static final String TREE_BIZPARTNER = "treeview";

	public static final String PROP_SUPPLIER = "supplier";
	public static final String PROP_BIZPARTNER = "bizpartner";
	public static final String PROP_ID = "id";
	public static final String PROP_ISADMIN = "isadmin";
	public static final String PROP_CREATETIME = "createtime";
	public static final String PROP_PHONE = "phone";
	public static final String PROP_EMAIL = "email";

	public static final String PROP_USER_NAME = "username";
	public static final String PROP_USER_FULL_NAME = "userfullname";

	private static final String NUMBER = "number";

	private static final String ID = "id";

	private static final String NAME = "name";

	private static final String PROP_YZJ_ID = "yzjid";

	public static final String OP_SAVE = "save";
	public static final String OP_DELETE = "delete";
	public static final String OPERATE_SAVE = "kd.bos.entity.operate.Save";
	
	/**
	 * Page-cache key holding "<bizPartnerId>_<isAdmin>". beforeDoOperation writes it when it asks
	 * about replacing an admin, setNotAdmin reads it, and confirmCallBack removes it.
	 */
	public static final String PGCACHE_BIZ_PARTNER_ISADMIN = "bizPartnerId_isAdmin";
	
	public static final String USER = "user";
	public static final String USER_TYPE = "usertype";
	public static final String TYPE="type";
	public static final String INTERNAL_COMPANY_ID = "internal_company_id";
	
	private static final String ENTRY_USER_TYPE = "bos_usertype";
	private static final String USER_TYPE_ID_ADMIN = "7";
	/**
	 * Page-cache flag holding "true" or "false" from the latest phone or email lookup. A "false"
	 * cancels the next operation, and that cancel resets the flag to empty, so only one operation
	 * is blocked.
	 */
	private static final String USER_TYPE_VALIDATE_PASS = "user_type_validate_pass";
	/**
	 * Used both as a page-cache key (set to "1" in afterBindData) and as the operate option
	 * variable that the save receives as "1" or "0".
	 */
	private static final String KEY_OPERATE_OPTION_OR_CACHE = "isAdmin";
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{"btnsave"});
		BasedataEdit bizPartnerEdit = (BasedataEdit) this.getControl(PROP_BIZPARTNER);
		if (bizPartnerEdit != null) {
			// The filter is built each time the picker opens and reads the user field at that
			// moment. Changing the linked user therefore changes which partners are offered.
			bizPartnerEdit.addBeforeF7SelectListener(evt -> {
				DynamicObject userObj = (DynamicObject) this.getModel().getValue(USER);
				if (UserUtils.checkUserTypeCategory(userObj, "1")) {
					ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
					List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
					// 内部用户只能选择内部单位的商务伙伴
					QFilter internalFilter = new QFilter("internal_company", "!=", 0L);
					filters.add(internalFilter);
				}
			});
		}
		BasedataEdit orgEdit = (BasedataEdit) this.getControl("org");
		if (orgEdit != null) {
			// The current user id is captured once, when listeners are registered, not each time
			// the picker opens.
			Long userId = RequestContext.get().getCurrUserId();
			orgEdit.addBeforeF7SelectListener(evt -> {
				HasPermOrgResult result = PermissionServiceHelper.getAdminChargeOrg(userId, "01");
				// Users with all-org permission get no filter. When the permitted org list is
				// empty, the method returns without adding a filter.
				if (!result.hasAllOrgPerm()) {
					List<Long> orgIds = result.getHasPermOrgs();
					if (CollectionUtils.isEmpty(orgIds)) {
						return;
					}
					ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
					showParameter.getListFilterParameter().getQFilters().add(new QFilter(ID, "in", orgIds));
				}
			});
		}
	}
	
	/**
	 * Fills the type combo with enabled, visible user types of category "2", ordered by number.
	 * Each item uses the type id string as its value and the type name as its caption.
	 */
	private void initUserTypeMulCombo() {
		QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter categoryFilter = new QFilter("category", "=", "2");
		QFilter visibleFilter = new QFilter("isvisible", "=", Boolean.TRUE);
		DynamicObjectCollection typeList = QueryServiceHelper.query("bos_usertype", "id,name", new QFilter[]{filter,categoryFilter,visibleFilter}, "number");
		// With no matching types, the method returns before setting a default, so the combo keeps
		// its designed items and value.
		if(typeList==null || typeList.size()==0) {
			return;
		}
		ComboEdit userTypeField = (ComboEdit) this.getControl(TYPE);
		List<ComboItem> propertyItems = new ArrayList(typeList.size());
		for(DynamicObject obj : typeList) {
			ComboItem comboItem = new ComboItem();
			comboItem.setValue(obj.getString("id"));
			comboItem.setCaption(new LocaleString(obj.getString("name")));
			propertyItems.add(comboItem);
		}
		userTypeField.setComboItems(propertyItems);
		// Sets value 3 as the default each time the list is rebuilt. afterBindData may overwrite
		// it right after with the linked user's type.
		this.getModel().setValue(TYPE, 3);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView parentView = this.getView().getParentView();
		if (parentView == null) {
			return;
		}

		// The parent list page passes the selected partner id through its own page cache under
		// "bizPartner". Long.valueOf throws on a non-numeric value.
		IPageCache pageCache = (IPageCache) parentView.getService(IPageCache.class);
		String bizPartner = pageCache.get("bizPartner");
		if (StringUtils.isEmpty(bizPartner)) {
			return;
		}

		Long bizPartnerId = Long.valueOf(bizPartner);
		this.getModel().setValue(PROP_BIZPARTNER, bizPartnerId);
		// Sets usertype to 3 and clears any linked user, so a new record starts with no user.
		setBizpartnerBySupplier(bizPartnerId);
	}

	@Override
	public void afterBindData(EventObject e) {
		// The "first" marker limits the combo rebuild and the copy of user fields to the first
		// bind of this page. Later binds keep the user's edits.
		if (this.getPageCache().get("first") == null) {
			setTypeComboEdit();
			DynamicObject user = (DynamicObject) this.getModel().getValue(USER);
			if (user != null) {
				this.getModel().setValue(PROP_PHONE, user.get(PROP_PHONE));
				this.getModel().setValue(PROP_USER_NAME, user.get(NAME));
				this.getModel().setValue(PROP_EMAIL, user.get(PROP_EMAIL));
				// The full-name field gets the user's username, and the username field gets the
				// user's name. setValue maps the fields the same way.
				this.getModel().setValue(PROP_USER_FULL_NAME, user.get(PROP_USER_NAME));
				this.getModel().setValue(TYPE, this.getModel().getValue("userType"));
			}
			this.getPageCache().put("first", "isFirst");
		}
		// Resets the dirty flag so that the values copied above do not count as unsaved changes.
		this.getModel().setDataChanged(false);
		
		//设置是否是管理员
		boolean isAdmin = (boolean) this.getModel().getValue(PROP_ISADMIN);
		// The flag is only ever set here, never reset. Once an admin record has been bound on this
		// page, beforeDoOperation passes "1".
		if(isAdmin) {
			this.getPageCache().put(KEY_OPERATE_OPTION_OR_CACHE,"1");
		}   
	}

	/**
	 * Runs for every property change. With a user linked, only phone or email changes can relink
	 * the record. With no user, a change to the username field generates a login name.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		DynamicObject user = (DynamicObject) this.getModel().getValue(USER);
		if (null != user) {
			this.setValue(e, user);
		} else {
			String name = this.getModel().getValue(PROP_USER_NAME).toString();
			if (StringUtils.isNotEmpty(name) && PROP_USER_NAME.equals(e.getProperty().getName())) {
				try {
                    String fullPinyin = HZPinyin.getFullSpell(name, "");
                    // Asks UserOperationUtils for a login name built from the full pinyin of the
                    // typed name, and stores the result in the full-name field.
                    String userFullName = UserOperationUtils.getUserNameByFullPinyin(0L, fullPinyin, null);
                    this.getModel().setValue(PROP_USER_FULL_NAME, userFullName);
                } catch (UnsupportedEncodingException ex) {
				   logger.error("生成用户名失败。", ex);
                }
			}else{
				// Any other change without a linked user still goes through the phone/email
				// lookup, so typing a known phone or email links that user.
				this.setValue(e, null);
			}

		}
	}

	/**
	 * Links the found user and copies email, phone, name and username onto the form. If the model
	 * raises propertyChanged for these writes, the phone and email now equal the linked user's
	 * values. The same-value check in getUserByPhoneOrEmail then returns null and ends the chain.
	 */
	private void setValue(PropertyChangedArgs e, DynamicObject user) {
		DynamicObject newUser = this.getUserByPhoneOrEmail(e, user);
		if (newUser == null) {
			return;
		}
		this.getModel().setValue(USER, newUser.getPkValue());
		this.getModel().setValue(PROP_EMAIL, newUser.get(PROP_EMAIL));
		this.getModel().setValue(PROP_PHONE, newUser.get(PROP_PHONE));
		this.getModel().setValue(PROP_USER_NAME, newUser.get(NAME));
		this.getModel().setValue(PROP_USER_FULL_NAME, newUser.get(PROP_USER_NAME));
	}

	/**
	 * Returns null, leaving the form alone, in these cases: the change is not to phone or email,
	 * both are blank, the value equals the linked user's, or the changed field was cleared.
	 * Otherwise it searches enabled bos_user rows by the changed field only.
	 */
	private DynamicObject getUserByPhoneOrEmail(PropertyChangedArgs e, DynamicObject user) {
		String propertyName = e.getProperty().getName();
		if (!PROP_PHONE.equals(propertyName) && !PROP_EMAIL.equals(propertyName)) {
			return null;
		}

		Object phone = this.getModel().getValue(PROP_PHONE);
		Object email = this.getModel().getValue(PROP_EMAIL);
		if (StringUtils.isBlank(phone.toString()) && StringUtils.isBlank(email.toString())) {
			return null;
		}

		// Compares only the field that changed. Retyping a linked user's own phone does not reload
		// the user.
		boolean samePhoneValue = (user != null) && PROP_PHONE.equals(propertyName)
				&& phone.toString().equals(user.getString(PROP_PHONE));
		boolean sameEmailValue = (user != null) && PROP_EMAIL.equals(propertyName)
				&& email.toString().equals(user.getString(PROP_EMAIL));
		if (samePhoneValue || sameEmailValue) {
			return null;
		}

		boolean isClearPhoneOrEmail = (StringUtils.isEmpty(phone.toString()) && PROP_PHONE.equals(propertyName))
				|| (StringUtils.isEmpty(email.toString()) && PROP_EMAIL.equals(propertyName));
		if (isClearPhoneOrEmail) {
			return null;
		}

		QFilter filter = null;
		if ((StringUtils.isNotEmpty(phone.toString())) && PROP_PHONE.equals(propertyName)) {
			filter = new QFilter(PROP_PHONE, "=", phone);
		} else if ((StringUtils.isNotEmpty(email.toString())) && PROP_EMAIL.equals(propertyName)) {
			filter = new QFilter(PROP_EMAIL, "=", email);
		}
		QFilter enableQfilter = new QFilter("enable", "=", "1");
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_user",
				"usertype,usertypes,email,phone,username,enable",
				new QFilter[] { filter, enableQfilter });
		DynamicObject userObj = null;
		if ( dynamicObjects != null && dynamicObjects.length>0) {
			// Accepted types are every type of category "2" plus id 1. A user qualifies when its
			// usertype is blank or lists any accepted id.
			List<Long> userTypes = UserUtils.getUserTypeByCategory("2");
			userTypes.add(Long.valueOf("1"));
			for(DynamicObject obj : dynamicObjects) {
				String userType = obj.getString(USER_TYPE);
				if(StringUtils.isBlank(userType)) {
					userObj = obj;
					break;
				}
				// usertype can hold several ids separated by commas. For example, "2, 5" splits to
				// "2" and " 5", and trim turns the second into 5 before the lookup.
				String[] userTypeIds = userType.split(",") ;
				for(String userTypeId : userTypeIds) {
					if(!StringUtils.isBlank(userTypeId) && userTypes.contains(Long.parseLong(userTypeId.trim()))) {
						userObj = obj;
						// This break leaves only the inner loop. The outer loop goes on, so a
						// later matching user replaces this one. A blank usertype, at the break
						// above, ends the whole search.
						break;
					}
				}
			}
		}

		if (userObj == null) {
			// No acceptable user: the flag is set to "true" so saving stays allowed, and the typed
			// value stays on the form without a linked user.
			this.getView().getPageCache().put(USER_TYPE_VALIDATE_PASS, Boolean.TRUE.toString());

			return null;
		}
		

		userObj = verifyUserInfo(userObj, phone.toString(),email.toString(), propertyName);

		return userObj;
	}

	/**
	 * Compares the whole usertype string to "7". A user with that type is rejected, and the
	 * changed field and the user link are cleared. The flag set here decides whether the next
	 * operation is cancelled.
	 */
	private DynamicObject verifyUserInfo(DynamicObject user, String phone,String email,String propertyName) {
		

		String userType = user.getString(USER_TYPE);

		if (USER_TYPE_ID_ADMIN.equals(userType)) {
			clearUserValue(propertyName);
			// The message is picked by whether the phone value is non-empty, checked before the
			// email value.
			if (StringUtils.isNotEmpty(phone)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("管理员不可添加为商务伙伴用户。", "BizPartnerUserEditPagePlugin_0", SYSTEM_TYPE),
						2000);
			} else if (StringUtils.isNotEmpty(email)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("该邮箱属于管理员邮箱。", "BizPartnerUserEditPagePlugin_1", SYSTEM_TYPE),
						2000);
			}
			
			this.getView().getPageCache().put(USER_TYPE_VALIDATE_PASS, Boolean.FALSE.toString());
			
			return null;
		}

		this.getView().getPageCache().put(USER_TYPE_VALIDATE_PASS, Boolean.TRUE.toString());

		return user;
	}

	/**
	 * Any property name other than phone clears the email field.
	 */
	private void clearUserValue(String propertyName) {
		this.getModel().setValue(USER, null);

		if (PROP_PHONE.equals(propertyName)) {
			this.getModel().setValue(PROP_PHONE, null);
		} else {
			this.getModel().setValue(PROP_EMAIL, null);
		}
	}

	private void setTypeComboEdit() {
		// Enables the type field before rebuilding its items.
		this.getView().setEnable(Boolean.TRUE, new String[] { TYPE });
		initUserTypeMulCombo();
	}

	private void setBizpartnerBySupplier(Long bizPartnerId) {
		this.getModel().setValue(USER_TYPE, 3);
		this.getModel().setValue(USER, null);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Refreshes the parent's bill list after a save run through this form. The save run from
		// confirmCallBack refreshes it separately.
		if (operateKey.equals(BizPartnerUserEditPagePlugin.OP_SAVE)) {
			// 刷新商务伙伴人员列表
			IFormView parentView = this.getView().getParentView();
			if (parentView != null) {
				BillList billList = (BillList) parentView.getControl("billlistap");
				if (billList != null) {
					billList.refresh();
				}
			}

		}

	}
	
	/**
	 * Demotes the other admins of the partner once a replacement is confirmed. For example, cache
	 * "1001_true" gives partner 1001 and flag true. Every other record of partner 1001 with
	 * isadmin true, excluding the saved id, is set to false and updated one by one. A blank cache
	 * value or a false flag does nothing.
	 */
	private void setNotAdmin(Object bizPartnerUserId) {
		String cachedValue = this.getPageCache().get(PGCACHE_BIZ_PARTNER_ISADMIN);
        if(StringUtils.isBlank(cachedValue)) {
        	return;
        }
        String[] parts = cachedValue.split("_");
        Long bizPartnerId = Long.parseLong(parts[0]);
		boolean isAdmin = Boolean.parseBoolean(parts[1]);
		if(!isAdmin) {
			return ;
		}
		
		QFilter filter = new QFilter(PROP_BIZPARTNER, "=", bizPartnerId);
		filter.and(PROP_ID, "<>", Long.parseLong(bizPartnerUserId.toString()));
		filter.and(PROP_ISADMIN, "=", true);
		ORM orm = ORM.create();
		DynamicObjectCollection adminUsers = orm.query(ENTITY_BIZPARTNERUSER,filter.toArray());
		if(CollectionUtils.isEmpty(adminUsers)) {
			return ;
		}
		for(DynamicObject dynamicObject:adminUsers) {
			dynamicObject.set(PROP_ISADMIN, false);
			SaveServiceHelper.update(dynamicObject);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs beforeArgs) {
		super.beforeDoOperation(beforeArgs);

		// This check runs for every operation, not only save. A "false" left by verifyUserInfo
		// cancels the operation, and the flag is cleared so the next attempt proceeds.
		String userTypeValidatePass = getView().getPageCache().get(USER_TYPE_VALIDATE_PASS);
		if (!StringUtils.isEmpty(userTypeValidatePass) && !Boolean.parseBoolean(userTypeValidatePass)) {
			getView().getPageCache().put(USER_TYPE_VALIDATE_PASS, "");
			beforeArgs.setCancel(true);
			
			return;
		}
		FormOperate operate = (FormOperate) beforeArgs.getSource();
		String source = beforeArgs.getSource().getClass().getName();
		// Save is recognised by the class name of the operation source, not by the operation key.
		if (OPERATE_SAVE.equals(source)) {
			Boolean isAdmin = (Boolean) this.getModel().getValue(PROP_ISADMIN);
			DynamicObject bizPartner = (DynamicObject) this.getModel().getValue(PROP_BIZPARTNER);
			// Without a partner, the save continues, and this method sets no isAdmin option
			// variable.
			if (bizPartner == null) {
				return;
			}
			Long bizPartnerId = (Long) bizPartner.get(PROP_ID);
			if (isAdmin) {
				Object pkValue = getModel().getDataEntity().getPkValue();
				boolean setOtherNotAdmin=false;
				// A primary key of 0 means an unsaved record, so any admin of the partner counts.
				// A saved record excludes its own id.
				if(Long.parseLong(pkValue.toString())==0) {
					setOtherNotAdmin = QueryServiceHelper.exists(ENTITY_BIZPARTNERUSER,
							new QFilter[] { new QFilter(PROP_BIZPARTNER, "=", bizPartnerId),
									new QFilter(PROP_ISADMIN, "=", true), });
				}else {
					setOtherNotAdmin = QueryServiceHelper.exists(ENTITY_BIZPARTNERUSER,
							new QFilter[] { new QFilter(PROP_BIZPARTNER, "=", bizPartnerId),
									new QFilter(PROP_ID, "<>", Long.parseLong(pkValue.toString())),
									new QFilter(PROP_ISADMIN, "=", true), });
				}
				

				if (setOtherNotAdmin) {
					// Stores the partner id and admin flag for setNotAdmin, shows the
					// confirmation, and cancels this save. The save is redone in confirmCallBack
					// if the user agrees.
					this.getPageCache().put(PGCACHE_BIZ_PARTNER_ISADMIN, bizPartnerId + "_" + isAdmin);
					this.getView().showConfirm(
							ResManager.loadKDString("此商务伙伴已存在管理员，是否要替换。",
									"BizPartnerUserEditPagePlugin_2", SYSTEM_TYPE),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("setNotAdminConfirm", this));
					beforeArgs.setCancel(true);
					return;
				}
			}
			// Passes "1" to the save when afterBindData saw an admin record, and "0" otherwise.
			String isAdminCache = getPageCache().get(KEY_OPERATE_OPTION_OR_CACHE);
			if(StringUtils.isNotEmpty(isAdminCache)) {
				operate.getOption().setVariableValue(KEY_OPERATE_OPTION_OR_CACHE, "1");
			}else {
				operate.getOption().setVariableValue(KEY_OPERATE_OPTION_OR_CACHE, "0");
			}
			
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
		String callBackId = closedEvent.getCallBackId();
		if (callBackId.equals("setNotAdminConfirm")) {
			if (closedEvent.getResult() == MessageBoxResult.Yes) {

				DynamicObject dataEntity = getModel().getDataEntity();
				// Saves through the operation service instead of the form operation, with isAdmin
				// "1", so this save does not pass through beforeDoOperation.
				OperateOption option = OperateOption.create();
				option.setVariableValue(KEY_OPERATE_OPTION_OR_CACHE, "1");
				OperationResult executeOperate = OperationServiceHelper.executeOperate(OP_SAVE, ENTITY_BIZPARTNERUSER,
						new DynamicObject[] { dataEntity }, option);

				List<Object> successPkIds = executeOperate.getSuccessPkIds();
				if (successPkIds == null || successPkIds.isEmpty()) {
					String errorMessage = null;
					try {
						// Takes the first message of the first validation error. Any exception on
						// this chain, such as an empty error list, falls back to the result's
						// general message.
						errorMessage = executeOperate.getValidateResult().getValidateErrors().get(0).getAllErrorInfo()
								.get(0).getMessage();
					} catch (Exception e) {
						logger.error("获取校验结果异常", e);
						errorMessage = executeOperate.getMessage();
					}

					// Falls back in turn to the first entry of all error info, and then to the
					// fixed save-failed text, so an error is always shown.
					if (StringUtils.isBlank(errorMessage)) {
						List<OperateErrorInfo> allErrorInfo = executeOperate.getAllErrorInfo();
						if (!CollectionUtils.isEmpty(allErrorInfo)) {
							errorMessage = allErrorInfo.get(0).getMessage();
						}
						if (StringUtils.isBlank(errorMessage)) {
							errorMessage = ResManager.loadKDString("保存失败。",
									"BizPartnerUserEditPagePlugin_3", SYSTEM_TYPE);
						}

					}
					this.getView().showErrorNotification(errorMessage);

				} else {
					// The first successful primary key becomes the record excluded from demotion.
					// Clearing the dirty flag lets the page close without a prompt.
					setNotAdmin(successPkIds.get(0));
					getModel().setDataChanged(false);

					// 刷新商务伙伴人员列表
					BillList billList = (BillList) getView().getParentView().getControl("billlistap");
					if (billList != null) {
						billList.refresh();
					}

					this.getView().sendFormAction(getView().getParentView());
					this.getView().close();

				}
			}

		}

		// Removed whatever the callback id or answer was, so a cancelled confirmation leaves no
		// pending demotion behind.
		this.getPageCache().remove(PGCACHE_BIZ_PARTNER_ISADMIN);
	}
}
