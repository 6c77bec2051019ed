// Stand-in for the host platform's SearchClickListener: told when a filter container's search runs.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void click(SearchClickEvent evt);
}
