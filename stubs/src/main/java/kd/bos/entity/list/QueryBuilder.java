// Stand-in for the host platform's QueryBuilder: the filters of a list query.
package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private final QFilter[] filters;

    public QueryBuilder(QFilter[] filters) { this.filters = filters; }
    public QFilter[] getFilters() { return filters; }
}
