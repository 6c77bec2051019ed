// Stand-in for the host platform's SetFilterListener: told when a list builds its filter.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent evt);
}
