// Stand-in for the host platform's MyTaskClick: TODO
package kd.bos.schedule.form.sample;

public class MyTaskClick {
}
