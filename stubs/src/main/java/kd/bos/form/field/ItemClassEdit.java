// Stand-in for the host platform's ItemClassEdit: TODO
package kd.bos.form.field;

public class ItemClassEdit {
}
