// Stand-in for the host platform's AbstractBillPlugIn: the base of bill (edit) screen plug-ins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin implements IBillPlugin {
}
