/*
 * Edits which user holds one of three virtual admin roles, chosen by the form's "number" value
 * ("administrator", "auditor" or "security"), and transfers the role on save. afterBindData loads
 * the current holder from perm_useradmintags, fills user, phone and email, and caches those values
 * for later comparison. The save button runs saveUserAdminTagValidate; if admins may not do
 * business work, it asks for confirmation first and confirmCallBack triggers the save.
 * saveUserAdminTag then rewrites the tag row, perm_admin and admin-group membership in one
 * transaction, disables or logs out the previous holder, and closes the form. beforeF7Select
 * limits the user picker to non-admin users.
 */
package kd.bos.permission.formplugin;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.SessionComService;
import kd.bos.login.service.impl.SessionComServiceImpl;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

public class UserAdminTagEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, preOpenPermFormCheck {

    private static Log logger;

    /**
     * Resource project key passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /**
     * Maps the form's "number" value to the code stored in perm_useradmintags.admintag and, parsed
     * as a long, to the admintype filter on perm_admin and perm_admingroup.
     */
    private static Map<String, String> adminTags;

    /**
     * cosmic虚拟账号
     */
    private static Set<Long> virtualAdminIDs;

    static {
        logger = LogFactory.getLog(UserAdminTagEditPlugin.class);
        adminTags = new HashMap<>(3);
        adminTags.put("administrator", "1");
        adminTags.put("auditor", "2");
        adminTags.put("security", "3");
        // The IDs in this set change behaviour in three places: phone and email edits are pushed
        // to the user record, a replaced holder is disabled, and its group membership is kept.
        virtualAdminIDs = new HashSet<>(4);
        virtualAdminIDs.add(1L);
        virtualAdminIDs.add(2L);
        virtualAdminIDs.add(3L);
        virtualAdminIDs.add(10L);
    }

    /**
     * 保存操作
     */
    private static final String OPERATE_SAVE = "save";


    /**
     * 关联管理员实体
     */
    private static final String ENTITY_USERADMINTAGS = "perm_useradmintags";
    /**
     * 虚拟管理员
     */
    private static final String PROP_ADMINTAG = "admintag";
    /**
     * 用户
     */
    private static final String PROP_USER = "user";
    /**
     * 手机
     */
    private static final String PROP_PHONE = "phone";
    /**
     * 邮箱
     */
    private static final String PROP_EMAIL = "email";
    /**
     * 转让人
     */
    private static final String PROP_TRANSFEROR = "transferor";
    /**
     * 转让时间
     */
    private static final String PROP_TRANSFERTIME = "transfertime";

    private static final String ENTITY_ADMIN = "perm_admin";

    private static final String CONFIRMCALLBACK_ISCONTINUE = "confirmCallBack_isContinue";

    private static final String ENTITY_ADMINSCHEME = "perm_adminscheme";
    private static final String PROP_ISALLOWBIZOPERATE = "isallowbizoperate";

