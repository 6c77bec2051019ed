// Stand-in for the host platform's Container: a control holding other controls (the ones the view created under it).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    protected final List<Control> items = new ArrayList<>();

    public List<Control> getItems() { return items; }
}
