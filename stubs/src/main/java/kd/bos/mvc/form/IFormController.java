// Stand-in for the host platform's IFormController: the controller of a view; told when a child page closed (the stand-in view passes it to its plug-ins' closedCallBack).
package kd.bos.mvc.form;

import kd.bos.form.IFormView;

public interface IFormController {
    void formClosedCallBack(IFormView child);
}
