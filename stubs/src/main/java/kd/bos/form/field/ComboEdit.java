// Stand-in for the host platform's ComboEdit: TODO
package kd.bos.form.field;

public class ComboEdit {
}
