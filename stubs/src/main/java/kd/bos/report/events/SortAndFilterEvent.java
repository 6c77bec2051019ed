// Stand-in for the host platform's SortAndFilterEvent: TODO
package kd.bos.report.events;

public class SortAndFilterEvent {
}
