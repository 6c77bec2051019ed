// Stand-in support (not a host class): the view of a bill (edit) page in the form runner.
package kd.bos.standin;

import kd.bos.bill.IBillView;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;

public class FormBillView extends FormView implements IBillView {
    public FormBillView(FormShowParameter parameter, AbstractFormDataModel model, FormView parent) { super(parameter, model, parent); }
}
