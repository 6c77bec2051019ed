// Stand-in for the host platform's BeforeFilterF7SelectEvent: a filter field's selection list about to open.
package kd.bos.form.field.events;

import java.util.Map;
import java.util.HashMap;

public class BeforeFilterF7SelectEvent extends java.util.EventObject {
    private String fieldName;
    private Map<String, Object> customParams = new HashMap<>();
    public BeforeFilterF7SelectEvent(Object source, String fieldName) { super(source); this.fieldName = fieldName; }
    public String getFieldName() { return fieldName; }
    public Map<String, Object> getCustomParams() { return customParams; }
    public void setCustomParams(Map<String, Object> customParams) { this.customParams = customParams; }
}
