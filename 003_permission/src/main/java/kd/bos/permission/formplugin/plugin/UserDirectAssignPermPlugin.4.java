package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin,TreeNodeQueryListener {

    private String curCtrlTypeEntNum = null;

	private boolean isOrgDimType = true;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        BasedataEdit permItemBdEdit = this.getControl("permitem");
        permItemBdEdit.addBeforeF7SelectListener(evt -> {
            String[] entityInfo = getFocusEntityInfo("tree_datarule");
            if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                return;
            }
            Set<String> clonePermItems = new HashSet<String>(EntityMetadataCache.getPermissionItems(entityInfo[1]));
            int entryCount = this.getModel().getEntryRowCount("entryentity_datarule");
            for (int i = 0; i < entryCount; i++) {
                DynamicObject permItemObj = (DynamicObject) this.getModel().getValue("permitem", i);
                if (permItemObj != null) {
                    clonePermItems.remove(permItemObj.getPkValue().toString());
                }
            }
            if (!CollectionUtils.isEmpty(clonePermItems)) {
                List<QFilter> qList = new ArrayList<QFilter>();
                QFilter q = new QFilter("id", "in", clonePermItems);
                qList.add(q);
                ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
            }
        });
        BasedataEdit dataRuleBdEdit = (BasedataEdit) this.getControl("datarule");
        dataRuleBdEdit.addBeforeF7SelectListener(evt -> {
            String[] entityInfo = getFocusEntityInfo("tree_datarule");
            if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                return;
            }
            List<QFilter> qList = new ArrayList<QFilter>();
            QFilter q1 = new QFilter("isdetail", "=", "1");
            qList.add(q1);
            QFilter q3 = new QFilter("entity", "=", entityInfo[1]);
            qList.add(q3);
            ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
        });
        //设置控制规则是否能进行快速新增的参数
        dataRuleBdEdit.addBeforeQuickAddNewListener(beforeQuickAddNewEvent -> {
            String[] entityInfo = getFocusEntityInfo("tree_datarule");
            if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                return;
            }
            String entityNum = entityInfo[1];
            beforeQuickAddNewEvent.getShowParameter().getCustomParams().put("DataRule_treeSelected", entityNum);
        });

        BasedataEdit bdEntEdit = (BasedataEdit) this.getControl("bdentity");
        bdEntEdit.addBeforeF7SelectListener(evt -> {
            String[] entityInfo = getFocusEntityInfo("tree_datarule");
            if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
                return;
            }
            Set<String> bdPropKeys = new HashSet<>();

            MainEntityType entityTypeInfo = (MainEntityType) EntityMetadataCache.getDataEntityType(entityInfo[1]);
            Map<String, IDataEntityProperty> allFields = entityTypeInfo.getAllFields();
            for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
                IDataEntityProperty idep = entry.getValue();
                if (idep instanceof BasedataProp) {
                    String bdPropEntNum = ((BasedataProp) idep).getBaseEntityId();
                    bdPropKeys.add(bdPropEntNum);
                }
            }

            List<QFilter> qList = new ArrayList<QFilter>();
            QFilter q1 = new QFilter("number", "in", bdPropKeys);
            qList.add(q1);
            ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
        });

        BasedataEdit bdDataRuleEdit = (BasedataEdit) this.getControl("bddatarule");
        bdDataRuleEdit.addBeforeF7SelectListener(evt -> {
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity_bddatarule");
            DynamicObject bdObj = (DynamicObject) this.getModel().getValue("bdentity", rowIndex);
            if (bdObj == null) {
                return;
            }
            String bdPropEntNum = bdObj.getPkValue().toString();
            List<QFilter> qList = new ArrayList<QFilter>();
            QFilter q1 = new QFilter("entity", "=", bdPropEntNum);
            QFilter q2 = new QFilter("isdetail", "=", "1");
            qList.add(q1);
            qList.add(q2);
            ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
        });
        bdDataRuleEdit.addBeforeQuickAddNewListener(beforeQuickAddNewEvent -> {
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity_bddatarule");
            DynamicObject bdObj = (DynamicObject) this.getModel().getValue("bdentity", rowIndex);
            if (bdObj == null) {
                return;
            }
            String bdPropEntNum = bdObj.getPkValue().toString();
            //设置数据规则是否能进行快速新增记录的参数值
            beforeQuickAddNewEvent.getShowParameter().getCustomParams().put("DataRule_treeSelected", bdPropEntNum);
        });
	}

    protected List<QFilter> getLeftEntryFilter() {
	    QFilter enableFilter = null;
	    if(isOrgDimType){
            enableFilter= new QFilter("enable", "=", Boolean.TRUE);
        }
        String dimObjQFilterCache = permPageCacheUtil.get("CustomQFilter_DimObjIds");
        if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
            List<QFilter> filterList = new ArrayList<QFilter>();
            QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
            if(enableFilter != null) {
                filterList.add(enableFilter);
            }
            filterList.add(dimObjQFilter);
            return filterList;
        }
	    String customDimObjIds = permPageCacheUtil.get("CustomFilter_OrgIds");
	    if(StringUtils.isEmpty(customDimObjIds)){
            customDimObjIds = permPageCacheUtil.get("CustomFilter_DimObjIds");
        }
	    if (StringUtils.isNotEmpty(customDimObjIds)) {
            List<String> strDimObjIdList = SerializationUtils.fromJsonString(customDimObjIds, List.class);
            List<Long> dimObjIdList = new ArrayList<Long>(strDimObjIdList.size());
            for (Object strDimObjId : strDimObjIdList) {
                dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
            }

            List<QFilter> filterList = new ArrayList<QFilter>();
            if(enableFilter != null) {
                filterList.add(enableFilter);
            }
            if (dimObjIdList != null && dimObjIdList.size() > 0) {
                filterList.add(new QFilter("id", "in", dimObjIdList));
                return filterList;
            }
        }

        List<String> filterDimObjStrIds = getDimObjIdsFromFsp();
        List<QFilter> filterList = new ArrayList<QFilter>();
        if(!CollectionUtils.isEmpty(filterDimObjStrIds)) {
            if(enableFilter != null) {
                filterList.add(enableFilter);
            }
            List<Long> filterDimObjIds = filterDimObjStrIds.stream().map(Long::valueOf).collect(Collectors.toList());
            filterList.add(new QFilter("id", "in", filterDimObjIds));
            return filterList;
        }
        if (curCtrlTypeEntNum.equals("bos_org")) {
            return getOrgRangeByAdmin();
        }
        return null;
    }
    
    protected List<QFilter> getOrgRangeByAdmin() {
        List<QFilter> filterList = new ArrayList<QFilter>();
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        filterList.add(enableFilter);
        return filterList;
    }

    private void recordLoadedDimObjId(Long dimObjId) {
        Set<String> strDimObjIds = null;
        String cacheStr = this.permPageCacheUtil.get("pageCache_HasLoadOrgIds");
        if (StringUtils.isEmpty(cacheStr)) {
            strDimObjIds = new HashSet<>();
        } else {
            strDimObjIds = SerializationUtils.fromJsonString(cacheStr, Set.class);
        }
        strDimObjIds.add(String.valueOf(dimObjId));
        this.permPageCacheUtil.put("pageCache_HasLoadOrgIds", SerializationUtils.toJsonString(strDimObjIds));
    }

    protected void refreshFilterGridByTreeNodeClick() {
        String focusNodeId = dataPermTreeView.getTreeState().getFocusNodeId();
        if (!focusNodeId.contains(AllFuncPermTreeUtil.NODESUFFIX_FIRST) && !focusNodeId.contains("#cloud") && !focusNodeId.contains("#app")) {
            PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "filtergrid_dataperm", true);
        }
        else {
            PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "filtergrid_dataperm", false);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择业务对象节点。", "UserDirectAssignPermPlugin_6", "bos-permission-formplugin", new Object[0]), 2000);
        }

        Long dimObjId = getCurSelDimObjId();
        String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
        String newFocusNodeId = new StringBuilder(String.valueOf(dimObjId)).append('$').append(focusNodeId).toString();
        if ((newFocusNodeId != null) && (newFocusNodeId.equals(previousFocusNodeId))) {
            refreshFilterGrid();
            return;
        }
        recordPreviousDataPerm();
        refreshFilterGrid();

        String realFocusNodeId = null;
        if (dimObjId != null) {
            realFocusNodeId = new StringBuilder(String.valueOf(dimObjId)).append('$').append(focusNodeId).toString();
        } else {
            realFocusNodeId = focusNodeId;
        }
        this.permPageCacheUtil.put("pagecache_dataperm_previous_focusNode", realFocusNodeId);
        recorePreviousDimObjId();
        
        long currUserId = RequestContext.get().getCurrUserId();
        boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
        if(this.isOrgDimType && adminUser){
        	EntryGrid eg = this.getControl("orglist");
        	int[] selectRows = eg.getSelectRows();
        	
        	String opName = ResManager.loadKDString("修改数据规则", "UserDirectAssignPermPlugin_7", "bos-permission-formplugin", new Object[0]);
        	int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(this.getModel(), this.getView(), "org_id", "org_number", selectRows, currUserId, opName);
        	if(rows[1] != null){
        		this.getView().setEnable(Boolean.valueOf(false), new String[]{"flexpanelap121"});
        	}else{
        		this.getView().setEnable(Boolean.valueOf(true), new String[]{"flexpanelap121"});
        	}
        }
        
    }

   
    private void recorePreviousDimObjId() {
        Long dimObjId = getCurSelDimObjId();
        String strDimObjId = String.valueOf(dimObjId);
        this.permPageCacheUtil.put("pagecache_dataperm_previous_orgId", strDimObjId);
    }

    private Long getCurSelDimObjId() {
        Long dimObjId = null;
        int focusRow = this.getModel().getEntryCurrentRowIndex("orglist");
        if (focusRow == -1) {
            return -1L;
        }
        String strDimObjId = (String) this.getModel().getValue("org_id", focusRow);
        if (StringUtils.isNotEmpty(strDimObjId)) {
            dimObjId = Long.parseLong(strDimObjId);
            return dimObjId;
        }
        return -1L;
    }

    private List<Long> getCurSelDimObjIds() {
        EntryGrid eg = this.getControl("orglist");
        int[] rows = eg.getSelectRows();
        if ((rows == null) || (rows.length == 0)) {
            return new ArrayList<Long>();
        }

        int rowsLength = rows.length;
        if ((1 == rowsLength) && (-1 == rows[0])) {
            return new ArrayList<Long>();
        }

        List<Long> dimObjIds = new ArrayList<Long>(rowsLength);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("orglist");
        int entrySize = entryEntity.size();
        for (int i = 0; i < rowsLength; i++) {
            if (rows[i] <= entrySize - 1) {
                String strDimObjId = ((DynamicObject) entryEntity.get(rows[i])).getString("org_id");
                Long dimObjId = null;
                if (StringUtils.isNotEmpty(strDimObjId)) {
                    dimObjId = Long.parseLong(strDimObjId);
                } else {
                    dimObjId = -1L;
                }
                dimObjIds.add(dimObjId);
            }
        }
        return dimObjIds;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }
        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if ((!PermissionServiceHelper.isAdminUser(userId)) && (!PermFormCommonUtil.isAdminPartnerUser(userId))) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "UserDirectAssignPermPlugin_8", "bos-permission-formplugin", new Object[0]));
            return;
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
    }
    
   
}
