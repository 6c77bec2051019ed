// Stand-in for the host platform's IBillView: the view of a bill (edit) screen.
package kd.bos.bill;

public interface IBillView extends kd.bos.form.IFormView {
}
