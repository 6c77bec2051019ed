package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.bean.UserDataRuleBean;
import kd.bos.permission.formplugin.bean.UserDataRuleDimBean;
import kd.bos.permission.formplugin.enumeration.DataStatus;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    private static final Log logger = LogFactory.getLog(UserDirectAssignPermPlugin.class);
    /**
     * 控制授权类型
     */
    private String curCtrlType = null;
    /**
     * 控制授权类型文本显示
     */
    private String curCtrlTypeName = null;
    /**
     * Entity number of the current control dimension. Data rule dims are looked up in the cache
     * under this number.
     */
    private String curCtrlTypeEntNum = null;
    private String curCtrlTypeFieldKey = null;

    /**
     * 用户直接授权中，标记可能变化的用户直接授权数据，缓存的key只到 pageId
     *
     * @param dimIds 维度ID集合
     * @param pageId 当前页面ID
     */
    private void signMayChangedDimId(List<Object> dimIds, String pageId) {
        if (CollectionUtils.isEmpty(dimIds)) {
            return;
        }
        // New ids are merged with the ids already marked for this page. Earlier marks are never
        // lost, and duplicates collapse in the set.
        Set<String> collect = dimIds.stream().map(x -> String.valueOf(x)).collect(Collectors.toSet());
        Set<String> mayChangedDimId = getMayChangedDimId(pageId);
        collect.addAll(mayChangedDimId);
        // 缓存处理
        String mayChangedDimIdPageCacheKey = "directMayChangedDimId_" + pageId;
        // The key must stay "directMayChangedDimId_" + pageId. The clear method below builds the
        // same key.
        CacheMrg.putCache(CacheMrg.getType4UserDirectFunPerm(), mayChangedDimIdPageCacheKey,
                SerializationUtils.toJsonString(collect));
    }

    /**
     * 清除用户直接授权中可能变化的用户直接授权数据标记记录
     */
    private void clearUsrDireFunMayChangedDimId() {
        // Uses the same page-scoped key as signMayChangedDimId.
        String pageId = this.getPageCache().getPageId();
        String type = CacheMrg.getType4UserDirectFunPerm();
        String key = "directMayChangedDimId_" + pageId;
        CacheMrg.clearCache(type, key);
    }

    @Override
    protected void save(String itemKey) {
        dispatch();
    }

    /**
     * Saving runs as a realtime background job named by the class below. This method only submits
     * it and returns. The job's parameters are collected from the current form and request
     * context.
     */
    private void dispatch() {
        try {
            JobInfo jobInfo = new JobInfo();
            // 设置执行语言
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("bos");
            // 设置任务类型
            jobInfo.setJobType(JobType.REALTIME);
            // 设置操作用户ID
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            // 设置执行用户所属组织ID
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            // 设置任务名称
            jobInfo.setName("perm-userdirectassignpermtask job");
            // A random job id is logged so a server-side task run can be matched to this page.
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            logger.info("UserDirectAssignPermTask.dispatch JobId:{}", jobId);
            // 设置任务执行类名
            jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.UserDirectAssignPermTask");
            Map<String, Object> params = new HashMap<>();
            params.put("curCtrlType", curCtrlType);
            params.put("curCtrlTypeEntNum", curCtrlTypeEntNum);
            params.put("curCtrlTypeName", curCtrlTypeName);
            params.put("curCtrlTypeFieldKey", curCtrlTypeFieldKey);
            params.put("hasEnableOldDataRule", hasEnableOldDataRule);
            String formNum = this.getModel().getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The appId on the form show parameter wins. The app of the form number is used only
            // when that appId is empty.
            String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum
                    : this.getView().getFormShowParameter().getAppId();
            params.put("appId", appId);
            params.put("formNum", formNum);
            params.put("oper_id", RequestContext.get().getCurrUserId());
            params.put("oper_org_id", RequestContext.get().getOrgId());
            params.put("client_type", RequestContext.get().getClient());
            params.put("client_ip", RequestContext.get().getLoginIP());
            params.put("client_name", RequestContext.get().getClient());
            // The page id lets the task reach the page-scoped caches, such as the may-changed dim
            // ids.
            params.put("pageId", this.getPageCache().getPageId());
            jobInfo.setParams(params);

            // 设置回调callback
            CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
            // 创建JobForm参数信息
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);

            jobFormInfo.setCaption(ResManager.loadKDString("用户直接授权异步任务的执行", "UserDirectAssignPermPlugin_14",
                    "bos-permission-formplugin", new Object[0]));
            // 设置回调参数，返回的时候拿到本plugin
            jobFormInfo.setCloseCallBack(closeCallBack);
            // 是否支持后台执行任务
            jobFormInfo.setCanBackground(true);
            // 是否支持停止后台执行任务
            jobFormInfo.setCanStop(true);
            jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
            JobForm.dispatch(jobFormInfo, this.getView());
        } catch (Exception e) {
            logger.error("UserDirectAssignPermPlugin.dispatch error", e);
            // Any failure while building or dispatching the job is logged and surfaced to the user
            // as a business exception with code "0".
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * The dim object list is rebuilt only when the current selection is no longer among the user's
     * stored records. A null selection also triggers a rebuild.
     */
    private void refreshDimObjList() {
        Long selId = getCurSelDimObjId();
        Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
        DynamicObject[] funcPermDimObjInfo = loadFuncPermDimObjInfo(userId);
        Set<Long> dimObjIdsFromDB = new HashSet<>(8);
        boolean funPermDimObjInfoNotEmpty = funcPermDimObjInfo != null && funcPermDimObjInfo.length > 0;
        if (funPermDimObjInfoNotEmpty) {
            for (DynamicObject dObj : funcPermDimObjInfo) {
                Long dimObjId = dObj.getLong("org_id");
                dimObjIdsFromDB.add(dimObjId);
            }
        }
        // 判断怎么刷新组织列表
        if (!dimObjIdsFromDB.contains(selId)) {
            clearDimObjList();
            if (funPermDimObjInfoNotEmpty) {
                fillDimObjList(funcPermDimObjInfo);
            }
            // Row 0 is selected even when the reloaded list is empty.
            selectDimObjListRow(0);
        }
    }

    /**
     * 显示空列表（清空授权记录数据）
     */
    private void clearDimObjList() {
        this.getModel().deleteEntryData("orglist");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String opKey = null;
        if (!(e.getSource() instanceof FormOperate)) {
            return;
        }
        opKey = ((FormOperate) e.getSource()).getOperateKey();
        if ("deleteentry".equals(opKey)) {
            int rowCount = this.getModel().getEntryRowCount("orglist");
            // With an empty list there is nothing to record or clean up, and the operation is left
            // to run.
            if (rowCount <= 0) {
                e.setCancel(false);
                return;
            }
            // The row count is recorded before the delete runs. afterDoOperation compares it with
            // the new count to tell whether any row was really removed.
            permPageCacheUtil.put("pgCache_orgRowCount_beforeDel", String.valueOf(rowCount));
            List<Long> curSelIds = getCurSelDimObjIds();
            if (curSelIds == null || curSelIds.isEmpty()) {
                return;
            }

            // 删除所选维度的数据规则
            if (!hasEnableOldDataRule) {
                UserDataRuleBean userDataRuleBeanFromCache = getUserDataRuleBeanFromCache();
                boolean dataRuleChanged = false;
                for (Long curSelId : curSelIds) {
                    UserDataRuleDimBean dimBean = userDataRuleBeanFromCache.getDimBean(curCtrlTypeEntNum, curSelId);
                    if (dimBean != null) {
                        DataStatus dimDataStatus = dimBean.getDataStatus();
                        // Dims added in this session and never saved are dropped from the cache
                        // outright. Saved dims are kept, marked DELETE and stripped of their
                        // rules, so the save step knows to remove them.
                        if (DataStatus.INSERT == dimDataStatus) {
                            // 新增的不标记删除，直接从缓存中移除
                            userDataRuleBeanFromCache.getDimList().remove(dimBean);
                            dataRuleChanged = true;
                        } else {
                            // 设置为删除状态
                            dimBean.setDataStatus(DataStatus.DELETE);
                            // 清空该维度下的规则
                            dimBean.getPermItemRules().clear();
                            dimBean.getBdPropRules().clear();
                            dataRuleChanged = true;
                        }
                    }
                }
                // The cache is written back only when at least one dim bean changed.
                if (dataRuleChanged) {
                    // 将实体缓存写到缓存
                    setUserDataRuleBeanToCache(userDataRuleBeanFromCache);
                }
            }
            // 清除树缓存信息
            for (Long selId : curSelIds) {
                // The per-dim tree caches are dropped so a later selection of a reused id does not
                // show stale nodes.
                permPageCacheUtil.remove("nodeMap$" + selId);
                permPageCacheUtil.remove("parentMap$" + selId);
            }
            // The deleted dim ids travel to afterDoOperation in the operation option, because by
            // then the selected rows are gone. When no row is selected, the early return above
            // means this option is never set.
            List<Object> leftSelDimIds = getLeftSelDimIds();
            ((FormOperate) e.getSource()).getOption().setVariableValue("leftSelDimIds",
                    SerializationUtils.toJsonString(leftSelDimIds));
        } else if ("deletefieldentry".equals(opKey)) {
            EntryGrid eg = (EntryGrid) this.getControl("list_fieldperm");
            int[] selRows = eg.getSelectRows();
            if (selRows == null || selRows.length == 0) {
                e.setCancel(false);
                return;
            }
            int selRowsLength = selRows.length;
            List<String> forDelFields = new ArrayList<>(selRowsLength);
            for (int i = 0; i < selRowsLength; i++) {
                // Field numbers are read now, while the selected rows still exist.
                // afterDoOperation picks them up from the page cache after the grid rows are
                // deleted.
                forDelFields.add((String) this.getModel().getValue("fieldperm_fieldnum", selRows[i]));
            }
            permPageCacheUtil.put("pageCache_temp_delField", SerializationUtils.toJsonString(forDelFields));
        } else if ("newentry_datarule".equals(opKey)) {
            String treeNodeIsReportForm = permPageCacheUtil.get("treeNodeIsReportForm");
            if ("true".equals(treeNodeIsReportForm)) {
                getView().showMessage(ResManager.loadKDString("选中的业务对象属于“报表”类型，不支持配置“数据规则”。",
                        "UserDirectAssignPermPlugin_15", "bos-permission-formplugin", new Object[0]));
                // Data rules are refused for report-type business objects, and the new row is
                // cancelled.
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        Object source = e.getSource();
        String opKey = e.getOperateKey();
        if ("deleteentry".equals(opKey)) {
            boolean ifSelectRow = false;
            String rowCountBeforeDel = permPageCacheUtil.get("pgCache_orgRowCount_beforeDel");
            if (StringUtils.isNotEmpty(rowCountBeforeDel)) {
                int listCount = this.getModel().getEntryRowCount("orglist");
                // A row count equal to the one before the delete means nothing was removed. In
                // that case no data-changed flag is set and no row is reselected.
                if (listCount != Integer.parseInt(rowCountBeforeDel)) {
                    permPageCacheUtil.put("pgCache_custom_dataChanged", "true");
                    if (listCount > 0) {
                        ifSelectRow = true;
                    }
                }
                // The recorded count is removed so a later delete never compares against a stale
                // value.
                permPageCacheUtil.remove("pgCache_orgRowCount_beforeDel");
            }

            // 清空功能规则树及其相关数据
            allFuncPermTreeView.deleteAllNodes();
            // The trees and grids on the right side belonged to the deleted row, so they are
            // emptied whatever the result of the delete.
            funcPermTreeView.deleteAllNodes();
            fieldPermTreeView.deleteAllNodes();
            dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());
            this.getModel().deleteEntryData("list_fieldperm");
            clearDataPermFilterGrid();
            // 设置需要选择左侧组织列表行
            if (ifSelectRow) {
                // Row 0 is reselected only when rows were removed and at least one still remains.
                EntryGrid eg = (EntryGrid) this.getControl("orglist");
                eg.selectRows(0);
                eg.entryRowClick(0);
            }
            if (source instanceof FormOperate) {
                OperateOption option = ((FormOperate) source).getOption();
                // The option exists only when beforeDoOperation found selected rows.
                if (option.containsVariable("leftSelDimIds")) {
                    String leftSelDimIds = option.getVariableValue("leftSelDimIds");
                    if (StringUtils.isNotEmpty(leftSelDimIds)) {
                        List<Object> dimIds = (List<Object>) SerializationUtils.fromJsonString(leftSelDimIds,
                                List.class);
                        // 标记可能变化的用户直接授权数据
                        signMayChangedDimId(dimIds, this.getPageCache().getPageId());
                        // The page-level and tree-level function permission caches for the deleted
                        // dims are dropped, so they are rebuilt from current data.
                        HashSet<Object> dimIdsSet = new HashSet<>(dimIds);
                        userFuncPermTreeUtil.removeDimFuncPageCache(dimIdsSet);
                        userFuncPermTreeUtil.setScene("userDirectAssignPerm");
                        Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
                        userFuncPermTreeUtil.setMainObjId(String.valueOf(userId));
                        userFuncPermTreeUtil.delTreeCachedFuncPermSetByDim(dimIdsSet);
                    }
                }
            }
        } else if ("deletefieldentry".equals(opKey)) {
            String delFieldsCache = permPageCacheUtil.get("pageCache_temp_delField");
            if (StringUtils.isEmpty(delFieldsCache)) {
                return;
            }
            // The field list is the one stored by beforeDoOperation. When the cache is empty,
            // nothing is deleted or marked.
            List<String> forDelFields = (List<String>) SerializationUtils.fromJsonString(delFieldsCache, List.class);
            delFieldPermListBySelField(forDelFields);
            // The temporary key is removed so the next field delete starts clean.
            permPageCacheUtil.remove("pageCache_temp_delField");
            List<Object> leftSelDimIds = getLeftSelDimIds();
            // 标记可能变化的用户直接授权数据
            signMayChangedDimId(leftSelDimIds, this.getPageCache().getPageId());
        } else if ("deleteentry_datarule".equals(opKey)) {
            setDataRulePageCacheByView("entryentity_datarule");
        } else if ("deleteentry_bddatarule".equals(opKey)) {
            setDataRulePageCacheByView("entryentity_bddatarule");
        }
    }

    private void showDataRuleBdFieldF7() {
        String[] entityInfo = getFocusEntityInfo("tree_datarule");
        // 当前没有选择的数据对象节点
        if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择业务对象节点。",
                    "UserDirectAssignPermPlugin_6", "bos-permission-formplugin", new Object[0]));
            return;
        }
        String entityNum = entityInfo[1];

        // 添加需要过滤的字段
        Set<String> idSet = new HashSet<>();
        // The bound base data fields already in the grid are collected. The chooser receives their
        // keys so it can exclude them.
        int listRowCount = this.getModel().getEntryRowCount("entryentity_bddatarule");
        String id = null;
        String name = null;
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        for (int index = 0; index < listRowCount; index++) {
            id = (String) this.getModel().getValue("bdpropkey", index);
            name = (String) this.getModel().getValue("bdpropname", index);
            // Each row key is built as key "||" name, for example "number||Code".
            ListSelectedRow listSelectedRow = new ListSelectedRow(id + "||" + name, Boolean.FALSE);
            listSelectedRow.setNumber(id);
            listSelectedRow.setName(name);
            listSelectedRowCollection.add(listSelectedRow);
            // Rows with an empty key are left out of the exclusion set.
            if (StringUtils.isNotEmpty(id)) {
                idSet.add(id);
            }
        }

        ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);
        fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("param_ifShowBaseDataProp", "true");
        fsp.setCustomParam("paramEntityName", entityNum);
        fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);
        fsp.setShowTitle(true);
        fsp.setHasRight(true);
        this.getView().showForm(fsp);
    }

    /**
     * 获取当前授权维度类型，首次取得后写入页面缓存
     */
    private String getCtrlType() {
        // Once resolved, the dimension is cached per page, so later calls skip parameter parsing.
        String dimType = permPageCacheUtil.get("FormShowParam_dimension");
        // 有缓存
        if (StringUtils.isNotEmpty(dimType)) {
            return dimType;
        } else {
            // 第一次加载
            // 获取授权维度
            dimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
            // The edit-mode parameter takes priority over the plain dimension parameter.
            if (StringUtils.isEmpty(dimType)) {
                dimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
            }

            // 未传参时默认组织维度
            if (StringUtils.isEmpty(dimType)) {
                // With neither parameter given, the organization dimension is used.
                dimType = "DIM_ORG";
            } else {
                // 传入多个维度时只取第一个
                String[] dimTypes = dimType.split(",");
                // Only the first of a comma-separated list is used. For example, "A,B" yields "A",
                // and the extra value is only logged.
                if (dimTypes.length > 1) {
                    logger.error("其他体系传参不合约定，没有编辑状态，且隔离维度为多个");
                }
                dimType = dimTypes[0];
                // The first dimension type returned by getSuitableDimType becomes the final value.
                String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
                // 取多选第一个
                dimType = suitableDimType[0];
            }

            permPageCacheUtil.put("FormShowParam_dimension", dimType);
            return dimType;
        }
    }
}
