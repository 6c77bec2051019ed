/*
 * Manages administrator groups within the enabled admin scheme. It builds the group tree the
 * current user may see, lists top-level administrators, works out which common roles a user may
 * view or modify, adds users to a group, saves a group's app and function permissions, and checks
 * whether a user may manage a given group. Groups form a hierarchy held in dot-separated long
 * numbers, so "below" means a long-number prefix match and ancestors are found by cutting off the
 * last segment. initAdminGroupTree and verifyAdminGroupRange use the same visibility rule: the
 * user's own groups, everything beneath them, and their ancestors, with some of these marked
 * superior. Saving permissions writes the group's own rows first, then calls getExcessData to
 * strip sub-group rows the group no longer holds, and finally clears the permission caches.
 */
package kd.bos.permission.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminInfo;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Holds only static methods; all state lives in the database, the caller's page cache and the
 * permission caches cleared through CacheMrg.
 */
public class AdminGroupService {

    /**
     * Id of the synthetic root tree node; groups without a parent hang under it, and it cannot
     * clash with group node ids, which have the "id_level" form.
     */
    private static final String ROOT_NODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final Log logger = LogFactory.getLog(AdminGroupService.class);
    private static final String PERM_USERADMINGROUP = "perm_useradmingroup";
    public static final String PERM_ADMINGROUP = "perm_admingroup";
    public static final String PERM_ADMINGROUPFUNPERM = "perm_admingroupfunperm";
    public static final String PERM_ADMINGROUPBIZUNIT = "perm_admingroupbizunit";
    public static final String PERM_ADMINGROUPORG = "perm_admingrouporg";
    public static final String PERM_ADMINGROUPAPP = "perm_admingroupapp";
    /**
     * Reference property on perm_useradmingroup rows pointing at the admin group; its long number
     * and admin type are read through it.
     */
    private static final String PROP_ADMIN_GROUP = "usergroup";
    /**
     * Keys of the map built by getExcessData; KEY_GROUP holds a list of batch delete parameters
     * for SYS but a set of group ids for the other types, so readers must cast by type.
     */
    private static final String KEY_GROUP = "key_group";
    private static final String KEY_ORG = "key_org";
    private static final String KEY_BIZAPP = "key_bizapp";
    private static final String KEY_ENTITY = "key_entity";
    private static final String KEY_PERMITEM = "key_permitem";
    /**
     * Type codes passed to getExcessData to choose which table and columns are compared.
     */
    private static final int SYS = 1;
    private static final int BIZ = 2;
    private static final int ADMIN = 3;
    private static final int APP = 4;

