// Stand-in for the host platform's ClickEventArgs: TODO
package kd.bos.schedule.form.event;

public class ClickEventArgs {
}
