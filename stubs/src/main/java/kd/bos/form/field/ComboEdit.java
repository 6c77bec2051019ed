// Stand-in for the host platform's ComboEdit: a combo field; keeps the choices the plug-in set.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) { state.put("items", items); }
}
