// Stand-in for the host platform's FormViewPluginProxy: passes view events to the page's plug-ins.
package kd.bos.form.plugin;

import java.util.List;

import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;

public class FormViewPluginProxy {
    protected final List<Object> plugins;

    public FormViewPluginProxy(List<Object> plugins) { this.plugins = plugins; }

    /** No plug-in of the project listens to the data permission check, so the arguments stay as given. */
    public void fireBeforeCheckDataPermission(BeforeDoCheckDataPermissionArgs args) { }
}
