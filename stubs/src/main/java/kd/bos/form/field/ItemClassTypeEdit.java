// Stand-in for the host platform's ItemClassTypeEdit: the field choosing an entity type (of an item-class
// field); keeps the choices and the one stored.
package kd.bos.form.field;

public class ItemClassTypeEdit extends ComboEdit {
    public void selectedStore(ComboItem item) { state.put("selected", item); }
}
