/*
 * Supplies the rows of the user list, narrowing the base list query before delegating paging to
 * ListDataProvider. getData reads the tree focus, search mode and admin-check flag from the page
 * cache, and the user-group standard and include-children checkbox from the data model. It keeps
 * the existing filters and takes the enable filter's value from them. Outside search mode it
 * limits the list to the focused tree node's users. When the admin-check flag is "1", it also
 * limits the list to users the current user administers. Every rejection zeroes the query result
 * and returns an empty collection; otherwise an id IN filter is added when there is an id set.
 */
package kd.bos.permission.formplugin.plugin.dataprovider;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户配置表单列表的自定义数据源
 */
public class UserDataProvider extends ListDataProvider {
    /**
     * Id of the tree's root node, compared with the focus node id to choose between group and
     * standard lookups.
     */
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final String NEED_CHECK_ADMIN = "need_check_admin";
    private static final String FOCUS_NODE_ID = "focusNodeId";
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    /**
     * The four fields are set only by the four-argument constructor, and getData and its helpers
     * read them.
     */
    private IPageCache pageCache;
    private IFormView view;
    private IDataModel dataModel;
    private TreeView userGroupTree;

    public UserDataProvider() {
        super();
    }

    public UserDataProvider(IPageCache pageCache, IFormView view, IDataModel dataModel, TreeView userGroupTree) {
        this.pageCache = pageCache;
        this.view = view;
        this.dataModel = dataModel;
        this.userGroupTree = userGroupTree;
    }

    /**
     * 当用户数量大于10W时，不全查。要求用户筛选分组，配合分页查询减少内存消耗
     */
    private boolean isUserCountTooMuch(Long allEnableUserIdSetCount) {
        // The limit is strict: exactly 100000 still passes, 100001 triggers the cap.
        return 100000L < allEnableUserIdSetCount;
    }

