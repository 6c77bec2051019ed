// Stand-in for the host platform's JobInfo: TODO
package kd.bos.schedule.api;

public class JobInfo {
}
