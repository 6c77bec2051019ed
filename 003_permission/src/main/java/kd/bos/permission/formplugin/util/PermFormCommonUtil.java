/*
 * Static helpers that permission form plugins use to read and write IDataModel fields, collect ids
 * and row indexes from entry grids and trees, query metadata tables, and build F7 list dialogs.
 * Field access takes a row index: a negative value addresses a header field and zero or more
 * addresses an entry row. Most metadata queries go through DB.query with an anonymous
 * ResultSetHandler that fills a collection created before the call, and that collection is what
 * the method returns. The F7 builders read filter settings from the caller's IPageCache, then
 * append their own exclusion filters. Several methods only delegate to OperationHelper, AppHelper,
 * IndustryHelper or PermCommonUtil. No state is shared between calls apart from the logger.
 */
package kd.bos.permission.formplugin.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.IndustryHelper;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.enumeration.PermTreeLevel;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

public class PermFormCommonUtil {

	private static final String IDPROPERTYSUFFIX = ".id";
	
    /**
     * Message for the IllegalArgumentException thrown by the data-model helpers when they are
     * passed a null IDataModel.
     */
    private static final String MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL = "IDataModel can not be null";
    
    private static Log logger = LogFactory.getLog(PermFormCommonUtil.class);
	
	/**
	 * Writes a value to a header field when rowIndex is negative and to an entry row otherwise.
	 * For example, rowIndex -1 calls setValue(propName, value), and rowIndex 2 calls
	 * setValue(propName, value, 2).
	 */
	public static void setData(String propName, int rowIndex, IDataModel iDataModel, Object value){
	    if(iDataModel == null){
            throw new IllegalArgumentException(MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL);
	    }
		
		if(rowIndex < 0){
			iDataModel.setValue(propName, value);
		}
		else{
			iDataModel.setValue(propName, value, rowIndex);
		}
	}
	
	/**
	 * Skips the write when the new value matches the current one, so the model raises no change
	 * for an unchanged value. Only rowIndex -1 reads the header field here. Any other index is
	 * passed to getValue as a row.
	 */
	public static void setDataIfChange(String propName, int rowIndex, IDataModel iDataModel, Object value){
        if(iDataModel == null){
            throw new IllegalArgumentException(MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL);
        }
        
        Object oldValue = null;
        if(rowIndex == -1){
            oldValue = iDataModel.getValue(propName);
        }
        else{
            oldValue = iDataModel.getValue(propName, rowIndex);
        }
        
        // Values count as equal when both are null, when they are the same reference, or when
        // equals() holds. A null old value with a non-null new value always leads to a write.
        if(oldValue == value || (oldValue != null && oldValue.equals(value))){
            return;
        }
        
        setData(propName, rowIndex, iDataModel, value);
	}
	
	/**
	 * Returns the base-data id as a string, or null when no id is set. An id of Long 0 counts as
	 * unset. Because loadBaseDataIdObj turns Integer ids into Long, an Integer 0 also gives null,
	 * and Integer 5 gives "5".
	 */
	public static String loadBaseDataId(String propName, int rowIndex, IDataModel iDataModel) {
        if(iDataModel == null){
            throw new IllegalArgumentException(MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL);
        }
        
        Object id = loadBaseDataIdObj(propName, rowIndex,iDataModel);
        return (id == null || id.equals(new Long(0))) ? null : id.toString();
    }

	/**
	 * Reads the companion "<propName>_id" field rather than the base-data object itself. A
	 * negative rowIndex reads the header field.
	 */
	@SuppressWarnings("unchecked")
    public static <T> T loadBaseDataIdObj(String propName, int rowIndex, IDataModel iDataModel) {
        if(iDataModel == null){
            throw new IllegalArgumentException(MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL);
        }
        
        Object idObj = (rowIndex < 0)
                     ? (iDataModel.getValue(propName + "_id"))
                     : (iDataModel.getValue(propName + "_id", rowIndex));

        // Integer ids are widened to Long so callers get the same id type whatever the model
        // returns. Any other type is returned as is, through an unchecked cast to T.
        if(Integer.class.isInstance(idObj)){
            return (T)(Long.valueOf(((Integer)idObj).intValue()));
        }
        else{
            return (T)idObj;
        }
    }

	/**
	 * Resolves a dotted path one segment at a time. For example, "entry.user" loads the
	 * DynamicObject under "entry" and then calls itself with "user". A name without a dot is read
	 * directly from the entity.
	 */
	@SuppressWarnings("unchecked")
	public static <PROPERTY_TYPE> PROPERTY_TYPE getEntityProperty(DynamicObject entity,
			String propertyName) {
		
		int firstPointIndex = propertyName.trim().indexOf('.');
		
		if(firstPointIndex < 0){
			//比如：表头字段
			return (PROPERTY_TYPE)entity.get(propertyName);
		}
		
		//针对分录
		String subPropertyName = propertyName.substring(0, firstPointIndex);
		DynamicObject subEntity = entity.getDynamicObject(subPropertyName);
		// The remaining path is taken from the trimmed name, because firstPointIndex was computed
		// on the trimmed string.
		return PermFormCommonUtil.<PROPERTY_TYPE>getEntityProperty(subEntity, propertyName.trim().substring(firstPointIndex + 1));
	}
	
