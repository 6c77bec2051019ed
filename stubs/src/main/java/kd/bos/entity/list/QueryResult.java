// Stand-in for the host platform's QueryResult: the rows and the row count of a list query.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private DynamicObjectCollection collection;
    private int dataCount;

    public void setCollection(DynamicObjectCollection collection) { this.collection = collection; }
    public int getDataCount() { return dataCount; }
    public void setDataCount(int dataCount) { this.dataCount = dataCount; }
}
