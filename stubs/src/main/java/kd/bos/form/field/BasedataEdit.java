// Stand-in for the host platform's BasedataEdit: TODO
package kd.bos.form.field;

public class BasedataEdit {
}
