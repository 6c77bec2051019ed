// Stand-in for the host platform's TextEdit: a text field; its (button) click listeners are fired by the runner's `click KEY`.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    public void addButtonClickListener(ClickListener listener) { listeners.add(listener); }
}
