// Stand-in for the host platform's SearchEnterListener: told when text is searched.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
