/*
 * Lets the current user switch to a business role chosen in the billlistap list. beforeClick
 * records the last clicked button's key in the page cache (removing it for btnclose), or for view
 * opens the focused role read-only in a modal. beforeClosed reads that cached key and, if one is
 * present, clears permission caches and stores the focused role as the user's selected role. It
 * also stores the role as the default for btnsetdefault, then returns its id to the parent under
 * bizRoleId.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 切换业务角色
 */
public class SwitchBizRolePlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(SwitchBizRolePlugin.class);
    /**
     * Page-cache key written in beforeClick and read in beforeClosed; its presence decides whether
     * closing applies a role switch.
     */
    private static final String BUTTON_KEY = "buttonKey";
    private static final String BUTTON_SET_DEFAULT = "btnsetdefault";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] arr = {"btnok", "btnsetdefault", "view"};
        this.addClickListeners(arr);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            String btnKey = btn.getKey();
            if ("btnclose".equals(btnKey)) {
                // Removing the key means a later close changes no role.
                getPageCache().remove(BUTTON_KEY);
            }else if("view".equals(btnKey)){
                // An empty id means no row has focus, so nothing is opened.
                String selectRowId = getSelectRowId();
                if (selectRowId.isEmpty()) {
                    return;
                }
                BaseShowParameter param = new BaseShowParameter();
                param.setFormId("perm_busirole");
                param.setPkId(Long.parseLong(selectRowId));
                StyleCss formConfig = new StyleCss();
                formConfig.setWidth("1200px");
                formConfig.setHeight("680px");
                param.getOpenStyle().setInlineStyleCss(formConfig);
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setStatus(OperationStatus.VIEW);
                param.setCustomParam("fromSwitchBizRole",Boolean.TRUE);
                param.setHasRight(true);
                this.getView().showForm(param);
            } else {
                // Any other button, such as btnok or btnsetdefault, is recorded so the switch
                // happens when the form closes.
                getPageCache().put(BUTTON_KEY, btnKey);
            }
        }
    }


    /**
     * Returns the primary key of the current selected row as a string, or "" when the focus row is
     * -1, i.e. no row is focused.
     */
    private String getSelectRowId() {
        String retStr = "";
        BillList billList = this.getView().getControl("billlistap");
        int row = billList.getEntryState().getFocusRow();
        logger.info("getSelectRowData -- row:" + row);
        if (row > -1) {
            retStr = String.valueOf(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        }
        return retStr;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // A null key means no recorded button was clicked, so the form closes without changing any
        // role.
        String btnKey = getPageCache().get(BUTTON_KEY);
        if (btnKey != null) {
            // Permission caches are cleared before the row is checked, so they are cleared even
            // when no row is focused.
            PermissionServiceHelper.clearAllCache();
            String bizRoleStr = getSelectRowId();
            if(bizRoleStr.equals("")){
                return;
            }
            Long bizRoleId = Long.valueOf(bizRoleStr);
            boolean setDefault = BUTTON_SET_DEFAULT.equals(btnKey);

            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // The selected role is always set for the user; the default role only changes when the
            // recorded button was btnsetdefault.
            UserBizRoleCache.setSelBizRole(userId, bizRoleId);
            if (setDefault) {
                UserBizRoleCache.setUserDefBizRole(userId, bizRoleId);
            }

            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("bizRoleId", bizRoleId);
            // The parent receives the chosen id under the key bizRoleId.
            this.getView().returnDataToParent(dataMap);
        }
    }

}
