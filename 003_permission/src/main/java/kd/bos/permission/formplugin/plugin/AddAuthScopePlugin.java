/*
 * Lets the user pick one permission control type to add and hands the choice back to the calling
 * form as an "id|name" string. preOpenForm cancels the open when no enabled type remains outside
 * the caller's existing list. afterCreateNewData fills the ctrltype combo and an id-to-name map
 * saved in the page cache, and initialize restores that map on later requests. Choosing a value
 * enables OK, OK writes the pair into the hidden returndata field, and beforeClosed passes it to
 * the parent only when it is set.
 */
package kd.bos.permission.formplugin.plugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 添加权限控制类型
 *
 */
public class AddAuthScopePlugin extends AbstractFormPlugin {
    /**
     * Maps each offered type's bizobjectid to its display name. It is filled in afterCreateNewData
     * and reloaded from the page cache in initialize, because beforeClick needs the name for the
     * chosen id.
     */
    private Map<String, String> ctrlTypeInfos = new HashMap(16);

    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        List<String> existData =
                (List)e.getFormShowParameter().getCustomParam("showFormCustomParam_existCtrlTypes");
        // The check runs only when the caller passed the existing list; without that list the form
        // opens unconditionally.
        if (existData != null) {
            existData =
                (List)existData.stream().map((x) -> {
                    // Entries arrive as "id|name". The pipe must be escaped because split takes a
                    // regex, and index 0 keeps the id: "abc|Name" becomes "abc", while an entry
                    // with no pipe stays whole.
                    return x.split("\\|")[0];
                }).collect(Collectors.toList());
            // bos_objecttype is always excluded, in addition to the types already present.
            existData.add("bos_objecttype");
            boolean exists =
                QueryServiceHelper.exists("perm_ctrltype",
                    new QFilter[] { new QFilter("enable", "=", "1")
                    .and(new QFilter("status", "=", "C"))
                    .and(new QFilter("bizobjectid", "not in", existData))
                    .and(new QFilter("systreefilter", "in",
                        Sets.newHashSet(new String[] { "1" }))) });
            // No row with enable 1, status C and systreefilter 1 is left outside the exclusion
            // list, so there is nothing to add and the open is cancelled with a message.
            if (!exists) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("“权限控制类型”已经全部添加。",
                    "AddAuthScopePlugin_0", "bos-permission-formplugin", new Object[0]));
            }
        }

    }

    public void initialize() {
        super.initialize();
        String ctrlTypeInfoStr = (String)this.getPageCache().get("ctrlTypeInfos");
        // The cache is empty on the first request, before afterCreateNewData has saved the map.
        if (StringUtils.isNotEmpty(ctrlTypeInfoStr)) {
            this.ctrlTypeInfos =
                (Map)SerializationUtils.fromJsonString(ctrlTypeInfoStr, Map.class);
        }

    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "btnok" });
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<String> existData =
            (List)this.getView().getFormShowParameter().getCustomParam("showFormCustomParam_existCtrlTypes");
        // Unlike preOpenForm, a missing list is treated as empty here, so only bos_objecttype is
        // excluded.
        if (existData == null) {
            existData = new ArrayList(10);
        }

        existData =
            (List)existData.stream().map((x) -> {
                return x.split("\\|")[0];
            }).collect(Collectors.toList());
        existData.add("bos_objecttype");
        List<String> ctrlTypeRangeList =
            (List)this.getView().getFormShowParameter().getCustomParam("showFormCustomParam_ctrlTypeRange");
        if (null == ctrlTypeRangeList || ctrlTypeRangeList.isEmpty()) {
            ctrlTypeRangeList = new ArrayList(10);
        }

        ComboEdit comboEdit = (ComboEdit)this.getControl("ctrltype");
        comboEdit.setMustInput(true);
        // Requests types with systreefilter 1, passing the exclusion set and the range list; the
        // two null arguments are left unset.
        PermCtrlTypeReq permCtrlTypeReq =
            new PermCtrlTypeReq(Sets.newHashSet(new String[] { "1" }), null, null,
                new HashSet(existData), new HashSet(ctrlTypeRangeList));
        List<PermCtrlType> permCtrlTypeList =
            IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);
        List<ComboItem> comboItems = new ArrayList(10);

        for (PermCtrlType permCtrlType : permCtrlTypeList) {
            String name = permCtrlType.getName();
            String entityNum = permCtrlType.getBizobjectid();
            comboItems.add(new ComboItem(new LocaleString(name), entityNum));
            this.ctrlTypeInfos.put(entityNum, name);
        }

        comboEdit.setComboItems(comboItems);
        // Saved as JSON so initialize can rebuild the map when later events run.
        this.getPageCache().put("ctrlTypeInfos",
            SerializationUtils.toJsonString(this.ctrlTypeInfos));
        this.getView().setVisible(Boolean.FALSE, new String[] { "returndata" });
        // OK stays disabled until propertyChanged sees a non-null ctrltype.
        this.getView().setEnable(Boolean.FALSE, new String[] { "btnok" });
    }

    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button source = (Button)evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            String type = (String)this.getModel().getValue("ctrltype");
            if (StringUtils.isNotEmpty(type)) {
                String name =
                    (String)this.ctrlTypeInfos.get(type);
                // Uses the same "id|name" format the caller sends in its existing list; for
                // example, type "abc" with name "Name" gives "abc|Name".
                this.getModel().setValue("returndata", type + "|" + name);
            }
        }

    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String value = (String)this.getModel().getValue("returndata");
        if (StringUtils.isNotEmpty(value)) {
            // Closing without pressing OK on a selection leaves returndata empty, so nothing is
            // returned.
            this.getView().returnDataToParent(value);
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String propName = e.getProperty().getName();
        if ("ctrltype".equals(propName) && newValue != null) {
            this.getView().setEnable(Boolean.TRUE, new String[] { "btnok" });
        }

    }
}
