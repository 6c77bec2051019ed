// Stand-in for the host platform's ShowType: where a form opens; kept on the OpenStyle, nothing is drawn.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewTabPage, InCurrentForm
}
