// Stand-in for the host platform's FormShowParameter: what a form is opened with (form id, page ids,
// app, caption, status, custom params, close call-back, open style). Kept as set; the view records the
// parameters of the forms it "opens".
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private String caption;
    private OperationStatus status = OperationStatus.ADDNEW;
    private Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private final FormConfig formConfig = new FormConfig();
    private boolean hasRight;

    /** A show parameter from a map of its properties (formId, pageId, appId, caption, customParams). */
    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(Map<String, Object> param) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId((String) param.get("formId"));
        p.setPageId((String) param.get("pageId"));
        p.setAppId((String) param.get("appId"));
        p.setCaption((String) param.get("caption"));
        if (param.get("customParams") instanceof Map) {
            p.setCustomParams((Map<String, Object>) param.get("customParams"));
        }
        return p;
    }

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
    public String getParentFormId() { return parentFormId; }
    public void setParentFormId(String parentFormId) { this.parentFormId = parentFormId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getServiceAppId() { return appId; }
    public String getCheckRightAppId() { return appId; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public OperationStatus getStatus() { return status; }
    public void setStatus(OperationStatus status) { this.status = status; }
    public OpenStyle getOpenStyle() { return openStyle; }
    public FormConfig getFormConfig() { return formConfig; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    public boolean isHasRight() { return hasRight; }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }
    public void setEnableUserReentrant(boolean reentrant) { }

    public Map<String, Object> getCustomParams() { return customParams; }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setCustomParams(Map customParams) { this.customParams.putAll(customParams); }
    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) { return (T) customParams.get(key); }
    public void setCustomParam(String key, Object value) { customParams.put(key, value); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + formId + " " + openStyle.getShowType() + (caption == null ? "" : " \"" + caption + "\"")
                + (customParams.isEmpty() ? "" : " " + customParams) + (closeCallBack == null ? "" : " callback=" + closeCallBack.getActionId());
    }
}
