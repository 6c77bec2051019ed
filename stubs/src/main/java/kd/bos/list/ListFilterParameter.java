// Stand-in for the host platform's ListFilterParameter: TODO
package kd.bos.list;

public class ListFilterParameter {
}
