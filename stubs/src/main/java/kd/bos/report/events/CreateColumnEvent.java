// Stand-in for the host platform's CreateColumnEvent: TODO
package kd.bos.report.events;

public class CreateColumnEvent {
}
