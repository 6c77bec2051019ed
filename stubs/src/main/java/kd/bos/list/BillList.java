// Stand-in for the host platform's BillList: the grid of a list screen. It keeps the bill form listed,
// the order (its rows come in it), its listeners, and the rows selected (the runner's `row LIST:PK[,PK...]`); refresh is recorded,
// and a list whose plug-in gives it a data provider then shows that provider's rows (their ids are kept, or
// their values when they have none).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;

public class BillList extends AbstractGrid {
    private final List<Consumer<BeforeCreateListColumnsArgs>> columnListeners = new ArrayList<>();
    private final List<Consumer<BeforeCreateListDataProviderArgs>> providerListeners = new ArrayList<>();
    private ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private int refreshed;

    public void setBillFormId(String billFormId) { state.put("billFormId", billFormId); }
    public void setOrderBy(String orderBy) { state.put("orderBy", orderBy); }
    public String getOrderBy() { return (String) state.get("orderBy"); }
    public void addSetFilterListener(SetFilterListener listener) { listeners.add(listener); }
    public void addHyperClickListener(HyperLinkClickListener listener) { listeners.add(listener); }
    public void addCreateListColumnsListener(Consumer<BeforeCreateListColumnsArgs> listener) { columnListeners.add(listener); }
    public void addCreateListDataProviderListener(Consumer<BeforeCreateListDataProviderArgs> listener) { providerListeners.add(listener); }
    public void fireCreateListColumns(BeforeCreateListColumnsArgs args) { columnListeners.forEach(l -> l.accept(args)); }
    public void fireCreateListDataProvider(BeforeCreateListDataProviderArgs args) { providerListeners.forEach(l -> l.accept(args)); }

    public ListSelectedRowCollection getSelectedRows() { return selected; }
    public ListSelectedRowCollection getCurrentListAllRowCollection() { return selected; }
    public ListSelectedRow getCurrentSelectedRowInfo() { return selected.isEmpty() ? null : selected.get(0); }
    public Object getFocusRowPkId() { return selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue(); }

    /** Rows selected by the user (the runner), the first one focused. */
    public void setSelectedRows(ListSelectedRowCollection rows) {
        selected = rows;
        entryState.setFocusRow(rows.isEmpty() ? -1 : 0);
        int[] idx = new int[rows.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }
        entryState.setSelectedRows(idx);
    }

    public void clearSelection() { setSelectedRows(new ListSelectedRowCollection()); }
    public void refresh() {
        state.put("refreshed", ++refreshed);
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fireCreateListDataProvider(args);
        kd.bos.mvc.list.ListDataProvider dp = args.getListDataProvider();
        if (dp != null) {
            kd.bos.form.events.SetFilterEvent f = new kd.bos.form.events.SetFilterEvent(this);
            f.setOrderBy(getOrderBy());
            fire(SetFilterListener.class, l -> l.setFilter(f));
            dp.setQFilters(new ArrayList<>(f.getQFilters()));
            dp.setOrderByExpr(f.getOrderBy());
            List<Object> ids = new ArrayList<>();
            dp.getData(0, 10000).forEach(r -> ids.add(r.getPkValue() != null && !Long.valueOf(0).equals(r.getPkValue()) ? r.getPkValue() : r.values()));
            state.put("rows", ids);
        }
    }
}
