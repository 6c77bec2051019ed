// Stand-in for the host platform's kd.bos.extplugin.PluginProxy: reaches the extension plug-ins of an extension
// point. The plug-ins are the implementations of the point's interface registered through java.util.ServiceLoader
// (META-INF/services/<interface>); with none, the default plug-in (if given) is called instead.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class PluginProxy<T> {

    private final T defaultPlugin;
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy(T defaultPlugin, Class<T> type) {
        this.defaultPlugin = defaultPlugin;
        ServiceLoader.load(type).forEach(plugins::add);
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultPlugin, type);
    }

    /** The results of calling every plug-in in order, or of calling the default one when no plug-in is present. */
    public <R> List<R> callReplaceIfPresent(PluginCall<T, R> call) {
        List<R> results = new ArrayList<>();
        if (!plugins.isEmpty()) {
            for (T plugin : plugins) {
                results.add(call.call(plugin));
            }
        } else if (defaultPlugin != null) {
            results.add(call.call(defaultPlugin));
        }
        return results;
    }
}
