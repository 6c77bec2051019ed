// Stand-in for the host platform's JobType: TODO
package kd.bos.schedule.api;

public class JobType {
}
