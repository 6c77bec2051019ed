// Stand-in for the host platform's ShowFormHelper: builds the show parameter of a selection list (F7) of an entity.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) {
        return createShowListForm(formId, multiSelect, 0, false);
    }

    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int f7Style) {
        return createShowListForm(formId, multiSelect, f7Style, false);
    }

    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int f7Style, boolean showApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        p.setLookUp(true);
        p.setMultiSelect(multiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