    private boolean isRootNode() {
        // Reads the focus id from the page cache, or from the tree state if the cache has none.
        String curFocusNodeID = this.getCurFocusNodeID(pageCache);
        if ((StringUtils.isNotEmpty(curFocusNodeID)
                && ID_ROOTNODE.equals(curFocusNodeID))) {
            return true;
        }
        return false;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {

        String USER_ENTITY = "bos_usergroup_user";
        // Its entity type is used to build the empty collections returned on every early exit.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(USER_ENTITY);

        //判断左侧树聚焦节点为根节点
        boolean isRootNode = isRootNode();

        //判断按用户分组/用户列表进入的配置页面
        String isSearchMode = (String) this.pageCache.get("isSearchMode");

        if (isRootNode) {
            Long allEnableUserIdSetCount = UserHelper.getUserCount("1", null);
            //当用户数量大于10W时，不全查。要求用户筛选分组，配合分页查询减少内存消耗
            if (!Objects.equals("1", isSearchMode) && isUserCountTooMuch(allEnableUserIdSetCount)) {
                // Zeroing the count and collection keeps the list from showing an earlier result.
                this.getQueryResult().setDataCount(0);
                this.getQueryResult().setCollection(null);

                view.showTipNotification(ResManager.loadKDString("用户量过大，请点击左侧用户分组查看，或右上角搜索用户。",
                        "UserDataProvider_0", SYSTEM_TYPE), 5000);
                return new DynamicObjectCollection(dataEntityType, null);

            }
        }

        //过滤出已启用用户
        Set<String> enableVSet = Sets.newHashSet("1");

        //Step1:查找filter启用用户
        QueryBuilder queryBuilder = this.getQueryBuilder();
        // The initial capacity falls back to zero when the builder returns no filter array.
        QFilter[] oriQFilters = queryBuilder.getFilters();
        List<QFilter> filterList = new ArrayList<>(null == oriQFilters ? 0 : oriQFilters.length);
        if (null != oriQFilters && oriQFilters.length > 0) {
            for (QFilter qfilter : oriQFilters) {
                if (null != qfilter) {
                    String property = qfilter.getProperty();
                    Object value = qfilter.getValue();
                    // The enable filter's value may be a single String or a Set; either replaces
                    // the default, and the filter itself is still kept below.
                    if (Objects.equals("enable", property)) {
                        //qfilter是EqQFilter,而value是Set<String>
                        if (value instanceof String) {
                            enableVSet = Sets.newHashSet(String.valueOf(value));
                        } else if (value instanceof Set) {
                            enableVSet = (Set<String>) value;
                        }
                    }
                    //加入全部的过滤条件
                    filterList.add(qfilter);
                }
            }
        }

        //Step2:查找用户分组，树节点过滤用户
        String curFocusNodeID = this.getCurFocusNodeID(pageCache);
        // Null means no tree restriction; an empty set means the node has no users.
        Set<Long> nodeClickUserIdSet = null;

        if (!Objects.equals("1", isSearchMode)) {
            nodeClickUserIdSet = getNodeClickUserIdSet(curFocusNodeID, enableVSet);
        }

        Set<Long> filterUserIdSet = null;

        if (null != nodeClickUserIdSet) {
            // An empty node ends the query here without hitting the database.
            if (nodeClickUserIdSet.isEmpty()) {
                this.getQueryResult().setDataCount(0);
                this.getQueryResult().setCollection(null);
                return new DynamicObjectCollection(dataEntityType, null);
            }
            filterUserIdSet = nodeClickUserIdSet;
        }

        //Step3:查找三员权限过滤用户
        String needCheckAdmin = (String) this.pageCache.get(NEED_CHECK_ADMIN);
        //使用三员用户时，检查管理员授权用户
        if ("1".equals(needCheckAdmin)) {
            Map<String, Object> adminChargeUserMap = getAdminChargeUserMap();
            // The map built by getAdminChargeUserMap always carries all three keys, so these
            // unboxing casts have values.
            boolean canQueryUser = (boolean) adminChargeUserMap.get("canQueryUser");
            boolean allUser = (boolean) adminChargeUserMap.get("allUser");
            Set<Long> adminChargeUserIdSet = (Set<Long>) adminChargeUserMap.get("adminChargeUserIdSet");
            if (!canQueryUser) {
                this.getQueryResult().setDataCount(0);
                this.getQueryResult().setCollection(null);
                return new DynamicObjectCollection(dataEntityType, null);
            }
            if (null != adminChargeUserIdSet && !adminChargeUserIdSet.isEmpty()) {

                if (null == filterUserIdSet) {
                    filterUserIdSet = adminChargeUserIdSet;
                } else {
                    //有权用户和树节点-用户交集
                    filterUserIdSet = Sets.intersection(filterUserIdSet, adminChargeUserIdSet);
                    if (null == filterUserIdSet || filterUserIdSet.isEmpty()) {
                        this.getQueryResult().setDataCount(0);
                        this.getQueryResult().setCollection(null);
                        return new DynamicObjectCollection(dataEntityType, null);
                    }
                }
            } else {
                //等于NULL时要判断：有全部用户授权时继续;没有又终止
                if (!allUser) {
                    this.getQueryResult().setDataCount(0);
                    this.getQueryResult().setCollection(null);
                    return new DynamicObjectCollection(dataEntityType, null);
                }
            }
        }

        if (null != filterUserIdSet && !filterUserIdSet.isEmpty()) {
            // An id set above 300000 shows the tip and returns nothing instead of building the IN
            // filter.
            if (filterUserIdSet.size() > 300000) {
                this.getQueryResult().setDataCount(0);
                this.getQueryResult().setCollection(null);
                view.showTipNotification(ResManager.loadKDString("用户量过大，请点击左侧用户分组查看，或右上角搜索用户。", "UserDataProvider_0", SYSTEM_TYPE), 5000);
                return new DynamicObjectCollection(dataEntityType, null);
            } else {
                filterList.add(new QFilter("id", "in", filterUserIdSet));
            }
        }

        // The filter list replaces the base provider's filters, then the base performs the paged
        // query with start and limit.
        super.setQFilters(filterList);
        return super.getData(start, limit);

    }

    private String getCurFocusNodeID(IPageCache pageCache) {
        // The cached value wins; the tree is consulted only when the cache is empty and a tree was
        // given.
        String curFocusNodeID = (String) pageCache.get(FOCUS_NODE_ID);
        if (StringUtils.isEmpty(curFocusNodeID) && userGroupTree != null) {
            curFocusNodeID = userGroupTree.getTreeState().getFocusNodeId();
        }
        return curFocusNodeID;
    }

    /**
     * 点击左侧树时，获取用户id
     */
    private Set<Long> getNodeClickUserIdSet(String focusNodeId, Set<String> enableVSet) {
        Set<Long> userIds;
        if (StringUtils.isNotEmpty(focusNodeId) && !ID_ROOTNODE.equals(focusNodeId)) {
            //focusNodeID,一个是id-标准/用户白名单，其中只截取id转换成Long，查询用户集合
            focusNodeId = focusNodeId.split("-")[0];
            userIds = null;
            // With children included, the lookup takes no enable values; only the single-level
            // lookup filters by them.
            if (isIncludeNextLevel()) {
                userIds = UserGroupService.getAllUsersIdByUsrGrpId(Long.valueOf(focusNodeId));
            } else {
                userIds = UserGroupService.getUsersIdByUsrGrpId(Long.valueOf(focusNodeId), enableVSet);
            }
            return userIds;
        } else if (StringUtils.isNotEmpty(focusNodeId) && ID_ROOTNODE.equals(focusNodeId)) {
            //聚焦根节点时，过滤用户分组同标准的用户，包含下级，如用户分组华东大区同标准，包括华东大区及华东大区所有分组的用户
            Long usrGrpStd = Long.valueOf((String) dataModel.getValue("usrgrpstd"));
            //如果是未分类用户白名单，返回获取当前列表数据
            if (PermHelperConst.NOTCLASSIFY_STDID.equals(usrGrpStd)) {
                // Null here removes the tree restriction, so the list shows whatever the other
                // filters allow.
                return null;
            } else {
                //查询标准的用户集合
                return UserGroupService.getAllUsersIdByUsrGrpStdId(usrGrpStd);
            }
        }

        // An empty focus id also means no tree restriction.
        return null;
    }

    // 获取管理员用户
    private Map<String, Object> getAdminChargeUserMap() {

        // Defaults are: may query, no id set, all users. A super admin gets them unchanged.
        Map<String, Object> map = new HashMap<>(2);
        map.put("canQueryUser", true);
        map.put("adminChargeUserIdSet", null);
        map.put("allUser", true);

        Long userId = RequestContext.get().getCurrUserId();
        //是否超级管理员
        boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
        if (isSuperAdmin) {
            return map;
        }
        //是否管理员
        UserScopeResult userScopeResult = PermissionServiceHelper.getAdminChargeUser(userId);
        //管理员授权用户
        if (userScopeResult != null) {
            // 如果不是所有用户，再去判断 userIDs
            boolean allUser = userScopeResult.isAllUser();
            map.put("allUser", allUser);

            if (!allUser) {
                List<Long> adminChargeUsers = userScopeResult.getUserIDs();
                // An admin limited to specific users but given none cannot query at all.
                if (adminChargeUsers.size() == 0) {
                    map.put("canQueryUser", false);
                    return map;
                }

                // Copied into a HashSet so later intersection and IN filtering use set semantics.
                Set<Long> adminChargeUserSet = new HashSet<>(adminChargeUsers);

                map.put("adminChargeUserIdSet", adminChargeUserSet);
                return map;
            }

        } else {
            //非管理员不能查询用户
            map.put("canQueryUser", false);
        }
        return map;
    }

    private boolean isIncludeNextLevel() {

        // Defaults to true when the checkbox has no value; otherwise only the text "true", in any
        // letter case, gives true.
        boolean isIncludeNextLevel = true;
        Object includeChild = this.dataModel.getValue("chkincludechild");
        if (includeChild != null) {
            isIncludeNextLevel = Boolean.parseBoolean(includeChild.toString());
        }
        return isIncludeNextLevel;
    }

}
