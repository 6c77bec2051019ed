// Stand-in for the host platform's ListDataProvider: gives a list's rows: the entity's records (ids)
// matching the list's filters, in the list's order, through QueryServiceHelper; plug-ins extend it to give their own rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityName;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private final QueryResult queryResult = new QueryResult();

    public void setEntityName(String entityName) { this.entityName = entityName; }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
    public QueryBuilder getQueryBuilder() { return new QueryBuilder(qFilters.toArray(new QFilter[0])); }
    public QueryResult getQueryResult() { return queryResult; }
    /** The order of the list's rows: the list's own (BillList.setOrderBy), as its setFilter plug-ins left it. */
    public String getOrderByExpr() { return orderBy; }
    public void setOrderByExpr(String orderBy) { this.orderBy = orderBy; }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = entityName == null ? new DynamicObjectCollection()
                : QueryServiceHelper.query(entityName, "id", qFilters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = Math.max(0, start); i < all.size() && (limit <= 0 || i < start + limit); i++) {
            page.add(all.get(i));
        }
        queryResult.setCollection(page);
        queryResult.setDataCount(all.size());
        return page;
    }

    public List<SummaryResult> getSummaryResults() { return null; }
    public int getRealCount() { return queryResult.getDataCount(); }
    public int getBillDataCount() { return queryResult.getDataCount(); }
    public int getDataCount() { return queryResult.getDataCount(); }
}
