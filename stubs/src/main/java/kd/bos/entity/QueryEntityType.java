// Stand-in for the host platform's QueryEntityType: a query entity (read through its map like any other).
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    public QueryEntityType(String name) {
        super(name);
    }

    /** The entity types joined by the query (none: queries are mapped as plain entities). */
    public java.util.List<MainEntityType> getAllJoinEntityType() {
        return new java.util.ArrayList<>();
    }
}
