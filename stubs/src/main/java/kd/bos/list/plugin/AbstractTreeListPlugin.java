// Stand-in for the host platform's AbstractTreeListPlugin: TODO
package kd.bos.list.plugin;

public class AbstractTreeListPlugin {
}
