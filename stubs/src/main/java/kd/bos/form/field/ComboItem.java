// Stand-in for the host platform's ComboItem: TODO
package kd.bos.form.field;

public class ComboItem {
}
