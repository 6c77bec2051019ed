// Stand-in for the host platform's YzjContextMenuClickPlugin: TODO
package kd.bos.form.plugin;

public class YzjContextMenuClickPlugin {
}
