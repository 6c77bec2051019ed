// Stand-in for the host platform's BillShowParameter: the show parameter of a bill (edit) form: the record's pk and bill status.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
    public BillOperationStatus getBillStatus() { return billStatus; }

    @Override
    public String toString() { return super.toString() + (pkId == null ? "" : " pk=" + pkId); }
}
