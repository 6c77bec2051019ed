// Stand-in for the host platform's FormViewPluginProxy: TODO
package kd.bos.form.plugin;

public class FormViewPluginProxy {
}
