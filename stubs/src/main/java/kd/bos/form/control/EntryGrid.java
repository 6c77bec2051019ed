// Stand-in for the host platform's EntryGrid: shows the model's entry of the same key; keeps focus and
// selected rows and its listeners; entryRowClick fires the row-click listeners as a click would.
package kd.bos.form.control;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    public void addRowClickListener(RowClickEventListener listener) { listeners.add(listener); }
    public void addCellClickListener(CellClickListener listener) { listeners.add(listener); }
    public void addDataBindListener(EntryGridBindDataListener listener) { listeners.add(listener); }
    public void addHyperClickListener(HyperLinkClickListener listener) { listeners.add(listener); }

    public EntryData getEntryData() {
        return new EntryData(getModel() == null ? new DynamicObject[0] : getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public void setColumnProperty(String field, String property, Object value) { state.put(field + "." + property, String.valueOf(value)); }
    public int[] getSelectRows() { return entryState.getSelectedRows(); }
    public void clearEntryState() { entryState.setSelectedRows(new int[0]); entryState.setFocusRow(-1); }
    public void selectRows(int row) { selectRows(new int[] {row}, row); }
    public void selectRows(int row, boolean clearOthers) {
        int[] old = entryState.getSelectedRows();
        selectRows(clearOthers ? new int[] {row} : append(old, row), row);
    }
    public void selectRows(int[] rows, int focusRow) {
        entryState.setSelectedRows(rows.clone());
        entryState.setFocusRow(focusRow);
        if (getModel() != null && focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(key, focusRow);
        }
    }

    /** A click on a row: focus and select it, then tell the row-click listeners. */
    public void entryRowClick(int row) {
        selectRows(row);
        fire(RowClickEventListener.class, l -> l.entryRowClick(new RowClickEvent(this, row)));
    }

    private static int[] append(int[] a, int v) {
        int[] r = Arrays.copyOf(a, a.length + 1);
        r[a.length] = v;
        return r;
    }
}
