/*
 * List plugin for admin types with two hooks. Before a page is packaged, it collects the row ids
 * and fetches an id-to-user-name map from AdminSchemeHelper. It writes each name into that row's
 * number column. Before the list opens, it finds the user tagged "10" in perm_useradmintags and
 * blocks everyone else. If no such row exists, the list opens for anyone.
 */
package kd.bos.permission.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AdminTypeListPlugin extends AbstractListPlugin {
    private static Log logger = LogFactory.getLog(AdminTypeListPlugin.class);

    private static final String ENTITY_USERADMINTAGS = "perm_useradmintags";
    private static final String PROP_ADMINTAG = "admintag";
    private static final String PROP_USER = "user";

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);

        DynamicObjectCollection pageData = evt.getPageData();
        if(null == pageData || pageData.isEmpty()) {
            return;
        }

        // Collected into a set, so duplicate ids cause only one lookup.
        Set<String> collect = pageData.stream().map(x -> x.getString("id")).collect(Collectors.toSet());
        logger.info("AdminTypeListPlugin_pageData:" + collect);

        if(collect.isEmpty()) {
            return;
        }

        // 列表的编号列显示为管理员类型对应的用户名
        Map<String, String> adminTypeUserNameMap = AdminSchemeHelper.getAdminTypeUserNameMap(collect);
        // An empty map is logged as an empty HashMap so the JSON call is skipped.
        logger.info("AdminTypeListPlugin.beforePackageData, adminTypeUserNameMap:{}",
                adminTypeUserNameMap.isEmpty() ? new HashMap<>(8) : JSON.toJSONString(adminTypeUserNameMap));
        if(!adminTypeUserNameMap.isEmpty()) {
            // Every row is overwritten: if the map holds id "A" but not "B", row B's number
            // becomes null, not its old value.
            for (DynamicObject dd : pageData) {
                dd.set("number", adminTypeUserNameMap.get(dd.getString("id")));
            }
        }
        // Runs even when nothing was changed.
        this.getView().updateView("number");
    }



    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String userId = RequestContext.get().getUserId();
        // Loads only the user field of the first matching tag row.
        DynamicObject cosmicRel = BusinessDataServiceHelper.loadSingle(ENTITY_USERADMINTAGS, PROP_USER, new QFilter[]{new QFilter(PROP_ADMINTAG, "=", "10")});
        if (cosmicRel == null) {
            return;
        }
        // The "_id" suffix reads the stored id of the user reference, which is compared as a
        // string with the current user id.
        String cosmicUserId = cosmicRel.getString(PROP_USER + "_id");
        if(!userId.equals(cosmicUserId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户非cosmic管理员，不允许使用此功能", "AdminTypeListPlugin_0", "bos-permission-formplugin"));
            return;
        }
    }

    /**
     * Only delegates to the base class, so link clicks keep their default handling.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
    }
}
