package kd.bos.permission.formplugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class RoleAssignUserPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(RoleAssignUserPlugin.class);
    protected String curCtrlType = null;
    protected String curCtrlTypeEntNum = null;
    protected String ctrlTypeName = null;
    protected String dimFieldKey = null;
    /**
     * When true, orglist is the parent entry and each org row nests a userlist. When false,
     * userlist is the parent and each user row nests an orglist.
     */
    protected boolean dimObjInLeft = true;

    // Removes robot users from the entries and asks the user to confirm before saving.
    private void delRobotUser() {
        List<Long> robotIds = PermCommonUtil.getRobotIds();
        if (dimObjInLeft) {
            DynamicObjectCollection dimObjs = getModel().getEntryEntity("orglist");
            int dimObjSize = dimObjs.size();
            // The key is an org row index, and the value holds that org's robot user row indices,
            // highest first.
            HashMap<Integer, ArrayList<Integer>> delMap = new HashMap<>();
            ArrayList<Integer> delOrg = new ArrayList<>();
            // The orglist rows are scanned from last to first, so every index is collected highest
            // first. All indices refer to row positions from before any deletion.
            for (int i = dimObjSize - 1; i >= 0; i--) {
                DynamicObject dimObj = (DynamicObject) dimObjs.get(i);
                DynamicObjectCollection userCollection = dimObj.getDynamicObjectCollection("userlist");
                int count = 0;
                for (int j = userCollection.size() - 1; j >= 0; j--) {
                    DynamicObject user = (DynamicObject) userCollection.get(j);
                    Long userId = user.getLong("user.id");
                    if (robotIds.contains(userId)) {
                        count++;
                        delMap.computeIfAbsent(i, k -> new ArrayList<>()).add(Integer.valueOf(j));
                    }
                }
                // An org row whose users were all robots is dropped entirely. An org row with no
                // users also matches, because 0 equals 0.
                if (count == userCollection.size()) {
                    delOrg.add(Integer.valueOf(i));
                }
            }
            for (Map.Entry<Integer, ArrayList<Integer>> entry : delMap.entrySet()) {
                int key = entry.getKey().intValue();
                ArrayList<Integer> delRobotList = entry.getValue();
                int delCount = delRobotList.size();
                int[] delInt = new int[delCount];
                for (int j = delCount - 1; j >= 0; j--) {
                    delInt[j] = delRobotList.get(j).intValue();
                }
                // userlist holds the users of the current orglist row, so that row must be made
                // current before its user rows are deleted.
                getModel().setEntryCurrentRowIndex("orglist", key);
                getModel().deleteEntryRows("userlist", delInt);
            }
            int delOrgCount = delOrg.size();
            int[] delOrgInt = new int[delOrgCount];
            for (int j = delOrgCount - 1; j >= 0; j--) {
                delOrgInt[j] = delOrg.get(j).intValue();
            }
            // Org rows are deleted only after the user deletes above, so the org indices used as
            // delMap keys still point at the same rows.
            getModel().deleteEntryRows("orglist", delOrgInt);
            getView().updateView();
            getView()
                    .showTipNotification(ResManager.loadKDString("已替您删除了机器人用户，请确认后保存。",
                    "RoleAssignUserPlugin_9", "bos-permission-formplugin", new Object[0]));
        } else {
            DynamicObjectCollection dimObjs = getModel().getEntryEntity("userlist");
            int dimObjSize = dimObjs.size();
            ArrayList<Integer> delList = new ArrayList<>();
            for (int i = dimObjSize - 1; i >= 0; i--) {
                DynamicObject user = (DynamicObject) dimObjs.get(i);
                Long userId = user.getLong("user.id");
                if (robotIds.contains(userId)) {
                    delList.add(Integer.valueOf(i));
                }
            }
            int delCount = delList.size();
            int[] delInt = new int[delCount];
            for (int i = delCount - 1; i >= 0; i--) {
                delInt[i] = delList.get(i).intValue();
                // In this layout orglist holds the orgs of the current user row. Each robot user's
                // orgs are cleared before the user rows themselves are deleted.
                getModel().setEntryCurrentRowIndex("userlist", delInt[i]);
                getModel().deleteEntryData("orglist");
            }
            getModel().deleteEntryRows("userlist", delInt);
            getView().updateView();
            getView()
                    .showTipNotification(ResManager.loadKDString("已替您删除了机器人用户，请确认后保存。",
                    "RoleAssignUserPlugin_9", "bos-permission-formplugin", new Object[0]));
        }
    }

    /**
     * Starts RoleAssignUserTask as a realtime background job that receives the role, the
     * control-type settings and the operator context. It can be stopped, and closing it calls back
     * with "taskcloseback".
     */
    private void dispatch() {
        try {
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("bos");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setName("perm-roleassignusertask job");
            // The random job id is logged so log entries can be matched to this job.
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            logger.info("RoleAssignUserTask.dispatch JobId:{}", jobId);
            jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.RoleAssignUserTask");
            Map<String, Object> params = new HashMap<>();
            // role_number must already be set. A null role or a primary key that is not a String
            // fails here and is rethrown below as a business exception.
            DynamicObject role = (DynamicObject) getModel().getValue("role_number");
            String roleId = (String) role.getPkValue();
            String roleNumber = role.getString("number");
            String roleName = role.getString("name");
            params.put("roleId", roleId);
            params.put("roleNumber", roleNumber);
            params.put("roleName", roleName);
            params.put("dimObjInLeft", Boolean.valueOf(this.dimObjInLeft));
            params.put("curCtrlTypeEntNum", this.curCtrlTypeEntNum);
            params.put("ctrlTypeName", this.ctrlTypeName);
            params.put("curCtrlType", this.curCtrlType);
            params.put("dimFieldKey", this.dimFieldKey);
            String formNum = getModel().getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The app id passed to this form wins, and the app that owns the form is only a
            // fallback.
            String appId = kd.bos.util.StringUtils.isEmpty(getView().getFormShowParameter().getAppId()) ? appIdByFormNum
                    : getView().getFormShowParameter().getAppId();
            params.put("appId", appId);
            params.put("formNum", formNum);
            params.put("oper_id", RequestContext.get().getCurrUserId());
            params.put("oper_org_id", RequestContext.get().getOrgId());
            params.put("client_type", RequestContext.get().getClient());
            params.put("client_ip", RequestContext.get().getLoginIP());
            params.put("client_name", RequestContext.get().getClient());
            params.put("pageId", getPageCache().getPageId());
            jobInfo.setParams(params);
            CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(this.dimObjInLeft
                    ? String.format(ResManager.loadKDString("通用角色分配%s用户异步任务的执行",
                    "RoleAssignUserPlugin_10", "bos-permission-formplugin", new Object[0]), new Object[] {this.ctrlTypeName})
                    : String.format(ResManager.loadKDString("通用角色分配用户%s异步任务的执行",
                    "RoleAssignUserPlugin_11", "bos-permission-formplugin", new Object[0]), new Object[] {this.ctrlTypeName}));
            jobFormInfo.setCloseCallBack(closeCallBack);
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
            JobForm.dispatch(jobFormInfo, getView());
            return;
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.dispatch error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }
}
