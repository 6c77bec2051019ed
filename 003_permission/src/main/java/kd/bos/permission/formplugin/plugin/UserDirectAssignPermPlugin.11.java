package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.permission.formplugin.bean.UserBdPropRuleBean;
import kd.bos.permission.formplugin.bean.UserDataRuleBean;
import kd.bos.permission.formplugin.bean.UserDataRuleDimBean;
import kd.bos.permission.formplugin.bean.UserPermItemRuleBean;
import kd.bos.permission.formplugin.enumeration.DataStatus;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户-直接分配权限插件
 */
public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    /**
     * 当前控制类型对应的字段标识
     */
    private String curCtrlTypeEntNum = null;

    /**
     * 是否组织维度类型
     */
    private boolean isOrgDimType = true;

    /**
     * 将当前选中数据规则行的值设置到页面缓存中
     * 获取权限点与具体型基础资料过滤数据规则（编辑或新增）的值设置到页面缓存（编辑或新增）
     *
     * @param entryEntityKey 分录标识
     */
    private void setDataRulePageCacheByView(String entryEntityKey) {
        // The code reads index 0 as the app id and index 1 as the entity number of the rule tree's
        // focused node. A null or empty result means no entity is focused, so nothing is cached.
        String[] entityInfo = this.getFocusEntityInfo("tree_datarule");
        if(entityInfo == null || entityInfo.length == 0) {
            // 没有焦点实体
            return;
        }
        String appId = entityInfo[0];
        String entityNum = entityInfo[1];

        Long curSelDimObjId = this.getCurSelDimObjId();
        UserDataRuleBean userDataRuleBean = this.getUserDataRuleBeanFromCache();
        // The dimension bean is keyed by control type and the selected dimension object id. A
        // missing bean is created as INSERT and appended to the cached dimension list. A bean
        // already marked DELETE is revived as INSERT, so viewing it again keeps it from being
        // dropped.
        UserDataRuleDimBean dimBean = userDataRuleBean.getDimBean(curCtrlTypeEntNum, curSelDimObjId);
        if(dimBean == null) {
            // 没有缓存数据，则新增一个
            dimBean = new UserDataRuleDimBean();
            userDataRuleBean.getDimList().add(dimBean);
            dimBean.setDimId(curSelDimObjId);
            dimBean.setDimType(curCtrlTypeEntNum);
            dimBean.setDataStatus(DataStatus.INSERT);
            dimBean.setIsIncludeSub(this.getIsIncludeSub(curSelDimObjId));
        } else {
            DataStatus dimDataStatus = dimBean.getDataStatus();
            if(DataStatus.DELETE == dimDataStatus) {
                // 记录将被废弃, 更新数据状态为新增
                dimBean.setDataStatus(DataStatus.INSERT);
            }
        }

        // 缓存所有权限点过滤数据规则
        List<UserPermItemRuleBean> permItemRulesFromCache = dimBean.getPermItemRules();
        // 缓存所有具体型基础资料过滤数据规则
        List<UserBdPropRuleBean> bdPropRulesFromCache = dimBean.getBdPropRules();

        // 缓存当前应用号和实体编号下的权限点过滤数据规则
        List<UserPermItemRuleBean> qryPermItemRulesFromCache = dimBean.getPermItemRulesByAppEnt(appId, entityNum);
        // 缓存当前应用号和实体编号下的具体型基础资料过滤数据规则
        List<UserBdPropRuleBean> qryBdPropRulesFromCache = dimBean.getBdPropRulesByAppEnt(appId, entityNum);

        // Reconciliation runs in two passes for the chosen entry. The first pass walks the cached
        // rules for this app and entity against the grid rows, and marks or removes stale ones.
        // The second pass adds grid rows that have no matching cached rule. Only the two known
        // entry keys do anything; any other key only writes the cache back.
        if(entryEntityKey.equals("entryentity_datarule")) {
            int permItemDataRuleCount = this.getModel().getEntryRowCount("entryentity_datarule");
            // 遍历缓存中获取到的当前应用号和实体编号下的权限点与数据规则关系
            for(Iterator<UserPermItemRuleBean> iterator = qryPermItemRulesFromCache.iterator(); iterator.hasNext();) {
                // 可能为null
                UserPermItemRuleBean userPermItemRule = iterator.next();
                if(userPermItemRule == null) {
                    continue;
                }
                Long userPermItemRulePkId = userPermItemRule.getId();
                // 是否存在记录id
                boolean usrPermItemRulePkIdNotEmpty = (userPermItemRulePkId != null && !userPermItemRulePkId.equals(0L));
                boolean foundFlag = false;
                for(int i = 0; i < permItemDataRuleCount; i++) {
                    DynamicObject permItemDObj = (DynamicObject)this.getModel().getValue("permitem", i);
                    // Grid rows with no permission item, or with a data rule whose id is 0, count
                    // as blank. Both passes skip them.
                    if(permItemDObj == null || StringUtils.isEmpty((String)permItemDObj.getPkValue())) {
                        continue;
                    }
                    DynamicObject dataRuleDObj = (DynamicObject)this.getModel().getValue("datarule", i);
                    if(dataRuleDObj == null || ((Long)dataRuleDObj.getPkValue()).equals(0L)) {
                        continue;
                    }
                    String permItemIdFromView = (String)permItemDObj.getPkValue();
                    Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
                    if(permItemIdFromView.equals(userPermItemRule.getPermItemId())) {
                        if(dataRuleIdFromView.equals(userPermItemRule.getDataRuleId())) {
                            // 找到此关系
                            foundFlag = true;
                            // 已经找到(不在缓存中清除移除)(不修改数据状态)
                            break;
                        } else {
                            // 找到此权限点过滤，但数据规则不同，修改缓存中数据规则（且，存在已保存记录），如果不存在（新增的），不作处理
                            if(usrPermItemRulePkIdNotEmpty) {
                                // Only saved rules are marked UPDATE. The scan still goes on
                                // through later rows. If no row matches both item and rule, the
                                // DELETE below replaces this UPDATE.
                                userPermItemRule.setDataStatus(DataStatus.UPDATE);
                            }
                        }
                    }
                }
                // An unsaved rule is removed from the dimension's full list and also through the
                // iterator. Using the iterator keeps the loop over the filtered list valid.
                if(!foundFlag) {
                    // 未找到数据
                    if(usrPermItemRulePkIdNotEmpty) {
                        // 缓存中此记录存在数据库中，设置数据状态为已删除
                        userPermItemRule.setDataStatus(DataStatus.DELETE);
                    } else {
                        // 缓存中此记录没有保存到数据库中，直接从内存中移除数据
                        permItemRulesFromCache.remove(userPermItemRule);
                        // 移除后，使用迭代器继续
                        iterator.remove();
                    }
                }
            }

            // 遍历页面值，将视图上有但缓存中没有的记录补充到缓存中
            for(int i = 0; i < permItemDataRuleCount; i++) {
                DynamicObject permItemDObj = (DynamicObject)this.getModel().getValue("permitem", i);
                if(permItemDObj == null || StringUtils.isEmpty((String)permItemDObj.getPkValue())) {
                    continue;
                }
                DynamicObject dataRuleDObj = (DynamicObject)this.getModel().getValue("datarule", i);
                if(dataRuleDObj == null || ((Long)dataRuleDObj.getPkValue()).equals(0L)) {
                    continue;
                }
                String permItemIdFromView = (String)permItemDObj.getPkValue();
                Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
                boolean foundFlag = false;
                for(Iterator<UserPermItemRuleBean> iterator = qryPermItemRulesFromCache.iterator(); iterator.hasNext();) {
                    UserPermItemRuleBean userPermItemRule = iterator.next();
                    if(userPermItemRule == null) {
                        continue;
                    }
                    if(permItemIdFromView.equals(userPermItemRule.getPermItemId())) {
                        if(dataRuleIdFromView.equals(userPermItemRule.getDataRuleId())) {
                            // 找到此关系
                            foundFlag = true;
                            // 已经找到(不在缓存中添加)
                            break;
                        }
                    }
                }
                // New rules are tagged with the focused app id and entity number and appended to
                // the dimension's full list as INSERT. A grid row matching an existing cached rule
                // on both item and rule adds nothing.
                if(!foundFlag) {
                    // 未找到数据，将视图上记录补充到缓存中
                    UserPermItemRuleBean newBean = new UserPermItemRuleBean();
                    newBean.setAppId(appId);
                    newBean.setEntityNum(entityNum);
                    newBean.setPermItemId(permItemIdFromView);
                    newBean.setDataRuleId(dataRuleIdFromView);
                    // 设置数据状态为新增
                    newBean.setDataStatus(DataStatus.INSERT);
                    dimBean.getPermItemRules().add(newBean);
                }
            }
        } else if(entryEntityKey.equals("entryentity_bddatarule")) {
            int bdpdrCount = this.getModel().getEntryRowCount("entryentity_bddatarule");
            for(Iterator<UserBdPropRuleBean> iterator = qryBdPropRulesFromCache.iterator(); iterator.hasNext();) {
                UserBdPropRuleBean userBdPropRule = iterator.next();
                // 可能为null
                if(userBdPropRule == null) {
                    continue;
                }
                Long userBdPropRulePkId = userBdPropRule.getId();
                // 是否存在记录id
                boolean usrBdPropRulePkIdNotEmpty = (userBdPropRulePkId != null && !userBdPropRulePkId.equals(0L));
                boolean foundFlag = false;
                for(int i = 0; i < bdpdrCount; i++) {
                    DynamicObject bdEntDObj = (DynamicObject)this.getModel().getValue("bdentity", i);
                    if(bdEntDObj == null || StringUtils.isEmpty((String)bdEntDObj.getPkValue())) {
                        continue;
                    }
                    String bdPropKey = (String)this.getModel().getValue("bdpropkey", i);
                    if(StringUtils.isEmpty(bdPropKey)) {
                        continue;
                    }
                    DynamicObject dataRuleDObj = (DynamicObject)this.getModel().getValue("bddatarule", i);
                    if(dataRuleDObj == null || ((Long)dataRuleDObj.getPkValue()).equals(0L)) {
                        continue;
                    }
                    Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
                    // Base data rules match on property key and data rule id only. The base data
                    // entity number is stored on new beans but never compared.
                    if(bdPropKey.equals(userBdPropRule.getPropKey())) {
                        if(dataRuleIdFromView.equals(userBdPropRule.getDataRuleId())) {
                            // 找到此关系
                            foundFlag = true;
                            // 已经找到(不在缓存中清除移除)
                            break;
                        } else {
                            // 找到此具体型基础资料字段过滤，但数据规则不同，修改缓存中数据规则（且，存在已保存记录），如果不存在（新增的），不作处理
                            if(usrBdPropRulePkIdNotEmpty) {
                                userBdPropRule.setDataStatus(DataStatus.UPDATE);
                            }
                        }
                    }
                }
                if(!foundFlag) {
                    // 未找到数据
                    if(usrBdPropRulePkIdNotEmpty) {
                        // 缓存中此记录存在数据库中，设置数据状态为已删除
                        userBdPropRule.setDataStatus(DataStatus.DELETE);
                    } else {
                        // 缓存中此记录没有保存到数据库中，直接从内存中移除数据
                        bdPropRulesFromCache.remove(userBdPropRule);
                        // 移除后，使用迭代器继续
                        iterator.remove();
                    }
                }
            }
            for(int i = 0; i < bdpdrCount; i++) {
                DynamicObject bdEntDObj = (DynamicObject)this.getModel().getValue("bdentity", i);
                if(bdEntDObj == null || StringUtils.isEmpty((String)bdEntDObj.getPkValue())) {
                    continue;
                }
                String bdPropKey = (String)this.getModel().getValue("bdpropkey", i);
                if(StringUtils.isEmpty(bdPropKey)) {
                    continue;
                }
                DynamicObject dataRuleDObj = (DynamicObject)this.getModel().getValue("bddatarule", i);
                if(dataRuleDObj == null || ((Long)dataRuleDObj.getPkValue()).equals(0L)) {
                    continue;
                }
                String bdEntNumFromView = (String)bdEntDObj.getPkValue();
                Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
                boolean foundFlag = false;
                for(Iterator<UserBdPropRuleBean> iterator = qryBdPropRulesFromCache.iterator(); iterator.hasNext();) {
                    UserBdPropRuleBean userBdPropRule = iterator.next();
                    if(userBdPropRule == null) {
                        continue;
                    }
                    if(bdPropKey.equals(userBdPropRule.getPropKey())) {
                        if(dataRuleIdFromView.equals(userBdPropRule.getDataRuleId())) {
                            // 找到此关系
                            foundFlag = true;
                            // 已经找到(不在缓存中添加)
                            break;
                        }
                    }
                }
                if(!foundFlag) {
                    // 未找到数据，将视图上记录补充到缓存中
                    UserBdPropRuleBean newBean = new UserBdPropRuleBean();
                    newBean.setAppId(appId);
                    newBean.setEntityNum(entityNum);
                    newBean.setPropEntNum(bdEntNumFromView);
                    newBean.setPropKey(bdPropKey);
                    newBean.setDataRuleId(dataRuleIdFromView);
                    newBean.setDataStatus(DataStatus.INSERT);
                    dimBean.getBdPropRules().add(newBean);
                }
            }
        }

        // The reconciled bean is written back to the page cache. The dimension ids selected on the
        // left are then flagged as possibly changed for this page.
        this.setUserDataRuleBeanToCache(userDataRuleBean);
        List<Object> leftSelDimIds = this.getLeftSelDimIds();
        this.signMayChangedDimId(leftSelDimIds, this.getPageCache().getPageId());
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Object source = evt.getSource();

        // The org charge check runs only for buttons, on the org dimension type, for an admin
        // user. Within that branch, any button other than add node or remove node returns before
        // the ids are flagged as changed. Non-admin users and other dimension types always reach
        // the flagging at the end.
        if(source instanceof Button) {
            long currUserId = RequestContext.get().getCurrUserId();
            boolean isAdminUser = PermissionServiceHelper.isAdminUser(currUserId);
            if(isOrgDimType && isAdminUser) {
                Button button = (Button)source;
                EntryGrid eg = this.getControl("orglist");
                int[] selectRows = eg.getSelectRows();
                String key = button.getKey();
                String opName = null;
                if("btn_addnode".equals(key)) {
                    opName = ResManager.loadKDString("添加权限", "UserDirectAssignPermPlugin_16", "bos-permission-formplugin", new Object[0]);
                } else if("btn_delnode".equals(key)) {
                    opName = ResManager.loadKDString("移除权限", "UserDirectAssignPermPlugin_17", "bos-permission-formplugin", new Object[0]);
                } else {
                    return;
                }
                //校验层级结构负责人选中，成功的选中行
                PermissionServiceImpl permissionService = new PermissionServiceImpl();
                // The handling here treats rows[1] as non-null when part of the selection was
                // rejected. It treats rows[0] as the rows still allowed, or null when none remain.
                int[][] rows = permissionService.checkAdminChargeOrgsAndHint(
                    this.getModel(), this.getView(),
                    "org_id", "org_number", selectRows, currUserId, opName);
                if(rows[1] != null) {
                    List<String> curSelDimObjIds;
                    // With a multi-row selection, the grid is reset to the allowed rows, focused
                    // on the first one. A single-row selection is left as it is, and the function
                    // permission tree gets an empty org list.
                    if(selectRows.length > 1) {
                        eg.clearEntryState();
                        if(rows[0] != null) {
                            // The grid is reselected to only the allowed rows, with the focus on
                            // the first allowed row.
                            eg.selectRows(rows[0], rows[0][0]);
                        }
                        else {
                            //取消后续事件
                            evt.setCancel(true);
                            //清空四棵树的值和授权的信息
                            this.clearFourTree();
                            this.getModel().deleteEntryData("list_fieldperm");

                            // The old data rule mode keeps its filters in a single grid. Otherwise
                            // the permission item entry and the base data entry are cleared
                            // separately.
                            if(this.hasEnableOldDataRule) {
                                this.clearDataPermFilterGrid();
                            } else {
                                this.clearAllEntryRow("entryentity_datarule");
                                this.clearAllEntryRow("entryentity_bddatarule");
                            }
                        }
                        //多选时取当前选中的维度对象id
                        List<Long> curSelIds = this.getCurSelDimObjIds();
                        // The ids are turned into strings because the org range of the function
                        // permission tree takes string ids.
                        curSelDimObjIds = curSelIds.stream().map(String::valueOf).collect(Collectors.toList());
                    }
                    else {
                        //单选时为空
                        curSelDimObjIds = new ArrayList<>(1);
                    }
                    //设置功能权限树的组织范围
                    this.userFuncPermTreeUtil.setOrgIds(curSelDimObjIds);
                }
            }
            List<Object> leftSelDimIds = this.getLeftSelDimIds();
            this.signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        String operationKey = evt.getOperationKey();
        long currUserId = RequestContext.get().getCurrUserId();
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(currUserId);
        // These toolbar checks apply only to admin users on the org dimension type. Unlisted items
        // return without any check.
        if(isOrgDimType && isAdminUser) {
            EntryGrid eg = this.getControl("orglist");
            int[] selectRows = eg.getSelectRows();
            String opName = null;
            // Choose field and delete field are checked only for a single-row selection. With more
            // rows selected they fall through to the later branches and are returned on without a
            // check.
            if("baritem_choosefield".equals(operationKey) && selectRows.length == 1) {
                opName = ResManager.loadKDString("选择字段", "UserDirectAssignPermPlugin_18", "bos-permission-formplugin", new Object[0]);
            }
            else if("baritem_deletefield".equals(operationKey) && selectRows.length == 1) {
                opName = ResManager.loadKDString("删除字段", "UserDirectAssignPermPlugin_19", "bos-permission-formplugin", new Object[0]);
            }
            else if("delete_org".equals(itemKey)) {
                opName = ResManager.loadKDString("删除", "UserDirectAssignPermPlugin_20", "bos-permission-formplugin", new Object[0]);
            }
            else if("add_datarule".equals(itemKey) || "add_bddatarule".equals(itemKey)) {
                opName = ResManager.loadKDString("增行", "UserDirectAssignPermPlugin_21", "bos-permission-formplugin", new Object[0]);
            }
            else if("del_datarule".equals(itemKey) || "del_bddatarule".equals(itemKey)) {
                opName = ResManager.loadKDString("删行", "UserDirectAssignPermPlugin_22", "bos-permission-formplugin", new Object[0]);
            }
            else {
                return;
            }
            //校验层级结构负责人选中，成功的选中行
            PermissionServiceImpl permissionService = new PermissionServiceImpl();
            int[][] rows = permissionService.checkAdminChargeOrgsAndHint(
                this.getModel(), this.getView(),
                "org_id", "org_number", selectRows, currUserId, opName);
            if(rows[1] != null) {
                // Unlike the button handler, this resets the grid to the allowed rows whatever the
                // number of selected rows. It cancels and clears everything when no selected row
                // is allowed.
                eg.clearEntryState();
                if(rows[0] != null) {
                    eg.selectRows(rows[0], rows[0][0]);
                }
                else {
                    //取消后续事件
                    evt.setCancel(true);
                    //清空四棵树的值和授权的信息
                    this.clearFourTree();
                    this.getModel().deleteEntryData("list_fieldperm");

                    if(this.hasEnableOldDataRule) {
                        this.clearDataPermFilterGrid();
                    } else {
                        this.clearAllEntryRow("entryentity_datarule");
                        this.clearAllEntryRow("entryentity_bddatarule");
                    }
                }
            }
        }
    }

}
