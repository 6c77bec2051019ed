// Stand-in for the host platform's SearchEnterEvent: text searched in a search box.
package kd.bos.form.control.events;

import java.util.List;

public class SearchEnterEvent extends java.util.EventObject {
    private String text;
    private List<String> fieldNames;
    public SearchEnterEvent(Object source, String text, List<String> fieldNames) { super(source); this.text = text; this.fieldNames = fieldNames; }
    public String getText() { return text; }
    public List<String> getFieldNames() { return fieldNames; }
}
