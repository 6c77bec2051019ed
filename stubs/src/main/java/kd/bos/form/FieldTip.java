// Stand-in for the host platform's FieldTip: a tip shown on a field; recorded by the view.
package kd.bos.form;

public class FieldTip {
    private String fieldKey;
    private boolean success;
    private String tip;
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public void setSuccess(boolean success) { this.success = success; }
    public void setTip(String tip) { this.tip = tip; }
    public String toString() { return fieldKey + (success ? " ok" : " failed") + (tip == null ? "" : ": " + tip); }
}
