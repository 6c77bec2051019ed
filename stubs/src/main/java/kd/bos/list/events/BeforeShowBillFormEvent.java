// Stand-in for the host platform's BeforeShowBillFormEvent: TODO
package kd.bos.list.events;

public class BeforeShowBillFormEvent {
}