    /**
     * Rebuilds tv with the groups visible to the current user, focuses the user's first group, and
     * caches derived sets in pageCache for later page logic; returns the synthetic root. Throws
     * KDBizException when the user has no group in the scheme.
     */
    public static TreeNode initAdminGroupTree(TreeView tv, IPageCache pageCache) throws Exception {
        Long userId = RequestContext.get().getCurrUserId();

        // Use the cached admin scheme, otherwise the enabled one
        String adminSchemeStr = pageCache.get("adminScheme");
        Long adminScheme = null;
        // With no cached scheme the first enabled scheme is used; at least one must exist, since
        // get(0) on an empty result throws.
        if (StringUtils.isEmpty(adminSchemeStr)) {
            QFilter[] filters = new QFilter[]{
                    new QFilter("enable", "=", "1")
            };
            DynamicObjectCollection adminSchemes = QueryServiceHelper.query("perm_adminscheme", "id", filters);
            adminScheme = (Long) adminSchemes.get(0).get("id");
        } else {
            adminScheme = Long.valueOf(adminSchemeStr);
        }

        QFilter filter = null;
        Set<String> superiorGroupLongNumberSet = new HashSet<>(16);
        Set<String> currentUserInGroup = new HashSet<>(16);
        QFilter[] filters = new QFilter[]{
                new QFilter("user.id", "=", userId).and("usergroup.adminscheme.id", "=", adminScheme)
        };
        // Loads every group membership of the user in that scheme; the first row decides the
        // focused node and the cached admin type.
        DynamicObject[] userAdminGroup = BusinessDataServiceHelper.load(PERM_USERADMINGROUP, "user,usergroup", filters);

        Long adminType = null;
        // Any failure reading the first membership, including an empty array or a missing group,
        // is logged and turned into a business exception with a localized message.
        try {
            adminType = (Long) userAdminGroup[0].getDynamicObject(PROP_ADMIN_GROUP).get("admintype.id");
        } catch (Exception e) {
            logger.error("[AdminGroupService]\u83b7\u53d6\u7528\u6237\u6240\u5c5e\u7ba1\u7406\u5458\u7ec4\u5931\u8d25\uff1a",e);
            throw new KDBizException(ResManager.loadKDString("\u7ba1\u7406\u5458\u7ec4\u6570\u636e\u5f02\u5e38\u6216\u5143\u6570\u636e\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6216\u91cd\u65b0\u5347\u7ea7\u7ba1\u7406\u5458\u6570\u636e\u3002", "AdminGroupService_0", "bos-mservice-permission"));
        }
        String longNumberFirst = (String) userAdminGroup[0].getDynamicObject(PROP_ADMIN_GROUP).get("longnumber");

        // Builds one OR-ed prefix filter that matches each own group and all groups beneath it.
        for (int i = 0; i < userAdminGroup.length; i++) {
            DynamicObject value = userAdminGroup[i];
            String longNumber = (String) value.getDynamicObject(PROP_ADMIN_GROUP).get("longnumber");
            currentUserInGroup.add(longNumber);

            if (i == 0) {
                filter = new QFilter("longnumber", "like", longNumber + "%");
            } else {
                filter.or(new QFilter("longnumber", "like", longNumber + "%"));
            }
            if (StringUtils.isNotEmpty(longNumber)) {
                // Collect the group's own long number and those of all its ancestors
                while (longNumber.lastIndexOf('.') > 0) {
                    superiorGroupLongNumberSet.add(longNumber);
                    longNumber = longNumber.substring(0, longNumber.lastIndexOf('.'));
                }

                // The loop stops when no dot remains past position 0, so the top segment is added
                // here; "01.02.03" yields "01.02.03", "01.02" and "01".
                superiorGroupLongNumberSet.add(longNumber);
            }
        }

        // Ancestor groups plus every group below the user's groups
        QFilter filter2 = new QFilter("longnumber", "in", superiorGroupLongNumberSet);
        // Combines ancestors with descendants so a single load returns every visible group.
        filter2.or(filter);
        filters = new QFilter[]{
                filter2
        };

        // Sorting by long number puts a parent before its children, because a parent's long number
        // is a prefix of theirs; the tree nodes are added in that order.
        DynamicObject[] adminGroups = BusinessDataServiceHelper.load(PERM_ADMINGROUP, "id, name, parent, longnumber, level", filters, "longnumber asc, level asc");
        List<Long> adminGroupCanSee = new ArrayList<>(10);
        tv.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId(ROOT_NODE);
        root.setText(ResManager.loadKDString("\u7ba1\u7406\u5458\u5206\u7ec4","AdminGroupService_1", "bos-mservice-permission"));
        root.setIsOpened(true);
        root.setLongNumber("");
        tv.addNode(root);

        List<String[]> treeNodeInfos = new ArrayList<>(30);
        List<Long> superiorGroupIds = new ArrayList<>(10);
        TreeNode focusNode = new TreeNode();
        for (DynamicObject adminGroup : adminGroups) {
            Long id = (Long) adminGroup.get("id");
            adminGroupCanSee.add(id);
            Long parent = (Long) adminGroup.get("parent.id");
            String longNumber = (String) adminGroup.get("longnumber");
            Integer level = (Integer) adminGroup.get("level");

            TreeNode node = new TreeNode();
            if (parent == null) {
                node.setParentid(ROOT_NODE);
            } else {
                // Node ids pair group id with level, so the parent id can be rebuilt from the
                // parent's group id and level - 1; group 100 at level 3 under group 50 gets id
                // "100_3" and parent "50_2".
                node.setParentid(parent.toString() + "_" + (level - 1));
            }
            node.setId(id.toString() + "_" + level);
            ILocaleString nameLoc = ((ILocaleString) adminGroup.get("name"));
            String name = nameLoc.getLocaleValue();
            // Falls back to the GLang value when the name has no value for the current locale.
            if (name == null) {
                name = (String) nameLoc.get("GLang");
            }
            node.setText(name);
            node.setIsOpened(true);
            node.setLongNumber(longNumber);
            tv.addNode(node);

            // If no loaded group matches the first membership, focusNode stays the empty node
            // created above.
            if (longNumberFirst.equalsIgnoreCase(longNumber)) {
                focusNode = node;
            }

            // Own groups are in this set too and count as superior unless they lie below another
            // own group: with memberships "01.02" and "01.02.05", "01" and "01.02" are superior
            // but "01.02.05" is not.
            if (superiorGroupLongNumberSet.contains(longNumber)) {
                // A superior group is an ancestor that is not below any group of the user
                if (currentUserInGroup.stream().noneMatch(x -> longNumber.startsWith(x) && !longNumber.equals(x))) {
                    superiorGroupIds.add(id);
                }
            }

            // Each entry is text, node id and parent id, cached as JSON below.
            String[] treeNodeInfo = new String[]{node.getText(), node.getId(), node.getParentid()};
            treeNodeInfos.add(treeNodeInfo);
        }
        // Focus and click together select the first membership's node so the page shows its
        // details.
        tv.focusNode(focusNode);
        tv.treeNodeClick(focusNode.getParentid(), focusNode.getId());

        // Caching the scheme lets the next call skip the enabled-scheme query; the search keys are
        // removed because they refer to the previous tree.
        pageCache.put("adminScheme", adminScheme.toString());
        if (adminType != null){
            pageCache.put("adminType", adminType.toString());
        }
        pageCache.put("currentUserInGroup", SerializationUtils.toJsonString(currentUserInGroup));
        pageCache.put("superiorGroupIds", SerializationUtils.toJsonString(superiorGroupIds));
        pageCache.put("adminGroupCanSee", SerializationUtils.toJsonString(adminGroupCanSee));
        pageCache.put("treeNodeInfos", SerializationUtils.toJsonString(treeNodeInfos));
        pageCache.remove("searchResult");
        pageCache.remove("lastSearchText");
        pageCache.remove("searchIndex");
        return root;
    }

