// Stand-in for the host platform's kd.bos.extplugin.PluginCall: one call made on an extension plug-in.
package kd.bos.extplugin;

@FunctionalInterface
public interface PluginCall<T, R> {

    R call(T plugin);
}
