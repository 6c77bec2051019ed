// Stand-in for the host platform's ListDataProvider: TODO
package kd.bos.mvc.list;

public class ListDataProvider {
}
