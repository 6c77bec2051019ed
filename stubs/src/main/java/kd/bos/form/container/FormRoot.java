// Stand-in for the host platform's FormRoot: the root container of a form's layout (empty here: no layout metadata).
package kd.bos.form.container;

public class FormRoot extends Container {
}
