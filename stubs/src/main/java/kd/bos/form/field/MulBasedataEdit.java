// Stand-in for the host platform's MulBasedataEdit: TODO
package kd.bos.form.field;

public class MulBasedataEdit {
}
