// Stand-in for the host platform's IListColumn: TODO
package kd.bos.list;

public interface IListColumn {
}
