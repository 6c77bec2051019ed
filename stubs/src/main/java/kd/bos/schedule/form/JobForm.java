// Stand-in for the host platform's JobForm: TODO
package kd.bos.schedule.form;

public class JobForm {
}
