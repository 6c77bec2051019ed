// Stand-in for the host platform's ClickEventArgs: a click on a task in the task list; the handler may ask to clear the task.
package kd.bos.schedule.form.event;

public class ClickEventArgs {
    private boolean clearTask;
    public void setClearTask(boolean clearTask) { this.clearTask = clearTask; }
}
