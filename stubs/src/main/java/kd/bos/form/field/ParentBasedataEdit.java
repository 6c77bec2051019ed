// Stand-in for the host platform's ParentBasedataEdit: the parent field of a grouped base data; behaves as BasedataEdit.
package kd.bos.form.field;

public class ParentBasedataEdit extends BasedataEdit {
}
