// Stand-in for the host platform's AfterSearchClickListener: told after a filter container's search.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent evt);
}
