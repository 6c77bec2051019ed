// Stand-in for the host platform's AbstractFormPlugin: the base of screen plug-ins. It holds the view
// (set by the runner), gives the getters plug-ins call, registers listeners on controls by key, and offers
// the events the runner fires (in the platform's order), empty until a plug-in overrides them.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public abstract class AbstractFormPlugin implements ClickListener, ItemClickListener {
    private IFormView view;

    public void setView(IFormView view) { this.view = view; }
    public IFormView getView() { return view; }
    public IDataModel getModel() { return view.getModel(); }
    public IPageCache getPageCache() { return view.getPageCache(); }
    public <T extends Control> T getControl(String key) { return view.getControl(key); }

    /** This plug-in listens to the clicks of the controls with these keys. */
    public void addClickListeners(String... keys) {
        for (String k : keys) {
            getView().getControl(k).addClickListener(this);
        }
    }

    /** This plug-in listens to the item clicks of the toolbars with these keys. */
    public void addItemClickListeners(String... keys) {
        for (String k : keys) {
            Control c = getView().getControl(k);
            if (c instanceof Toolbar) {
                ((Toolbar) c).addItemClickListener(this);
            } else if (c instanceof kd.bos.form.container.Tab) {
                ((kd.bos.form.container.Tab) c).addItemClickListener(this);
            }
        }
    }

    public void initialize() { }
    public void registerListener(EventObject e) { }
    public void preOpenForm(PreOpenFormEventArgs e) { }
    public void getEntityType(GetEntityTypeEventArgs e) { }
    public void afterCreateNewData(EventObject e) { }
    public void afterLoadData(EventObject e) { }
    public void afterCopyData(EventObject e) { }
    public void beforeBindData(EventObject e) { }
    public void afterBindData(EventObject e) { }
    public void beforePropertyChanged(PropertyChangedArgs e) { }
    public void propertyChanged(PropertyChangedArgs e) { }
    public void afterDeleteRow(AfterDeleteRowEventArgs e) { }
    public void afterImportData(ImportDataEventArgs e) { }
    public void beforeDoOperation(BeforeDoOperationEventArgs e) { }
    public void afterDoOperation(AfterDoOperationEventArgs e) { }
    public void confirmCallBack(MessageBoxClosedEvent e) { }
    public void closedCallBack(ClosedCallBackEvent e) { }
    public void clientCallBack(ClientCallBackEvent e) { }
    public void beforeClosed(BeforeClosedEvent e) { }
    public void pageRelease(EventObject e) { }
}
