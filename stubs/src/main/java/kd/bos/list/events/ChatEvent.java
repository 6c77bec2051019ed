// Stand-in for the host platform's ChatEvent: TODO
package kd.bos.list.events;

public class ChatEvent {
}