    private static final String PERM_USERADMINGROUP = "perm_useradmingroup";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The user field gets the F7 filter from beforeF7Select; the null check lets the plugin
        // run on a form without that field.
        BasedataEdit userField = this.getControl(PROP_USER);
        if (userField != null) {
            userField.addBeforeF7SelectListener(this);
        }
        // Save runs through click so that validation and the optional confirmation come before
        // saveUserAdminTag.
        this.addClickListeners(new String[]{BTN_SAVE});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reads only the first change in the change set.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        String propName = e.getProperty().getName();
        IDataModel dataModel = getModel();
        IFormView view = getView();
        if (PROP_USER.equals(propName) && newValue != oldValue) {
            DynamicObject user = (DynamicObject) dataModel.getValue(PROP_USER);
            if (user == null) {
                return;
            }
            // Pre-fills the contact fields from the chosen user so that checkPhoneEmail validates
            // the values that will be saved.
            dataModel.setValue(PROP_PHONE, user.getString(PROP_PHONE));
            dataModel.setValue(PROP_EMAIL, user.getString(PROP_EMAIL));
            // 如果选择的用户不是当前管理员类型的管理员或者虚拟管理员那么不允许修改邮箱和手机号
            String number = (String) dataModel.getValue("number");
            String userNumber = user.getString("number");
            // Example: on the "auditor" form, picking the user numbered "auditor" enables both
            // fields; picking any other user disables them.
            if (adminTags.containsKey(userNumber) && userNumber.equals(number)){
                view.setEnable(true, PROP_PHONE, PROP_EMAIL);
            }else{
                view.setEnable(false, PROP_PHONE, PROP_EMAIL);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String number = (String) getModel().getValue("number");
        List<Object> adminTagList = new ArrayList<>(6);
        // Example: number "auditor" gives tag "2", so the filter matches rows whose admintag is
        // "2" or "2 ".
        String adminTag = adminTags.get(number);
        // admintag同时匹配带尾部空格的值
        adminTagList.add(adminTag);
        adminTagList.add(adminTag + ' ');
        QFilter filter = new QFilter(PROP_ADMINTAG, "in", adminTagList);
        // Only one holder is read here; when several rows match, saveUserAdminTag later keeps the
        // one with the lowest id.
        DynamicObject adminUser = BusinessDataServiceHelper.loadSingle(ENTITY_USERADMINTAGS, PROP_USER, new QFilter[]{filter});
        if (adminUser == null) {
            return;
        }
        DynamicObject user = adminUser.getDynamicObject(PROP_USER);
        if (user == null) {
            return;
        }
        Object pkValue = user.getPkValue();
        // Phone and email are reloaded from bos_user by primary key, so the values shown are
        // current user data and not those carried on the referenced object.
        DynamicObject userNoCache = BusinessDataServiceHelper.loadSingle(pkValue, "bos_user", "phone,email");
        String phone = userNoCache.getString(PROP_PHONE);
        String email = userNoCache.getString(PROP_EMAIL);

        // Saving and restoring the dirty flag keeps these programmatic fills from marking the form
        // as modified.
        boolean dataChanged = getModel().getDataChanged();
        getModel().setValue(PROP_USER, pkValue);
        getModel().setValue(PROP_PHONE, phone);
        getModel().setValue(PROP_EMAIL, email);
        getModel().setDataChanged(dataChanged);

        // 保存原先用户的email和phone，用于与用户界面对比，如果有变化同步修改用户界面中的电子邮箱和手机号
        getPageCache().put("oriphone", phone);
        getPageCache().put("oriemail", email);
        // 保存原来的userId，用以判断管理员是否变化
        getPageCache().put("oriuserid", String.valueOf(pkValue));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (!(source instanceof Button)) {
            return;
        }
        Button btn = (Button) source;
        String key = btn.getKey();
        // A true result saves at once; false means either a shown error or a pending confirmation
        // whose Yes answer saves through confirmCallBack.
        if (key.equals(BTN_SAVE)) {
            if (saveUserAdminTagValidate()) {
                saveUserAdminTag();
            }
        }
    }

    /**
     * Returns true only when the save may go ahead without asking. All failures are shown as
     * notifications rather than thrown; the confirmation path also returns false.
     */
    private boolean saveUserAdminTagValidate() {
        IDataModel dataModel = getModel();
        IFormView view = getView();
        try {
            DynamicObject user = (DynamicObject) dataModel.getValue(PROP_USER);
            if (user == null) {
                view.showTipNotification(ResManager.loadKDString("请选择用户", "UserAdminTagEditPlugin_0",
                        SYSTEM_TYPE));
                return false;
            }
            String propPhone = (String) dataModel.getValue(PROP_PHONE);
            String propEmail = (String) dataModel.getValue(PROP_EMAIL);
            Object pkValue = user.getPkValue();
            // 校验手机号邮箱不能同时为空
            checkPhoneEmail(pkValue, propPhone, propEmail);

            String number = (String) dataModel.getValue("number");
            List<Object> adminTagList = new ArrayList<>(6);
            String adminTag = adminTags.get(number);
            // admintag同时匹配带尾部空格的值
            adminTagList.add(adminTag);
            adminTagList.add(adminTag + ' ');

            // Rows carrying the form's own tag are excluded, so re-saving the current holder
            // passes; a user holding any other tag is rejected.
            boolean exists = QueryServiceHelper.exists(ENTITY_USERADMINTAGS, new QFilter[]{new QFilter(PROP_USER, "=", pkValue).and(PROP_ADMINTAG, "not in", adminTagList)});

            if (exists) {
                view.showErrorNotification(ResManager.loadKDString("该用户已经是虚拟管理员，保存失败", "UserAdminTagEditPlugin_1", SYSTEM_TYPE));
                return false;
            }
            DynamicObject curEnableScheme = null;
            try {
                // 与原先的账号比较，判断管理员是否变化
                String oriuserid = this.getPageCache().get("oriuserid");
                // Throws when no scheme is enabled, or, outside old-admin mode, when the holder
                // changes and the scheme has no level-1 group for this admin type; otherwise
                // returns the enabled scheme used below.
                curEnableScheme = checkAdminSchemeAndType(oriuserid, String.valueOf(pkValue));
            } catch (Exception e) {
                view.showErrorNotification(e.getMessage());
                return false;
            }

            // Outside old-admin mode a user in any non-level-1 group of the enabled scheme is
            // rejected; in old mode a perm_admin row with type "20" rejects the user.
            if (!PermCommonUtil.hasEnableOldAdmin()) {
                Long schemeId = curEnableScheme.getLong("id");
                exists = QueryServiceHelper.exists("perm_useradmingroup", new QFilter[]{new QFilter(PROP_USER, "=", pkValue), new QFilter("usergroup.adminscheme", "=", schemeId), new QFilter("usergroup.level", "!=", 1L)});
            } else {
                exists = QueryServiceHelper.exists(ENTITY_ADMIN, new QFilter[]{new QFilter(PROP_USER, "=", pkValue).and("type", "=", "20")});
            }
            if (exists) {
                view.showErrorNotification(ResManager.loadKDString("该用户已经是子系统管理员，保存失败", "UserAdminTagEditPlugin_2", SYSTEM_TYPE));
                return false;
            }

            // When the enabled scheme allows business work the save proceeds without a prompt;
            // otherwise the prompt warns that the user's business permissions will be cleared.
            if (this.isAllowAdminBizOperate()) {
                return true;
            }
            view.showConfirm(ResManager.loadKDString("虚拟管理员不允许做业务，该用户会清空所有业务权限，是否继续？", "UserAdminTagEditPlugin_3",
                    SYSTEM_TYPE), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACK_ISCONTINUE,
                    this));
            return false;
        } catch (Exception exc) {
            logger.error("保存用户管理员映射关系, 校验失败", exc);
            String message = exc.getMessage();
            // checkPhoneEmail wraps its failures, so a message such as "java.lang.Exception: text"
            // is split on "Exception:" and " text" (index 1) is shown.
            if (StringUtils.isNotEmpty(message) && message.contains("Exception:")) {
                String[] split = message.split("Exception:");
                if (split.length > 1) {
                    view.showErrorNotification(split[1]);
                    return false;
                }
            }
            view.showErrorNotification(message);
            return false;
        }
    }

