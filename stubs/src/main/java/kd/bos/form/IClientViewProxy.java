// Stand-in for the host platform's IClientViewProxy: client actions of a view; the stand-in view records them.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
    void addAction(String action, Map<String, Object> param);
    Map<String, Object> getEntryState(String key);
    void invokeControlMethod(String key, String method, Object... args);
}
