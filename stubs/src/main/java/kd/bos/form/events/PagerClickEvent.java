// Stand-in for the host platform's PagerClickEvent: a grid page changed.
package kd.bos.form.events;

public class PagerClickEvent extends java.util.EventObject {
    public PagerClickEvent(Object source) { super(source); }
}