    /**
     * Returns enabled users that hold one of the listed admin tags, each typed from its tag
     * through AdminType.getAdminType.
     */
    public static List<AdminInfo> getTopAdminInfo(){
        List<AdminInfo> resultList = new ArrayList<>(10);

        // Admin tags of the top-level administrators
        List<String> strAdminUserIds = new ArrayList<>(10);
        strAdminUserIds.add("1");
        strAdminUserIds.add("2");
        strAdminUserIds.add("3");
        strAdminUserIds.add("10");

        // A user with several tag rows keeps only the tag read last, since the map holds one tag
        // per user.
        Map<Object, DynamicObject> adminTagMap = BusinessDataServiceHelper.loadFromCache("perm_useradmintags", "user, admintag", new QFilter[]{new QFilter("admintag", "in", strAdminUserIds)});
        Map<Long, String> userAdminTagMap = new HashMap<>(16);
        for (DynamicObject dObj : adminTagMap.values()) {
            Long userId = dObj.getLong("user_id");
            String admintag = dObj.getString("admintag");
            // The tag is trimmed so surrounding spaces do not break the AdminType lookup.
            if (StringUtils.isNotEmpty(admintag)) {
                admintag = admintag.trim();
            }
            userAdminTagMap.put(userId, admintag);
        }

        // Loads the tagged users; disabled ones are dropped in the loop below.
        Map<Object, DynamicObject> adminInfoMap = BusinessDataServiceHelper.loadFromCache("bos_user", "id, username, phone, email, name, enable", new QFilter[]{new QFilter("id", "in", userAdminTagMap.keySet())});
        for (DynamicObject dObj : adminInfoMap.values()) {
            Long userId = dObj.getLong("id");
            String userName = dObj.getString("username");
            String phone = dObj.getString("phone");
            String email = dObj.getString("email");
            String name = dObj.getString("name");
            boolean enable = dObj.getBoolean("enable");
            if (enable){
                AdminInfo adminInfo = new AdminInfo();
                adminInfo.setAdminType(AdminType.getAdminType(userAdminTagMap.get(userId)));
                adminInfo.setEmail(email);
                adminInfo.setPhone(phone);
                adminInfo.setUserid(userId);
                adminInfo.setUsername(userName);
                adminInfo.setTruename(name);
                resultList.add(adminInfo);
            }
        }
        return resultList;
    }

    /**
     * Returns the ids of the user's admin groups in the enabled scheme, or an empty list when the
     * user has none. An enabled scheme must exist, as getLong is called on the queryOne result.
     */
    public static List<Long> getAdminGrpIdsByUser(Long userId) {
        List<Long> resultIds = new ArrayList<>();

        DynamicObject adminSchemeObj = QueryServiceHelper.queryOne("perm_adminscheme", "id", new QFilter("enable", "=", '1').toArray());
        DynamicObjectCollection doc = QueryServiceHelper.query(PERM_USERADMINGROUP, "usergroup", new QFilter[]{
                new QFilter("user", "=", userId),
                new QFilter("usergroup.adminscheme", "=", adminSchemeObj.getLong("id"))
        });
        if (doc == null || doc.isEmpty()) {
            return resultIds;
        }

        for (DynamicObject dObj : doc) {
            // The query selects only the usergroup reference, so getLong reads the group's id.
            resultIds.add(dObj.getLong("usergroup"));
        }

        return resultIds;
    }

