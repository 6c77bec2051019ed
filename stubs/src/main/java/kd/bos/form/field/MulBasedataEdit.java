// Stand-in for the host platform's MulBasedataEdit: a multi-select base-data field; behaves as BasedataEdit.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    public void setIsOrgBaseAdmin(boolean orgBaseAdmin) { state.put("orgBaseAdmin", orgBaseAdmin); }
}
