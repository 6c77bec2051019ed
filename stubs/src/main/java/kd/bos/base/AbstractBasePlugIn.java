// Stand-in for the host platform's AbstractBasePlugIn: the base of base-data edit screen plug-ins.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
