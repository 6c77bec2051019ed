// Stand-in for the host platform's IClientViewProxy: client actions of a view; the stand-in view records them and answers a grid's state.
package kd.bos.form;

import java.util.Map;
import kd.bos.form.control.AbstractGrid;

public interface IClientViewProxy {
    void addAction(String action, Map<String, Object> param);
    AbstractGrid.GridState getEntryState(String key);
    void invokeControlMethod(String key, String method, Object... args);
}
