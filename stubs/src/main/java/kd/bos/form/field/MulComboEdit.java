// Stand-in for the host platform's MulComboEdit: a multi-select combo field; behaves as ComboEdit.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