    /**
     * Shared by validation and by saveUserAdminTag, which passes the previous holder's ID as
     * oriUserId. Equal IDs skip the group lookup, so re-saving the same holder only needs an
     * enabled scheme.
     */
    private DynamicObject checkAdminSchemeAndType(String oriUserId, String curUserId) throws Exception {
        DynamicObject curEnableScheme = AdminSchemeHelper.getCurEnableScheme();
        if (null == curEnableScheme) {
            throw new Exception(ResManager.loadKDString("当前没有启用的“权限控制策略”。", "UserAdminTagEditPlugin_4", SYSTEM_TYPE));
        }
        if (!PermissionServiceHelper.hasEnableOldAdmin() && !Objects.equals(oriUserId, curUserId)) {
            Long schemeId = curEnableScheme.getLong("id");
            String number = (String) getModel().getValue("number");
            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup", "id",
                    new QFilter[]{new QFilter("adminscheme", "=", schemeId), new QFilter("admintype",
                            "=", Long.parseLong(adminTags.get(number))), new QFilter("level",
                            "=", 1)});
            if (null == adminGroup) {
                throw new Exception(String.format(ResManager.loadKDString("无权转让。权限控制策略：%s，没有包含所选虚拟管理员类型。", "UserAdminTagEditPlugin_5", SYSTEM_TYPE),
                        curEnableScheme.getString("name")));
            }
        }
        return curEnableScheme;
    }

    /**
     * Runs after validation or confirmation. Every write happens in one transaction: any exception
     * marks it for rollback, shows the message and returns before caches are cleared or the form
     * is closed.
     */
    private void saveUserAdminTag() {
        IDataModel dataModel = getModel();
        IFormView view = getView();
        String number = (String) dataModel.getValue("number");
        DynamicObject user = (DynamicObject) dataModel.getValue(PROP_USER);
        Object pkValue = user.getPkValue();

        // The loaded rows also carry their id (the sort key used below) because the duplicate
        // branch reads it.
        String selectedField = "admintag, user, transferor, transfertime";

        List<Object> adminTagList = new ArrayList<>(6);
        String adminTag = adminTags.get(number);
        // admintag同时匹配带尾部空格的值
        adminTagList.add(adminTag);
        adminTagList.add(adminTag + ' ');
        QFilter filter = new QFilter(PROP_ADMINTAG, "in", adminTagList);

        // TX.required joins an existing transaction or starts one; try-with-resources ends it when
        // the block exits.
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_USERADMINTAGS,
                        selectedField, new QFilter[]{filter}, "id");
                DynamicObject userAdminTag;
                // Normally one row matches. With no row a new one is created holding the tag code
                // without the trailing space. With several rows the first by id is kept and the
                // rest are deleted.
                if (dynamicObjects.length == 1) {
                    userAdminTag = dynamicObjects[0];
                } else if (dynamicObjects.length == 0) {
                    userAdminTag = BusinessDataServiceHelper.newDynamicObject(ENTITY_USERADMINTAGS);
                    userAdminTag.set(PROP_ADMINTAG, adminTags.get(number));
                } else {
                    // 关联了两个以上管理员时，保留第1个，从第2个起全删除
                    userAdminTag = dynamicObjects[0];
                    // Example: three matching rows give a delete list of the second and third ids.
                    List<Long> delIds = new ArrayList<>(dynamicObjects.length - 1);
                    for (int i = 1; i < dynamicObjects.length; i++) {
                        delIds.add(dynamicObjects[i].getLong("id"));
                    }
                    DeleteServiceHelper.delete(ENTITY_USERADMINTAGS, new QFilter[]{new QFilter("id", "in", delIds)});
                }

                // Read before the user field is overwritten, since this is the previous holder
                // used for disabling, group moves and the forced logout below. For a newly created
                // row it holds no user: the disabling step and the forced logout are then skipped.
                String sourceUserID = userAdminTag.getString("user_id");
                userAdminTag.set(PROP_USER, pkValue);
                // Records who made the transfer (the logged-in user) and when.
                userAdminTag.set(PROP_TRANSFEROR, RequestContext.get().getCurrUserId());
                userAdminTag.set(PROP_TRANSFERTIME, TimeServiceHelper.now());

                SaveServiceHelper.save(new DynamicObject[]{userAdminTag});
                // Disabling happens only when the previous holder is one of virtualAdminIDs and is
                // not the new holder; a real user who is replaced stays enabled.
                if (StringUtils.isNotEmpty(sourceUserID) && virtualAdminIDs.contains(Long.valueOf(sourceUserID))
                        && !sourceUserID.equals(user.getString("id"))) {
                    String sql = "UPDATE T_SEC_USER SET FENABLE = '0' WHERE FID = " + sourceUserID;
                    DB.execute(DBRoute.base, sql);
                }

                // 更新 perm_admin
                DynamicObject adminObj = BusinessDataServiceHelper.loadSingle(ENTITY_ADMIN, PROP_USER,
                        new QFilter[]{new QFilter("admintype", "=", Long.valueOf(adminTags.get(number))),
                                new QFilter("type", "=", "10")});
                adminObj.set(PROP_USER, pkValue);
                SaveServiceHelper.save(new DynamicObject[]{adminObj});
                // Group membership moves only outside old-admin mode and only when the holder
                // changes. The scheme is checked again inside the transaction.
                if (!PermissionServiceHelper.hasEnableOldAdmin() && !user.getString("id").equals(sourceUserID)) {
                    // Stays -1 for a newly created tag row, which has no previous holder.
                    long userId = -1;
                    DynamicObject curEnableScheme = checkAdminSchemeAndType(sourceUserID, user.getString("id"));
                    Long schemeId = curEnableScheme.getLong("id");

                    DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup", "id",
                            new QFilter[]{new QFilter("adminscheme", "=", schemeId),
                                    new QFilter("admintype", "=", Long.parseLong(adminTags.get(number))),
                                    new QFilter("level", "=", 1)});
                    Long adminGroupId = adminGroup.getLong("id");
                    if (StringUtils.isNotEmpty(sourceUserID)) {
                        userId = Long.parseLong(sourceUserID);
                    }
                    // The previous holder's level-1 membership is deleted unless it is one of
                    // virtualAdminIDs, whose membership is kept. A new membership row is then
                    // always added for the new holder.
                    if (!virtualAdminIDs.contains(userId)) {
                        DeleteServiceHelper.delete(PERM_USERADMINGROUP,
                                new QFilter[]{new QFilter(PROP_USER, "=", userId), new QFilter("usergroup", "=", adminGroupId)});
                    }
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(PERM_USERADMINGROUP);
                    // 创建新对象
                    DynamicObject userAdminGroup = new DynamicObject(dataEntityType);
                    userAdminGroup.set(PROP_USER, pkValue);
                    userAdminGroup.set("usergroup", adminGroupId);
                    SaveServiceHelper.save(new DynamicObject[]{userAdminGroup});
                }

                // A replaced holder is logged out with a message naming the time and the operator.
                // Re-saving the same holder logs nobody out.
                if (StringUtils.isNotEmpty(sourceUserID) && !sourceUserID.equals(user.getString("id"))) {
                    String date = DateUtils.getDate();
                    String userName = RequestContext.get().getUserName();
                    String logOutDesc = String.format(ResManager.loadKDString(
                            "您的账号已于%1$s被管理员%2$s操作管理员转让，被迫下线。如需帮助，请联系更高级别的系统管理员。", "UserAdminTagEditPlugin_6",
                            SYSTEM_TYPE), date, userName);
                    SessionComService service = new SessionComServiceImpl();
                    service.removeSessionByUserId(Lists.newArrayList(sourceUserID), logOutDesc, false);
                }
                // Runs the platform save operation on the form's perm_admintype entity inside the
                // same transaction.
                OperationServiceHelper.executeOperate(OPERATE_SAVE, "perm_admintype", new DynamicObject[]
                        {this.getModel().getDataEntity()}, null);
            } catch (Exception exc) {
                tx.markRollback();
                logger.error("保存用户管理员映射关系失败", exc);
                view.showErrorNotification(exc.getMessage());
                return;
            }
        }

        // 清空缓存
        PermissionServiceHelper.clearAllCache();

        dataModel.setDataChanged(false);
        // 关闭当前窗口
        view.getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "UserAdminTagEditPlugin_7",
                SYSTEM_TYPE), 3000);
        // Assumes the parent view is a list holding a "billlistap" control. The parent is
        // refreshed and the form action sent to it before this form closes.
        BillList billList = (BillList) view.getParentView().getControl("billlistap");
        billList.refresh();
        view.sendFormAction(view.getParentView());
        view.close();
    }

    /**
     * Throws for empty contacts or contacts used by another user. For users in virtualAdminIDs, it
     * also writes changed phone and email to the user record straight away, outside
     * saveUserAdminTag's transaction.
     */
    private void checkPhoneEmail(Object pkValue, String propPhone, String propEmail) throws Exception {
        // 虚拟管理员的邮箱和手机不能都为空
        if (StringUtils.isEmpty(propPhone) && StringUtils.isEmpty(propEmail)) {
            throw new Exception(ResManager.loadKDString("“手机”和“邮箱”不能同时为空，请至少输入一项。", "UserAdminTagEditPlugin_8", SYSTEM_TYPE));
        }
        // 校验手机和邮箱是否已被其他用户使用
        QFilter userNotEqualsFilter = new QFilter("id", "!=", pkValue);

        if (StringUtils.isNotEmpty(propPhone)) {
            QFilter phoneFilter = new QFilter("phone", "=", propPhone);
            QFilter[] filters = {userNotEqualsFilter, phoneFilter};
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
                    "id", filters);
            if (null != dyn) {
                throw new Exception(ResManager.loadKDString("“手机”已存在，请修改。", "UserAdminTagEditPlugin_9", SYSTEM_TYPE));
            }
        }
        if (StringUtils.isNotEmpty(propEmail)) {
            QFilter emailFilter = new QFilter("email", "=", propEmail);
            QFilter[] filters = {userNotEqualsFilter, emailFilter};
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
                    "id", filters);
            if (null != dyn) {
                throw new Exception(ResManager.loadKDString("“邮箱”已存在，请修改。", "UserAdminTagEditPlugin_10", SYSTEM_TYPE));
            }
        }

        if (!virtualAdminIDs.contains(pkValue)) {
            return;
        }
        String oriphone = (String) this.getPageCache().get("oriphone");
        String oriemail = (String) this.getPageCache().get("oriemail");
        Map<String, Object> dataMap = new HashMap<>(2);
        // Compares against the values cached in afterBindData; when that cache is null, any
        // non-null entry counts as a change.
        if (!Objects.equals(propPhone, oriphone)) {
            dataMap.put(PROP_PHONE, propPhone);
        }
        if (!Objects.equals(propEmail, oriemail)) {
            dataMap.put(PROP_EMAIL, propEmail);
        }
        if (CollectionUtils.isEmpty(dataMap)) {
            return;
        }

        // 禁用的用户先临时启用，修改后再置回禁用
        Boolean isEnable = DB.query(DBRoute.basedata, "select fenable from t_sec_user where fid = ?", new Object[]{pkValue}, resultSet -> {
            if (resultSet.next()) {
                String enable = resultSet.getString("fenable");
                if ("1".equals(enable)) {
                    return true;
                }
            }
            return false;
        });
        try {
            // Updating a disabled user needs it enabled. The finally block disables it again
            // whether the update succeeds or throws.
            if (!isEnable) {
                DB.execute(DBRoute.basedata, "update t_sec_user set fenable='1' where fid = ?", new Object[]{pkValue});
            }
            UserParam user = new UserParam();
            List<UserParam> paramList = new ArrayList<>();
            user.setId((Long) pkValue);
            user.setDataMap(dataMap);
            paramList.add(user);
            // The outcome is read back from the same UserParam object passed in the list.
            UserServiceHelper.update(paramList);

            if (!user.isSuccess()) {
                throw new Exception(user.getMsg());
            }
        } catch (Exception e) {
            // Wrapping turns the message into the cause's toString, which the validation catch
            // splits on "Exception:".
            throw new Exception(e);
        } finally {
            if (!isEnable) {
                DB.execute(DBRoute.basedata, "update t_sec_user set fenable='0' where fid = ?", new Object[]{pkValue});
            }
        }
    }


    /**
     * f7过滤掉已是管理员的用户，并且用户类型为全员用户（表t_sec_user的字段fusertype为1）。
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        // The filter is added only for the user field. Other F7 fields open unfiltered.
        if (PROP_USER.equals(propName)) {
            String sql = "";
            // Outside old-admin mode, members of any admin group in an enabled scheme are
            // excluded; in old mode all perm_admin users are. Users holding any virtual admin tag,
            // including this form's current holder, are excluded in both modes.
            if (!PermissionServiceHelper.hasEnableOldAdmin()) {
                sql = "SELECT DISTINCT a.fuserid FROM t_perm_useradmingroup a INNER JOIN t_perm_admingroup p ON a.fadmingroupid  = p.fid INNER JOIN t_perm_adminscheme pa ON pa.fid = p.fadminscheme WHERE pa.fenable = '1' " +
                        "UNION SELECT FUSERID FROM T_PERM_USERADMINTAG";
            } else {
                sql = "SELECT FUSERID FROM T_PERM_ADMIN UNION SELECT FUSERID FROM T_PERM_USERADMINTAG ";
            }
            List<Long> adminUserIDs = DB.query(DBRoute.permission, sql, new ResultSetHandler<List<Long>>() {

                @Override
                public List<Long> handle(ResultSet rs) throws SQLException {
                    // getRow is read before the first next(), so it only sizes the list and does
                    // not limit it.
                    List<Long> users = new ArrayList<>(rs.getRow());
                    try {
                        while (rs.next()) {
                            Long userID = rs.getLong("FUSERID");
                            users.add(userID);
                        }
                        return users;
                    } catch (SQLException e) {
                        // SQL errors are rethrown as a platform exception with the SQL error code.
                        throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
                    }
                }
            });
            // Both conditions are added to the picker's own filters: the user must be outside the
            // admin list and have usertype "1".
            QFilter userFilter = new QFilter("id", "not in", adminUserIDs).and("usertype", "=", "1");
            evt.getCustomQFilters().add(userFilter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        // Saves only for the prompt raised in saveUserAdminTagValidate and only on a Yes result;
        // any other answer leaves the form open and unsaved.
        if (CONFIRMCALLBACK_ISCONTINUE.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxResult)) {
            this.saveUserAdminTag();
        }
    }

    /**
     * 判断虚拟管理员是否允许做业务
     */
    public boolean isAllowAdminBizOperate() {
        boolean result = false;

        // Reads the flag from the first enabled scheme; with no enabled scheme the result stays
        // false, which forces the confirmation prompt.
        DynamicObject enableScheme = BusinessDataServiceHelper.loadSingle(ENTITY_ADMINSCHEME, PROP_ISALLOWBIZOPERATE,
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});

        if (enableScheme != null) {
            result = enableScheme.getBoolean(PROP_ISALLOWBIZOPERATE);
        }

        return result;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The shared permission-form check from the interface runs first; the form is then
        // cancelled unless the logged-in user is a cosmic user.
        preOpenPermForm(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (!PermCommonUtil.isCosmicUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是cosmic，不能使用此功能", "UserAdminTagEditPlugin_11", SYSTEM_TYPE));
            return;
        }
    }

    /**
     * Key of the save button, registered in registerListener and matched in click.
     */
    private static final String BTN_SAVE = "btnsave";
}