    public static List<String> getHasViewPermComRoleIds(Long userId) {
        return getHasPermComRoleIds(userId, false);
    }

    public static List<String> getHasModifyPermComRoleIds(Long userId) {
        return getHasPermComRoleIds(userId, true);
    }

    // Returns null when the user may access every common role
    public static List<String> getHasPermComRoleIds(Long userId, Boolean hasModifyPerm) {
        // A null hasModifyPerm is treated as false, meaning every accessible role is returned.
        List<String> result = new ArrayList<>();

        if (hasModifyPerm == null) {
            hasModifyPerm = false;
        }

        // A null map passes through as null, meaning unrestricted; an empty map yields an empty
        // list, meaning no role at all.
        Map<String, Boolean> comRoleHasPermInfo = getComRoleHasPermInfo(userId);
        if (comRoleHasPermInfo == null) {
            return null;
        }
        if (comRoleHasPermInfo.isEmpty()) {
            return result;
        }

        for (Map.Entry<String, Boolean> entry: comRoleHasPermInfo.entrySet()) {
            String commonRoleId = entry.getKey();
            if (StringUtils.isEmpty(commonRoleId)) {
                continue;
            }

            Boolean isModifiable = entry.getValue();
            if (isModifiable == null) {
                isModifiable = false;
            }

            // With the map {r1: true, r2: false}, modify mode returns [r1] and view mode returns
            // [r1, r2]; a null flag counts as not modifiable.
            if (hasModifyPerm.equals(true)) {
                if (isModifiable.equals(true)) {
                    result.add(commonRoleId);
                }
            } else {
                result.add(commonRoleId);
            }
        }

        return result;
    }

    // Maps role id to whether it may be modified; null for a super admin or a user without admin groups
    public static Map<String, Boolean> getComRoleHasPermInfo(Long userId) {
        Map<String, Boolean> result = new HashMap<>(10);

        // Super admins get null, which callers read as access to every common role.
        boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
        if (isSuperAdmin) {
            return null;
        }

        List<Long> adminGrpIds = getAdminGrpIdsByUser(userId);
        if (adminGrpIds == null || adminGrpIds.isEmpty()) {
            return null;
        }

        // Reads the role grants of all the user's groups; if several grant the same role, the
        // value read last wins before the loops below.
        DynamicObjectCollection doc = QueryServiceHelper.query("perm_admingrouprole",  "role,modifiable",
                new QFilter("admingroup", "in", adminGrpIds).toArray());
        if (doc != null && !doc.isEmpty()){
            for (DynamicObject dObj : doc) {
                String comRoleId = dObj.getString("role");
                boolean modifiable = dObj.getBoolean("modifiable");
                if (StringUtils.isEmpty(comRoleId)) {
                    continue;
                }
                result.put(comRoleId, modifiable);
            }
        }

        // Roles created by the user's admin groups are always modifiable
        Set<String> createAdminGrpComRoleIds = getCreateAdminGrpComRoleIds(adminGrpIds);

        for (String roleId : createAdminGrpComRoleIds) {
            if (StringUtils.isEmpty(roleId)) {
                continue;
            }
            result.put(roleId, true);
        }

        // Public roles are always modifiable
        Set<String> allPublicComRoleIds = getAllPublicComRoleIds();
        for (String publicComRoleId : allPublicComRoleIds) {
            if (StringUtils.isEmpty(publicComRoleId)) {
                continue;
            }
            result.put(publicComRoleId, true);
        }

        return result;
    }

    /**
     * Returns the ids of roles whose creating admin group is in the given list; an empty result
     * gives an empty set, never null.
     */
    public static Set<String> getCreateAdminGrpComRoleIds(List<Long> createAdminGrpIds){
        Set<String> result = new HashSet<>(8);

        DynamicObjectCollection doc = QueryServiceHelper.query("perm_role", "id", new QFilter[]{
                new QFilter("createadmingrp", "in", createAdminGrpIds)
        });
        if (doc == null || doc.isEmpty()){
            return new HashSet<>(8);
        }

        for (DynamicObject dObj : doc) {
            String comRoleId = dObj.getString("id");
            result.add(comRoleId);
        }

        return result;
    }

    /**
     * Returns the ids of roles whose usescope is '2', or an empty set when there are none.
     */
    public static Set<String> getAllPublicComRoleIds(){
        Set<String> result = new HashSet<>(8);

        DynamicObjectCollection doc = QueryServiceHelper.query("perm_role", "id", new QFilter("usescope", "=", '2').toArray());
        if (doc == null || doc.isEmpty()){
            return result;
        }

        for (DynamicObject dObj : doc) {
            String comRoleId = dObj.getString("id");
            result.add(comRoleId);
        }

        return result;
    }

