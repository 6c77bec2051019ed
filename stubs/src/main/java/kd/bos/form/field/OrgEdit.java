// Stand-in for the host platform's OrgEdit: TODO
package kd.bos.form.field;

public class OrgEdit {
}
