// Stand-in for the host platform's QueryBuilder: TODO
package kd.bos.entity.list;

public class QueryBuilder {
}
