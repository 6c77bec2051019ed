/*
 * Lets a user copy one user's permissions to one or more other users by handing the work to a
 * background job. When the form opens, the plugin reads the source user id from the show
 * parameters, puts it in "originuser", and filters the "targetuser" picker. Clicking btnsave
 * checks the form and builds a confirmation message. On Yes, copyPerm packs the copy flags and
 * user ids into a realtime job and opens its progress form. When that form closes, taskCallBack
 * reads the task result and shows an error, or shows success on the parent and closes this form.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class UserCopyPermPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(UserCopyPermPlugin.class);
    /**
     * Keys of the model fields read on save; the direct-grant flag "copyuserperm" is read by its
     * literal key instead of a constant.
     */
    private static final String PROP_TARGETUSER = "targetuser";// 目标用户
    private static final String PROP_COPYROLE = "copyrole";//复制通用角色
    private static final String PROP_COPYBIZROLE = "copybizrole";//复制业务角色
    private static final String PROP_COPYDISFUNPERM = "copydisfunperm";//复制直接禁用权限
    private static final String SYSTEM_TYPE = "bos-permission-formplugin"; // 权限模块资源解析KEY
    /**
     * Must equal the literal id passed to ConfirmCallBackListener in click, or confirmCallBack
     * will never start the copy.
     */
    private static final String CONFIRMCALLBACK_SAVE = "confirmcallback_save";

    /**
     * Registers btnsave so click() receives its events, then installs the target-user filter
     * before the picker is used.
     */
    @Override
    public void initialize() {

        // 增加控件点击事件
        this.addClickListeners(new String[]{"btnsave"});
        // 增加特殊过滤
        addListener();
    }

    /**
     * The "paramUserId" custom param must be a numeric string; Long.valueOf throws on null or
     * non-digits, so the form cannot open without it.
     */
    private void addListener() {

        BasedataEdit bde = (BasedataEdit) getControl(PROP_TARGETUSER);
        String strUserId = (String) this.getView().getFormShowParameter().getCustomParam("paramUserId");
        // 去除当前用户和授权用户
        List<Long> userList = new ArrayList<>(2);
        userList.add(Long.valueOf(strUserId));
        userList.add(RequestContext.get().getCurrUserId());
        // The source user and the logged-in user can never be chosen as targets, and users whose
        // usertype is "6" are hidden from the picker too.
        QFilter qFilter = new QFilter("id", "not in", userList);
        qFilter.and(new QFilter("usertype", "!=", "6"));
        bde.setQFilter(qFilter);
        String showForSpecial = (String) this.getView().getFormShowParameter()
            .getCustomParam("FormShowParam_ShowForSpecialUser");
        // Unless the show parameter is exactly the string "true", every opening of the target
        // picker carries isOrgBaseAdmin=TRUE to the picker form.
        if (!"true".equals(showForSpecial)) {
            bde.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                public void beforeF7Select(BeforeF7SelectEvent e) {
                    e.getFormShowParameter().setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
                }
            });
        }
    }

    /**
     * Fills "originuser" from the same "paramUserId" that the picker filter excludes, so source
     * and target can never coincide.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String strUserId = (String) this.getView().getFormShowParameter().getCustomParam("paramUserId");
        this.getModel().setValue("originuser", Long.parseLong(strUserId));
    }

    /**
     * Field edits trigger nothing; all checks happen on the save click.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }

    /**
     * Keys are lowercased before matching, so only "btnsave" in any case starts the save flow;
     * other controls fall through.
     */
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        switch (c.getKey().toLowerCase()) {
            case "btnsave":
                IDataModel model = this.getModel();
                Object targetUserObjs = model.getValue(PROP_TARGETUSER);
                // Both a null value and an empty multi-select collection count as "no target
                // selected".
                if (null == targetUserObjs || (targetUserObjs instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection)targetUserObjs).size() == 0 )) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请选择“目标用户”。", "UserCopyPermPlugin_0", SYSTEM_TYPE));
                    return;
                }
                // Unboxing these values throws if a checkbox field returns null, so all four
                // fields must always hold a Boolean.
                boolean isCopyRole = (boolean)model.getValue(PROP_COPYROLE);
                boolean isCopyBizRole = (boolean)model.getValue(PROP_COPYBIZROLE);
                boolean isCopyDisfunperm = (boolean)model.getValue(PROP_COPYDISFUNPERM);
                // 直接授权权限
                boolean isCopyUserperm = (boolean)model.getValue("copyuserperm");
                // At least one of the four kinds of permission must be ticked; this guarantees
                // that the comma removed below exists.
                if (!isCopyRole && !isCopyDisfunperm && !isCopyUserperm && !isCopyBizRole) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择复制的权限。",
                        "UserCopyPermPlugin_1", SYSTEM_TYPE));
                    return;
                }
                DynamicObject sourceUser = (DynamicObject) model.getValue("originuser");
                String sourceUserName = sourceUser.getString("name");
                StringBuilder message = new StringBuilder();
                message.append(ResManager.loadKDString("您确定将用户", "UserCopyPermPlugin_2", SYSTEM_TYPE))
                    .append("“").append(sourceUserName).append("”")
                    .append(ResManager.loadKDString("的", "UserCopyPermPlugin_3", SYSTEM_TYPE));
                if (isCopyRole) {
                    message.append(ResManager.loadKDString("“已分配通用角色”", "UserCopyPermPlugin_4", SYSTEM_TYPE))
                        .append("，");
                }
                if(isCopyBizRole){
                    message.append(ResManager.loadKDString("“已分配业务角色”", "UserCopyPermPlugin_5", SYSTEM_TYPE))
                        .append("，");
                }

                if (isCopyUserperm) {
                    message.append(ResManager.loadKDString("“直接授权权限”", "UserCopyPermPlugin_6", SYSTEM_TYPE))
                        .append("，");
                }
                if (isCopyDisfunperm) {
                    message.append(ResManager.loadKDString("“直接禁用权限”", "UserCopyPermPlugin_7", SYSTEM_TYPE))
                        .append("，");
                }
                // Drops the trailing "，" after the last selected kind, e.g. "…“已分配通用角色”，“直接禁用权限”"
                // followed by "复制给".
                message.deleteCharAt(message.length() - 1)
                    .append(ResManager.loadKDString("复制给", "UserCopyPermPlugin_8", SYSTEM_TYPE));

                DynamicObjectCollection targetUserCollection = (DynamicObjectCollection)model.getValue(PROP_TARGETUSER);
                int count = targetUserCollection.size();
                // 是否多于5个
                boolean isOmit = false;
                // At most five names are listed; with 8 targets the text ends with five names,
                // then "等8个用户吗？", while 3 targets give "用户", three names and "吗？".
                if(count > 5){
                    count = 5;
                    isOmit = true;
                }
                if(!isOmit) {
                    message.append(ResManager.loadKDString("用户", "UserCopyPermPlugin_9", SYSTEM_TYPE));
                }
                // The Java literal here is a backslash-r backslash-n as plain text, not
                // carriage-return and line-feed characters.
                message.append("\\r\\n");
                for (int i = 0; i < count; i++) {
                    DynamicObject userTemp = ((DynamicObject)targetUserCollection.get(i)).getDynamicObject("fbasedataid");
                    String targetUserName = userTemp.getString("name");
                    message.append('“').append(targetUserName).append("”，");
                }
                // Removes the "，" after the last name; the collection is non-empty here, so at
                // least one name was appended.
                message.deleteCharAt(message.length() - 1);
                if(isOmit) {
                    message.append(ResManager.loadKDString("等", "UserCopyPermPlugin_10", SYSTEM_TYPE))
                        .append(targetUserCollection.size()).append(ResManager.loadKDString("个用户吗？", "UserCopyPermPlugin_11", SYSTEM_TYPE));
                }else{
                    message.append(ResManager.loadKDString("吗？", "UserCopyPermPlugin_12", SYSTEM_TYPE));
                }
                // The user's answer comes back through confirmCallBack with the
                // "confirmcallback_save" id.
                this.getView().showConfirm(message.toString(), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("confirmcallback_save", this));
                break;
            default:
                break;
        }
    }

    /**
     * The flags are read again from the model at confirmation time and not carried over from
     * click.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.equals(CONFIRMCALLBACK_SAVE) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            IFormView view = this.getView();
            if (null != view) {
                IDataModel model = view.getModel();
                boolean isCopyRole = (boolean)model.getValue(PROP_COPYROLE);
                boolean isCopyBizRole = (boolean)model.getValue(PROP_COPYBIZROLE);
                boolean isCopyDisfunperm = (boolean)model.getValue(PROP_COPYDISFUNPERM);
                boolean isCopyUserperm = (boolean)model.getValue("copyuserperm");
                copyPerm(isCopyRole, isCopyBizRole, isCopyDisfunperm, isCopyUserperm);
            }
        }
    }

    /**
     * Builds a realtime job that runs UserCopyPermTask under the current user, org and language.
     * Each params key is a name the task reads, so renaming one here breaks the task.
     */
    private void copyPerm(boolean isCopyRole, boolean isCopyBizRole, boolean isCopyDisfunperm, boolean isCopyUserperm)  {
        try{
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("bos");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setName("perm-usercopypermtask job");
            // A random UUID is used as the job id and logged so the log line can be matched to the
            // running job.
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            logger.info("UserCopyPermPlugin.copyPerm JobId:{}", jobId);
            // 云宙斯任务类名称
            jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.UserCopyPermTask");
            Map<String, Object> params = new HashMap<>();
            // 复制通用角色
            params.put("isCopyRole", isCopyRole);
            // 复制业务角色
            params.put("isCopyBizRole", isCopyBizRole);
            // 复制禁用权限
            params.put("isCopyDisfunperm", isCopyDisfunperm);
            // 复制直接权限
            params.put("isCopyUserperm",isCopyUserperm);
            // 用户权限信息获取
            IDataModel dataModel = getModel();
            DynamicObject sourceUser = (DynamicObject)dataModel.getValue("originuser");
            String sourceUserId = sourceUser.getString("id");
            String userName = sourceUser.getString("name");
            String userNumber = sourceUser.getString("number");

            DynamicObjectCollection targetUserCollection = (DynamicObjectCollection)dataModel.getValue(PROP_TARGETUSER);
            // A set, so a user picked twice is copied to only once.
            Set<String> targetUserIdSet = new HashSet<>(8);
            for (DynamicObject targetUser : targetUserCollection) {
                DynamicObject user = targetUser.getDynamicObject("fbasedataid");
                String targetUserId = user.getString("id");
                targetUserIdSet.add(targetUserId);
            }
            params.put("sourceUserId", sourceUserId);
            params.put("userName", userName);
            params.put("userNumber", userNumber);
            params.put("targetUserIdSet", targetUserIdSet);
            String formNum = getModel().getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The app id from the show parameter wins; the lookup by form number is used only when
            // it is empty. The resolved app must exist in AppMetadataCache, because its cloud id
            // is read directly.
            String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum : this.getView().getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            params.put("formNum", formNum);
            params.put("appIdByFormNum", appIdByFormNum);
            params.put("cloudId", cloudId);
            // 传递操作人及客户端上下文参数
            params.put("oper_id", RequestContext.get().getCurrUserId());
            params.put("oper_org_id", RequestContext.get().getOrgId());
            // client_type and client_name both carry RequestContext.getClient().
            params.put("client_type", RequestContext.get().getClient());
            params.put("client_ip", RequestContext.get().getLoginIP());
            params.put("client_name", RequestContext.get().getClient());
            jobInfo.setParams(params);

            // 任务返回
            CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager.loadKDString("用户复制权限异步任务的执行", "UserCopyPermPlugin_13", SYSTEM_TYPE));
            jobFormInfo.setCloseCallBack(closeCallBack);
            jobFormInfo.setCanStop(true);
            jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
            // Opens the job progress form as a child of this view; sendFormAction then pushes the
            // queued client actions.
            JobForm.dispatch(jobFormInfo, getView());
            getView().sendFormAction(getView());
        }catch (Exception e){
            logger.error("UserCopyPermPlugin.copyPerm error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (kd.bos.dataentity.utils.StringUtils.equals(actionId, "taskcloseback")) {
            taskCallBack(e.getReturnData());
        }
    }

    /**
     * The return data is expected to be a Map whose "taskinfo" entry is a TaskInfo JSON string. A
     * non-Map, a missing entry or a blank string ends the method silently, and so does a task that
     * has not ended.
     */
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map) returnData;
            Object taskInfoObj = result.get("taskinfo");
            if (null == taskInfoObj) {
                return;
            }
            String taskInfoStr = (String)taskInfoObj;
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if (taskInfo.isTaskEnd()) {
                    String data = taskInfo.getData();
                    Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                    IFormView view = getView();
                    // String.valueOf turns a missing key into "null", so a result without a known
                    // msgType falls to default and nothing is shown.
                    String msg = String.valueOf(dataMap.get("msg"));
                    String msgType = String.valueOf(dataMap.get("msgType"));
                    switch (msgType) {
                        case "errorNotice":
                            view.showErrorNotification(msg);
                            break;
                        case "successNotice":
                            // Clears the dirty flag and its page-cache marker so the form does not
                            // count as modified when it closes below.
                            getModel().setDataChanged(false);
                            this.getPageCache().remove("pgCache_custom_dataChanged");
                            Integer showTime = (Integer)dataMap.get("showTime");
                            // Success is shown on the parent view, since this view is closed right
                            // after; sendFormAction on the parent delivers the notice before
                            // close.
                            view.getParentView().showSuccessNotification(msg, showTime);
                            view.sendFormAction(getView().getParentView());
                            view.close();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
