// Stand-in for the host platform's QueryEntityType: a query entity (read through its map like any other).
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    public QueryEntityType(String name) {
        super(name);
    }
}
