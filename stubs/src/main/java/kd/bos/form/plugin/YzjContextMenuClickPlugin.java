// Stand-in for the host platform's YzjContextMenuClickPlugin: the chat context menu of a list; the stand-in has no chat and does nothing.
package kd.bos.form.plugin;

import java.util.Map;
import kd.bos.form.IFormView;

public class YzjContextMenuClickPlugin {
    private IFormView view;
    public void setView(IFormView view) { this.view = view; }
    public void yzjInterface(String type, Map<String, Object> params) { }
}
