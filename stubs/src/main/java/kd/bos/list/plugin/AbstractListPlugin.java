// Stand-in for the host platform's AbstractListPlugin: TODO
package kd.bos.list.plugin;

public class AbstractListPlugin {
}
