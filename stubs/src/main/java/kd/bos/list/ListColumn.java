// Stand-in for the host platform's ListColumn: TODO
package kd.bos.list;

public class ListColumn {
}
