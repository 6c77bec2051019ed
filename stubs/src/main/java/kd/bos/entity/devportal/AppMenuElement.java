// Stand-in for the host platform's AppMenuElement: one menu of an app as the developer portal lists it.
package kd.bos.entity.devportal;

public class AppMenuElement {

    private String id;
    private String formId;
    private String formNumber;
    private String formName;
    private String parameter;
    private String visible = "1";

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getFormNumber() { return formNumber; }
    public void setFormNumber(String formNumber) { this.formNumber = formNumber; }
    public String getFormName() { return formName; }
    public void setFormName(String formName) { this.formName = formName; }
    public String getParameter() { return parameter; }
    public void setParameter(String parameter) { this.parameter = parameter; }
    /** "1" shown, "0" hidden. */
    public String getVisible() { return visible; }
    public void setVisible(String visible) { this.visible = visible; }
}
