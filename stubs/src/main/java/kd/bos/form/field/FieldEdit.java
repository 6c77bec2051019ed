// Stand-in for the host platform's FieldEdit: the editor of a model field (its key); keeps whether it
// must be filled and which rows it is enabled in.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public String getFieldKey() { return key; }
    public IDataEntityProperty getProperty() { return getModel().getProperty(key); }
    public void setMustInput(boolean mustInput) { state.put("mustInput", mustInput); }
    public void setEnable(String editorKey, boolean enable, int row) { state.put("enable." + row, enable); }
}