	/**
	 * Builds a dotted display name by walking the same path through the type metadata. For
	 * example, "entryentity . user" yields "<entry caption>.<user caption>".
	 */
	public static String getEntityPropertyDisplayName(DynamicObjectType dynamicObjectType, String propertyName) {
		Object currentType = (Object)dynamicObjectType;
		BlockingDeque<String> displayNameStack = new LinkedBlockingDeque<String>();
		// Splits on one or more dots with any surrounding whitespace, so "a . b" and "a..b" both
		// give ["a", "b"].
		String[] propertyNameArray = propertyName.split("\\s*[.]+\\s*");
		
		for(String subPropertyName : propertyNameArray){
			DynamicProperty subProperty = ((DynamicObjectType)currentType).getProperty(subPropertyName);
			LocaleString subPropertyLocaleDisplayName = subProperty.getDisplayName();
			// A missing display name adds an empty segment, so the number of dot separators still
			// matches the path depth.
			String subPropertyDisplayName = (subPropertyLocaleDisplayName == null) ? "" : subPropertyLocaleDisplayName.toString();
			displayNameStack.offerLast(subPropertyDisplayName);
			
			// Only entry properties move the lookup into their item type. After an ordinary
			// property, the next segment is still looked up on the current type.
			if(EntryProp.class.isInstance(subProperty) == false){
				continue;
			}
			
			EntryProp entryProp = EntryProp.class.cast(subProperty);
			EntryType entryType = (EntryType)(entryProp.getItemType());
			currentType = entryType;
		}
		
		// Joins the collected names in path order, with a '.' between segments and none after the
		// last.
		Iterator<String> displayNameIterator = displayNameStack.iterator();
		StringBuilder displayNameBuffer = new StringBuilder();
		
		while(displayNameIterator.hasNext()){
			displayNameBuffer.append(displayNameIterator.next());
			
			if(displayNameIterator.hasNext() == false){
				continue;
			}
			
			displayNameBuffer.append('.');
		}
		
		return displayNameBuffer.toString();
	}

	/**
	 * Returns the indexes of the grid's selected rows. When the control is not an EntryGrid, or
	 * nothing is selected, it falls back to a one-element array holding the entry's current row
	 * index. That index can be negative, which callers must handle.
	 */
	public static int[] getSelectedRowIndexArray(IFormView iFormView, IDataModel iDataModel, String listKey) {
		
		Control c = iFormView.getControl(listKey);
		
		if(EntryGrid.class.isInstance(c) == false){
			return new int[]{iDataModel.getEntryCurrentRowIndex(listKey)};
		}
		
		EntryGrid entryGrid = EntryGrid.class.cast(c);
		AbstractGrid.GridState gridState = entryGrid.getEntryState();
		int[] selectedRowIndexArray = gridState.getSelectedRows();
		
		if((selectedRowIndexArray == null) || (selectedRowIndexArray.length == 0)){
			return new int[]{iDataModel.getEntryCurrentRowIndex(listKey)};
		}
		
		return selectedRowIndexArray;
	}
	
	/**
	 * Collects the String ids of the selected rows. Negative indexes from the fallback path and
	 * empty ids are skipped, and duplicate ids collapse into one entry of the set.
	 */
	public static Set<String> getSelectedIdSet(IFormView iFormView, IDataModel iDataModel, String listKey, String idPropertyName) {
		int[] selectedListIndexArray = getSelectedRowIndexArray(iFormView, iDataModel, listKey);
		
		if((selectedListIndexArray == null) ||  (selectedListIndexArray.length == 0)){
			return Collections.emptySet();
		}
		
		Set<String> idSet = new HashSet<String>(selectedListIndexArray.length);
		
		for(int selectedListIndex : selectedListIndexArray){
			if(selectedListIndex < 0){
				continue;
			}
			
			// The id property must hold a String at each selected row. Any other type fails this
			// cast.
			String id = (String)iDataModel.getValue(idPropertyName, selectedListIndex);
			
			if(StringUtils.isEmpty(id)){
				continue;
			}
			
			idSet.add(id);
		}
		
		return idSet;
	}

