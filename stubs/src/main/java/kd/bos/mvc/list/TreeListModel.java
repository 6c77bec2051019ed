// Stand-in for the host platform's TreeListModel: TODO
package kd.bos.mvc.list;

public class TreeListModel {
}
