// Stand-in for the host platform's MyTaskClick: the base of the handler of a click on a task in the task
// list. Tasks run at once here (JobForm.dispatch), so the task queried is always ended.
package kd.bos.schedule.form.sample;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public class MyTaskClick {
    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private String taskId;
    private String progressPageId;

    public void click(ClickEventArgs e) { }

    public JobFormInfo getJobFormInfo() { return jobFormInfo; }
    public IFormView getMainView() { return mainView; }
    public String getTaskId() { return taskId; }
    public void setProgressPageId(String pageId) { this.progressPageId = pageId; }
    public boolean isExistProgressForm() { return progressPageId != null; }

    public TaskInfo queryTask() {
        TaskInfo t = new TaskInfo();
        t.setTaskEnd(true);
        return t;
    }
}