	/**
	 * Collects an id string from every entry row, whatever the selection. String values are used
	 * as they are, DynamicObject values give their primary key, and Long values give their decimal
	 * text.
	 */
	public static Set<String> getAllListIdSet(IDataModel iDataModel, String listKey, String idPropertyName) {
		
		Set<String> idSet = new HashSet<String>();
		
		int listRowCount = iDataModel.getEntryRowCount(listKey);
		String id = null;
		
		DynamicObjectCollection entryEntity = iDataModel.getEntryEntity(listKey);
		
		for(int index = 0; index < listRowCount; ++index){	
			Object value = ((DynamicObject)entryEntity.get(index)).get(idPropertyName);
			
			// A row whose value is of another type does not assign id on this pass.
			if(value instanceof String){
			    id = (String)value;
			}else if(value instanceof DynamicObject){
                id = ((DynamicObject)value).getPkValue().toString();
            }else if(value instanceof Long){
                id = value.toString();
            }
			
			if(StringUtils.isEmpty(id)){
				continue;
			}
			
			idSet.add(id);
		}
		
		return idSet;
	}

    /**
     * Collects Long ids from every row of an entry. A DynamicObject value gives its primary key,
     * and that key must be a Long. A Long value is used directly. Rows holding anything else,
     * including null, are skipped.
     */
    public static Set<Long> getAllLongIdSet(IDataModel dataModel, String entryKey,
            String propertyNum) {
        int rowCount = dataModel.getEntryRowCount(entryKey);
        
        // An entry with no rows returns an empty mutable set without reading the model.
        if(rowCount <= 0){
            return new HashSet<Long>(0);
        }
        
        Set<Long> idSet = new HashSet<Long>(rowCount);
        
        for(int index = 0; index < rowCount; ++index){           
            Long id = null;
            Object value = dataModel.getValue(propertyNum, index);
            
            if(value instanceof DynamicObject){
                id = (Long)(((DynamicObject)dataModel.getValue(propertyNum, index)).getPkValue());
            }
            else if(value instanceof Long){
                id = (Long)value;
            }
            
            if(id == null){
                continue;
            }
            
            idSet.add(id);
        }
        
        return idSet;
    }

	/**
	 * The optional trailing arguments are positional: [0] is the parent id (a String), [1] is the
	 * isParent flag (a boolean), and [2] is the node data. For example, createTreeNode("1", "A")
	 * gives a parent node with a null parent id and null data.
	 */
	public static TreeNode createTreeNode(String nodeId,String nodeText,Object... customParams){
		String parentId = customParams != null && customParams.length > 0? (String)customParams[0] : null;
		// When the second extra argument is absent, isParent defaults to true.
		boolean isParent = customParams != null && customParams.length > 1 ? (boolean)customParams[1] : true;
		Object data = customParams != null && customParams.length > 2 ? customParams[2] : null;
		
		TreeNode  treeNode = new TreeNode(parentId, nodeId, nodeText, isParent, data);
		return treeNode;
	}
	
	/**
	 * Returns the id of the node that currently has focus in the tree control with the given key.
	 */
	public static String getSelectedTreeNodeId(IFormView iFormView,String treeKey){
		TreeView fieldPermTreeView = iFormView.getControl(treeKey);
		TreeView.TreeState fieldPermTreeViewState= fieldPermTreeView.getTreeState();
		String focusNodeId = fieldPermTreeViewState.getFocusNodeId();
		
		return focusNodeId;
	}
	
	/**
	 * Gets the referenced base-data object from one row of a multi-select base-data value, stored
	 * under "FBasedataId".
	 */
	public static DynamicObject getDynamicObjectFromMul(DynamicObject mulDynamicObject) {
		return mulDynamicObject.getDynamicObject("FBasedataId");
	}
	
	/**
	 * Treats null the same as an empty collection.
	 */
	public static boolean isCollectionEmpty(Collection collection){
        return (collection == null) || (collection.isEmpty());
    }
	
	/**
	 * Treats null the same as an empty map.
	 */
	public static boolean isMapEmpty(Map map){
        return (map == null) || (map.isEmpty());
    } 
	
	/**
	 * @Description : Deprecated，这里应该直接使用实体类型作为入参，不要使用业务对象标识会发生混乱，迁移到OperationHelper类中，不建议直接调用！
	 * @param bizObjectId 业务对象标识
	 * @return 操作的数量Map
	 */
	@Deprecated
	public static Map<String, String> getOperationInfoMap(String bizObjectId) {
		// Delegates unchanged to OperationHelper.
		return OperationHelper.getOperationInfoMap(bizObjectId);
	}
	/**
	 * @Description : Deprecated，这里应该直接使用实体类型作为入参，不要使用业务对象标识会发生混乱，迁移到OperationHelper类中，不建议直接调用！	
	 * @param bizObjectId 业务对象标识
	 * @return 操作的数量Map
	 */
	@Deprecated
	public static Map<String, String> getOperationTypeInfoMap(String bizObjectId) {
		return OperationHelper.getOperationTypeInfoMap(bizObjectId);
	}
	
