// Stand-in for the host platform's ReportView: the view of a report page (the runner's view of a report plug-in).
package kd.bos.mvc.report;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.FormView;

public class ReportView extends FormView {
    public ReportView(FormShowParameter parameter, AbstractFormDataModel model, FormView parent) { super(parameter, model, parent); }
}
