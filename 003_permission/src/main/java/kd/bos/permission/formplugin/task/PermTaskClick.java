/*
 * Handles a click on a scheduled job's task. It finds the page that started the job through the
 * job parameter "pageId". A finished task is cleared; otherwise it warns when that page is gone,
 * or opens the task progress form modally on that page. The progress page id is stored after
 * showing, and an existing progress form prevents a second one.
 */
package kd.bos.permission.formplugin.task;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.sample.MyTaskClick;

/**
 * 任务点击处理：在启动任务的页面上打开任务进度界面
 */
public class PermTaskClick extends MyTaskClick {
    @Override
    public void click(ClickEventArgs e)
    {
        TaskInfo taskInfo = queryTask();
        // Stays null when there is no job form info, no job info, empty params or no pageId; any
        // of these leads to the closed-page message unless the task has ended.
        IFormView parentView = null;
        JobFormInfo jobFormInfo = getJobFormInfo();
        if(null != jobFormInfo) {
            JobInfo jobInfo = jobFormInfo.getJobInfo();
            if(null != jobInfo) {
                Map<String, Object> params = jobInfo.getParams();
                if(null != params && !params.isEmpty())  {
                    Object pageIdObj = params.get("pageId");
                    if (null != pageIdObj) {
                        // The cast throws ClassCastException if the parameter is not a String.
                        String pageId = (String)params.get("pageId");
                        parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);
                    }
                }
            }
        }
        // The ended check comes first, so a finished task is cleared even when its starting page
        // is closed.
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
        } else if (parentView == null) {
            getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面", "PermTaskClick_0", "bos-permission-formplugin", new Object[0]));
        } else {
            showProgressForm(parentView);
        }
    }

    private void showProgressForm(IFormView view) {
        // Repeated clicks do not stack modal progress forms.
        if (!isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            String caption = getJobFormInfo().getCaption();

            if (StringUtils.isBlank(caption)) {
                showParameter.setCaption(ResManager.loadKDString("异步任务的执行", "PermTaskClick_1", "bos-permission-formplugin", new Object[0]));
            } else {
                showParameter.setCaption(caption);
            }

            // The app id, the job form info serialized to JSON and the task id are passed to
            // sch_taskprogress as custom params.
            showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
            String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            showParameter.getCustomParams().put("sch_taskid", getTaskId());
            showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
            view.showForm(showParameter);
            getMainView().sendFormAction(view);
            // Records the progress form's page id on this handler after the form is shown.
            setProgressPageId(showParameter.getPageId());
        }
    }
}
