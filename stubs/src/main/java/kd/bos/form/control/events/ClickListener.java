// Stand-in for the host platform's ClickListener: told when a button or field is clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void beforeClick(BeforeClickEvent evt) { }
    default void click(EventObject evt) { }
}
