// Stand-in for the host platform's ParentBasedataEdit: TODO
package kd.bos.form.field;

public class ParentBasedataEdit {
}
