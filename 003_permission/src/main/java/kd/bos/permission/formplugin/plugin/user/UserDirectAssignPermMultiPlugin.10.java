package kd.bos.permission.formplugin.plugin.user;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/*
 * 用户-直接分配权限表单插件-维度版
 * */
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin,
        TreeNodeQueryListener,
        TreeNodeClickListener,
        TabSelectListener,
        RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {

    private AssignPermCacheUtil assignPermCacheUtil;

    @Override
    public void beforeClick(BeforeClickEvent e) {
        super.beforeClick(e);
        Object source = e.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            // Only the node add and remove buttons go through the charge-org check.
            if ("btn_addnode".equals(key) || "btn_delnode".equals(key)) {
                String opName;
                if ("btn_addnode".equals(key)) {
                    opName = ResManager.loadKDString("添加", "UserDirectAssignPermMultiPlugin_20", "bos-permission-formplugin", new Object[0]);
                } else {
                    opName = ResManager.loadKDString("移除", "UserDirectAssignPermMultiPlugin_21", "bos-permission-formplugin", new Object[0]);
                }
                // The charge-org check runs before the selected rows are read below, because for a
                // multi-row selection it reselects only the permitted rows. The cached key then
                // covers just those rows.
                boolean setCancel = checkAdminChargeOrg(opName);
                long currUserId = RequestContext.get().getCurrUserId();
                boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
                boolean isOrgDimType = "bos_org".equals(getModel().getValue("dimtype"));
                if (setCancel) {
                    e.setCancel(true);
                } else if ("btn_addnode".equals(key) && adminUser && isOrgDimType) {
                    EntryGrid eg = this.getControl("dim_entry");
                    int[] selectRows = eg.getSelectRows();
                    StringBuilder sourceKey = new StringBuilder();
                    String dimType = (String) getModel().getValue("dimtype");
                    for (int row : selectRows) {
                        Long dimId = (Long) getModel().getValue("dimnum_id", row);
                        sourceKey.append(dimType).append("|").append(dimId).append(",");
                    }
                    // Drops the trailing comma. For example, two org rows with ids 1 and 2 give
                    // "bos_org|1,bos_org|2".
                    sourceKey.deleteCharAt(sourceKey.length() - 1);
                    // lastEntryRowClick is the current dimension key that the after-operation
                    // handlers read as sourceKey to find the per-dimension entries in the cached
                    // maps.
                    this.getPageCache().put("lastEntryRowClick", sourceKey.toString());
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();
        if (!(source instanceof FormOperate)) {
            return;
        }
        FormOperate op = (FormOperate) source;
        String opKey = op.getOperateKey();
        // 删除维度
        if ("deleteentry_dim".equals(opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]),
                    e, getSelectedDimEntry(), op, "delDimIds");
        }
        // 字段权限--删除
        else if ("deleteentry_fieldperm".equals(opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]),
                    e, getDelFieldPerm(), op, "delFieldPerm");
        }
        // 字段方案--删除
        else if (Objects.equals("deleteentry_fps", opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删除字段方案", "UserDirectAssignPermMultiPlugin_23", "bos-permission-formplugin", new Object[0]),
                    e, getDelFps("entryentity_fps", "fps"), op, "delFps");
        }
        // 字段方案--敏感字段功能授权--删除
        else if (Objects.equals("deleteentry_fps_sensitive", opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删除敏感字段方案", "UserDirectAssignPermMultiPlugin_24", "bos-permission-formplugin", new Object[0]),
                    e, getDelFps("entryentity_fps_sensitive", "fps_sensitive"), op, "delFpsSensitive");
        }
        // 字段权限--选择字段
        else if ("donothing_choosefield".equals(opKey)) {
            String opName = ResManager.loadKDString("选择字段", "UserDirectAssignPermMultiPlugin_25", "bos-permission-formplugin", new Object[0]);
            boolean setCancel = checkAdminChargeOrg(opName);
            if (setCancel) {
                e.setCancel(true);
            }
        }
        // 数据规则--删除
        else if ("deleteentry_datarule".equals(opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]),
                    e, getDelDataRule(), op, "delDataRule");
        }
        // 业务对象属性数据规则--删除
        else if ("deleteentry_bddatarule".equals(opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]),
                    e, getDelBdDataRule(), op, "delBdDataRule");
        }
        // 字段方案--敏感字段功能授权--新增
        // 字段方案--新增
        // 业务对象属性数据规则--新增
        else if ("newentry_fps_sensitive".equals(opKey) || "newentry_fps".equals(opKey) || "newentry_bddatarule".equals(opKey)) {
            String opName = ResManager.loadKDString("新增", "UserDirectAssignPermMultiPlugin_26", "bos-permission-formplugin", new Object[0]);
            boolean setCancel = checkAdminChargeOrg(opName);
            if (setCancel) {
                e.setCancel(true);
            }
        }
        // 数据规则--新增
        else if ("newentry_datarule".equals(opKey)) {
            // Report-type nodes are rejected before the charge-org check, so no rows are
            // reselected for an operation that is refused anyway.
            String treeNodeIsReportForm = this.getPageCache().get("treeNodeIsReportForm");
            if ("true".equals(treeNodeIsReportForm)) {
                this.getView().showMessage(ResManager.loadKDString("选中的业务对象属于“报表”类型，不支持配置“数据规则”。", "UserDirectAssignPermMultiPlugin_27", "bos-permission-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            String opName = ResManager.loadKDString("新增", "UserDirectAssignPermMultiPlugin_26", "bos-permission-formplugin", new Object[0]);
            boolean setCancel = checkAdminChargeOrg(opName);
            if (setCancel) {
                e.setCancel(true);
            }
        }
    }

    /**
     * 校验分管组织后，将待删除的数据写入操作参数
     */
    private void someBeforeDoOper(String opName, BeforeDoOperationEventArgs e, List<String> delList, FormOperate op, String delVariableKey) {
        boolean setCancel = checkAdminChargeOrg(opName);
        if (setCancel) {
            e.setCancel(true);
            return;
        }
        // An empty list cancels the operation, so afterDoOperation only sees the option variable
        // when rows were chosen.
        if (CollectionUtils.isEmpty(delList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选需要删除的行。", "UserDirectAssignPermMultiPlugin_28", "bos-permission-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            // For dimension deletion, the supplied list only serves the emptiness check above. It
            // is rebuilt here from the rows still selected, because checkAdminChargeOrg may have
            // just narrowed the selection to the permitted rows. Each entry is the primary key of
            // the row's dimnum as a string, and rows with no dimnum are skipped.
            if ("delDimIds".equals(delVariableKey)) {
                delList.clear();
                EntryGrid eg = this.getControl("dim_entry");
                int[] selectRows = eg.getSelectRows();
                for (int row : selectRows) {
                    DynamicObject value = (DynamicObject) getModel().getValue("dimnum", row);
                    if (value != null) {
                        delList.add(value.getPkValue() + "");
                    }
                }
            }
            // The list travels to afterDoOperation as a JSON string in the operation option under
            // delVariableKey, which is where the matching handler reads it back.
            op.getOption().setVariableValue(delVariableKey, SerializationUtils.toJsonString(delList));
        }
    }

    /**
     * 管理员操作组织维度时校验分管组织：只选一行且无权限时取消；多选时只保留有权限的行，全部无权限时取消。
     */
    private boolean checkAdminChargeOrg(String opName) {
        boolean setCancel = false;
        long currUserId = RequestContext.get().getCurrUserId();
        boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
        boolean isOrgDimType = "bos_org".equals(getModel().getValue("dimtype"));
        // The check applies only to an admin user on the bos_org dimension type; in every other
        // case the operation is never cancelled here.
        if (isOrgDimType && adminUser) {
            EntryGrid eg = this.getControl("dim_entry");
            int[] selectRows = eg.getSelectRows();
            int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(getModel(), getView(), null, "dimnum", selectRows, currUserId, opName);

            // rows[1] is non-null when some selected rows are not permitted. A single selected row
            // is cancelled outright. With several rows, the selection is reset to the permitted
            // rows in rows[0], focused on the first one, and the operation is cancelled only when
            // none are permitted.
            if (rows[1] != null) {
                if (selectRows.length != 1) {
                    eg.clearEntryState();
                    if (rows[0] != null) {
                        eg.selectRows(rows[0], rows[0][0]);
                    } else {
                        setCancel = true;
                    }
                } else {
                    setCancel = true;
                }
            }
        }
        return setCancel;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        Object source = e.getSource();
        String operateKey = e.getOperateKey();
        // Each delete branch acts only when the matching option variable was set in
        // beforeDoOperation.
        if (source instanceof FormOperate) {
            FormOperate op = (FormOperate) source;
            OperateOption option = op.getOption();
            // 删除维度之后
            if ("deleteentry_dim".equals(operateKey)) {
                if (option.containsVariable("delDimIds")) {
                    String delDimIds = option.getVariableValue("delDimIds");
                    if (StringUtils.isNotEmpty(delDimIds)) {
                        List<String> delDims = (List<String>) SerializationUtils.fromJsonString(delDimIds, List.class);
                        clearCacheAfterDelDim(delDims);
                    }
                    // The add and remove node buttons stay disabled after a dimension delete until
                    // a dimension row is clicked again.
                    getView().setEnable(Boolean.FALSE, "btn_addnode", "btn_delnode");
                    EntryGrid eg = this.getControl("dim_entry");
                    int endIndex = eg.getEntryData().getDataEntitys().length;
                    // When rows remain, the first row is clicked so that lastEntryRowClick again
                    // points to an existing dimension.
                    if (endIndex > 0) {
                        eg.addRowClickListener(this);
                        clickFirstRow();
                    }
                    // 维度已全部删除时，清除上次点击的维度行
                    if (Objects.equals(0, endIndex)) {
                        IPageCache pageCache = this.getPageCache();
                        pageCache.remove("lastEntryRowClick");
                    }
                }
            }
            // 字段权限--删除
            else if ("deleteentry_fieldperm".equals(operateKey)) {
                if (option.containsVariable("delFieldPerm")) {
                    String delFieldPerm = option.getVariableValue("delFieldPerm");
                    // An empty or missing payload leaves the cached state untouched.
                    if (StringUtils.isEmpty(delFieldPerm)) {
                        return;
                    }
                    List<String> delFieldPermList = (List<String>) SerializationUtils.fromJsonString(delFieldPerm, List.class);
                    // A deserialized list that is null or empty ends processing without marking
                    // any change.
                    if (null == delFieldPermList || delFieldPermList.isEmpty()) {
                        return;
                    }
                    String sourceKey = (String) this.getPageCache().get("lastEntryRowClick");
                    String fieldPermClickNode = (String) this.getPageCache().get("lastClickFieldPermNode");
                    Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
                    Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
                    Set<String> changeFieldPermDimSet = this.assignPermCacheUtil.getChangeFieldPermDimSet();
                    Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
                    // Each dimension's field permissions are stored as one JSON string, so they
                    // are deserialized, edited as plain maps, and then serialized back.
                    Map<String, Map<String, Map<String, String>>> curDimFieldPerm = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curFieldPerm.get(sourceKey), Map.class);
                    Map<String, Map<String, String>> nodeFieldPerm = curDimFieldPerm.get(fieldPermClickNode);
                    // A node with no cached field permissions has nothing to remove, so no change
                    // flag is set.
                    if (null == nodeFieldPerm || nodeFieldPerm.isEmpty()) {
                        return;
                    }
                    Map<String, String> fpTypeFieldPerm = (Map<String, String>) nodeFieldPerm.get("pgcache_fieldpermdetail");
                    if (null == fpTypeFieldPerm || fpTypeFieldPerm.isEmpty()) {
                        return;
                    }
                    for (String fieldName : delFieldPermList) {
                        fpTypeFieldPerm.remove(fieldName);
                    }
                    // Empty containers are pruned bottom-up, first the detail map and then the
                    // node entry, so a node whose last field was removed leaves no empty entry
                    // behind.
                    if (CollectionUtils.isEmpty(fpTypeFieldPerm)) {
                        nodeFieldPerm.remove("pgcache_fieldpermdetail");
                    }
                    if (CollectionUtils.isEmpty(nodeFieldPerm)) {
                        curDimFieldPerm.remove(fieldPermClickNode);
                    }
                    // The dimension is recorded in both change sets, and each set is persisted to
                    // the page cache, so the later save knows which dimensions to write.
                    changeFieldPermDimSet.add(sourceKey);
                    dimDataChangeSet.add(sourceKey);
                    this.getPageCache().put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
                    this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
                    // The edited per-dimension map has to be written back into curFieldPerm before
                    // assignPermCurInfoMap is serialized. Otherwise the big object would still
                    // hold the old JSON string.
                    curFieldPerm.put(sourceKey, SerializationUtils.toJsonString(curDimFieldPerm));
                    this.getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
                    // Marks the form as changed so unsaved edits are detected.
                    getModel().setValue("datachangeflag", Boolean.valueOf(true));
                }
            }
            // 字段方案
            else if ("deleteentry_fps".equals(operateKey)) {
                fpsDelEntryAfterDoOper("delFps", "pgcache_fps", option);
            }
            // 字段方案--敏感字段功能授权
            else if ("deleteentry_fps_sensitive".equals(operateKey)) {
                fpsDelEntryAfterDoOper("delFpsSensitive", "pgcache_fpssensitive", option);
            }
            // 数据规则
            else if ("deleteentry_datarule".equals(operateKey)) {
                drDelEntryAfterDoOper("delDataRule", "pgcache_datarule", option);
            }
            // 业务对象属性数据规则
            else if ("deleteentry_bddatarule".equals(operateKey)) {
                drDelEntryAfterDoOper("delBdDataRule", "pgcache_bddatarule", option);
            }
            // 打开字段选择表单--新增--字段权限
            else if ("donothing_choosefield".equals(operateKey)) {
                showFieldForm("fieldperm_entry");
            }
            // 新增--业务对象属性数据规则
            else if ("newentry_bddatarule".equals(operateKey)) {
                showFieldForm("bddatarule_entry");
            }
            // 新增--数据规则
            else if ("newentry_datarule".equals(operateKey)) {
                EntryGrid eg = this.getControl("datarule_entry");
                // This relies on the newly added row being selected. Only that row's datarule
                // field is disabled.
                int[] selectRows = eg.getSelectRows();
                this.getView().setEnable(Boolean.FALSE, selectRows[0], new String[]{"datarule"});
            }
            // 新增--字段方案--敏感字段功能授权
            else if ("newentry_fps_sensitive".equals(operateKey)) {
                showFieldForm("entryentity_fps_sensitive");
            }
            // 新增--字段方案
            else if ("newentry_fps".equals(operateKey)) {
                showFieldForm("entryentity_fps");
            }
        }
    }

    /**
     * 数据规则或者业务对象属性数据规则删除后
     */
    private void drDelEntryAfterDoOper(String delDrPgCacheKey, String pgcacheDrKey, OperateOption option) {
        if (!option.containsVariable(delDrPgCacheKey)) {
            return;
        }
        String delBdDataRule = option.getVariableValue(delDrPgCacheKey);
        if (StringUtils.isNotEmpty(delBdDataRule)) {
            List<String> delBdPropKeyList = (List<String>) SerializationUtils.fromJsonString(delBdDataRule, List.class);
            // 当前选中的维度
            String sourceKey = (String) this.getPageCache().get("lastEntryRowClick");
            String dataRuleClickNode = (String) this.getPageCache().get("lastClickDataRuleNode");
            Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
            Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
            Set<String> changeDataRuleDimSet = this.assignPermCacheUtil.getChangeDataRuleDimSet();
            Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = this.assignPermCacheUtil.getDataRuleSettingErrorMap();

            Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
            // 当前维度的数据规则
            Map<String, Map<String, Map<String, String>>> dimCurDataRule = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curDataRule.get(sourceKey), Map.class);
            // 当前业务对象的权限
            Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(dataRuleClickNode, k -> new HashMap(16));
            // 当前节点下该类型的规则设置
            Map<String, String> dataRuleSetting = nodeDataRule.computeIfAbsent(pgcacheDrKey, k -> new HashMap(16));

            boolean hasDataRuleError = false;
            Map<String, Map<String, String>> curDimDataRuleError = dataRuleSettingErrorMap.get(sourceKey);
            Map<String, String> curNodeError = null;
            // Errors are looked up per dimension and then per rule type. Only when that map is
            // non-empty are the entries for the deleted properties removed.
            if (!CollectionUtils.isEmpty(curDimDataRuleError)) {
                curNodeError = curDimDataRuleError.get(pgcacheDrKey);
                if (!CollectionUtils.isEmpty(curNodeError)) {
                    hasDataRuleError = true;
                }
            }

            for (String propKey : delBdPropKeyList) {
                dataRuleSetting.remove(propKey);
                if (hasDataRuleError) {
                    // 错误信息的key为：节点|属性
                    curNodeError.remove(dataRuleClickNode + "|" + propKey);
                }
            }

            changeDataRuleDimSet.add(sourceKey);
            dimDataChangeSet.add(sourceKey);

            // The error map and both change sets are written to the page cache in one call.
            Map<String, String> newCacheData = new HashMap(16);
            newCacheData.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
            newCacheData.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
            newCacheData.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
            this.getPageCache().put(newCacheData);

            // This is written back before the whole map is serialized to the big object, for the
            // same reason as in the field permission branch.
            curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
            this.getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
            getModel().setValue("datachangeflag", Boolean.valueOf(true));
        }
    }

    /*
     * 权限维度--字段权限，字段方案
     * 入参：
     * delFpsPgCacheKey：操作参数中存放删除数据的key，比如delFps，delFpsSensitive
     * pgcacheFpsKey：节点缓存中存放字段方案的key，比如pgcache_fps，pgcache_fpssensitive
     * */
    private void fpsDelEntryAfterDoOper(String delFpsPgCacheKey, String pgcacheFpsKey, OperateOption option) {
        if (!option.containsVariable(delFpsPgCacheKey)) {
            return;
        }
        String delFps = option.getVariableValue(delFpsPgCacheKey);
        if (StringUtils.isNotEmpty(delFps)) {
            List<String> delFpsList = (List<String>) SerializationUtils.fromJsonString(delFps, List.class);
            String sourceKey = (String) this.getPageCache().get("lastEntryRowClick");
            String fpsClickNode = (String) this.getPageCache().get("lastClickFieldPermNode");
            Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
            Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
            Set<String> changeFpsDimSet = this.assignPermCacheUtil.getChangeFpsDimSet();
            Map<String, Map<String, Map<String, String>>> fpSettingErrorMap = this.assignPermCacheUtil.getFPSettingErrorMap();

            Map<String, String> curFP = assignPermCurInfoMap.get("tree_fieldperm");
            // 当前维度的字段权限
            Map<String, Map<String, Map<String, String>>> dimCurFP = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curFP.get(sourceKey), Map.class);
            // 当前业务对象的权限
            Map<String, Map<String, String>> nodeFP = dimCurFP.computeIfAbsent(fpsClickNode, k -> new HashMap(16));
            // 当前类型的字段方案设置
            Map<String, String> fpsSetting = nodeFP.computeIfAbsent(pgcacheFpsKey, k -> new HashMap(16));

            boolean hasError = false;
            Map<String, Map<String, String>> curDimFpsError = fpSettingErrorMap.get(sourceKey);
            Map<String, String> curNodeError = null;
            if (!CollectionUtils.isEmpty(curDimFpsError)) {
                curNodeError = curDimFpsError.get(pgcacheFpsKey);
                if (!CollectionUtils.isEmpty(curNodeError)) {
                    hasError = true;
                }
            }

            // The scheme error is keyed by the clicked node, not by scheme id. Deleting any scheme
            // therefore clears that node's error, and repeating the removal on later ids does
            // nothing.
            for (String delFpsId : delFpsList) {
                fpsSetting.remove(delFpsId);
                if (hasError) {
                    // 字段方案的错误信息以点击的节点为key
                    curNodeError.remove(fpsClickNode);
                }
            }

            changeFpsDimSet.add(sourceKey);
            dimDataChangeSet.add(sourceKey);

            Map<String, String> newCacheData = new HashMap(16);
            newCacheData.put("fpSettingErrorMap", SerializationUtils.toJsonString(fpSettingErrorMap));
            newCacheData.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
            newCacheData.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
            this.getPageCache().put(newCacheData);

            // The per-dimension JSON has to be refreshed before assignPermCurInfoMap is serialized
            // into the big object.
            curFP.put(sourceKey, SerializationUtils.toJsonString(dimCurFP));
            this.getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
            getModel().setValue("datachangeflag", Boolean.valueOf(true));
        }
    }

}
