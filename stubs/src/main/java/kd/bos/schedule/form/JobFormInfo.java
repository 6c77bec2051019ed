// Stand-in for the host platform's JobFormInfo: a job started from a form, with the call-back that receives its end.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {
    private JobInfo jobInfo;
    private String caption;
    private CloseCallBack closeCallBack;
    private boolean canBackground;
    private boolean canStop;
    private String clickClassName;
    public JobFormInfo(JobInfo jobInfo) { this.jobInfo = jobInfo; }
    public JobInfo getJobInfo() { return jobInfo; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    public void setCanBackground(boolean canBackground) { this.canBackground = canBackground; }
    public void setCanStop(boolean canStop) { this.canStop = canStop; }
    public void setClickClassName(String clickClassName) { this.clickClassName = clickClassName; }
}
