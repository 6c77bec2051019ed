// Stand-in for the host platform's AbstractTask: TODO
package kd.bos.schedule.executor;

public class AbstractTask {
}