	/**
	 * 
	 * @param langStr 语言
	 * @return
	 */
	public static Map<String, String[]> getEntityInfoMap(String langStr) {
		// Maps each entity design id to {number, name}, with the name in the requested locale. The
		// inner join on the localized table drops entities that have no row for that locale. If an
		// id appears more than once, the last row wins.
		final Map<String, String[]> entityIdNumMap = new HashMap<>();

		// 构造查询实体数据的SQL语句
		final String sql = new StringBuilder()
				.append("SELECT 					")
				.append("	t.fid     id,           ")
				.append("	t.fnumber number,       ")
				.append("	l.fname   name          ")
				.append("FROM 						")
				.append("	t_meta_entitydesign t,  ")
				.append("	t_meta_entitydesign_l l ")
				.append("WHERE 						")
				.append("	t.fid = l.fid 			")
				.append("AND l.flocaleid = ? ").toString();
		// The locale is bound as a parameter rather than concatenated into the SQL text.
		Object[] params = new Object[] { langStr };

		// 通过库路由查询元数据
		DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Map<String, String[]>>() {
			 @Override
			 public Map<String, String[]> handle(ResultSet rs) throws SQLException {
				 
				while (rs.next()) {
					entityIdNumMap.put(rs.getString("id"),
							new String[] { rs.getString("number"), rs.getString("name") });
				}

				return entityIdNumMap;
			}
		});

