// Stand-in for the host platform's OrgEdit: an org field; behaves as BasedataEdit.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
    public void setIsOrgBaseAdmin(boolean orgBaseAdmin) { state.put("orgBaseAdmin", orgBaseAdmin); }
}
