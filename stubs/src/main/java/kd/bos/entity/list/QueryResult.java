// Stand-in for the host platform's QueryResult: TODO
package kd.bos.entity.list;

public class QueryResult {
}