		// Returns the map filled inside the handler. The handler's own return value is not used.
		return entityIdNumMap;
	}
	
	/**
	 * Copies the array into a new ArrayList in the same order. A null or empty array returns null,
	 * not an empty list, so callers must check for null.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> List<T> changeArrayToList(T[] arrStr){
		List<T> resultList = null;
		if (arrStr != null && arrStr.length > 0) {
			int arrStrLength = arrStr.length;
			resultList = new ArrayList(arrStrLength);
			for(int i=0;i<arrStrLength;i++) {
				resultList.add(arrStr[i]);
			}
		}
		return resultList;
	}
	
	/**
	 * Replaces the child of updateTreeNode's parent that has the same id as updateTreeNode. Nodes
	 * whose parent id is "" (roots) are left unchanged. Only the first matching child is replaced.
	 */
	public static void updateTreeNode(TreeNode tree, TreeNode updateTreeNode) {
		String parentId = (String) updateTreeNode.getParentid();
		String id = (String) updateTreeNode.getId();
		if (parentId.equals("")) {
			return;
		}
		// The parent is searched to a depth one level beyond PermTreeLevel.FIFTH's int level.
		TreeNode parentNode = tree.getTreeNode(parentId, PermTreeLevel.FIFTH.getIntLevel() + 1);
		List<TreeNode> childList = parentNode.getChildren();
		for (int i = 0; i < childList.size(); i++) {
			TreeNode tn = childList.get(i);
			if (tn.getId().equals(id)) {
				childList.set(i, updateTreeNode);
				parentNode.setChildren(childList);
				break;
			}
		}
	}
	
	/**
	 * 根据不同的情况关闭客户端中的form，包括弹窗、子页签等情况
	 * 
	 * @param fv
	 */
	public static void closeClientForm(IFormView fv) {

		// The tab bookkeeping below runs only for forms shown as a new tab page that have a main
		// view. Modal and other show types go straight to the close action.
		FormShowParameter param = fv.getFormShowParameter();
		if (param.getOpenStyle().getShowType().equals(ShowType.NewTabPage)) {

			IFormView mainview = fv.getMainView();
			if (mainview != null) {
				IFormView parentView = fv.getView(fv.getFormShowParameter().getParentPageId());

				if (param.getOpenStyle().getShowType() != ShowType.Modal) {
					// When the parent view has a "_submaintab_" Tab control, the open style is
					// pointed at that tab key.
					Control c = parentView == null ? null : parentView.getControl("_submaintab_");
					if (c instanceof Tab) {
						param.getOpenStyle().setTargetKey("_submaintab_");
						mainview = parentView;
					} else if (c == null) {
						// When the parent has no such control, the main view's
						// "_submaintab_count_" counter is decremented. If the counter is absent it
						// starts from 3, so the stored value becomes "2".
						IPageCache pageCache = mainview.getService(IPageCache.class);
						String _submaintab_count_ = pageCache.get("_submaintab_count_");
						int count = _submaintab_count_ == null ? 3 : Integer.parseInt(_submaintab_count_);
						pageCache.put("_submaintab_count_", Integer.toString(--count) + "");
					}

				}
			}
		}
		// Asks the client to close the page by its page id, using the "closeWindow" action.
		Map<String, Object> arg = new HashMap<String, Object>();
		arg.put("pageId", fv.getPageId());
		((IClientViewProxy) fv.getService(IClientViewProxy.class)).addAction("closeWindow", arg);

		IFormView parentView = fv.getParentView();
		// The parent's close callback is fired, and the resulting actions are sent to the parent,
		// only when both a parent view and a close callback exist.
		if (parentView != null && fv.getFormShowParameter().getCloseCallBack() != null) {
			IFormController srv = parentView.getService(IFormController.class);
			srv.formClosedCallBack(fv);
			fv.sendFormAction(parentView);
		}

	}
	
	/**
	 * Loads organizations by id and maps each id to {number, name}. Ids with no matching bos_org
	 * record are absent from the result.
	 */
	public static Map<Long, String[]> getOrgInfo(List<Long> orgIds) 
	{
		String selFields = new StringBuilder("id").append(',').append("number").append(',').append("name").toString();
		
		DynamicObject[] arrDObj = BusinessDataServiceHelper.load("bos_org", selFields,
				new QFilter[] { new QFilter("id", "in", orgIds) });
		Map<Long, String[]> result = new HashMap(arrDObj.length);
		for (DynamicObject dObj : arrDObj) {
			Long orgId = dObj.getLong("id");
			String orgNumber = dObj.getString("number");
			String orgName = dObj.getString("name");
			result.put(orgId,new String[] { orgNumber, orgName });
		}
		return result;
	}
	
	/**
	 * 
	 * @param entityNum 实体编码
	 * @return
	 */
	@Deprecated
	public static List<Map<String, String>> getOpInfoList(String entityNum){
		return OperationHelper.getOpInfoList(entityNum);
	}
	
	/**
	 * 设置filtergrid的新增按钮是否可见
	 * @param fv
	 * @param filterGridKey
	 * @param visible
	 */
	public static void setFilterGridAddBtnVisible(IFormView fv,String filterGridKey,boolean visible) {
		IClientViewProxy clientViewProxy = (IClientViewProxy)fv.getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(filterGridKey, "setAddBtnStatus", new Object[]{ !visible });
	}
	
	/**
	 * 根据传入用户判断是否为伙伴管理员
	 * 
	 * @param userId @return
	 */
	public static boolean isAdminPartnerUser(Long userId ) {

		DynamicObject[] bizPartner = BusinessDataServiceHelper.load("bos_bizpartneruser", "isadmin",
				new QFilter[] { new QFilter("user","=",userId) });
		
		if(bizPartner != null && bizPartner.length > 0) {
			boolean isAdminPartner = bizPartner[0].getBoolean("isadmin");
			if(isAdminPartner) 
				return true;
		}
		
		return false;
	}
	
	/**
	 * 刷新分配给roleIds的用户应用授权数据管理中的缓存和用户菜单缓存
	 * @param roleIds 角色内码集合
	 */
	public static void refreshUserAppCache(List<Object> roleIds){
	    // Role ids are converted to strings because PermRoleHelper.getUserIds expects string ids.
	    Set<String> collect = roleIds.stream().map(String::valueOf).collect(Collectors.toSet());
	    Set<Long> uIdSet = PermRoleHelper.getUserIds(collect);
        // Caches are cleared only when the roles have at least one user. When they do, the app
        // cache is cleared for those users, but the menu cache is cleared for all users.
        if (uIdSet != null && uIdSet.size() > 0) {
            UserAppCache.removeCache(new ArrayList<Long>(uIdSet));
            // 刷新用户菜单缓存
            UserMenuCache.removeUserMenuAllCache();
        }
	}
	
	/**
	 * 设置DataModel的数据是否已改变
	 * @param dataModel
	 * @param includeEntry 根节点数据实体是否包含分录
	 * @param changed 是否已改变
	 */
    public static void setDataChanged(IDataModel dataModel, boolean includeEntry, boolean changed){
        dataModel.setDataChanged(changed);
        dataModel.getDataEntity(includeEntry).getDataEntityState().setRemovedItems(changed);
    }
	
	/**
	 * @Description 获取全部行业信息，迁移到IndustryHelper中，不要直接调用该方法
	 * @return 所有行业id和行业名称的map<id,name>
	 */
	@Deprecated
	public static Map<Long, String> getAllIndustryInfo() {
		return IndustryHelper.getAllIndustryInfo();
	}
	
	/**
	 * 获取运行时表单的显示名称
	 * @param formNum
	 * @return
	 */
	public static String getRuntimeFormName(String formNum) {
	        String name = "";
	        try {
	            // The form's caption is not used directly. The form config gives an entity type
	            // id, and the caption of that id's form config is returned.
	            String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
	            name = FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
	        } catch (Exception e) {
	        	logger.error(e);
	            name =formNum;
	        }
	        return name;
	 }
	/**
     * 根据原应用Id,查询所有启用的扩展应用Id
     * 
     * @return
     */
    public static Map<String, List<String>> getAllExtAppIds(final List<String> originalAppIds) {
    	Map<String, List<String>> oriAppWithExtAppIdResult = new HashMap<>();
        StringBuilder allExtAppIdsSbSql = new StringBuilder(
                "SELECT fid, fmasterid FROM t_meta_bizapp WHERE ((fid <> fmasterid) AND (fmasterid<>' '))");

        DB.query(DBRoute.meta, allExtAppIdsSbSql.toString(), null, new ResultSetHandler<Void>() {

            @Override
            public Void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    String extAppId = rs.getString("fid");
                    String orignalAppId = rs.getString("fmasterid");
                    // 如果扩展应用已经在列表中了 则不做处理
                    if (originalAppIds.contains(orignalAppId) && !originalAppIds.contains(extAppId) && !orignalAppId.isEmpty()) {
                    	oriAppWithExtAppIdResult.computeIfAbsent(orignalAppId, k->new ArrayList<>()).add(extAppId);
                    }
                }
                return null;
            }
        });

        return oriAppWithExtAppIdResult;
    }
    
    /**
     * @Description 根据原应用Id,查询所有启用的扩展应用Id
     * @param originalAppId
     * @return
     */
    public static List<String> getAllExtAppId(final String originalAppId) {
    	StringBuilder sb = new StringBuilder("select fid from t_meta_bizapp where fmasterid = ? ")
    			.append(" and fid <> ? ");
    	
    	final List<String> result = new ArrayList<>();
    	Object[] params = {
    			originalAppId,
    			originalAppId
    	};

		// 通过库路由查询元数据
		DB.query(DBRoute.meta, sb.toString(), params, new ResultSetHandler<Void>() {
			 @Override
			 public Void handle(ResultSet rs) throws SQLException {

				while (rs.next()) {
					result.add(rs.getString("fid"));
				}

				return null;
			}
		});

	    return result;
    }
    
    /**
     * @Description : 获取扩展应用与原应用的对应关系，迁移到AppHelper中，不要直接调用该方法
     * @return
     */
    @Deprecated
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
    	return AppHelper.getExtAppAndOrgnlAppRel();
    }

    /**
     * 功能日志，token方式传参
     *
     * @param opName        @param opDescription @param bizObjID @return void
     */
    public static void addLog(String opName, String opDescription, String bizObjID) {
    	// Passes a null operation time to PermCommonUtil.addLog.
    	PermCommonUtil.addLog(opName, opDescription, bizObjID, null);
    }

    /**
     * @Description 增加日志
     * @param opName
     * @param opDescription
     * @param bizObjID
     * @param appId
     */
    public static void addLogWithAppId(String opName, String opDescription, String bizObjID, String appId) {
        AppLogInfo info = new AppLogInfo();
        // User, org, client type and IP all come from the current RequestContext, so this must run
        // inside a request. The operation time comes from the server time service.
        info.setUserID(RequestContext.get().getCurrUserId());
        info.setOrgID(RequestContext.get().getOrgId());
        info.setClientType(RequestContext.get().getClient());
        info.setClientIP(RequestContext.get().getLoginIP());
        info.setBizObjID(bizObjID);
        info.setBizAppID(appId);
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        info.setOpTime(TimeServiceHelper.now());

        LogServiceHelper.addLog(info);
    }

    /**
     * 功能日志，token方式传参
     *
     * @param opName        操作名称
     * @param opDescription 操作描述
     * @param bizObjID      业务对象ID
     * @param operationTime 操作时间
     * @return void
     */
    public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime) {
    	PermCommonUtil.addLog(opName, opDescription, bizObjID, operationTime);
    }

    /**
     * -判断单组织
     * @Description 迁移到PermCommonUtil中，不要直接调用本类中的方法
     * @return
     */
    @Deprecated
    public static boolean isSingleOrg() {
    	return PermCommonUtil.isSingleOrg();
    }

    /**
     * -判断单组织，并且指定了特定类型
     *
     * @return boolean
     */
    public static boolean isSingleOrg(String curCtrlType) {
        // Returns true only when the control type is "DIM_ORG" or "bos_org" and the system runs in
        // single-org mode.
        boolean isSingleOrg = PermCommonUtil.isSingleOrg();

        return ("DIM_ORG".equals(curCtrlType) || "bos_org".equals(curCtrlType)) && isSingleOrg;
    }

    /**
     * 从（cloud）云标准黑名单中获取需要过滤掉的cloud
     *
     * @return
     */
    public static List<String> getCloudIdsFromStdBlackList() {
        // Each blacklist getter below fetches ProductSettingService from ServiceFactory and
        // returns the service's list as is.
        ProductSettingService service = (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
        List<String> cloudIds = service.getCloudIdBlackList();
        return cloudIds;
    }

    /**
     * 从（app）标准黑名单中查询需要过滤掉的app id
     */
    public static List<String> getAppIdsFromStdBlackList() {
        ProductSettingService service = (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
        List<String> appIdsInBlackList = service.getAppIdBlackList();
        return appIdsInBlackList;
    }

    /**
     * 获取标准产品设置中需要过滤的单据
     *
     * @return 过滤掉的单据界面标识集合
     */
    public static List<String> getFormNumsFromStdBlackList() {
        ProductSettingService service = (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
        List<String> formNums = service.getFormBlackList();
        return formNums;
    }

    /**
     * 获取标准产品设置中需要需要过滤的单据--获取应用下需要过滤的单据
     *
     * @return
     */
    public static List<String> getFormNumsByAppFromStdBlackList(String appId) {
        ProductSettingService service = (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
        List<String> formNums = service.getFormBlackListByAppId(appId);
        return formNums;
    }

    /**
     * 获取标准产品黑名单中指定单据中需要过滤的字段
     *
     * @param formNum
     * @return
     */
    @Deprecated
    public static List<String> getFieldKeysFromStdBlackList(String formNum) {
    	return PermCommonUtil.getFieldKeysFromStdBlackList(formNum);
    }

    /**
     * 从运行模式（runMode）云标准黑名单中获取需要过滤掉的单据实体
     *
     * @return 过滤掉的单据实体编码集合(已去单引号)
     */
    public static List<String> getEntNumByAppFromRunModeBlackList(String appId) {
        List<String> resultList = new ArrayList<>();
        String appNumber = AppMetadataCache.getAppNumberById(appId);
        String entNumBlackListStr = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);

        if (StringUtils.isEmpty(entNumBlackListStr)) {
            return resultList;
        }
        String[] arrEntNums = entNumBlackListStr.split(",");
        if (arrEntNums == null || arrEntNums.length == 0) {
            return resultList;
        }
        for (String entNum : arrEntNums) {
            String entNumTrim = entNum.trim();
            if (StringUtils.isEmpty(entNumTrim))
                continue;
            int firstIndex = entNumTrim.indexOf('\'');
            int lastIndex = entNumTrim.lastIndexOf('\'');
            // An item needs two distinct quote positions. A single quote character, or none, drops
            // the item. For "'x'y'", everything between the outer quotes is kept, giving "x'y".
            if (firstIndex == -1 || lastIndex == -1 || firstIndex == lastIndex) {
                continue;
            }
            resultList.add(entNumTrim.substring(firstIndex + 1, lastIndex));
        }
        return resultList;
    }

    /**
     * 获取用户列表弹窗
     *
     * @param pageCache
     * @param curUserIdsSet 当前选中用户
     * @return
     */
    public static ListShowParameter getUserF7ListShowParameter(IPageCache pageCache, Set<Long> curUserIdsSet) {
        // Opens bos_user as a multi-select list.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true, 0);
        if (curUserIdsSet == null) {
            curUserIdsSet = new HashSet<>(1);
        }
        // The current user is added to the caller's set, or to a new set when null is passed, so
        // the picker never offers the signed-in user.
        curUserIdsSet.add(RequestContext.get().getCurrUserId());
        String userQFilterJson = pageCache.get("CustomQFilter_UserIds");
        List<QFilter> qList = new ArrayList<>();
        // A serialized QFilter cached under "CustomQFilter_UserIds" takes priority. Otherwise, a
        // JSON list of ids under "CustomFilter_UserIds" becomes an "id in" filter.
        if (StringUtils.isNotEmpty(userQFilterJson)) {
            QFilter userQFilter = QFilter.fromSerializedString(userQFilterJson);
            qList.add(userQFilter);
            lsp.setListFilterParameter(new ListFilterParameter(qList, null));
        }
        // 如果没有设置过滤条件，那么就放所有数据
        else {
            String customUserObjIds = pageCache.get("CustomFilter_UserIds");
            if (StringUtils.isNotEmpty(customUserObjIds)) {
                List<String> strDimUserIdList = SerializationUtils.fromJsonString(customUserObjIds, List.class);
                List<Long> userObjIdList = new ArrayList<>(strDimUserIdList.size());

                for (Object strUserObjId : strDimUserIdList) {
                    // Each cached id is parsed as a long, so ["10", "20"] becomes id in [10, 20].
                    // Non-numeric text throws NumberFormatException.
                    userObjIdList.add(Long.parseLong(strUserObjId.toString()));
                }

                qList.add(new QFilter("id", "in", userObjIdList));
                lsp.setListFilterParameter(new ListFilterParameter(qList, null));
            }
        }
        // 多选功能，不要返回当前选中用户
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();

        // Always appends a filter that excludes the already-chosen users, users with usertype "6",
        // disabled users and forbidden users. These conditions are added on top of any cached
        // filter.
        QFilter qFilter = new QFilter("id", "not in", curUserIdsSet).and("usertype", "!=", "6").and("enable", "=", "1")
                .and("isforbidden", "=", "0");
        qFilters.add(qFilter);
        lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));

        if (PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
        }
        lsp.setCustomParam("externalUserType", "all");
        return lsp;
    }

    /**
     * 获取维度列表弹窗(可以获取组织)
     */
    public static ListShowParameter getDimF7ListShowParameter(IPageCache pageCache, Set<Long> curDimIdsSet,
            String curDimType) {

        // The perm_ctrltype record whose bizobjectid equals the dimension type supplies the dialog
        // caption.
        DynamicObject curCtrlTypeObj = QueryServiceHelper.queryOne("perm_ctrltype", "name",
                new QFilter[] { new QFilter("bizobjectid", "=", curDimType) });
        String curDimTypeName = curCtrlTypeObj.getString("name");

        ListShowParameter lsp = ShowFormHelper.createShowListForm(curDimType, true, 0);
        lsp.setCaption(curDimTypeName);
        // Same priority as the user picker: a cached serialized QFilter first, then a cached JSON
        // id list turned into an "id in" filter.
        String dimObjQFilterCache = pageCache.get("CustomQFilter_DimObjIds");
        List<QFilter> qList = new ArrayList<>();
        if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
            QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
            qList.add(dimObjQFilter);
            lsp.setListFilterParameter(new ListFilterParameter(qList, null));
        }
        // 如果没有设置过滤条件或者ctrlType 没有设置过ctrlType那么就放所有数据
        else {
            String customDimObjIds = pageCache.get("CustomFilter_DimObjIds");
            if (StringUtils.isNotEmpty(customDimObjIds)) {
                List<String> strDimObjIdList = SerializationUtils.fromJsonString(customDimObjIds, List.class);
                List<Long> dimObjIdList = new ArrayList<>(strDimObjIdList.size());

                for (Object strDimObjId : strDimObjIdList) {
                    dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
                }

                qList.add(new QFilter("id", "in", dimObjIdList));
                lsp.setListFilterParameter(new ListFilterParameter(qList, null));
            }
        }
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        // Organization dimensions get three extra custom parameters for the org list.
        if ("bos_org".equals(curDimType)) {
	        lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
            lsp.setCustomParam("isAddChargeOrgFilter", Boolean.TRUE);
            lsp.setCustomParam("showAdminOrgViewType", Boolean.TRUE);
        }
        // Excludes dimension objects that are already chosen. curDimIdsSet is passed to the filter
        // directly, so callers supply the set.
        qFilters.add(new QFilter("id", "not in", curDimIdsSet));
        lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
        // setF7ClickByFilter(true) is set on every dimension picker.
        lsp.setF7ClickByFilter(true);
        return lsp;
    }

    /**
     * 获取字段授权方案弹窗
     *
     * @param pageCache
     * @return
     */
    public static ListShowParameter getFpsF7ListShowParameter(IPageCache pageCache, List<QFilter> paramQFilterList) {
        // Combines the caller's filters with an optional serialized filter cached under
        // "CustomQFilter_Fps". With neither, the list is shown with an empty filter list.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_fieldscheme", true, 0);
        List<QFilter> qList = new ArrayList<>(10);

        // 自定义qFilter集合
        if (null != paramQFilterList && !paramQFilterList.isEmpty()) {
            qList.addAll(paramQFilterList);
        }
        // 通过配置来设置额外的过滤条件
        String customQFilterJson = pageCache.get("CustomQFilter_Fps");
        if (StringUtils.isNotEmpty(customQFilterJson)) {
            QFilter customQFilter = QFilter.fromSerializedString(customQFilterJson);
            qList.add(customQFilter);
        }

        lsp.setListFilterParameter(new ListFilterParameter(qList, null));
        return lsp;
    }

    /**
     * 实体列表F7过滤器
     *
     * @param propEnt
     * @param captionName
     * @param evt
     */
    public static void entF7ChangeF7Caption(String propEnt, String captionName, BeforeF7SelectEvent evt) {
        // Changes the F7 dialog caption only when the event comes from a BasedataEdit whose field
        // key equals propEnt. Events from any other source, or with an empty key or no show
        // parameter, change nothing.
        Object source = evt.getSource();

        if (StringUtils.isEmpty(propEnt) || null == source) {
            return;
        }
        if (source instanceof BasedataEdit) {
            BasedataEdit bd = (BasedataEdit) source;
            if (null == bd) {
                return;
            }
            String fieldKey = bd.getFieldKey();
            if (StringUtils.isEmpty(fieldKey)) {
                return;
            }
            if (Objects.equals(propEnt, fieldKey)) {
                FormShowParameter formShowParameter = evt.getFormShowParameter();
                if (null == formShowParameter) {
                    return;
                }
                formShowParameter.setCaption(captionName);
            }
        }
    }
}
