// Stand-in for the host platform's TaskInfo: TODO
package kd.bos.schedule.api;

public class TaskInfo {
}
