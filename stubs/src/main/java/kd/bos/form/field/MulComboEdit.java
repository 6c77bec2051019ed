// Stand-in for the host platform's MulComboEdit: TODO
package kd.bos.form.field;

public class MulComboEdit {
}
