// Stand-in for the host platform's FieldEdit: TODO
package kd.bos.form.field;

public class FieldEdit {
}
