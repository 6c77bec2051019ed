package kd.bos.permission.formplugin;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 分配用户插件类
 *
 */
public class RoleAssignUserPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(RoleAssignUserPlugin.class);
    /**
     * This pool is static, so all instances of the plugin share the same four threads.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_RoleAssignUserPlugin_Pool", 4);

    /**
     * 当前表单名
     */
    protected String curFormName = null;
    /**
     * 控制策略的实体编码
     */
    protected String curCtrlTypeEntNum = null;

    /**
     * 是否是组织维度
     */
    protected boolean isOrgDimType = true;

    /**
     * 左侧引入的是否是维度，true代表维度
     */
    protected boolean dimObjInLeft = true;





    /**
     * 在缓存中标记要删除的或左侧不再加载的用户主键，key = mayChangedUserId_+pageId
     *
     */
    private void signMayChangedUserId(List<String> userIds, String pageId) {
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }

        // New ids are merged with the ones already cached, so marks accumulate across edits until
        // the page's key is cleared. An empty input leaves the cache untouched.
        Set<String> collect = new HashSet<>(userIds);
        Set<String> mayChangedUserId = getMayChangedUserId(pageId);
        collect.addAll(mayChangedUserId);
        String type = CacheMrg.getType4UserRoleDim();
        String key = "mayChangedUserId_" + pageId;
        CacheMrg.putCache(type, key, SerializationUtils.toJsonString(collect));
    }

    /**
     * 获取缓存中要删除的或左侧不再加载的用户主键
     */
    public static Set<String> getMayChangedUserId(String pageId) {
        String type = CacheMrg.getType4UserRoleDim();
        String key = "mayChangedUserId_" + pageId;
        String removeLeftUserIdStr = CacheMrg.getCache(type, key);
        if (kd.bos.util.StringUtils.isNotEmpty(removeLeftUserIdStr)) {
            // A missing or empty cache value yields a new empty set, never null, so callers can
            // merge into the result directly.
            return SerializationUtils.fromJsonString(removeLeftUserIdStr, Set.class);
        }

        return new HashSet<>(1);
    }

    /**
     * 在缓存中标记可能变更的维度主键，key = mayChangedDimId_+pageId
     *
     * @param dimIds
     * @param pageId
     */
    private static void signMayChangedDimId(List<String> dimIds, String pageId) {
        if (CollectionUtils.isEmpty(dimIds)) {
            return;
        }

        // Marks accumulate in the same way as user ids, and an empty list writes nothing.
        Set<String> collect = new HashSet<>(dimIds);
        Set<String> mayChangedDimId = getMayChangedDimId(pageId);
        collect.addAll(mayChangedDimId);
        String type = CacheMrg.getType4UserRoleDim();
        String key = "mayChangedDimId_" + pageId;
        CacheMrg.putCache(type, key, SerializationUtils.toJsonString(collect));
    }

    /**
     * 获取缓存中可能变更的维度主键
     */
    public static Set<String> getMayChangedDimId(String pageId) {
        String type = CacheMrg.getType4UserRoleDim();
        String key = "mayChangedDimId_" + pageId;
        String removeLeftDimIdStr = CacheMrg.getCache(type, key);
        if (kd.bos.util.StringUtils.isNotEmpty(removeLeftDimIdStr)) {
            return SerializationUtils.fromJsonString(removeLeftDimIdStr, Set.class);
        }

        return new HashSet<>(1);
    }

    /**
     * Only one of the two keys is cleared, chosen by which side holds the dimension objects.
     */
    public static void clearMayChangedDimOrUserIdSetPageCache(String pageId, boolean dimObjInLeft) {
        if (dimObjInLeft) {
            String type = CacheMrg.getType4UserRoleDim();
            String key = "mayChangedDimId_" + pageId;
            CacheMrg.clearCache(type, key);
        } else {
            String type = CacheMrg.getType4UserRoleDim();
            String key = "mayChangedUserId_" + pageId;
            CacheMrg.clearCache(type, key);
        }
    }

    /**
     * Signs the left FL ids in cache.
     *
     * @param leftFLIds the left FL ids
     * @param key       the cache key
     */
    private void signLeftFLId(Set<Object> leftFLIds, String key) {
        // Ids are stored as strings so that later lookups compare them by text. An empty or null
        // input still overwrites the key with an empty set.
        Set<String> collect = CollectionUtils.isEmpty(leftFLIds) ? new HashSet<>(1) : leftFLIds.stream().map(x -> String.valueOf(x)).collect(Collectors.toSet());
        String type = CacheMrg.getType4UserRoleDim();
        CacheMrg.putCache(type, key, SerializationUtils.toJsonString(collect));
    }

    /**
     * Gets the left FL ids from cache.
     *
     * @param key the cache key
     * @return the left FL ids
     */
    private Set<String> getLeftFLId(String key) {
        String type = CacheMrg.getType4UserRoleDim();
        String leftFLIdStr = CacheMrg.getCache(type, key);
        if (kd.bos.util.StringUtils.isNotEmpty(leftFLIdStr)) {
            return SerializationUtils.fromJsonString(leftFLIdStr, Set.class);
        }

        return new HashSet<>(1);
    }

    /**
     * Clears the left FL ids cache of the current role and page.
     */
    private void clearLeftFLIdPageCache() {
        String type = CacheMrg.getType4UserRoleDim();
        DynamicObject role = (DynamicObject) getModel().getValue("role_number");
        String roleId = (String) role.getPkValue();
        // The key combines role, side, control entity and page, for example
        // "LEFT_FL_IDS_1001_true_<entity>_<pageId>". The role is read from the current model
        // value.
        String key = String.format("%s_%s_%s_%s_%s", "LEFT_FL_IDS", roleId, dimObjInLeft, curCtrlTypeEntNum, getPageCache().getPageId());
        CacheMrg.clearCache(type, key);
    }

    /**
     * 页面缓存中记录了修改之前的分录行数，在添加或者移除之后通过此方法比较，行数不一致时标记数据已变更
     *
     * @param cacheName
     * @param listName
     */
    private void compareRowCountForDel(String cacheName, String listName) {

        String rowCountBeforeDel = getPageCache().get(cacheName);
        if (kd.bos.util.StringUtils.isNotEmpty(rowCountBeforeDel)) {
            int listCount = getModel().getEntryRowCount(listName);
            // A changed row count sets the dirty flag. The flag is never cleared here, even if a
            // later count matches.
            if (listCount != Integer.parseInt(rowCountBeforeDel)) {
                getPageCache().put("pgCache_custom_dataChanged", "true");
            }
            //主动删除缓存中的数据，让它回归原点保持干净
            getPageCache().remove(cacheName);
        }

    }

    /**
     * 选中右侧列表中的某一行，并点亮
     *
     * @param subListName
     * @param subListRowIndex
     */
    private void selectSubList(String subListName, int subListRowIndex) {
        // Both the model's current row and the grid selection are set, so the highlighted row
        // matches the row the model edits.
        getModel().setEntryCurrentRowIndex(subListName, subListRowIndex);
        EntryGrid eg = (EntryGrid) getControl(subListName);
        eg.selectRows(subListRowIndex);
    }

    public boolean showForm(String roleId) {
        FormShowParameter param = getView().getFormShowParameter();

        String pageId = getView().getPageId();
        // The page id is expected to begin with the role id followed by "-". Swapping that first
        // segment gives the page id for the new role, so "1001-abc" opened for role 2002 becomes
        // "2002-abc".
        String[] pageIdSplit = pageId.split("-");
        String oldRoleId = pageIdSplit[0];

        pageIdSplit[0] = roleId;
        String newPageId = String.join("-", pageIdSplit);
        IFormView newFv = getView().getView(newPageId);

        // If a page for that role is already open, focus moves to it and false is returned. The
        // caller then closes this view so the same role is not edited in two pages.
        if (newFv != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, getView());
            return false;
        } else {
            param.getOpenStyle().setShowType(ShowType.InCurrentForm);
            param.setCustomParam("roleId", roleId);
            param.setPageId(newPageId);

            StringBuilder sbErrorInfo = new StringBuilder();
            //释放正常编辑的锁
            if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release("perm_role", "donothing_roleassignorguser", oldRoleId);
            }

            // If the new role's lock cannot be taken, the page still opens, but in view status.
            boolean require = MutexHelper.require(this.getView(), "perm_role", roleId,
                    "donothing_roleassignorguser", true, sbErrorInfo);

            if (require) {
                getView().setStatus(OperationStatus.EDIT);
                param.setCustomParam("status", "edit");
            } else {
                getView().setStatus(OperationStatus.VIEW);
                param.setCustomParam("status", "view");
            }

            getView().showForm(param);
            // 清除原页面的mayChangedDimId、左侧FL ID与loadedDimId缓存
            clearMayChangedDimOrUserIdSetPageCache(pageId, dimObjInLeft);
            clearLeftFLIdPageCache();
            clearLoadedDimIdPageCache();
            return true;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        curFormName = this.getModel().getDataEntityType().getName();
        String propName = e.getProperty().getName();
        // 切换角色时重新打开界面
        if (propName.equals("role_number")) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();

            //如果旧值是空，那么不做处理
            if (oldValue == null) {
                return;
            }
            // 如果新值为空，则赋回旧值
            if (newValue == null || newValue instanceof String && kd.bos.util.StringUtils.isEmpty((String) newValue)) {
                this.getModel().setValue(propName, oldValue);
                this.getModel().setDataChanged(false);

                return;
            }

            String roleId = ((DynamicObject) newValue).getString("id");

            // Returning false means the view was redirected to an already open page for the role,
            // so this one is closed without a save prompt.
            if (!showForm(roleId)) {
                this.getModel().setDataChanged(false);
                this.getView().close();
            }
        } else if (dimObjInLeft && propName.equals("starttime_visiable")) {
            EntryGrid eg = (EntryGrid) getControl("orglist");
            int[] rowIndexs = eg.getSelectRows();
            // With one left row selected, the visible right grid and the hidden detail rows share
            // row indexes, so the value is copied by the same index.
            if (rowIndexs.length == 1) {// 就一行选中  在选中了组织，只触发右侧人员表的选中行更改
                eg = (EntryGrid) getControl("userlist_visiable");
                int focusRow = eg.getEntryState().getFocusRow();
                Date startTime = (Date) this.getModel().getValue("starttime_visiable", focusRow);
                this.getModel().setValue("starttime", startTime, focusRow);
            } else {  //批量选择的
                EntryGrid userEg = (EntryGrid)getControl("userlist_visiable");
                int focusRow = userEg.getEntryState().getFocusRow();
                Date startTime = (Date) this.getModel().getValue("starttime_visiable", focusRow);
                Object userId = this.getModel().getValue("user_id_temp_visiable", focusRow);
                for (int curRow : rowIndexs){
                    // Making each selected left row current causes getEntryEntity("userlist") to
                    // return that row's sub-entries. The matching user is found by id, and rows
                    // without that user are left unchanged.
                    getModel().setEntryCurrentRowIndex("orglist", curRow);
                    DynamicObjectCollection userCol = getModel().getEntryEntity("userlist");
                    int focusUserRow = 0;
                    for (DynamicObject user :
                            userCol) {
                        if (user.get("user_id_temp").equals(userId)){
                            this.getModel().setValue("starttime", startTime, focusUserRow);
                            break;
                        }
                        focusUserRow++;
                    }
                }
            }
            // The selected left dimensions are marked as possibly changed, so only they need to be
            // compared when saving.
            List<String> leftSelDimIds = getLeftSelDimIds();
            signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
        } else if (dimObjInLeft && propName.equals("endtime_visiable")) {
            EntryGrid eg = (EntryGrid) getControl("orglist");
            int[] rowIndexs = eg.getSelectRows();
            if (rowIndexs.length == 1) {
                eg = (EntryGrid) getControl("userlist_visiable");
                int focusRow = eg.getEntryState().getFocusRow();
                Date endTime = (Date) this.getModel().getValue("endtime_visiable", focusRow);
                this.getModel().setValue("endtime", endTime, focusRow);
            } else {  //批量选择的
                EntryGrid userEg = (EntryGrid)getControl("userlist_visiable");
                int focusRow = userEg.getEntryState().getFocusRow();
                Date endTime = (Date) this.getModel().getValue("endtime_visiable", focusRow);
                Object userId = this.getModel().getValue("user_id_temp_visiable", focusRow);
                for (int curRow : rowIndexs){
                    getModel().setEntryCurrentRowIndex("orglist", curRow);
                    DynamicObjectCollection userCol = getModel().getEntryEntity("userlist");
                    int focusUserRow = 0;
                    for (DynamicObject user :
                            userCol) {
                        if (user.get("user_id_temp").equals(userId)){
                            this.getModel().setValue("endtime", endTime, focusUserRow);
                            break;
                        }
                        focusUserRow++;
                    }
                }
            }
            List<String> leftSelDimIds = getLeftSelDimIds();
            signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
        } else if (!dimObjInLeft && propName.equals("starttime_visiable")) {
            EntryGrid eg = (EntryGrid) getControl("userlist");
            int[] rowIndexs = eg.getSelectRows();
            if (rowIndexs.length == 1) {// 就一行选中  在选中了用户，只触发右侧组织表的选中行更改
                eg = (EntryGrid) getControl("orglist_visiable");
                int focusRow = eg.getEntryState().getFocusRow();
                Date startTime = (Date) this.getModel().getValue("starttime_visiable", focusRow);
                this.getModel().setValue("starttime", startTime, focusRow);
            } else {  //批量选择的
                EntryGrid userEg = (EntryGrid)getControl("orglist_visiable");
                int focusRow = userEg.getEntryState().getFocusRow();
                Date startTime = (Date) this.getModel().getValue("starttime_visiable", focusRow);
                Object orgId = this.getModel().getValue("org_id_temp_visiable", focusRow);
                for (int curRow : rowIndexs){
                    getModel().setEntryCurrentRowIndex("userlist", curRow);
                    DynamicObjectCollection orgCol = getModel().getEntryEntity("orglist");
                    int focusUserRow = 0;
                    for (DynamicObject org :
                            orgCol) {
                        if (org.get("org_id_temp").equals(orgId)){
                            this.getModel().setValue("starttime", startTime, focusUserRow);
                            break;
                        }
                        focusUserRow++;
                    }
                }
            }
            // Selected left users are marked as possibly changed.
            List<String> leftSelUserIds = getLeftSelUserIds();
            signMayChangedUserId(leftSelUserIds, getPageCache().getPageId());
        } else if (!dimObjInLeft && propName.equals("endtime_visiable")) {
            EntryGrid eg = (EntryGrid) getControl("userlist");
            int[] rowIndexs = eg.getSelectRows();
            if (rowIndexs.length == 1) {
                eg = (EntryGrid) getControl("orglist_visiable");
                int focusRow = eg.getEntryState().getFocusRow();
                Date endTime = (Date) this.getModel().getValue("endtime_visiable", focusRow);
                this.getModel().setValue("endtime", endTime, focusRow);
            } else {  //批量选择的
                EntryGrid userEg = (EntryGrid)getControl("orglist_visiable");
                int focusRow = userEg.getEntryState().getFocusRow();
                Date endTime = (Date) this.getModel().getValue("endtime_visiable", focusRow);
                Object orgId = this.getModel().getValue("org_id_temp_visiable", focusRow);
                for (int curRow : rowIndexs){
                    getModel().setEntryCurrentRowIndex("userlist", curRow);
                    DynamicObjectCollection orgCol = getModel().getEntryEntity("orglist");
                    int focusUserRow = 0;
                    for (DynamicObject org :
                            orgCol) {
                        if (org.get("org_id_temp").equals(orgId)){
                            this.getModel().setValue("endtime", endTime, focusUserRow);
                            break;
                        }
                        focusUserRow++;
                    }
                }
            }
            List<String> leftSelUserIds = getLeftSelUserIds();
            signMayChangedUserId(leftSelUserIds, getPageCache().getPageId());
        } else if ("org_includesuborg".equals(propName)) {// 组织列表中是否包含下级字段触发
            Object oldValue = e.getChangeSet()[0].getOldValue();
            IPageCache pageCache = this.getView().getPageCache();
            String pageCacheValue = pageCache.get("setOldValue");
            // This flag is set just before the old value is written back after a failed check. The
            // change event that the restore raises must return here, or it would check again and
            // loop.
            if(kd.bos.util.StringUtils.isNotEmpty(pageCacheValue)){// 当是校验失败后赋回旧值导致的属性触发，避免不断循环。
                pageCache.remove("setOldValue");
                this.getModel().setDataChanged(false);
                return;
            }
            // The admin check uses the current request's user.
            long currUserId = RequestContext.get().getCurrUserId();
            boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
            // The managed-range check runs only for the organization dimension and only for an
            // admin user. In every other case the change is accepted and marked.
            if (isOrgDimType && adminUser) {// 只对管理员且为组织时，才进行管理员用户的管理范围判定
                EntryGrid eg = (EntryGrid) getControl("orglist");
                int[] selectRows = eg.getSelectRows();// 获得当前选择行

                // The operation name is passed to the check, which uses it in its hint to the
                // user.
                String opName = ResManager.loadKDString("\u4fee\u6539\u201c\u5305\u542b\u4e0b\u7ea7\u201d", "RoleAssignUserPlugin_20", "bos-permission-formplugin", new Object[0]);
                int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(this.getModel(), this.getView(),
                        null, "org_number", selectRows, currUserId, opName);
                // A non-null second row array means the check failed. The old value is restored
                // only on the first selected row, inside beginInit/endInit.
                if (rows[1] != null) {// 校验失败
                    pageCache.put("setOldValue", "true");
                    getModel().beginInit();
                    getModel().setValue(propName, oldValue, selectRows[0]);
                    getModel().endInit();
                } else {
                    List<String> leftSelDimIds = getLeftSelDimIds();
                    signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
                }
            } else {
                List<String> leftSelDimIds = getLeftSelDimIds();
                signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
            }
        } else if (dimObjInLeft && "includesub_visible".equals(propName)) {
            EntryGrid eg = (EntryGrid) getControl("orglist");
            int[] rowIndexs = eg.getSelectRows();
            if (rowIndexs.length == 1) {// 就一行选中  在选中了组织，只触发右侧人员表的选中行更改
                eg = (EntryGrid) getControl("userlist_visiable");
                int focusRow = eg.getEntryState().getFocusRow();
                Boolean includesub = (Boolean) this.getModel().getValue("includesub_visible", focusRow);
                this.getModel().setValue("includesub", includesub, focusRow);
            } else {  //批量选择的
                EntryGrid userEg = (EntryGrid)getControl("userlist_visiable");
                int focusRow = userEg.getEntryState().getFocusRow();
                Boolean includesub = (Boolean) this.getModel().getValue("includesub_visible", focusRow);
                Object userId = this.getModel().getValue("user_id_temp_visiable", focusRow);
                for (int curRow : rowIndexs){
                    // The include-sub flag is copied to every selected left row that holds the
                    // same user.
                    getModel().setEntryCurrentRowIndex("orglist", curRow);
                    DynamicObjectCollection userCol = getModel().getEntryEntity("userlist");
                    int focusUserRow = 0;
                    for (DynamicObject user :
                            userCol) {
                        if (user.get("user_id_temp").equals(userId)){
                            this.getModel().setValue("includesub", includesub, focusUserRow);
                            break;
                        }
                        focusUserRow++;
                    }
                }
            }
            List<String> leftSelDimIds = getLeftSelDimIds();
            signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
        } else if (!dimObjInLeft && "includesuborg_visiable".equals(propName)) {
            EntryGrid eg = (EntryGrid) getControl("userlist");
            int[] rowIndexs = eg.getSelectRows();
            if (rowIndexs.length == 1) {// 就一行选中  在选中了用户，只触发右侧组织表的选中行更改
                eg = (EntryGrid) getControl("orglist_visiable");
                int focusRow = eg.getEntryState().getFocusRow();
                Boolean includesub = (Boolean) this.getModel().getValue("includesuborg_visiable", focusRow);
                // The visible include-sub value is written to org_includesuborg. That in turn
                // raises the org_includesuborg branch above with its admin range check.
                this.getModel().setValue("org_includesuborg", includesub, focusRow);
            } else {  //批量选择的
                EntryGrid userEg = (EntryGrid)getControl("orglist_visiable");
                int focusRow = userEg.getEntryState().getFocusRow();
                Boolean includesub = (Boolean) this.getModel().getValue("includesuborg_visiable", focusRow);
                Object orgId = this.getModel().getValue("org_id_temp_visiable", focusRow);
                for (int curRow : rowIndexs){
                    getModel().setEntryCurrentRowIndex("userlist", curRow);
                    DynamicObjectCollection orgCol = getModel().getEntryEntity("orglist");
                    int focusUserRow = 0;
                    for (DynamicObject org :
                            orgCol) {
                        if (org.get("org_id_temp").equals(orgId)){
                            this.getModel().setValue("org_includesuborg", includesub, focusUserRow);
                            break;
                        }
                        focusUserRow++;
                    }
                }
            }
            List<String> leftSelUserIds = getLeftSelUserIds();
            signMayChangedUserId(leftSelUserIds, getPageCache().getPageId());
        }
    }



    /**
     * 获得左侧选中用户的ID，分批提交到线程池读取。
     *
     * @return List<String>
     */
    private List<String> getLeftSelUserIds() {
        EntryGrid eg = (EntryGrid) getControl("userlist");
        IDataModel dataModel = getModel();
        final int[] rowIndexs = eg.getSelectRows();
        int length = rowIndexs.length;
        if (null == rowIndexs || 0 == length) {
            return new ArrayList<>(1);
        }
        try {
            List<Integer> lineNumList = new ArrayList<>(length);
            for (int index = 0; index < length; index++) {
                lineNumList.add(rowIndexs[index]);
            }
            //计算批次并提交到线程池执行
            int m = SqlUtil.getBatchCount(32, length);
            List<List<Integer>> listAvg = ListUtil.averageAssign(lineNumList, m);
            int size = listAvg.size();
            List<Future<List<String>>> futureList = new ArrayList<>(size);
            final CountDownLatch countDownLatch = new CountDownLatch(size);
            for (int i = 0; i < size; i++) {
                final List<Integer> scheme = listAvg.get(i);
                futureList.add(pool.submit(new Callable<List<String>>() {

                    @Override
                    public List<String> call() throws Exception {
                        try {
                            List<String> uIds = new ArrayList<>(scheme.size());
                            for (Integer lineNum : scheme) {
                                // Rows whose user value is null add no id, so the result can be
                                // shorter than the selection.
                                DynamicObject u = (DynamicObject) dataModel.getValue("user", lineNum.intValue());
                                if (null != u) {
                                    uIds.add(u.getString("id"));
                                }
                            }
                            return uIds;
                        } catch (Exception e) {
                            logger.error("RoleAssignUserPlugin.getLeftSelUserIds.call error.", e);
                            throw new Exception(e);
                        } finally {// 线程计数器处理
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                }));
            }
            // Every batch counts down in finally, so await returns even when one batch throws.
            // future.get then rethrows that failure, and it is reported as a KDBizException.
            countDownLatch.await();
            List<String> userIds = new LinkedList<String>();
            for (Future<List<String>> future : futureList) {
                userIds.addAll(future.get());
            }
            return userIds;
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.getLeftSelUserIds error", e);
            throw new KDBizException(ResManager.loadKDString("\u83b7\u53d6\u5de6\u4fa7\u52fe\u9009\u7684\u7528\u6237\u53d1\u751f\u5f02\u5e38\u3002", "RoleAssignUserPlugin_21", "bos-permission-formplugin", new Object[0]));
        }
    }

    /**
     * 获得左侧选中维度的ID
     *
     * @return List<String>
     */
    private List<String> getLeftSelDimIds() {
        EntryGrid eg = (EntryGrid) getControl("orglist");
        int[] rowIndexs = eg.getSelectRows();
        int length = rowIndexs.length;
        List<String> dimIds = new ArrayList<>(length);
        for (int index = 0; index < length; index++) {
            // The ids are turned into strings to match the string sets kept in the cache.
            Long dimId = (Long) getModel().getValue("org_id_temp", rowIndexs[index]);
            dimIds.add(String.valueOf(dimId));
        }
        return dimIds;
    }

}
