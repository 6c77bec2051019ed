// Stand-in for the host platform's Control: a screen element by key. Nothing is drawn; it keeps the view
// it belongs to, what the plug-in set (visible, enabled, caption/text) and the listeners added, which the
// runner (kd.bos.standin.FormRunner) fires.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<Object> listeners = new ArrayList<>();
    /** What the plug-in set on this control (visible, enable, text, items ...), printed by the runner. */
    protected final Map<String, Object> state = new LinkedHashMap<>();

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public IDataModel getModel() { return view == null ? null : view.getModel(); }
    public Map<String, Object> getState() { return state; }
    public void addClickListener(ClickListener listener) { listeners.add(listener); }
    public boolean isListener(Object o) { return listeners.contains(o); }

    /** Calls every added listener of the given type once (the platform's event dispatch). */
    public <L> void fire(Class<L> type, Consumer<L> call) {
        for (Object l : new ArrayList<>(new java.util.LinkedHashSet<>(listeners))) {
            if (type.isInstance(l)) {
                call.accept(type.cast(l));
            }
        }
    }

    @Override
    public String toString() { return getClass().getSimpleName() + " " + key + (state.isEmpty() ? "" : " " + state); }
}
