// Stand-in for the host platform's ListRowClickEvent: TODO
package kd.bos.list.events;

public class ListRowClickEvent {
}
