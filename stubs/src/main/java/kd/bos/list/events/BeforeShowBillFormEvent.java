// Stand-in for the host platform's BeforeShowBillFormEvent: a list about to open a record's bill form; plug-ins change its parameter.
package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent extends java.util.EventObject {
    private BillShowParameter parameter;
    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) { super(source); this.parameter = parameter; }
    public BillShowParameter getParameter() { return parameter; }
}
