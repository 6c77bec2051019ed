// Stand-in for the host platform's TextEdit: TODO
package kd.bos.form.field;

public class TextEdit {
}
