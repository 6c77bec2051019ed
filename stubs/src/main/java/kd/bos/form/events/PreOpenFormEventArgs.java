// Stand-in for the host platform's PreOpenFormEventArgs: a form about to open (the source is its show parameter); a plug-in may change
// the show parameter or cancel with a message.
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends java.util.EventObject {
    private FormShowParameter formShowParameter;
    private boolean cancel;
    private String cancelMessage;
    public PreOpenFormEventArgs(Object source, FormShowParameter formShowParameter) { super(source); this.formShowParameter = formShowParameter; }
    public FormShowParameter getFormShowParameter() { return formShowParameter; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public String getCancelMessage() { return cancelMessage; }
    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }
}
