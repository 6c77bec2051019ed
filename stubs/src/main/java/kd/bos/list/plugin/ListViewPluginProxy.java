// Stand-in for the host platform's ListViewPluginProxy: TODO
package kd.bos.list.plugin;

public class ListViewPluginProxy {
}
