// Stand-in for the host platform's ClientCallBackEvent: a client call-back by name.
package kd.bos.form.events;

public class ClientCallBackEvent extends java.util.EventObject {
    private String name;
    public ClientCallBackEvent(Object source, String name) { super(source); this.name = name; }
    public String getName() { return name; }
}
