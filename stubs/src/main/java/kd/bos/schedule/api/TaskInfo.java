// Stand-in for the host platform's TaskInfo: the state of a run task: ended or not, and the data it fed back (JSON).
package kd.bos.schedule.api;

public class TaskInfo {
    private boolean taskEnd;
    private String data;
    public boolean isTaskEnd() { return taskEnd; }
    public void setTaskEnd(boolean taskEnd) { this.taskEnd = taskEnd; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
