// Stand-in for the host platform's IFormView: a screen as seen by its plug-ins. Nothing is drawn;
// the implementation (kd.bos.standin.FormView) records messages, opened forms, returned data and closing.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();
    String getEntityId();
    String getFormId();
    IDataModel getModel();
    FormShowParameter getFormShowParameter();
    IPageCache getPageCache();
    <T extends Control> T getControl(String key);
    <T> T getService(Class<T> type);
    IFormView getParentView();
    IFormView getMainView();
    IFormView getView(String pageId);
    IFormView getViewNoPlugin(String pageId);
    void setStatus(OperationStatus status);
    void setVisible(Boolean visible, String... keys);
    void setEnable(Boolean enable, String... keys);
    void setEnable(Boolean enable, int row, String... keys);
    void updateView();
    void updateView(String key);
    void updateControlMetadata(String key, Map<String, Object> meta);
    void showMessage(String msg);
    void showTipNotification(String msg);
    void showTipNotification(String msg, Integer ms);
    void showSuccessNotification(String msg);
    void showSuccessNotification(String msg, Integer ms);
    void showErrorNotification(String msg);
    void showErrMessage(String detail, String msg);
    void showConfirm(String msg, MessageBoxOptions options);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);
    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);
    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames);
    void showOperationResult(OperationResult result);
    void showOperationResult(OperationResult result, String title);
    void showFieldTip(FieldTip tip);
    void showLoading(LocaleString text);
    void hideLoading();
    void showForm(FormShowParameter parameter);
    void openUrl(String url);
    void returnDataToParent(Object data);
    void sendFormAction(IFormView view);
    void close();
}