    /**
     * True when the user is unrestricted (null list) or the role is among the modifiable ones.
     */
    public static boolean canModifyRole(Long userId, String comRoleId) {
        List<String> hasModifyPermComRoleIds = getHasModifyPermComRoleIds(userId);
        if (hasModifyPermComRoleIds == null) {
            return true;
        }

        if (hasModifyPermComRoleIds.contains(comRoleId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Batch form of the check above: every requested id gets an entry, and duplicate ids collapse
     * into one key.
     */
    public static Map<String,Boolean> canModifyRole(Long userId, List<String> comRoleIds) {
        Map<String,Boolean> result = new HashMap<>();
        List<String> hasModifyPermComRoleIds = getHasModifyPermComRoleIds(userId);
        if (hasModifyPermComRoleIds == null) {
            for (String id : comRoleIds){
                result.put(id, true);
            }
        } else {
            for (String id : comRoleIds){
                if (hasModifyPermComRoleIds.contains(id)){
                    result.put(id, true);
                }else{
                    result.put(id, false);
                }
            }
        }
        return result;
    }

    /**
     * Adds the users to the group and returns a success result; the caller's set is changed, since
     * skipped ids are removed from it.
     */
    public static PermResult saveUserAdminGroup(Long adminGroupId, Set<Long> userIds) {

        long currUserId = RequestContext.get().getCurrUserId();
        // currUserId autoboxes to Long, so remove matches the set's Long elements; the L suffix
        // below does the same, because an int literal would box to Integer and remove nothing.
        userIds.remove(currUserId);

        // The current user and the built-in admin users are skipped
        userIds.remove(1L);
        userIds.remove(2L);
        userIds.remove(3L);
        userIds.remove(10L);

        List<DynamicObject> saveList = new ArrayList<>(10);
        final List<Long> saveUserIds = new ArrayList<>(10);
        // Each remaining user gets a new membership row for the group; saveUserIds collects them
        // for the rights notice below.
        userIds.forEach(primaryKeyValue -> {
            DynamicObject userAdminGroup = BusinessDataServiceHelper.newDynamicObject("perm_useradmingroup");
            userAdminGroup.set("user", primaryKeyValue);
            userAdminGroup.set("usergroup", adminGroupId);
            saveList.add(userAdminGroup);
            saveUserIds.add(primaryKeyValue);
        });
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        // Clears the permission caches after saving so later checks read the new memberships.
        CacheMrg.clearAllCache();
        // Failures of the form-rights notice are only logged, so the call still reports success.
        if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
            try {
                FormConfigFactory.cancelShowFormRights(saveUserIds);
            } catch (Exception e) {
                logger.error("[clearDynamicCache]clearDynamicCache error", e);
            }
        }
        return PermResult.ok(new StringBuilder(ResManager.loadKDString("\u6dfb\u52a0\u6210\u529f\u3002","AdminGroupService_2","bos-mservice-permission")));
    }

    // type is "SYS" or "APP"
    public static PermResult saveAdminGroupPerm(String type, Long adminGroupId, Set<String> addPerms, Set<String> delPerms) {
        try {
            Long adminSchemeId = PermCommonUtil.cunrrentAdminStrategy();
            DynamicObject saveAdminGroup = BusinessDataServiceHelper.loadSingleFromCache(AdminGroupService.PERM_ADMINGROUP, "id,longnumber", new QFilter[]{
                    new QFilter("id", "=", adminGroupId),
                    new QFilter("adminscheme", "=", adminSchemeId)
            });
            if (saveAdminGroup == null) {
                return PermResult.fail(ResManager.loadKDString("[AdminGroupService.saveAdminGroupSysPerm]\u8be5\u7ba1\u7406\u5458\u7ec4[adminGroupId=%s]\u4e0d\u5b58\u5728\u3002","AdminGroupService_3","bos-mservice-permission", adminGroupId));
            } else {
                String longNumber = saveAdminGroup.getString("longnumber");
                // The group itself and all its sub groups
                DynamicObject[] adminGroups = BusinessDataServiceHelper.load(PERM_ADMINGROUP, "id", new QFilter[]{new QFilter("longNumber", "like", longNumber + "%")});
                List<Long> adminGroupIds = new ArrayList<>(10);
                for (DynamicObject adminGroup : adminGroups) {
                    adminGroupIds.add(adminGroup.getLong("id"));
                }
                // Any other type writes nothing but still clears the caches and reports success.
                switch (type){
                    case "SYS":
                        saveAdminGroupSys(adminGroupId, adminGroupIds, addPerms, delPerms);
                        break;
                    case "APP":
                        saveAdminGroupApp(adminGroupId, adminGroupIds, addPerms, delPerms);
                        break;
                    default:
                        break;
                }
                CacheMrg.clearAllCache();
                return PermResult.ok(new StringBuilder(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002","AdminGroupService_4","bos-mservice-permission")));
            }
        } catch (Exception e) {
            logger.error("AdminGroupService.saveAdminGroupPerm error",e);
            return PermResult.fail(ResManager.loadKDString("\u4fdd\u5b58\u5f02\u5e38\uff0c\u8bf7\u5728monitor\u5e73\u53f0\u67e5\u770b\u8be6\u7ec6\u9519\u8bef\u4fe1\u606f\u3002","AdminGroupService_5","bos-mservice-permission"));
        }
    }

    private static void saveAdminGroupApp(Long adminGroupId, List<Long> adminGroupIds, Set<String> addApps, Set<String> delApps){
        // Entries are "x|appId"; removed apps are removed from the sub groups too
        if (!CollectionUtils.isEmpty(delApps)) {
            Set<String> appFilter = new HashSet<>(16);
            for (String app : delApps) {
                // Each entry must contain a '|', since info[1] is read; the deletion covers the
                // group and all its sub groups.
                String[] info = app.split("\\|");
                appFilter.add(info[1]);
            }
            if (appFilter.size() > 0){
                DeleteServiceHelper.delete("perm_admingroupapp", new QFilter[]{
                        new QFilter("usergroup", "in", adminGroupIds)
                                .and("app", "in", appFilter)
                });
            }
        }

        if (!CollectionUtils.isEmpty(addApps)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupapp");
            List<DynamicObject> addList = new ArrayList<>(10);
            for (String app : addApps) {
                String[] info = app.split("\\|");
                // New apps go to the group itself only; sub groups do not receive them.
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("usergroup", adminGroupId);
                dynamicObject.set("app", info[1]);
                addList.add(dynamicObject);
            }
            if (addList.size() > 0){
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }
        }

        // Drop apps of sub groups that the group itself no longer has
        if (adminGroupIds.size() > 1) {
            // Runs after the adds so apps just granted count as held by the group and are kept in
            // the sub groups.
            Map<String, Object> excessData = getExcessData(APP, adminGroupId, adminGroupIds);
            Set<Long> groupFilter = (Set<Long>) excessData.get(KEY_GROUP);
            if (!CollectionUtils.isEmpty(groupFilter)) {
                Set<String> appFilter = (Set<String>) excessData.get(KEY_BIZAPP);
                // The group holds none of the excess apps by construction, so this delete only
                // removes sub-group rows.
                DeleteServiceHelper.delete("perm_admingroupapp", new QFilter[]{
                        new QFilter("usergroup", "in", adminGroupIds).and("app", "in", appFilter)
                });
            }
        }
    }

    /**
     * Applies removals across the group and its sub groups, adds grants to the group alone, then
     * strips sub-group perms the group lacks.
     */
    private static void saveAdminGroupSys(Long adminGroupId, List<Long> adminGroupIds, Set<String> addPerms, Set<String> delPerms){
        // Entries are "appId|entityNum|permItemId"; removed perms are removed from the sub groups too
        if (!CollectionUtils.isEmpty(delPerms)) {
            Set<String> appFilter = new HashSet<>(16);
            QFilter permFilter = null;
            for (String delPerm : delPerms) {
                String[] info = delPerm.split("\\|");
                appFilter.add(info[0]);
                // "a1|e1|p1" becomes app = a1, entitynum = e1, permitem = p1; each entry needs two
                // '|' separators.
                QFilter one = new QFilter("app", "=", info[0]).and("entitynum", "=", info[1]).and("permitem", "=", info[2]);
                // The per-triple filters are OR-ed, so one delete covers every removed perm.
                permFilter = permFilter == null ? one : permFilter.or(one);
            }
            if (appFilter.size() > 0){
                // The delete hits only the listed app, entity and perm item triples across the
                // group and its sub groups.
                DeleteServiceHelper.delete("perm_admingroupfunperm", new QFilter[]{
                        new QFilter("usergroup", "in", adminGroupIds)
                                .and(permFilter)
                });
            }
        }

        if (!CollectionUtils.isEmpty(addPerms)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupfunperm");
            List<DynamicObject> addList = new ArrayList<>(10);
            for (String addPerm : addPerms) {
                String[] info = addPerm.split("\\|");
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                // Like apps, new perms are written for the selected group only.
                dynamicObject.set("usergroup", adminGroupId);
                dynamicObject.set("app", info[0]);
                dynamicObject.set("entitynum", info[1]);
                dynamicObject.set("permitem", info[2]);
                addList.add(dynamicObject);
            }
            if (addList.size() > 0){
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }
        }

        // Drop perms of sub groups that the group itself no longer has
        if (adminGroupIds.size() > 1) {
            // Runs after the add so newly granted perms count as held by the group.
            Map<String, Object> excessData = getExcessData(SYS, adminGroupId, adminGroupIds);
            List<Object[]> delParams = (List<Object[]>) excessData.get(KEY_GROUP);
            if (!CollectionUtils.isEmpty(delParams)) {
                // Each delParams row is (groupId, appId, entityNum, permItemId), in the same order
                // as the placeholders; the batch runs one delete per row.
                String delSql = "DELETE FROM t_perm_admingroupfunperm WHERE fusergroupid = ? AND fappid = ? AND fentitynum = ? AND fpermitemid = ? ";
                DB.executeBatch(DBRoute.permission, delSql, delParams);
            }
        }
    }

    // Checks whether the user may manage the given admin group; type is "adminGroup" or "admin"
    public static boolean verifyAdminGroupRange(Long currUserId, Long adminSchemeId, Long adminGroupId, String type) {
        DynamicObject currentAdminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, PERM_ADMINGROUP);
        String currentLongNumber = currentAdminGroup.getString("longnumber");

        QFilter filter = null;
        Set<String> superiorGroupLongNumberSet = new HashSet<>(16);
        Set<String> currentUserInGroup = new HashSet<>(16);
        QFilter[] filters = new QFilter[]{
                new QFilter("user.id", "=", currUserId).and("usergroup.adminscheme.id", "=", adminSchemeId)
        };
        DynamicObject[] userAdminGroup = BusinessDataServiceHelper.load(PERM_USERADMINGROUP, "user,usergroup", filters);
        // A user with no group in the scheme can manage nothing.
        if (userAdminGroup == null || userAdminGroup.length == 0){
            return false;
        }
        for (int i = 0; i < userAdminGroup.length; i++) {
            DynamicObject value = userAdminGroup[i];
            String longNumber = (String) value.getDynamicObject(PROP_ADMIN_GROUP).get("longnumber");
            currentUserInGroup.add(longNumber);
            if (i == 0) {
                filter = new QFilter("longnumber", "like", longNumber + "%");
            } else {
                filter.or(new QFilter("longnumber", "like", longNumber + "%"));
            }
            if (StringUtils.isNotEmpty(longNumber)) {
                // Collect the group's own long number and those of all its ancestors
                while (longNumber.lastIndexOf('.') > 0) {
                    superiorGroupLongNumberSet.add(longNumber);
                    longNumber = longNumber.substring(0, longNumber.lastIndexOf('.'));
                }
                superiorGroupLongNumberSet.add(longNumber);
            }
        }
        QFilter filter2 = new QFilter("longnumber", "in", superiorGroupLongNumberSet);
        filter2.or(filter);
        filters = new QFilter[]{filter2};
        DynamicObject[] adminGroups = BusinessDataServiceHelper.load(PERM_ADMINGROUP, "id, name, parent, longnumber, level", filters, "longnumber asc, level asc");
        List<Long> adminGroupCanSee = new ArrayList<>(10);
        List<Long> superiorGroupIds = new ArrayList<>(10);
        for (DynamicObject adminGroup : adminGroups) {
            Long id = (Long) adminGroup.get("id");
            adminGroupCanSee.add(id);

            String longNumber = (String) adminGroup.get("longnumber");
            if (superiorGroupLongNumberSet.contains(longNumber)) {
                // A superior group is an ancestor that is not below any group of the user
                if (currentUserInGroup.stream().noneMatch(x -> longNumber.startsWith(x) && !longNumber.equals(x))) {
                    superiorGroupIds.add(id);
                }
            }
        }

        // With one membership "01.02": target "01.02" gives true for "adminGroup" (own group) but
        // false for "admin" (superior); "01" gives false for both; "01.02.07" gives true for both;
        // a group outside the visible set gives false.
        if ("adminGroup".equals(type)) {
            if (currentUserInGroup.contains(currentLongNumber)){
                return true;
            } else if (superiorGroupIds.contains(adminGroupId)){
                return false;
            } else{
                return adminGroupCanSee.contains(adminGroupId);
            }
        }else if ("admin".equals(type)) {
            if (superiorGroupIds.contains(adminGroupId)){
                return false;
            } else {
                return adminGroupCanSee.contains(adminGroupId);
            }
        } else {
            // Any other type is refused.
            return false;
        }
    }

    // Finds rows of the sub groups that the given group itself does not have
    public static Map<String, Object> getExcessData(int type, Long adminGroupId, final List<Long> subAdminGroups){
        StringBuilder adminGroupIdsBf = new StringBuilder();
        for (Long group: subAdminGroups) {
            adminGroupIdsBf.append(group).append(',');
        }
        // Removes the trailing comma, so [7, 8] becomes "7,8".
        adminGroupIdsBf.deleteCharAt(adminGroupIdsBf.length() - 1);
        String adminGroupIds = adminGroupIdsBf.toString();

        String table = "";
        String field1 = "";
        String field2 = "";

        switch (type){
            case SYS:
                table = "t_perm_admingroupfunperm ";
                field1 = "t1.fusergroupid, t1.fappid, t1.fentitynum, t1.fpermitemid ";
                field2 = "t2 WHERE t2.fappid = t1.fappid AND t2.fentitynum = t1.fentitynum AND t2.fpermitemid = t1.fpermitemid AND t2.fusergroupid = ";
                break;
            case BIZ:
                table = "t_perm_admingroupbizunit ";
                field1 = "t1.fusergroupid, t1.forgid ";
                field2 = "t2 WHERE t2.forgid = t1.forgid AND t2.fusergroupid = ";
                break;
            case ADMIN:
                table = "t_perm_admingrouporg ";
                field1 = "t1.fusergroupid, t1.forgid ";
                field2 = "t2 WHERE t2.forgid = t1.forgid AND t2.fusergroupid = ";
                break;
            case APP:
                table = "t_perm_admingroupapp ";
                field1 = "t1.fusergroupid, t1.fappid ";
                field2 = "t2 WHERE t2.fappid = t1.fappid AND t2.fusergroupid =";
                break;
            default:
                break;
        }
        // For APP, group 7 and list [7, 8] this builds: SELECT t1.fusergroupid, t1.fappid FROM
        // t_perm_admingroupapp t1 WHERE t1.fusergroupid IN (7,8) AND NOT EXISTS (SELECT 1 FROM
        // t_perm_admingroupapp t2 WHERE t2.fappid = t1.fappid AND t2.fusergroupid =7).
        StringBuilder sql = new StringBuilder().append("SELECT ").append(field1).append("FROM ").append(table).append("t1 WHERE t1.fusergroupid IN (")
                .append(adminGroupIds).append(") AND NOT EXISTS (SELECT 1 FROM ").append(table).append(field2).append(adminGroupId).append(")");
        Map<String, Object> result = DB.query(DBRoute.permission,sql.toString(), new ResultSetHandler<Map<String, Object>>() {
            @Override
            public Map<String, Object> handle(ResultSet rs) throws Exception {
                Map<String, Object> result = new HashMap<>(16);
                switch (type){
                    case SYS:
                        // SYS rows are kept whole, because the caller deletes them one by one with
                        // a parameterized batch.
                        List<Object[]> delParams = new ArrayList<>(100);
                        result.put(KEY_GROUP, delParams);
                        while (rs.next()) {
                            long groupId = rs.getLong("fusergroupid");
                            String appId = rs.getString("fappid");
                            String entityNum = rs.getString("fentitynum");
                            String permItemId = rs.getString("fpermitemid");
                            delParams.add(new Object[]{groupId, appId, entityNum, permItemId});
                        }
                        break;
                    case BIZ:
                    // BIZ and ADMIN share one shape: the set of affected group ids under KEY_GROUP
                    // and the excess org ids under KEY_ORG.
                    case ADMIN:
                        Set<Long> orgGroupFilter = new HashSet<>(16);
                        result.put(KEY_GROUP, orgGroupFilter);
                        Set<Long> orgOrgFilter = new HashSet<>(100);
                        result.put(KEY_ORG, orgOrgFilter);
                        while (rs.next()){
                            orgGroupFilter.add(rs.getLong("fusergroupid"));
                            orgOrgFilter.add(rs.getLong("forgid"));
                        }
                        break;
                    case APP:
                        // APP collects affected group ids and the excess app ids, which the caller
                        // uses as filters for a single delete.
                        Set<Long> appGroupFilter = new HashSet<>(16);
                        result.put(KEY_GROUP, appGroupFilter);
                        Set<String> appFilter = new HashSet<>(100);
                        result.put(KEY_BIZAPP, appFilter);
                        while (rs.next()){
                            appGroupFilter.add(rs.getLong("fusergroupid"));
                            appFilter.add(rs.getString("fappid"));
                        }
                        break;
                    default:
                        break;
                }

                // For an unknown type the map comes back empty, so callers find no excess data.
                return result;
            }
        });

        return result;
    }
}
