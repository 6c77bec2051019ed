// Stand-in for the host platform's ItemClassTypeEdit: TODO
package kd.bos.form.field;

public class ItemClassTypeEdit {
}
