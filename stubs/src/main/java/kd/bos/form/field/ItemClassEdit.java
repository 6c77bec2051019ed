// Stand-in for the host platform's ItemClassEdit: a field whose base-data type is chosen by another field;
// keeps the property it displays.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
    public void setDisplayProp(String prop) { state.put("displayProp", prop); }
}
