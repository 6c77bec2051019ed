// Stand-in for the host platform's JobFormInfo: TODO
package kd.bos.schedule.form;

public class JobFormInfo {
}
