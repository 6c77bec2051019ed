package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Form plugin for administrator group permissions that listens to tree, F7 selection and tab
 * events.
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener,
        TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

    /**
     * 保存系统权限.
     *
     * @param userGroupId 用户组ID
     *
     * @param exceptUserGroupIds 用户组Id集合
     **/
    private void saveSysPerm(Long userGroupId, List<Long> exceptUserGroupIds) {
        IPageCache pageCache = this.getPageCache();

        // 新增、删除的系统权限
        String sys_add_set = pageCache.get("sys_add_ids");
        String sys_del_set = pageCache.get("sys_del_ids");
        Set<String> originPerm = SerializationUtils.fromJsonString(pageCache.get("Origin_SysData"), Set.class);
        Set<String> currentPerm = SerializationUtils.fromJsonString(pageCache.get("Current_SysData"), Set.class);

        String delSql = "DELETE FROM t_perm_admingroupfunperm WHERE fusergroupid = ? AND fappid = ? AND fentitynum = ? AND fpermitemid = ? ";
        // Deletes run before inserts, so an entry in both the delete and add sets is saved as
        // present.
        if (StringUtils.isNotEmpty(sys_del_set)) {
            Set<String> delPerms = SerializationUtils.fromJsonString(sys_del_set, Set.class);
            List<Object[]> delParams = new ArrayList<>(delPerms.size());
            for (String delPerm : delPerms) {
                // Each entry is "appId|entityNum|permItemId"; the pipe is escaped because split
                // takes a regex, and fewer than three parts throws ArrayIndexOutOfBoundsException.
                String[] info = delPerm.split("\\|");
                delParams.add(new Object[]{userGroupId, info[0], info[1], info[2]});
            }
            if (delParams.size() > 0) {
                DB.executeBatch(DBRoute.permission, delSql, delParams);
            }
        }
        if (StringUtils.isNotEmpty(sys_add_set)) {
            MainEntityType dataEntityType =
                    EntityMetadataCache.getDataEntityType("perm_admingroupfunperm");
            Set<String> addPerms = SerializationUtils.fromJsonString(sys_add_set, Set.class);
            // Entries already in the baseline are dropped so rows that already exist are not
            // inserted again; the baseline must be in the page cache whenever there are adds.
            addPerms.removeAll(originPerm);
            List<DynamicObject> addList = new ArrayList<>(10);
            for (String addPerm : addPerms) {
                String[] info = addPerm.split("\\|");
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("usergroup", userGroupId);
                dynamicObject.set("app", info[0]);
                dynamicObject.set("entitynum", info[1]);
                dynamicObject.set("permitem", info[2]);
                addList.add(dynamicObject);
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }
        }
        // Runs only when more than one group id is passed; the returned "key_group" rows are fed
        // to the delete statement and so must hold its four parameters in order.
        if (exceptUserGroupIds.size() > 1) {
            Map<String, Object> excessData =
                    AdminGroupService.getExcessData(1, userGroupId,
                            exceptUserGroupIds);
            List<Object[]> delParams = (List<Object[]>)excessData.get("key_group");
            if (!CollectionUtils.isEmpty(delParams)) {
                DB.executeBatch(DBRoute.permission, delSql, delParams);
            }
        }
        // The current set becomes the new baseline, so the next save is compared against what was
        // just stored.
        pageCache.put("Origin_SysData", SerializationUtils.toJsonString(currentPerm));
    }

    private void removeCache() {
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.remove("dataChanged");
        pageCache.remove("sys_change");
        pageCache.remove("sys_add_ids");
        pageCache.remove("sys_del_ids");
        pageCache.remove("biz_change");
        pageCache.remove("biz_add_ids");
        pageCache.remove("biz_del_ids");
        pageCache.remove("admin_change");
        pageCache.remove("admin_add_ids");
        pageCache.remove("admin_del_ids");
        pageCache.remove("app_change");
        pageCache.remove("app_add_ids");
        pageCache.remove("app_del_ids");
        pageCache.remove("extraUser_change");
        pageCache.remove("user_add_ids");
        pageCache.remove("user_del_ids");
        // Cleared after the pending change keys so later permission checks reload the saved data.
        CacheMrg.clearAllCache();
        CacheMrg.clearHasEnableOldAdmin();
    }
}
