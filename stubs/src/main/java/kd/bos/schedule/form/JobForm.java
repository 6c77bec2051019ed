// Stand-in for the host platform's JobForm: dispatch runs the job's task at once, in this thread, as the
// current user (no scheduler): the task's execute gets the job parameters (through JSON, as stored); when it ends, the launching
// form's close call-back gets {"taskinfo": TaskInfo JSON} whose data is the JSON of what the task fed back.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo job = jobFormInfo.getJobInfo();
        TaskInfo info = new TaskInfo();
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            // The scheduler keeps a job's params as JSON: the task gets them back as JSON values (a set as a list).
            task.execute(RequestContext.get(), job.getParams() == null ? new HashMap<>()
                    : SerializationUtils.fromJsonString(SerializationUtils.toJsonString(job.getParams()), Map.class));
            info.setData(SerializationUtils.toJsonString(task.getCustomData()));
            if (view != null) {
                view.showMessage("task " + job.getTaskClassname() + " done: " + task.getProgress());
            }
        } catch (Exception e) {
            Map<String, Object> err = new HashMap<>();
            err.put("msgType", "error");
            err.put("msg", String.valueOf(e));
            info.setData(SerializationUtils.toJsonString(err));
            if (view != null) {
                view.showErrorNotification("task " + job.getTaskClassname() + " failed: " + e);
            }
        }
        info.setTaskEnd(true);
        CloseCallBack cb = jobFormInfo.getCloseCallBack();
        if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
            Map<String, Object> ret = new HashMap<>();
            ret.put("taskinfo", SerializationUtils.toJsonString(info));
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, cb.getActionId(), ret));
        }
    }
}
