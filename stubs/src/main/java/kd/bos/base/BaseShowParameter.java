// Stand-in for the host platform's BaseShowParameter: the show parameter of a base-data edit form (with the record's pk).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
