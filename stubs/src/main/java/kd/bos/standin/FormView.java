// Stand-in support (not a host class): the view behind the form runner. It implements IFormView as a
// recorder: messages and notifications shown, confirm boxes asked, forms opened (each gets a plug-in-less
// child view, found again by its page id), data returned to the parent, closing, visible/enabled keys
// and client actions. Controls are created on first use with the type the plug-ins cast them to
// (FormControls), and keep what the plug-ins set. The page cache is a map per page.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.form.IFormController;

/**
 * Records what form plug-ins ask of a page instead of showing anything. Messages, confirms and
 * opened forms go to an ordered log, and visibility and enablement go to a key map. Each opened
 * form gets a child view, registered by page id in a static map so that find and getView reach it
 * later. Controls are made lazily per lower-cased key and typed from the model field where needed.
 * On close, the returned data goes to the parent's plug-ins through closedCallBack.
 */
public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private static int pageSeq;

    private final FormShowParameter parameter;
    private final AbstractFormDataModel model;
    private final FormView parent;
    private final List<Object> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache;
    /** What happened, in order: messages, confirms, opened forms, returned data, closing ... */
    private final List<String> log = new ArrayList<>();
    private final Map<String, Object> keyState = new LinkedHashMap<>();
    private ConfirmCallBackListener lastConfirm;
    private Object returnData;
    /** The last form this page opened. */
    private FormShowParameter shown;

    public FormView(FormShowParameter parameter, AbstractFormDataModel model, FormView parent) {
        this.parameter = parameter;
        this.model = model;
        this.parent = parent;
        if (parameter.getPageId() == null) {
            parameter.setPageId(nextPageId());
        }
        if (parent != null && parameter.getParentPageId() == null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getFormId());
        }
        this.pageCache = new PageCache(parameter.getPageId());
        VIEWS.put(parameter.getPageId(), this);
    }

    private static synchronized String nextPageId() {
        return "page" + (++pageSeq);
    }

    /** The open page of that id, or null. */
    public static FormView find(String pageId) { return pageId == null ? null : VIEWS.get(pageId); }

    public List<Object> getPlugins() { return plugins; }
    public List<String> getLog() { return log; }
    public Map<String, Control> getControls() { return controls; }
    public Map<String, Object> getKeyState() { return keyState; }
    public ConfirmCallBackListener getLastConfirm() { return lastConfirm; }
    public Object getReturnData() { return returnData; }
    public FormShowParameter getShown() { return shown; }

    /** Calls every plug-in of the given type (the platform's event dispatch). */
    public <P> void fire(Class<P> type, Consumer<P> call) {
        for (Object p : new ArrayList<>(plugins)) {
            if (type.isInstance(p)) {
                call.accept(type.cast(p));
            }
        }
    }

    @Override public String getPageId() { return parameter.getPageId(); }
    @Override public String getFormId() { return parameter.getFormId(); }
    @Override public String getEntityId() { return model.getDataEntityType().getName(); }
    @Override public IDataModel getModel() { return model; }
    @Override public FormShowParameter getFormShowParameter() { return parameter; }
    @Override public IPageCache getPageCache() { return pageCache; }
    @Override public IFormView getParentView() { return parent; }
    @Override public IFormView getMainView() { return parent == null ? this : parent.getMainView(); }
    @Override public IFormView getView(String pageId) { return pageId == null ? null : VIEWS.get(pageId); }
    /**
     * In this stub the same view comes back, plug-ins included, while the platform's
     * getViewNoPlugin gives a view without plug-in handling.
     */
    @Override public IFormView getViewNoPlugin(String pageId) { return getView(pageId); }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        return (T) controls.computeIfAbsent(key.toLowerCase(), k -> {
            Control c = FormControls.create(k);
            Object prop = model.getDataEntityType().getProperties().get(k);
            if (!(c instanceof kd.bos.form.field.BasedataEdit) && prop instanceof kd.bos.entity.property.BasedataProp) {
                c = new kd.bos.form.field.BasedataEdit(); // a model field's key (not seen cast as a constant): typed by the field
            } else if (!(c instanceof kd.bos.form.field.MulBasedataEdit) && prop instanceof kd.bos.entity.property.MulBasedataProp) {
                c = new kd.bos.form.field.MulBasedataEdit();
            } else if (c.getClass() == Control.class && prop instanceof kd.bos.entity.property.ItemClassTypeProp) {
                c = new kd.bos.form.field.ItemClassTypeEdit();
            }
            c.setKey(k);
            c.setView(this);
            return c;
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) new ClientProxy();
        }
        if (type == IFormController.class) {
            return (T) (IFormController) child -> closedCallBack((FormView) child);
        }
        if (type == FormViewPluginProxy.class || type == ListViewPluginProxy.class) {
            return (T) new ListViewPluginProxy(plugins);
        }
        return null;
    }

    @Override public void setStatus(OperationStatus status) { parameter.setStatus(status); }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            keyState.put(k + ".visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            keyState.put(k + ".enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            keyState.put(k + "[" + row + "].enable", enable);
        }
    }

    /**
     * Both updateView overloads do nothing in this stub, whereas the platform pushes changed model
     * values to the client.
     */
    @Override public void updateView() { }
    @Override public void updateView(String key) { }
    @Override public void updateControlMetadata(String key, Map<String, Object> meta) { keyState.put(key + ".meta", meta); }
    @Override public void showMessage(String msg) { log.add("message: " + msg); }
    @Override public void showTipNotification(String msg) { log.add("tip: " + msg); }
    /**
     * The ms duration is ignored in this stub and only the text is logged, while the platform
     * keeps the tip on screen for that time.
     */
    @Override public void showTipNotification(String msg, Integer ms) { showTipNotification(msg); }
    @Override public void showSuccessNotification(String msg) { log.add("success: " + msg); }
    @Override public void showSuccessNotification(String msg, Integer ms) { showSuccessNotification(msg); }
    @Override public void showErrorNotification(String msg) { log.add("error: " + msg); }
    @Override public void showErrMessage(String detail, String msg) { log.add("error: " + msg + " (" + detail + ")"); }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) { showConfirm(msg, options, null); }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        lastConfirm = listener;
        log.add("confirm (" + options + ", id " + (listener == null ? null : listener.getCallBackId()) + "): " + msg);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, kd.bos.form.ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg + (detail == null || detail.isEmpty() ? "" : " / " + detail), options, listener);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, kd.bos.form.ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // In this stub buttonNames and the confirm type are dropped, so custom button captions are
        // never recorded, while the platform uses them to label the message box buttons.
        showConfirm(msg, detail, options, type, listener);
    }

    @Override public void showOperationResult(OperationResult result) { log.add("operation result: " + result); }
    @Override public void showOperationResult(OperationResult result, String title) { log.add("operation result (" + title + "): " + result); }
    @Override public void showFieldTip(FieldTip tip) { log.add("field tip: " + tip); }
    @Override public void showLoading(LocaleString text) { }
    @Override public void hideLoading() { }

    @Override
    public void showForm(FormShowParameter p) {
        shown = p;
        new FormView(p, new AbstractFormDataModel(FormRunner.entityType(p)), this);
        log.add("opened: " + p);
    }

    @Override public void openUrl(String url) { log.add("url: " + url); }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        log.add("returned: " + FormRunner.text(data));
    }

    @Override public void sendFormAction(IFormView view) { }

    /** Closes the page; a parent waiting for it (close call-back) gets closedCallBack with the returned data. */
    @Override
    public void close() {
        log.add("closed");
        if (parent != null && parameter.getCloseCallBack() != null) {
            parent.closedCallBack(this);
        }
    }

    /** The parent's plug-ins are told that a child page closed (with its action id and returned data). */
    void closedCallBack(FormView child) {
        String actionId = child.parameter.getCloseCallBack() == null ? null : child.parameter.getCloseCallBack().getActionId();
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, child.returnData);
        fire(kd.bos.form.plugin.AbstractFormPlugin.class, p -> p.closedCallBack(e));
    }

    /** The page cache: a map. */
    static final class PageCache implements IPageCache {
        private final String pageId;
        private final Map<String, String> map = new LinkedHashMap<>();

        PageCache(String pageId) { this.pageId = pageId; }

        @Override public String getPageId() { return pageId; }
        @Override public String get(String key) { return map.get(key); }
        @Override public void put(String key, String value) { map.put(key, value); }
        @Override public void put(Map<String, String> values) { map.putAll(values); }
        @Override public void remove(String key) { map.remove(key); }
        @Override public void batchRemove(List<String> keys) { keys.forEach(map::remove); }
        @Override public String getBigObject(String key) { return map.get(key); }
        @Override public void putBigObject(String key, String value) { map.put(key, value); }
        @Override public void removeBigObject(String key) { map.remove(key); }
        @Override public Map<String, String> getAll() { return map; }
    }

    /** Client actions are recorded; a grid's state is the grid control's. */
    final class ClientProxy implements IClientViewProxy {
        @Override public void addAction(String action, Map<String, Object> param) {
            log.add("client action " + action + " " + param);
            if ("addClientCallBack".equals(action) && param != null && param.get("name") != null) {
                clientCallBacks.add(String.valueOf(param.get("name")));
            }
        }
        @Override public AbstractGrid.GridState getEntryState(String key) { return ((AbstractGrid) getControl(key)).getEntryState(); }
        @Override public void invokeControlMethod(String key, String method, Object... args) { keyState.put(key + "." + method, java.util.Arrays.asList(args)); }
    }

    /** Call-backs the client was asked for (addClientCallBack), answered by the runner after each event. */
    private final List<String> clientCallBacks = new java.util.ArrayList<>();

    public List<String> getClientCallBacks() {
        return clientCallBacks;
    }
}
