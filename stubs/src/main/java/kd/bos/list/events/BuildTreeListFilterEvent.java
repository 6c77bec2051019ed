// Stand-in for the host platform's BuildTreeListFilterEvent: TODO
package kd.bos.list.events;

public class BuildTreeListFilterEvent {
}
