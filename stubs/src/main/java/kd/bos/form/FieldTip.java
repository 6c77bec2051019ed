// Stand-in for the host platform's FieldTip: a tip shown on a field; recorded by the view.
package kd.bos.form;

public class FieldTip {
    private String fieldKey;
    private boolean success;
    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String toString() { return fieldKey + (success ? " ok" : " failed"); }
}
