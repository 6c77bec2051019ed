// Stand-in for the host platform's JobInfo: a job to run: the task class, its parameters and who runs it.
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
    private String id;
    private String name;
    private String appId;
    private String taskClassname;
    private Map<String, Object> params;
    private JobType jobType;
    private long runByUserId;
    private long runByOrgId;
    private kd.bos.lang.Lang runByLang;
    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getTaskClassname() { return taskClassname; }
    public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
    public void setJobType(JobType jobType) { this.jobType = jobType; }
    public void setRunByUserId(long runByUserId) { this.runByUserId = runByUserId; }
    public void setRunByOrgId(long runByOrgId) { this.runByOrgId = runByOrgId; }
    public void setRunByLang(kd.bos.lang.Lang runByLang) { this.runByLang = runByLang; }
}
