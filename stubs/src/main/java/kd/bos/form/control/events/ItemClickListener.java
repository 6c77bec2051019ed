// Stand-in for the host platform's ItemClickListener: told when a toolbar item is clicked.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) { }
    default void itemClick(ItemClickEvent evt) { }
}
