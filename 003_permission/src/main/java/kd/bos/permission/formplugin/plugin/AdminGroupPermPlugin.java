/*
 * Edits what one admin group may hand out: functional permissions as app|entity|permission-item
 * triples, business units, administrative orgs, apps and exception users. Each category pairs a
 * left tree of assignable items with a right tree of what the group holds. The left items come
 * from the nearest ancestor group that holds a range, or from the whole system. State between
 * requests lives as JSON in the page cache: current and original selections, pending add and
 * delete sets, change flags and tree roots. Buttons move checked nodes and record the difference;
 * save writes it in a new transaction, trims descendant groups and reloads the right trees.
 */
package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.bean.AdminGroupOrgSearchBean;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.util.StringUtils;
import java.util.EventObject;
import java.util.Objects;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.model.permbase.Cloud;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.model.permbase.Entity;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.servicehelper.QueryServiceHelper;
import java.sql.ResultSet;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import java.util.Iterator;
import kd.bos.form.control.Control;
import java.sql.SQLException;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.log.helper.PermAdminLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.dataentity.SqlParameter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.permission.cache.CacheMrg;

/**
 * Listens to the four org trees, the main tab, the exception-user F7 field, eight move buttons and
 * two toolbars. The map fields are refilled from the page cache in initialize. Any method that
 * changes one of them writes it back to the cache, as initAppTree and the system-tree builders do,
 * or the change is gone by the next event.
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin
		implements TreeNodeQueryListener,TreeNodeClickListener,TreeNodeCheckListener,BeforeF7SelectListener,TabSelectListener{

  /**
   * 日志实例
   */
  private static final Log logger = LogFactory.getLog(AdminGroupPermPlugin.class);
	
	/**
	 * Display names without codes, keyed by app id, entity number or permission-item id in one
	 * shared map. The left system-tree builders fill it with putIfAbsent while codes are hidden.
	 * getSelectPermRootNode, initSysRightTree and addSys read it, and permission items missing
	 * from it are shown as their id plus '(NotFound)'.
	 */
	private Map<String, String> sysNodeNameMap;
	
	/**
	 * Same key space as sysNodeNameMap, but each name carries a '(code)' suffix. It is filled and
	 * read in place of sysNodeNameMap while the page-cache flag shownum is "true".
	 */
	private Map<String, String> sysNodeNameNumMap;

    /**
     * Maps a cloud id or app id to a display name. initAppTree writes it for every assignable app,
     * disabled ones included, and persists it under appNodeNameMap. The app search results and
     * buildSelectedAppTree take cloud and app captions from it. A cloud name here may already end
     * in a '(code)' suffix when app codes were shown.
     */
    private Map<String, String> appNodeNameMap;
    /**
     * Maps an org id to the packed string
     * 'id_split_name_split_longNumber_split_isCorporate_split_number' for the left business-unit
     * tree. It is replaced whenever queryOrgLongNumberByAdminGroupId runs for that tree.
     * adjustEntry looks up the full string of each checked node here, and checkTreeNode reads the
     * long number from it.
     */
    private Map<String, String> bizUnitNodeMap;
    /**
     * Same packed format as bizUnitNodeMap, for the administrative-org trees; only a left-tree
     * query for view type '01' fills it.
     */
    private Map<String, String> adminOrgNodeMap;// 当前行政组织树-标识-信息的Map

  /**
   * 组织名称缓存
   */
  private Map<String, String> allOrgNameMap;

  /**
   * 组织形态类型Map
   */
  private Map<String, String> orgPatternTypeMap;

	/**
	 * Maps an app id to its name, and in the next field to its number. Both are loaded once per
	 * page and serve as fallbacks in the system trees, where a missing name or number becomes the
	 * id followed by '(NotFound)'.
	 */
	private Map<String,String> appIdNameMap;

	private Map<String, String> appIdNumberMap;
	
	/**
	 * Maps an entity number to its name. initSysLeftTreeSuper prefers it over the name from its
	 * own metadata query, which keeps an entity's caption the same across trees.
	 * getSelectPermRootNode uses it only when the sysNodeName maps have no entry.
	 */
	private Map<String, String> entityNumNameMap;
	
	/**
	 * Maps a permission-item id to its name, and in the next field to its code.
	 * initSysLeftTreeNormal labels items with these; a missing entry yields the id plus
	 * '(NotFound)'.
	 */
	private Map<String, String> permItemIdNameMap;
	
	private Map<String, String> permItemIdNumberMap;
	
	/**
	 * Maps an app id to 'cloudId|cloudNumber|cloudName'. Both system-tree builders split it on '|'
	 * to place each app under its cloud node. An app absent from the map is grouped under a cloud
	 * node with id 'unknown'.
	 */
	private Map<String, String> appCloudInfoMap;
	
	/**
	 * Category codes 1 to 4. saveSysPerm, saveUnit and saveApp pass the same values as literals to
	 * AdminGroupService.getExcessData: 1 for functional permissions, 2 for business units, 3 for
	 * administrative orgs and 4 for apps.
	 */
	private final static int SYS = 1;
	private final static int BIZ = 2;
	private final static int ADMIN = 3;
	private final static int APP = 4;
	
	/**
	 * Keys of the map returned by AdminGroupService.getExcessData, which saveApp, saveUnit and
	 * saveSysPerm spell as string literals. 'key_group' holds the groups to trim, or for
	 * functional permissions the delete parameter rows. 'key_org' and 'key_bizapp' hold the orgs
	 * or apps to remove.
	 */
	private final static String KEY_GROUP = "key_group";			//用户组
	private final static String KEY_ORG = "key_org";				//业务单元，管理单元范围
	private final static String KEY_BIZAPP = "key_bizapp";			//业务应用范围
	private final static String KEY_ENTITY = "key_entity";			//实体
	private final static String KEY_PERMITEM = "key_permitem";		//权限项
	
	/**
	 * Rebuilds every map field from the page cache, then registers listeners. Small maps use plain
	 * get and start empty when absent. The whole-system lookup maps use getBigObject; on the first
	 * request of the page they are loaded from the helpers and stored, so later requests only
	 * deserialize them. The JSON comes back as a raw Map, so values are taken to be strings.
	 */
	@Override
	public void initialize() {
		super.initialize();
		
		// The two sysNodeName maps are filled only by the left system-tree builders and restored
		// here. An empty map therefore means no left system tree has been built in this page yet.
		String sysNodeNameMapStr = (String) this.getPageCache().get("sysNodeNameMap");
		String sysNodeNameNumMapStr = (String) this.getPageCache().get("sysNodeNameNumMap");
		if (StringUtils.isNotEmpty(sysNodeNameMapStr)) {
			sysNodeNameMap = SerializationUtils.fromJsonString(sysNodeNameMapStr, Map.class);
		} else {
			sysNodeNameMap = new HashMap<String, String>(16);
		}
		if (StringUtils.isNotEmpty(sysNodeNameNumMapStr)) {
			sysNodeNameNumMap = SerializationUtils.fromJsonString(sysNodeNameNumMapStr, Map.class);
		} else {
		    sysNodeNameNumMap = new HashMap<String, String>(16);
		}
		
		String appNodeNameMapStr = (String) this.getPageCache().get("appNodeNameMap");
		if (StringUtils.isNotEmpty(appNodeNameMapStr)) {
		    appNodeNameMap = SerializationUtils.fromJsonString(appNodeNameMapStr, Map.class);
		} else {
		    appNodeNameMap = new HashMap<String, String>(16);
		}
		
		String bizUnitNodeMapStr = (String) this.getPageCache().get("bizUnitNodeMap");
		if (StringUtils.isNotEmpty(bizUnitNodeMapStr)) {
			bizUnitNodeMap = SerializationUtils.fromJsonString(bizUnitNodeMapStr, Map.class);
		} else {
			bizUnitNodeMap = new HashMap<String, String>(16);
		}
		
		String adminOrgNodeMapStr = (String) this.getPageCache().get("adminOrgNodeMap");
		if (StringUtils.isNotEmpty(adminOrgNodeMapStr)) {
			adminOrgNodeMap = SerializationUtils.fromJsonString(adminOrgNodeMapStr, Map.class);
		} else {
			adminOrgNodeMap = new HashMap<String, String>(16);	
		}
		
		// The org name map is large, so it goes through getBigObject. Only the first request calls
		// OrgHelper.getAllOrgNameMap, and it stores the JSON for the rest of the page.
		String allOrgNameMapStr = (String) this.getPageCache().getBigObject("allOrgNameMap");
        if (StringUtils.isNotEmpty(allOrgNameMapStr)) {
            allOrgNameMap = SerializationUtils.fromJsonString(allOrgNameMapStr, Map.class);
        } else {
            allOrgNameMap = OrgHelper.getAllOrgNameMap();
            this.getPageCache().putBigObject("allOrgNameMap", SerializationUtils.toJsonString(allOrgNameMap));
        }
		
		// Maps an org pattern id to its type. queryOrgLongNumberByAdminGroupId treats types '1'
		// and '2' as corporate orgs, which the tree builders mark with the corporate icon.
		String orgPatternTypeMapStr = (String) this.getPageCache().getBigObject("orgPatternTypeMap");
		if (StringUtils.isNotEmpty(orgPatternTypeMapStr)) {
		    orgPatternTypeMap = SerializationUtils.fromJsonString(orgPatternTypeMapStr, Map.class);  
		} else {
		    orgPatternTypeMap = OrgHelper.getOrgPatternTypeMap();
		    this.getPageCache().putBigObject("orgPatternTypeMap", SerializationUtils.toJsonString(orgPatternTypeMap));
		}


		String appIdNameMapStr = (String)this.getPageCache().getBigObject("appIdNameMap");
		if (StringUtils.isNotEmpty(appIdNameMapStr)) {
			appIdNameMap = SerializationUtils.fromJsonString(appIdNameMapStr, Map.class);
		} else {
			appIdNameMap = AppHelper.getAllAppIdNameMap();
			this.getPageCache().putBigObject("appIdNameMap", SerializationUtils.toJsonString(appIdNameMap));
		}

		String appIdNumberMapStr = (String)this.getPageCache().getBigObject("appIdNumberMap");
		if (StringUtils.isNotEmpty(appIdNumberMapStr)) {
			appIdNumberMap = SerializationUtils.fromJsonString(appIdNumberMapStr, Map.class);
		} else {
			appIdNumberMap = AppHelper.getAllAppIdNumberMap();
			this.getPageCache().putBigObject("appIdNumberMap", SerializationUtils.toJsonString(appIdNumberMap));
		}
		
		String entityNumNameMapStr = (String)this.getPageCache().getBigObject("entityNumNameMap");
		if (StringUtils.isNotEmpty(entityNumNameMapStr)) {
			entityNumNameMap = SerializationUtils.fromJsonString(entityNumNameMapStr, Map.class);
		} else {
			entityNumNameMap = PermCommonUtil.getAllEntNumAndNameMap();
			this.getPageCache().putBigObject("entityNumNameMap", SerializationUtils.toJsonString(entityNumNameMap));
		}
		
		String permItemIdNameMapStr = (String)this.getPageCache().getBigObject("permItemIdNameMap");
		if (StringUtils.isNotEmpty(permItemIdNameMapStr)) {
			permItemIdNameMap = SerializationUtils.fromJsonString(permItemIdNameMapStr, Map.class);
		} else {
			permItemIdNameMap = PermItemHelper.getAllPermItemIdNameMap();
			this.getPageCache().putBigObject("permItemIdNameMap", SerializationUtils.toJsonString(permItemIdNameMap));
		}
		
		String permItemIdNumberMapStr = (String)this.getPageCache().getBigObject("permItemIdNumberMap");
		if (StringUtils.isNotEmpty(permItemIdNumberMapStr)) {
			permItemIdNumberMap = SerializationUtils.fromJsonString(permItemIdNumberMapStr, Map.class);
		} else {
			permItemIdNumberMap = PermItemHelper.getAllPermItemIdNumberMap();
			this.getPageCache().putBigObject("permItemIdNumberMap", SerializationUtils.toJsonString(permItemIdNumberMap));
		}
		
		String appCloudInfoMapStr = (String) this.getPageCache().getBigObject("appCloudInfoMap");
		if (StringUtils.isNotEmpty(appCloudInfoMapStr)) {
			appCloudInfoMap = SerializationUtils.fromJsonString(appCloudInfoMapStr, Map.class);
		} else {
			appCloudInfoMap = AppHelper.getAppCloudInfo(null);
			this.getPageCache().putBigObject("appCloudInfoMap", SerializationUtils.toJsonString(appCloudInfoMap));
        }
		
		// Listeners are attached after the maps are restored, so search handlers fired in this
		// request see filled fields.
		addListener();
	}

	/**
	 * Parses the group id, the level and, when level is not 1, the parent id from the form's
	 * custom params; Long.parseLong throws if the group id or level is missing. It then wires one
	 * Enter handler per search box, query and check listeners on the four org trees, and the tab
	 * and F7 listeners. Last come the eight move buttons and the two toolbars.
	 */
	private void addListener(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String adminGroupStr = (String) customParams.get("adminGroupId");
        String adminGroupParentStr = (String) customParams.get("adminGroupParentId");
        String levelStr = (String) customParams.get("level");
        long adminGroupId = Long.parseLong(adminGroupStr);
        long level = Long.parseLong(levelStr);
        long adminGroupParentId = 0;
        // A level-1 group has no parent, so its parent id stays 0 and the parameter may be absent.
        if(level != 1){
            adminGroupParentId = Long.parseLong(adminGroupParentStr);
        }
	    
		// Left system search. A non-empty text keeps each app|entity entry of sysLeftSource whose
		// entity name contains the text, and expands it into its 'app|entity|permItem' keys. For
		// example, key 'A1|E1' with items [P1, P2] yields 'A1|E1|P1' and 'A1|E1|P2'. The filtered
		// tree is built in search mode and cached as sysTreeLeftRoot.
		Search sysLeftSearch = this.getControl("sysleftsearch");
        sysLeftSearch.addEnterListener(see ->{
        	IPageCache pageCache = this.getView().getPageCache();
            
        	TreeView tv = this.getControl("systree");
        	// The tree is cleared before branching, and both branches add a fresh root.
        	tv.deleteAllNodes();
        	String searchText = see.getText();
        	if (StringUtils.isNotEmpty(searchText)) {
        		Set<String> selectData = new LinkedHashSet<>(16);
        		Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("sysLeftSource"), Map.class);
        		for (Entry<String, String> entry : dataSource.entrySet()) {
        			AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(entry.getValue(), AdminGroupSysSearchBean.class);
        			if (bean.getEntityName().contains(searchText)) {
        				for (String permItem : bean.getPermItems()) {
        					selectData.add(entry.getKey() + '|' + permItem);
        				}
        			}
        		}
        		TreeNode rootNode = getSelectPermRootNode(tv, selectData, getSysRootNodeText(), true);
            	getPageCache().put("sysTreeLeftRoot",SerializationUtils.toJsonString(rootNode));
        	} else {
        		// Dropping the cached root forces initSysLeftTree to query again; with the cache
        		// in place it would re-add the filtered search tree.
        		getPageCache().remove("sysTreeLeftRoot");
        		this.initSysLeftTree(adminGroupId,level);
        	}
        	
        });
        
        // Right system search filters sysRightSource the same way, but the filtered root is not
        // cached. A missing or empty source returns before the tree is cleared. An empty text
        // calls rebuildSysRightTree with an empty added set, which redraws Current_SysData
        // unchanged.
        Search sysRightSearch = this.getControl("sysrightsearch");
        sysRightSearch.addEnterListener(see ->{
        	IPageCache pageCache = this.getView().getPageCache();
            
        	TreeView tv = this.getControl("selectedsystree");
        	String searchText = see.getText();
        	if (StringUtils.isNotEmpty(searchText)) {
        		Set<String> selectData = new LinkedHashSet<>(16);
        		Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("sysRightSource"), Map.class);
        		if (CollectionUtils.isEmpty(dataSource)) {
        			return;
                }
        		for (Entry<String, String> entry : dataSource.entrySet()) {
        			String value = entry.getValue();
		            // Entries with an empty value, and beans with an empty entity name, are
		            // skipped instead of failing.
		            if (StringUtils.isEmpty(value))
		            	continue;
		            
		            AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(value, AdminGroupSysSearchBean.class);
		            if (null != bean && !StringUtils.isEmpty(bean.getEntityName()) && bean.getEntityName().contains(searchText)) {
        				for (String permItem : bean.getPermItems()) {
        					selectData.add(entry.getKey() + '|' + permItem);
        				}
        			}
        		}
        		
        		tv.deleteAllNodes();
        		getSelectPermRootNode(tv, selectData, getSelectSysRootNodeText(), true);
        	} else {
        		this.rebuildSysRightTree(true, new HashSet<>(16));
        	}
        	
        });

        Search bizLeftSearch = this.getControl("bizleftsearch");
        // The lambdas need an effectively final copy, because adminGroupParentId is assigned twice
        // above.
        long finalAdminGroupParentId = adminGroupParentId;
        // Business-unit left search matches name or number against bizLeftSource. The 1001st match
        // stops the search with a tip and leaves the current tree in place, so at most 1000 orgs
        // are drawn. Matches are sorted by long number so buildOrgTreeForSearch sees each ancestor
        // before its descendants. The orgtree_search flag and the bizLeftSource_search list switch
        // checkTreeNode and checkAtRoot into search mode.
        bizLeftSearch.addEnterListener(see ->{
        	IPageCache pageCache = this.getView().getPageCache();
            
        	String searchText = see.getText();
        	if (StringUtils.isNotEmpty(searchText)) {
        		TreeView tv = this.getControl("orgtree");
        		int i = 0;
        		Set<String> selectData = new HashSet<>(1000);
        		List<AdminGroupOrgSearchBean> selectSource = new ArrayList<>(1000);
        		List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get("bizLeftSource"),
        				AdminGroupOrgSearchBean.class);
        		for (AdminGroupOrgSearchBean bean : dataSource) {
        			if (bean.getOrgName().contains(searchText) || bean.getNumber().contains(searchText)) {
        				// i is incremented before the comparison, so exactly 1000 matches pass and
        				// the 1001st aborts.
        				if (++i > 1000) {
        					this.getView().showTipNotification(getSearchTips());
        					return;
        				}
        				selectData.add(bean.getDetail());
        				selectSource.add(bean);
        			}
        		}
        		//搜索到的数据排序，用于构建树节点
        		List<String> dataList = new ArrayList<>(selectData);
        		orgDataSort(dataList);
        		
        		pageCache.put("orgtree_search", "true");
            	tv.deleteAllNodes();
            	this.buildOrgTreeForSearch("orgTreeLeftRoot", tv, getBizUnitRootNodeText(), dataList,true);
            	pageCache.put("bizLeftSource_search", SerializationUtils.toJsonString(selectSource));
        	} else {
        		// Clearing the search leaves search mode. The '15_super' flag, set only by
        		// initUnitTreeSuper, decides whether the whole-system tree or the parent group's
        		// tree is rebuilt.
        		pageCache.remove("orgtree_search");
            	pageCache.remove("bizLeftSource_search");
        		if(StringUtils.isNotEmpty(pageCache.get("15_super"))){
        		    this.initUnitTreeSuper("15");
        		}else {
        		    this.initUnitTreeNormal("15",finalAdminGroupParentId, level);
        		}
            	
        	}
        	
        });
        
        // Same search over bizRightSource for the selected business-unit tree. An empty text
        // rebuilds the selected tree from the cached current org data, so unsaved moves survive.
        Search bizRightSearch = this.getControl("bizrightsearch");
        bizRightSearch.addEnterListener(see ->{
        	IPageCache pageCache = this.getView().getPageCache();
            
        	String searchText = see.getText();
        	if (StringUtils.isNotEmpty(searchText)) {
        		TreeView tv = this.getControl("selectedorgtree");
        		int i = 0;
        		Set<String> selectData = new HashSet<>(1000);
        		List<AdminGroupOrgSearchBean> selectSource = new ArrayList<>(1000);
        		List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get("bizRightSource"),
        				AdminGroupOrgSearchBean.class);
        		for (AdminGroupOrgSearchBean bean : dataSource) {
        			if (bean.getOrgName().contains(searchText) || bean.getNumber().contains(searchText)) {
        				if (++i > 1000) {
        					this.getView().showTipNotification(getSearchTips());
        					return;
        				}
        				selectData.add(bean.getDetail());
        				selectSource.add(bean);
        			}
        			
        		}

        		//搜索到的数据排序，用于构建树节点
        		List<String> dataList = new ArrayList<>(selectData);
        		orgDataSort(dataList);
        		
        		pageCache.put("selectedorgtree_search", "true");
        		tv.deleteAllNodes();
            	this.buildOrgTreeForSearch("orgTreeRightRoot", tv, getSelBizUnitRootText(), dataList, true);
            	pageCache.put("bizRightSource_search", SerializationUtils.toJsonString(selectSource));
        	} else {
        		pageCache.remove("selectedorgtree_search");
            	pageCache.remove("bizRightSource_search");
            	this.buildSelectedOrgTree(adminGroupId, "15",level);
        	}
        	
        });


        // Administrative-org left search. The flow matches the business-unit search, but the tree
        // is built with isBizTree false, so no corporate icon is set.
        Search adminLeftSearch = this.getControl("adminleftsearch");
        adminLeftSearch.addEnterListener(see ->{
        	IPageCache pageCache = this.getView().getPageCache();
            
        	String searchText = see.getText();
        	if (StringUtils.isNotEmpty(searchText)) {
        		TreeView tv = this.getControl("adminorgtree");
        		int i = 0;
        		Set<String> selectData = new HashSet<>(1000);
        		List<AdminGroupOrgSearchBean> selectSource = new ArrayList<>(1000);
        		List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get("adminLeftSource"),
        				AdminGroupOrgSearchBean.class);
        		for (AdminGroupOrgSearchBean bean : dataSource) {
        			if (bean.getOrgName().contains(searchText) || bean.getNumber().contains(searchText)) {
        				if (++i > 1000) {
        					this.getView().showTipNotification(getSearchTips());
        					return;
        				}
        				selectData.add(bean.getDetail());
        				selectSource.add(bean);
        			}
        			
        		}

        		//搜索到的数据排序，用于构建树节点
        		List<String> dataList = new ArrayList<>(selectData);
        		orgDataSort(dataList);
        		
        		pageCache.put("adminorgtree_search", "true");
            	tv.deleteAllNodes();
            	this.buildOrgTreeForSearch("AdminOrgTreeLeftRoot", tv, getAdminOrgRootNodeText(), dataList, false);
            	pageCache.put("adminLeftSource_search", SerializationUtils.toJsonString(selectSource));
        	} else {
        		pageCache.remove("adminorgtree_search");
            	pageCache.remove("adminLeftSource_search");
            	if(StringUtils.isNotEmpty(pageCache.get("01_super"))){
            	    this.initUnitTreeSuper("01");
            	}else {
            	    this.initUnitTreeNormal("01",finalAdminGroupParentId, level);
            	}
        	}
        	
        });

        // Administrative-org right search over adminRightSource. An empty text redraws the
        // selected tree from the group's current org data.
        Search adminRightSearch = this.getControl("adminrightsearch");
        adminRightSearch.addEnterListener(see ->{
        	IPageCache pageCache = this.getView().getPageCache();
            
        	String searchText = see.getText();
        	if (StringUtils.isNotEmpty(searchText)) {
        		TreeView tv = this.getControl("selectedadminorgtree");
        		int i = 0;
        		Set<String> selectData = new HashSet<>(1000);
        		List<AdminGroupOrgSearchBean> selectSource = new ArrayList<>(1000);
        		List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get("adminRightSource"),
        				AdminGroupOrgSearchBean.class);
        		for (AdminGroupOrgSearchBean bean : dataSource) {
        			if (bean.getOrgName().contains(searchText) || bean.getNumber().contains(searchText)) {
        				if (++i > 1000) {
        					this.getView().showTipNotification(getSearchTips());
        					return;
        				}
        				selectData.add(bean.getDetail());
        				selectSource.add(bean);
        			}
        			
        		}

                //搜索到的数据排序，用于构建树节点
        		List<String> dataList = new ArrayList<>(selectData);
        		orgDataSort(dataList);
        		
        		pageCache.put("selectedadminorgtree_search", "true");
        		tv.deleteAllNodes();
            	this.buildOrgTreeForSearch("AdminOrgTreeRightRoot", tv, getSelAdminOrgRootNodeText(), dataList, false);
            	pageCache.put("adminRightSource_search", SerializationUtils.toJsonString(selectSource));
        	} else {
        		pageCache.remove("selectedadminorgtree_search");
            	pageCache.remove("adminRightSource_search");
            	this.buildSelectedOrgTree(adminGroupId, "01",level);
        	}
        	
        });
        
        // App left search. appLeftSource maps 'cloudId|appId' to the app caption, and
        // getAppTreeRootNodeForSearch groups matching keys under their clouds. A HashSet holds the
        // matches, so clouds and apps appear in no fixed order. An empty text rebuilds the full
        // tree from the parent group.
        Search appLeftSearch = this.getControl("appleftsearch");
        appLeftSearch.addEnterListener(see ->{
        	IPageCache pageCache = this.getView().getPageCache();
            
        	TreeView tv = this.getControl("apptree");
        	String searchText = see.getText();
        	if (StringUtils.isNotEmpty(searchText)) {
        		Set<String> selectData = new HashSet<>(16);
        		Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("appLeftSource"), Map.class);
        		if (CollectionUtils.isEmpty(dataSource)) {
        			return;
                }
        		for (Entry<String, String> entry : dataSource.entrySet()) {
        			if (entry.getValue().contains(searchText)) {
        				selectData.add(entry.getKey());
        			}
        		}
        		tv.deleteAllNodes();
        		this.getAppTreeRootNodeForSearch(tv, selectData, getAppRootNodeText());
        	} else {
        		initAppTree(finalAdminGroupParentId,level);
        	}
        	
        });
        
        // App right search over appRightSource, skipping null captions. An empty text calls
        // rebuildAppRightTree with an empty set, which redraws Current_AppData unchanged.
        Search appRightSearch = this.getControl("apprightsearch");
        appRightSearch.addEnterListener(see ->{
        	IPageCache pageCache = this.getView().getPageCache();
            
        	TreeView tv = this.getControl("selectedapptree");
        	String searchText = see.getText();
        	if (StringUtils.isNotEmpty(searchText)) {
        		Set<String> selectData = new HashSet<>(16);
        		Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("appRightSource"), Map.class);
        		if (CollectionUtils.isEmpty(dataSource)) {
        			return;
                }
        		for (Entry<String, String> entry : dataSource.entrySet()) {
        			if (null != entry.getValue() && entry.getValue().contains(searchText)) {
        				selectData.add(entry.getKey());
        			}
        		}
        		tv.deleteAllNodes();
        		this.getAppTreeRootNodeForSearch(tv, selectData, getSelectAppRootNodeText());
        	} else {
        		this.rebuildAppRightTree(true, new HashSet<>(16));
        	}
        	
        });

	    // Only the org trees get query and check listeners. For the system and app trees, the move
	    // buttons read the checked nodes from the tree state when clicked.
	    TreeView bizUnitTree = this.getControl("orgtree");
		bizUnitTree.addTreeNodeQueryListener(this);
		bizUnitTree.addTreeNodeCheckListener(this);
		
		TreeView adminOrgTree = this.getControl("adminorgtree");
        adminOrgTree.addTreeNodeQueryListener(this);
        adminOrgTree.addTreeNodeCheckListener(this);
		
		TreeView selBizUnitTree = this.getControl("selectedorgtree");
		selBizUnitTree.addTreeNodeQueryListener(this);	//增加节点查询，查询下级节点
		selBizUnitTree.addTreeNodeCheckListener(this);	//增加节点选中
		
		TreeView selAdminOrgTree = this.getControl("selectedadminorgtree");
		selAdminOrgTree.addTreeNodeQueryListener(this);
		selAdminOrgTree.addTreeNodeCheckListener(this);
		
		Tab mainTab = this.getControl("tabap");
		mainTab.addTabSelectListener(this);
		
		BasedataEdit additionUser = this.getControl("admin_exception_user");
        additionUser.addBeforeF7SelectListener(this);
		
		// Button keys dispatched in click.
		super.addClickListeners("btn_addorg","btn_deleteorg","btn_addadminorg","btn_deleteadminorg",
		        "btn_addapp","btn_delapp","btn_addsys","btn_delsys");
        
        // Toolbar items dispatched in itemClick: save, add exception users and delete exception
        // users.
        super.addItemClickListeners("tbmain","toolbarap");
	
	}
	
	

    /**
     * Builds a fully expanded tree from packed org strings sorted by long number, whose levels are
     * separated by spaces. A long number with no space goes under the root. Otherwise the long
     * number is trimmed one segment at a time until an already built ancestor is found; if none is
     * found, the node also goes under the root. For '01 02 03' the lookups are '01 02', then '01'.
     * The root is cached under rootCache so the check handlers can flag nodes.
     */
    private TreeNode buildOrgTreeForSearch(String rootCache, TreeView tv, String rootNodeName, List<String> orgData, boolean isBizTree) {
        // Root id '-1' is the id that treeNodeCheck and commonQueryTreeNodeChildren treat as the
        // root.
        TreeNode root = new TreeNode("", "-1", rootNodeName, false);
        root.setIsOpened(true);
        tv.addNode(root);
        if (!CollectionUtils.isEmpty(orgData)) {
            root.setChildren(new ArrayList<>(10));
            Map<String, TreeNode> nodeMap = new HashMap<>(orgData.size());

            for (String data : orgData) {
                String[] infos = data.split("_split_");
                String id = infos[0];
                String orgName = infos[1];
                String longNumber = infos[2];
                String parentLongNumber = infos[2];
                TreeNode node = new TreeNode("-1", id, orgName);
                node.setIsOpened(true);
                // Field 3 of the packed string is the corporate flag, and it is read only for
                // business-unit trees.
                if (isBizTree && Boolean.parseBoolean(infos[3])) {
                    node.setIcon("kdfont kdfont-faren");
                }

                if (!longNumber.contains(" ")) {
                    root.addChild(node);
                } else {
                    // walk up the long number until an already built ancestor is found
                    TreeNode parentNode;
                    do {
                        parentLongNumber = parentLongNumber.substring(0, parentLongNumber.lastIndexOf(" "));
                        parentNode = nodeMap.get(parentLongNumber);
                    } while (parentNode == null && parentLongNumber.contains(" "));

                    if (parentNode != null) {
                        node.setParentid(parentNode.getId());
                        parentNode.addChild(node);
                    } else {
                        root.addChild(node);
                    }
                }

                // Nodes are indexed by long number so later entries can find this one as their
                // parent; a duplicate long number replaces the earlier index entry.
                nodeMap.put(longNumber, node);
            }
        }

        this.getPageCache().put(rootCache, SerializationUtils.toJsonString(root));
        return root;
    }

    /**
     * Groups 'cloudId|appId' strings under cloud nodes with ids 'cloud#cloudId' and app nodes with
     * ids 'app#appId|cloudId', the layout addApp and removeSelApp parse. Captions come from
     * appNodeNameMap, which holds only what initAppTree recorded. Nothing is cached; the root is
     * added to the view and returned.
     */
    private TreeNode getAppTreeRootNodeForSearch(TreeView tv, Set<String> selectData, String rootNodeText) {
        TreeNode rootNode = new TreeNode("", "-1", rootNodeText, true);
        rootNode.setIsOpened(true);
        Map<String, TreeNode> cloudNodes = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(selectData)) {
            for (String data : selectData) {
                String[] dataInfo = data.split("\\|");
                String cloudId = dataInfo[0];
                String appId = dataInfo[1];
                TreeNode treeNode = cloudNodes.get(cloudId);
                if (treeNode == null) {
                    treeNode = new TreeNode("-1", "cloud#" + cloudId, this.appNodeNameMap.get(cloudId), true);
                    treeNode.setIsOpened(true);
                    cloudNodes.put(cloudId, treeNode);
                    rootNode.addChild(treeNode);
                }

                TreeNode children = new TreeNode(treeNode.getId(), "app#" + appId + "|" + cloudId, this.appNodeNameMap.get(appId), false);
                treeNode.addChild(children);
            }
        }

        tv.addNode(rootNode);
        return rootNode;
    }

    /**
     * Checks the user may view this group, then sets the usergroup field, from which later
     * handlers read the group's id, level, scheme and domain. It stores 'id_parent_level' as
     * current_group_info, for example '100_50_3', for tabSelected and the app code switch; a
     * level-1 group stores parent '0'. Only the system-permission trees are built here, and the
     * other tabs build theirs on first selection.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String adminGroupStr = (String) customParams.get("adminGroupId");
        String adminGroupParentIdStr = (String) customParams.get("adminGroupParentId");
        String levelStr = (String) customParams.get("level");
        Long adminGroupId = Long.parseLong(adminGroupStr);
        String oriPageId = (String) customParams.get("oriPageId");
        AdminGroupHelper.checkUserAdminGroupPerm(oriPageId, adminGroupId, ResManager.loadKDString("您无权访问该管理员组分组授权信息。",
                "AdminGroupPermPlugin_0", "bos-permission-formplugin", new Object[0]), OperationStatus.VIEW);
        this.getModel().setValue("usergroup", adminGroupId);
        Long level = Long.parseLong(levelStr);
        if (level == 1L) {
            adminGroupParentIdStr = "0";
        }

        this.getPageCache().put("current_group_info", adminGroupStr + '_' + adminGroupParentIdStr + '_' + level);
        this.initSysLeftTree(adminGroupId, level);
        this.initSysRightTree(adminGroupId, level);
    }

    /**
     * Refills the exception-user grid from the group's perm_admingroupadduser rows. The grid is
     * emptied first so a reload after save does not duplicate rows. Rows are created in one batch
     * between beginInit and endInit, and then the view is refreshed. Origin_ExtraUser and
     * Current_ExtraUser get the same id set, and saveExtraUser compares pending changes with the
     * origin set.
     */
    private void loadExtraUser(Long adminGroupId) {
        Set<String> currentExtraUser = new HashSet<>(16);
        DynamicObject[] extraUsers = BusinessDataServiceHelper.load("perm_admingroupadduser", "user", new QFilter[]{new QFilter("usergroup", "=", adminGroupId)});
        this.getModel().deleteEntryData("entryentity");
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("admin_exception_user", new Object[0]);

        for (DynamicObject extraUser : extraUsers) {
            long userId = extraUser.getLong("user.id");
            vs.addRow(new Object[]{userId});
            currentExtraUser.add(String.valueOf(userId));
        }

        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
        this.getModel().endInit();
        this.getView().updateView("entryentity");
        this.getPageCache().put("Origin_ExtraUser", SerializationUtils.toJsonString(currentExtraUser));
        this.getPageCache().put("Current_ExtraUser", SerializationUtils.toJsonString(currentExtraUser));
    }

    /**
     * Draws the selected-app tree. Level 1 shows only the caption saying the top range equals the
     * left side. Otherwise it uses Current_AppData; on first use it loads the group's apps from
     * the database and stores them as both current and origin. An empty set shows the 'same as
     * parent' caption. Each 'cloudId|appId' entry becomes an app under its cloud, and
     * appRightSource is rewritten for the search box.
     */
    private void buildSelectedAppTree(Long adminGroupId, Long level) {
        TreeView tv = (TreeView) this.getControl("selectedapptree");
        tv.deleteAllNodes();
        TreeNode rootNode = new TreeNode();
        rootNode.setId("-1");
        rootNode.setParentid("");
        rootNode.setText(this.getSelectAppRootNodeText());
        rootNode.setIsOpened(true);
        Set<String> appRanges = null;
        Map<String, String> dataSource = new HashMap<>(16);
        if (level >= 2L) {
            String appRangeStr = this.getPageCache().get("Current_AppData");
            if (StringUtils.isNotEmpty(appRangeStr)) {
                appRanges = (Set) SerializationUtils.fromJsonString(appRangeStr, Set.class);
            } else {
                appRanges = this.loadAssignedAppRange(adminGroupId);
                this.getPageCache().put("Current_AppData", SerializationUtils.toJsonString(appRanges));
                this.getPageCache().put("Origin_AppData", SerializationUtils.toJsonString(appRanges));
            }

            if (CollectionUtils.isEmpty(appRanges)) {
                rootNode.setText(this.getCommonRootText());
            } else {
                boolean isShowNum = Boolean.parseBoolean(this.getPageCache().get("appshownum"));
                String cloudId = null;
                String cloudName = null;
                String appId = null;
                String appName = null;
                Set<String> appIdSet = new HashSet<>(8);

                for (String appRange : appRanges) {
                    String[] appInfo = appRange.split("\\|");
                    appId = appInfo[1];
                    appIdSet.add(appId);
                }

                Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(appIdSet);
                Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap(null);
                Map<String, TreeNode> cloudNodes = new HashMap<>(16);

                for (String appRange : appRanges) {
                    String[] appInfo = appRange.split("\\|");
                    cloudId = appInfo[0];
                    cloudName = this.appNodeNameMap.get(cloudId);
                    appId = appInfo[1];
                    Cloud cloud = cloudMap.get(appId);
                    // A cloud id or name of 'null' comes from a null value concatenated into the
                    // range string. It is replaced from CloudHelper when the app's cloud is known.
                    if (StringUtils.isEmpty(cloudId) || Objects.equals("null", cloudId)) {
                        cloudId = null != cloud ? cloud.getCloudId() : cloudId;
                    }

                    if (StringUtils.isEmpty(cloudName) || Objects.equals("null", cloudName)) {
                        cloudName = null != cloud ? cloud.getCloudName() : cloudName;
                    }

                    appName = allAppIdNameMap.get(appId);
                    // With codes shown, the app caption gets its number, and entries whose cloud
                    // has no name are left out of the tree. The cloud name gets its code only if
                    // it has no parentheses yet, because names taken from appNodeNameMap may
                    // already carry one.
                    if (isShowNum) {
                        appName = appName + "(" + this.appIdNumberMap.get(appId) + ")";
                        if (StringUtils.isEmpty(cloudName)) {
                            continue;
                        }

                        if (!cloudName.contains("(") && !cloudName.contains(")")) {
                            cloudName = cloudName + "(" + (null != cloud ? cloud.getCloudNumber() : cloudId) + ")";
                        }
                    }

                    TreeNode treeNode = cloudNodes.get(cloudId);
                    if (treeNode == null) {
                        treeNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
                        cloudNodes.put(cloudId, treeNode);
                        rootNode.addChild(treeNode);
                    }

                    TreeNode children = new TreeNode(treeNode.getId(), "app#" + appId + "|" + cloudId, appName, false);
                    treeNode.addChild(children);
                    // appRightSource maps 'cloudId|appId' to the caption shown, so right search
                    // matches what the user sees.
                    dataSource.put(cloudId + '|' + appId, appName);
                }
            }
        } else {
            rootNode.setText(this.getVirtualRightRootText());
        }

        tv.addNode(rootNode);
        this.getPageCache().put("appRightSource", SerializationUtils.toJsonString(dataSource));
    }

    /**
     * Builds the assignable-app tree from the parent group's range. Starting at the passed group,
     * it climbs while level is above 2 and stops at the first group with assigned apps. For
     * example, with level 4, if parent P has no apps but P's parent Q has some, Q's apps are used.
     * When the climb reaches level 2 without a hit, every deployable app is offered. Entries have
     * the form 'cloudId|cloudName|appId|appName'.
     */
    private void initAppTree(Long adminGroupId, Long level) {
        TreeView tv = (TreeView) this.getControl("apptree");
        tv.deleteAllNodes();
        TreeNode rootNode = new TreeNode("", "-1", this.getAppRootNodeText(), true);
        rootNode.setIsOpened(true);
        boolean isShownCloudNum = Boolean.parseBoolean(this.getPageCache().get("appshownum"));
        Set<String> appRanges = null;
        Long currentGroupId = adminGroupId;

        // climb the admin group hierarchy until a group with an assignable app range is found
        while (level > 2L) {
            // The group row is needed only to step to its parent when this group has no apps.
            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup", "id, parent ,level", new QFilter[]{new QFilter("id", "=", currentGroupId)});
            appRanges = this.queryAssignableAppRange("apptree", currentGroupId, false);
            if (!CollectionUtils.isEmpty(appRanges)) {
                break;
            }

            currentGroupId = adminGroup.getLong("parent.id");
            level = level - 1L;
        }

        // Also covers a level of 2 or below on entry, where the loop never ran and appRanges is
        // still null.
        if (level <= 2L && CollectionUtils.isEmpty(appRanges)) {
            appRanges = this.queryAssignableAppRange("apptree", currentGroupId, true);
        }

        String cloudId = null;
        String cloudName = null;
        String appId = null;
        String appName = null;
        // Disabled clouds and apps come from ManageServiceHelper, and one fixed id is always added
        // to each set. A null set is replaced by an empty one first, so both flags below end up
        // true.
        Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
        if (disabledCloudIds == null) {
            disabledCloudIds = new HashSet<>(10);
        }

        disabledCloudIds.add("2HGKCE94QELW");
        boolean cloudSetNotEmpty = !disabledCloudIds.isEmpty();
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        if (disabledAppIds == null) {
            disabledAppIds = new HashSet<>(10);
        }

        disabledAppIds.add("2HGKTA7HH43C");
        boolean appSetNotEmpty = !disabledAppIds.isEmpty();
        Map<String, String> dataSource = new HashMap<>(appRanges.size());
        Map<String, TreeNode> cloudNodes = new HashMap<>(16);
        Set<String> appIdSet = new HashSet<>(8);

        for (String appRange : appRanges) {
            String[] appInfo = appRange.split("\\|");
            appId = appInfo[2];
            appIdSet.add(appId);
        }

        Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(appIdSet);
        Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap(null);

        for (String appRange : appRanges) {
            String[] appInfo = appRange.split("\\|");
            cloudId = appInfo[0];
            // A missing cloud name falls back to the cloud id.
            cloudName = StringUtils.isEmpty(appInfo[1]) ? cloudId : appInfo[1];
            appId = appInfo[2];
            Cloud cloud = cloudMap.get(appId);
            if (StringUtils.isEmpty(cloudId) || Objects.equals("null", cloudId)) {
                cloudId = null != cloud ? cloud.getCloudId() : cloudId;
            }

            if (StringUtils.isEmpty(cloudName) || Objects.equals("null", cloudName)) {
                cloudName = null != cloud ? cloud.getCloudName() : cloudName;
            }

            // Captions are recorded for every entry, disabled ones too. They are written to the
            // page cache at the end for the search handlers and the selected tree.
            this.appNodeNameMap.put(cloudId, cloudName);
            // The app caption is the range name, else the app id; the two map lookups run only
            // when the id itself is empty.
            appName = StringUtils.isEmpty(appInfo[3]) ? appId : appInfo[3];
            if (StringUtils.isEmpty(appName)) {
                appName = this.appIdNameMap.get(appId);
            }

            if (StringUtils.isEmpty(appName)) {
                appName = allAppIdNameMap.get(appId);
            }

            this.appNodeNameMap.put(appId, appName);
            // An app in a disabled cloud, or disabled itself, gets a caption but no node and no
            // appLeftSource entry, so search cannot surface it.
            if ((!cloudSetNotEmpty || !disabledCloudIds.contains(cloudId)) && (!appSetNotEmpty || !disabledAppIds.contains(appId))) {
                TreeNode treeNode = cloudNodes.get(cloudId);
                if (treeNode == null) {
                    treeNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
                    cloudNodes.put(cloudId, treeNode);
                    rootNode.addChild(treeNode);
                }

                TreeNode children = new TreeNode(treeNode.getId(), "app#" + appId + "|" + cloudId, appName, false);
                treeNode.addChild(children);
                dataSource.put(cloudId + '|' + appId, appName);
            }
        }

        tv.addNode(rootNode);
        this.getPageCache().put("appLeftSource", SerializationUtils.toJsonString(dataSource));
        this.getPageCache().put("appNodeNameMap", SerializationUtils.toJsonString(this.appNodeNameMap));
    }

    /**
     * Draws the selected business-unit tree (view type '15') or administrative-org tree. Level 1
     * gets only a caption node. Otherwise the group's current org data comes from the page cache.
     * On first use it comes from the database with isLeftTree false and is stored as both origin
     * and current. Only top-level entries become root children, and deeper selections are added
     * when a node is expanded. The first child is expanded at once.
     */
    private void buildSelectedOrgTree(Long adminGroupId, String orgViewType, long level) {
        String rootNodeText;
        String currentOrgDataCacheKey;
        String originOrgDataCacheKey;
        String treeNodeRootCache;
        boolean isBizTree = false;
        String selTreeKey;
        if (orgViewType.equals("15")) {
            selTreeKey = "selectedorgtree";
            rootNodeText = this.getSelBizUnitRootText();
            currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
            originOrgDataCacheKey = adminGroupId + "_BizDatas";
            treeNodeRootCache = "orgTreeRightRoot";
            isBizTree = true;
        } else {
            selTreeKey = "selectedadminorgtree";
            rootNodeText = this.getSelAdminOrgRootNodeText();
            currentOrgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
            originOrgDataCacheKey = adminGroupId + "_AdminOrgDatas";
            treeNodeRootCache = "AdminOrgTreeRightRoot";
        }

        TreeView tree = (TreeView) this.getControl(selTreeKey);
        tree.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId("-1");
        root.setIsOpened(true);
        if (level == 1L) {
            root.setText(this.getVirtualRightRootText());
            tree.addNode(root);
            this.getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(root));
            return;
        }

        root.setText(rootNodeText);
        String orgDataStr = this.getPageCache().get(currentOrgDataCacheKey);
        List<String> orgData;
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgData = this.queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType, false);
            this.getPageCache().put(originOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
            this.getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        }

        int size = orgData.size();
        int i = 0;
        String lastLongNumber = "_";
        String firstOrgNodeId = null;

        // only top-level orgs of the selection become direct children; descendants are loaded lazily
        for (String data : orgData) {
            String[] orgDataArr = data.split("_split_");
            // Short entries still advance i, which must stay equal to the current index for the
            // look-ahead below.
            if (orgDataArr.length < 5) {
                ++i;
                continue;
            }

            String orgId = orgDataArr[0];
            String orgName = orgDataArr[1];
            String orgLongNumber = orgDataArr[2];
            // The data is sorted by long number, so an entry that equals the last added long
            // number, or starts with it plus a space, is a descendant and is skipped. For '01',
            // '01 02', '03': '01' is added, '01 02' is skipped and '03' is added.
            if (null != orgId && !orgLongNumber.startsWith(lastLongNumber + " ") && !orgLongNumber.equals(lastLongNumber)) {
                TreeNode newNode = new TreeNode();
                newNode.setParentid("-1");
                newNode.setId(orgId);
                if (isBizTree && Boolean.parseBoolean(orgDataArr[3])) {
                    newNode.setIcon("kdfont kdfont-faren");
                }

                newNode.setText(orgName);
                if (firstOrgNodeId == null) {
                    firstOrgNodeId = orgId;
                }

                // A node gets an empty children list when the next entry is its descendant;
                // commonQueryTreeNodeChildren adds the real children on expansion.
                if (i + 1 < size) {
                    String nextOrgData = orgData.get(i + 1);
                    String[] orgDataArrNext = nextOrgData.split("_split_");
                    if (orgDataArrNext.length < 5) {
                        continue;
                    }

                    String nextLongNumber = orgDataArrNext[2];
                    if (nextLongNumber.startsWith(orgLongNumber + " ")) {
                        newNode.addChildren(new ArrayList<>(10));
                    }
                }

                lastLongNumber = orgLongNumber;
                root.addChild(newNode);
                ++i;
                continue;
            }

            ++i;
        }

        // No selected orgs, so the root caption says the range equals the parent's.
        if (size == 0) {
            root.setText(this.getCommonRootText());
        }

        tree.addNode(root);
        this.getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(root));
        if (StringUtils.isNotEmpty(firstOrgNodeId)) {
            // Loads the first top-level node's children at once and expands it.
            tree.queryTreeNodeChildren("-1", firstOrgNodeId);
            tree.expand(firstOrgNodeId);
        }
    }

    /**
     * Root captions and tip texts are loaded by key from the bos-permission-formplugin resources,
     * so they follow the request language.
     */
    private String getSelectAppRootNodeText() {
        return ResManager.loadKDString("已选应用", "AdminGroupPermPlugin_1", "bos-permission-formplugin", new Object[0]);
    }

    private String getAppRootNodeText() {
        return ResManager.loadKDString("待选应用", "AdminGroupPermPlugin_2", "bos-permission-formplugin", new Object[0]);
    }

    private String getSelAdminOrgRootNodeText() {
        return ResManager.loadKDString("已选行政组织", "AdminGroupPermPlugin_3", "bos-permission-formplugin", new Object[0]);
    }

    private String getSelBizUnitRootText() {
        return ResManager.loadKDString("已选业务单元", "AdminGroupPermPlugin_4", "bos-permission-formplugin", new Object[0]);
    }

    /**
     * Caption used when a group has no range of its own in a category, meaning it inherits the
     * parent's range.
     */
    private String getCommonRootText() {
        return ResManager.loadKDString("同上级管理员范围", "AdminGroupPermPlugin_5", "bos-permission-formplugin", new Object[0]);
    }

    /**
     * Caption for the right trees of level-1 groups, which hold no selection of their own.
     */
    private String getVirtualRightRootText() {
        return ResManager.loadKDString("顶级管理员范围与左侧一致", "AdminGroupPermPlugin_6", "bos-permission-formplugin", new Object[0]);
    }

    private String getSelectSysRootNodeText() {
        return ResManager.loadKDString("已分配权限", "AdminGroupPermPlugin_7", "bos-permission-formplugin", new Object[0]);
    }

    private String getSysRootNodeText() {
        return ResManager.loadKDString("可分配权限", "AdminGroupPermPlugin_8", "bos-permission-formplugin", new Object[0]);
    }

    private String getBizUnitRootNodeText() {
        return ResManager.loadKDString("待选业务单元", "AdminGroupPermPlugin_9", "bos-permission-formplugin", new Object[0]);
    }

    private String getAdminOrgRootNodeText() {
        return ResManager.loadKDString("待选行政组织", "AdminGroupPermPlugin_10", "bos-permission-formplugin", new Object[0]);
    }

    /**
     * Shown when a search matches more than 1000 orgs.
     */
    private String getSearchTips() {
        return ResManager.loadKDString("查询数据大于1000条，请完善搜索关键字。", "AdminGroupPermPlugin_11", "bos-permission-formplugin", new Object[0]);
    }

    /**
     * Builds a left org tree. Groups at level 2 or below see the whole system. Deeper groups start
     * from the parent group, whose level is one less; for example, level 3 passes the parent with
     * level 2.
     */
    private void initUnitTree(String viewType, Long adminGroupParentId, Long level) {
        if (level <= 2L) {
            this.initUnitTreeSuper(viewType);
        } else {
            this.initUnitTreeNormal(viewType, adminGroupParentId, level - 1L);
        }

    }

    /**
     * Walks up from the parent group until it finds a group with enabled, unfrozen orgs in this
     * view; each miss reads the group's level and parent and moves one step up. Reaching level 1
     * with nothing found falls back to the whole-system tree. The data is cached under the
     * starting parent id rather than the ancestor that supplied it, because left-tree expansion
     * looks it up by that parent id.
     */
    private void initUnitTreeNormal(String viewType, Long adminGroupParentId, Long level) {
        String currentOrgDataCacheKey;
        if ("15".equals(viewType)) {
            currentOrgDataCacheKey = adminGroupParentId + "_current_BizDatas";
        } else {
            currentOrgDataCacheKey = adminGroupParentId + "_current_AdminOrgDatas";
        }

        List<String> orgData = null;
        Long currentGroupId = adminGroupParentId;

        while (level > 1) {
            orgData = queryOrgLongNumberByAdminGroupId(currentGroupId, viewType, true);
            if (!CollectionUtils.isEmpty(orgData)) {
                break;
            }
            // 取父节点的级次，为1时，且没有查询到组织时，才加载超级管理的组织树。
            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup",
                "id, parent ,level",
                new QFilter[] { new QFilter("id", "=", currentGroupId) });
            level = adminGroup.getLong("level") - 1; // 修改级次
            currentGroupId = adminGroup.getLong("parent.id"); // 修改父节点ID
        }

        if (level == 1 && CollectionUtils.isEmpty(orgData)) { // 当数据中心当前登陆的用户组且为根节点，且该组没有组织权限时，直接使用超级管理员的视角
            initUnitTreeSuper(viewType);
        }
        else {
            // '<parentId>_current_...' is the key commonQueryTreeNodeChildren reads for this left
            // tree.
            getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
            loadUnitTree(viewType, orgData);
        }
    }

    // *****************公共方法start******************

    /**
     * 加载组织树
     *
     * @param viewType
     *            组织视图类型
     * @param orgData
     *            组织数据
     */
    private void loadUnitTree(String viewType, List<String> orgData) {
        // Turns sorted packed org strings into a left tree whose root children are the top-level
        // entries; descendants appear on expansion. Entries with fewer than five fields or an
        // empty long number are skipped. If a look-ahead entry has an empty long number, a tip is
        // shown and the method returns with the tree left empty. The root is cached under the left
        // root key before it is added, and the first child is expanded.
        boolean isBizTree = false;
        String treeViewKey;
        String rootNodeText;
        String errorMsg;
        String rootNodeCacheKey;
        if ("15".equals(viewType)) {
            treeViewKey = "orgtree";
            rootNodeText = getBizUnitRootNodeText();
            errorMsg = ResManager.loadKDString("部分业务单元不在视图中。",
                "AdminGroupPermPlugin_12", "bos-permission-formplugin", new Object[0]);
            rootNodeCacheKey = "orgTreeLeftRoot";
            isBizTree = true;
        } else {
            treeViewKey = "adminorgtree";
            rootNodeText = getAdminOrgRootNodeText();
            errorMsg = ResManager.loadKDString("部分行政组织不在视图中。",
                "AdminGroupPermPlugin_13", "bos-permission-formplugin", new Object[0]);
            rootNodeCacheKey = "AdminOrgTreeLeftRoot";
        }
        TreeView tv = this.getControl(treeViewKey);
        tv.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId("-1");
        root.setText(rootNodeText);
        root.setIsOpened(true);

        int size = orgData.size();
        int i = 0;
        String lastLongNumber = "";
        String longNumber = "";
        for (String data : orgData) {
            String[] orgDataArr = data.split("_split_");
            if (orgDataArr.length < 5) {
                i++;
                continue;
            }
            longNumber = orgDataArr[2];
            if (StringUtils.isEmpty(longNumber)) {
                i++;
                continue;
            }
            if (!longNumber.equals(lastLongNumber) && !longNumber.startsWith(lastLongNumber + " ")) {
                lastLongNumber = longNumber;
            } else {
                i++;
                continue;
            }

            TreeNode childNode = new TreeNode();
            childNode.setText(orgDataArr[1]);
            childNode.setParentid("-1");
            childNode.setId(orgDataArr[0]);
            if (isBizTree && Boolean.parseBoolean(orgDataArr[3])) {
                childNode.setIcon("kdfont kdfont-faren");
            }
            // Look-ahead: a following descendant gives the node an empty children list so it can
            // be expanded.
            if (i + 1 < size) {
                String[] orgDataArrNext = orgData.get(i + 1).split("_split_");
                if (orgDataArrNext.length < 5) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                if (StringUtils.isEmpty(nextLongNumber)) {
                    this.getView().showTipNotification(errorMsg, 2000);
                    return;
                }
                if (nextLongNumber.startsWith(longNumber + " ")) {
                    childNode.setChildren(new ArrayList<>(10));
                }
            }

            root.addChild(childNode);
            i++;
        }
        // 缓存左树
        getPageCache().put(rootNodeCacheKey, SerializationUtils.toJsonString(root));
        tv.addNode(root);
        // 初始加载组织树
        String firstNodeId = null;
        List<TreeNode> childNodes = root.getChildren();
        if (!CollectionUtils.isEmpty(childNodes)) {
            firstNodeId = childNodes.get(0).getId();
        }
        if (StringUtils.isNotEmpty(firstNodeId)) {
            // 如果组织权限中管理员的组织不为空
            tv.queryTreeNodeChildren("-1", firstNodeId);
            tv.expand(firstNodeId);
        }

    }

    /**
     * 当前数据中心没有设置组织权限时，获取当前数据中心对应的超级管理员的组织视角
     */
    private void initUnitTreeSuper(String viewType) {
        // Builds the whole-system view for a view type. If the org service has no root for the
        // view, an error is shown and nothing is rebuilt. Otherwise all enabled, unfrozen orgs of
        // the default view are loaded with group id 0 and cached as '0_current_...'. It also sets
        // '<viewType>_super', so expansion and cleared searches keep using the whole-system data.
        String currentOrgDataCacheKey;
        if ("15".equals(viewType)) {
            currentOrgDataCacheKey = "0_current_BizDatas";
        } else {
            currentOrgDataCacheKey = "0_current_AdminOrgDatas";
        }
        OrgTreeParam param = new OrgTreeParam();
        // The view id is the numeric value of the view type: '15' gives 15 and '01' gives 1.
        param.setOrgViewId(Long.parseLong(viewType));
        param.setIncludeDisable(false);
        param.setIncludeFreeze(false);
        TreeNode firstOrgNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (firstOrgNode == null) { // 获取数据中心根节点
            if ("15".equals(viewType)) {
                this.getView()
                    .showErrorNotification(
                        ResManager.loadKDString("获取业务单元根组织失败，请确认业务单元视图是否正确。",
                            "AdminGroupPermPlugin_14", "bos-permission-formplugin", new Object[0]));
            }
            else {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("获取行政组织根节点失败，请联系技术人员修复数据。",
                        "AdminGroupPermPlugin_15", "bos-permission-formplugin", new Object[0]));
            }
            return;
        }
        List<String> orgData = queryOrgLongNumberByAdminGroupId(0L, viewType, true);
        getPageCache().put(viewType + "_super", "true");
        getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        loadUnitTree(viewType, orgData);
    }

    /*
     * 初始化已选系统权限右树
     */
    private void initSysRightTree(Long adminGroupId, Long level) {
        // Draws the assigned-permission tree in one of three ways. A cached root is reused while
        // codes are hidden. Otherwise an existing sysRightSource, which holds any unsaved edits,
        // is redrawn, and the method returns without caching the root. Only when neither exists
        // are the group's rows read from the database and stored as sysRightSource,
        // Current_SysData and Origin_SysData.
        DataSet beforeFinalDS = null;
        DataSet permDS = null;
        DataSet appDS = null;
        try {
            TreeView sysTvRight = this.getControl("selectedsystree");
            sysTvRight.deleteAllNodes();
            TreeNode rootNode = null;

            //缓存中有直接返回
            IPageCache pageCache = this.getPageCache();
            boolean isShowNum = Boolean.parseBoolean(getPageCache().get("shownum"));
            String rootNodeStr = pageCache.get("sysTreeRightRoot");
            // The cached root is skipped while codes are shown, and propertyChanged drops it when
            // codes are turned off, so captions match the switch.
            if (StringUtils.isNotEmpty(rootNodeStr) && !isShowNum) {
                rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
                sysTvRight.addNode(rootNode);
                return;
            }

            //加载到当前选择的实体支持的权限项
            Map<String, String> dataSource = null;
            String sysRightSourceStr = pageCache.get("sysRightSource");
            if (StringUtils.isNotEmpty(sysRightSourceStr)) {
                dataSource = SerializationUtils.fromJsonString(sysRightSourceStr, Map.class);
            }

            if (null != dataSource && !dataSource.isEmpty()) {
                TreeView tv = this.getControl("selectedsystree");
                Set<String> rightTreeData = new LinkedHashSet<>(16);
                for (Map.Entry<String,String> entry : dataSource.entrySet()) {
                    AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(entry.getValue(), AdminGroupSysSearchBean.class);
                    for (String permItem : bean.getPermItems()) {
                        rightTreeData.add(entry.getKey() + "|" + permItem);
                    }
                }

                tv.deleteAllNodes();
                getSelectPermRootNode(tv, rightTreeData, getSelectSysRootNodeText(), false);
                return;
            }

            // A level-1 group gets the caption-only root.
            if (level <= 1) {
                rootNode = getVirtualRightRootNode();
            }
            else {// 已有数据，则需要查询起初数据
                String entityNum = "";
                String lastAppEnt = "";
                String lastEntityNum = "";
                List<String> entityPermItems = new ArrayList<>(10);
                Set<String> groupPerm = new LinkedHashSet<>(16);
                dataSource = new HashMap<>(100);
                String permSql =" SELECT fappid app_id, fentitynum entity_num, fpermitemid FROM t_perm_admingroupfunperm WHERE fusergroupid = ? ";
                permDS = DB.queryDataSet("initSysRightTree.querySeletedPerm", DBRoute.permission, permSql, new Object[] { adminGroupId});
                String appSql = " SELECT fid app_id, fnumber app_num, fseq app_seq, fbizcloudid cloudId FROM t_meta_bizapp ";
                appDS = DB.queryDataSet("initSysRightTree.queryAppInfo", DBRoute.meta, appSql, null);
                // Left joins keep permission rows whose app is missing from the metadata. Ordering
                // by cloud sequence, app sequence, app number and entity number keeps the rows of
                // each app|entity pair together.
                permDS = permDS.leftJoin(appDS).on("app_id", "app_id").select(new String[] {"app_id", "entity_num", "fpermitemid"}, new String[] { "app_num", "app_seq", "cloudId"}).finish();
                permDS = permDS.orderBy(new String[] { "app_seq", "app_num", "entity_num"});
                String beforeFinalSql = "SELECT fseq cloudSeq, fid cloudId FROM  t_meta_bizcloud ";
                beforeFinalDS = DB.queryDataSet("initSysRightTree.beforeFinalDS", DBRoute.meta, beforeFinalSql);
                permDS = permDS.leftJoin(beforeFinalDS).on("cloudId", "cloudId").select(new String[] { "app_id", "entity_num", "fpermitemid", "app_num", "app_seq"}, new String[] { "cloudSeq"}).finish();
                permDS = permDS.orderBy(new String[] { "cloudSeq", "app_seq", "app_num", "entity_num"});

                // 收集管理员组已分配的权限项
                Set<String> adminGroupPerm = new LinkedHashSet<>(100);
                while (permDS.hasNext()) {
                    Row row = permDS.next();
                    String appId = row.getString("app_id");
                    // Rows without an app id are dropped.
                    if (StringUtils.isEmpty(appId)) {
                        continue;
                    }
                    adminGroupPerm.add(appId + "|" + row.getString("entity_num") + "|" + row.getString("fpermitemid"));
                }
                if (adminGroupPerm.size() > 0) {

                    String entityName;
                    for (String perm : adminGroupPerm) {
                        String[] info = perm.split("\\|");
                        String appId = info[0];
                        entityNum = info[1];
                        String permitemId = info[2];
                        // Consecutive items of one app|entity pair are collected and flushed as
                        // one AdminGroupSysSearchBean when the pair changes. putIfAbsent keeps the
                        // first bean if a pair reappears later.
                        if (!lastAppEnt.equals(appId + "|" + entityNum)) {
                            if (!CollectionUtils.isEmpty(entityPermItems)) {
                                // Entity captions come from sysNodeNameMap, which the left tree
                                // built earlier filled, and fall back to the entity number.
                                entityName = sysNodeNameMap.get(lastEntityNum);
                                if (StringUtils.isEmpty(entityName)) {
                                    entityName = lastEntityNum;
                                }
                                AdminGroupSysSearchBean bean = new AdminGroupSysSearchBean(lastAppEnt, entityName,
                                    entityPermItems);
                                dataSource.putIfAbsent(lastAppEnt, SerializationUtils.toJsonString(bean));
                                entityPermItems.clear();
                            }
                            lastAppEnt = appId + "|" + entityNum;
                            lastEntityNum = entityNum;
                        }
                        entityPermItems.add(permitemId);
                        // 系统权限项
                        String permKey = appId + "|" + entityNum + "|" + permitemId;
                        groupPerm.add(permKey);
                    }
                    // Flushes the last pair; entityNum still names that pair here.
                    if (!CollectionUtils.isEmpty(entityPermItems)) {
                        entityName = sysNodeNameMap.get(entityNum);
                        if (StringUtils.isEmpty(entityName)) {
                            entityName = entityNum;
                        }
                        AdminGroupSysSearchBean bean = new AdminGroupSysSearchBean(lastAppEnt,
                            entityName, entityPermItems);
                        dataSource.putIfAbsent(lastAppEnt, SerializationUtils.toJsonString(bean));
                    }
                    rootNode = getSelectPermRootNode(sysTvRight, groupPerm, getSelectSysRootNodeText(), false);
                } else {
                    rootNode = getCommonRightRootNode();
                }
                // Current and origin start equal, and the add and delete sets hold the pending
                // difference.
                getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));
                getPageCache().put("Current_SysData", SerializationUtils.toJsonString(groupPerm));
                getPageCache().put("Origin_SysData", SerializationUtils.toJsonString(groupPerm));
            }
            // Opens the root and the cloud nodes directly below it.
            rootNode.setIsOpened(true);
            List<TreeNode> childrenNodes = rootNode.getChildren();
            if (childrenNodes != null && !childrenNodes.isEmpty()) {
                for (TreeNode tn : childrenNodes) {
                    if (tn == null) {
                        continue;
                    }
                    tn.setIsOpened(true);
                }
            }
            sysTvRight.addNode(rootNode);
            this.getView().getPageCache().put("sysTreeRightRoot", SerializationUtils.toJsonString(rootNode));
        } finally {
            // All datasets are closed even when a query or join throws.
            PermCommonUtil.closeDataSet(new DataSet[] { beforeFinalDS, permDS, appDS });
        }
    }

    /*
    * 查询当前权限集可分配的应用
    * */
    private List<String> getDomainPermAppIds() {
        // Returns the distinct app ids in the permission domain of the usergroup set on the model,
        // so that field must already be set. getAdminGroupPermByParent adds these ids to the
        // allowed system apps.
        DynamicObject adminGroup = (DynamicObject)this.getModel().getValue("usergroup");
        long domainId = adminGroup.getLong("domain.id");
        String domainPermSql = " SELECT distinct fappid app_id FROM t_perm_admindomainrange WHERE fid = ? ";
        DataSet domainPermAppDS = DB.queryDataSet("domainPermAppDS", DBRoute.permission, domainPermSql,new Object[] { domainId });
        List<String> domainPermAppIds = new ArrayList<>(10);
        try {
            while (domainPermAppDS.hasNext()) {
                Row row = domainPermAppDS.next();
                domainPermAppIds.add(row.getString("app_id"));
            }
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[] { domainPermAppDS });
        }
        return domainPermAppIds;
    }

    /**
     * Caption-only root shown when a right tree is empty.
     */
    private TreeNode getCommonRightRootNode() {
        return new TreeNode("", "-1", getCommonRootText(), false);
    }

    /**
     * Caption-only root for level-1 groups.
     */
    private TreeNode getVirtualRightRootNode() {
        return new TreeNode("", "-1", getVirtualRightRootText(), false);
    }

    /**
     * Draws the assignable-permission tree, reusing a cached root while codes are hidden. Scheme,
     * admin type and domain come from the usergroup field. Groups at level 2 or below get the
     * range from their admin scheme, and deeper groups get the range of the nearest ancestor that
     * holds permissions.
     */
    private void initSysLeftTree(Long adminGroupId, Long level) {
        TreeView tv = this.getControl("systree");
        boolean showNum = "true".equals(this.getPageCache().get("shownum"));

        tv.deleteAllNodes(); // 先清空权限树

        IPageCache pageCache = this.getPageCache();
        String rootNodeStr = pageCache.get("sysTreeLeftRoot");
        if (StringUtils.isNotEmpty(rootNodeStr) && !showNum) {
            TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            tv.addNode(rootNode);
            return;
        }

        String langStr = RequestContext.get().getLang().name();

        DynamicObject adminGroup = (DynamicObject)this.getModel().getValue("usergroup");
        long adminScheme = adminGroup.getLong("adminscheme.id");
        long adminType = adminGroup.getLong("admintype.id");
        long domainId = adminGroup.getLong("domain.id");

        if (level <= 2) {
            initSysLeftTreeSuper(tv, adminScheme, adminType, langStr, domainId);
        }
        else {
            initSysLeftTreeNormal(tv, adminScheme, adminType, langStr, adminGroupId);
        }
    }

	/**
	 * Climbs from the group. Each pass reads the group row and the permissions of its parent, and
	 * stops on the first non-empty set; otherwise it moves to the parent, with level set to the
	 * group's level minus 1. level starts at 3, so at least one pass runs. For a level-4 group
	 * whose parent P has none but whose grandparent has some, pass one moves to P with level 3 and
	 * pass two finds the set. Ending at level 2 or below falls back to initSysLeftTreeSuper with
	 * the domain of the last group read.
	 */
	private void initSysLeftTreeNormal(TreeView tv, long adminScheme, long adminType, String langStr, Long adminGroupId) {
		/**
		 * 从当前用户组向上层查找
		 *
		 * 1 | 0
		 * 2 | 1
		 * 3 | 1-1
		 * 4 | 1-1-1
		 * 5 | 1-1-1-1
		 *
		 * 以上三种都有可能是顶层有权限, 因此需要一直向上找, 直至找到第一层有权限的数据.
		 * 当一直查找至第二层时, 表明不用找自己层级的. 直接获取全量权限.
		 *
		 */
		long level = 3;
		long domainId = 0;
		Set<String> adminGroupPerm = null;
		while(level > 2) {
			DynamicObject adminGroup = QueryServiceHelper.queryOne("perm_admingroup", "id, parent, level, domain",
					new QFilter[] { new QFilter("id", "=", adminGroupId) });
			long parent = adminGroup.getLong("parent");
			adminGroupPerm = getAdminGroupPermByParent(parent);
			if(adminGroupPerm.size() > 0) {
				break;
			}
			level = adminGroup.getLong("level") - 1;
			adminGroupId = adminGroup.getLong("parent");
			domainId = adminGroup.getLong("domain.id");
		}
		if(level <= 2) {
			initSysLeftTreeSuper(tv, adminScheme, adminType, langStr, domainId);
			return;
		}

		boolean showNum = "true".equals(getPageCache().get("shownum"));
		Map<String, String> dataSource = new LinkedHashMap<>(adminGroupPerm.size());
		String entityName = "";
		// 当前操作的应用实体
		String lastAppEnt = "";
		// 上一个被存储的应用实体
		String lastEntityName = "";
		List<String> entityPermItems = new ArrayList<>(10);
		Set<String> groupPerm = new LinkedHashSet<>(16);
		Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
		boolean cloudSetNotEmpty = null != disabledCloudIds && !disabledCloudIds.isEmpty();
		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
		boolean appSetNotEmpty = null != disabledAppIds && !disabledAppIds.isEmpty();
		Map<String, String> formShowOnTreeStatusMap = new HashMap<>(8);
		Map<String, Object> formShowOnTreeStatusParaMap = new HashMap<>(8);
		formShowOnTreeStatusParaMap.put("dimension", "DIM_ORG");
		formShowOnTreeStatusParaMap.put("dimDiffHide", "1");
		PermCommonUtil.getFormShowOnTreeStatusMap(formShowOnTreeStatusParaMap, formShowOnTreeStatusMap);
		// App ids are collected first so that one call finds the cloud of every app.
		Set<String> appIdSet = adminGroupPerm.stream()
				.map(x -> x.split("\\|")[0])
				.collect(Collectors.toSet());
		// 查询云、应用
		Map<String, String> cloudAppIdMap = AppHelper.getCloudAppIdMap(appIdSet);
		// 可启用的业务单元and应用
		Map<String, Set<String>> allUserAppEntMap = AppHelper.getAllUserAppEntMap();
		Set<String> allUserAppIdSet = new HashSet<>(PermCommonUtil.getAllUserAppIds());
		for (String perm : adminGroupPerm) {
			String[] info = perm.split("\\|");
			String appId = info[0];
			// Filters apply in this order: disabled apps, apps in disabled clouds, entities hidden
			// in the org view, and, for apps in PermCommonUtil.getAllUserAppIds, entities missing
			// from that app's set in getAllUserAppEntMap.
			if(appSetNotEmpty && disabledAppIds.contains(appId)) {
				continue;
			}
			String cloudId = cloudAppIdMap.get(appId);
			if(cloudSetNotEmpty && disabledCloudIds.contains(cloudId)) {
				continue;
			}
			String appNum = appIdNumberMap.get(appId);
			// A missing code or name becomes the id plus '(NotFound)', so the node still appears.
			appNum = StringUtils.isEmpty(appNum) ? appId + "(NotFound)" : appNum;
			String appName = appIdNameMap.get(appId);
			appName = StringUtils.isEmpty(appName) ? appId + "(NotFound)" : appName;
			String entityNum = info[1];
            if("false".equals(formShowOnTreeStatusMap.get(entityNum))) {
                continue;
            }
            if(allUserAppIdSet.contains(appId)) {
                // 可启用的业务单元and应用
                Set<String> allUserAppEntSet = allUserAppEntMap.get(appId);
                if(null == allUserAppEntSet || allUserAppEntSet.isEmpty() || !allUserAppEntSet.contains(entityNum)) {
                    continue;
                }
            }
			entityName = entityNumNameMap.get(entityNum);
			entityName = StringUtils.isEmpty(entityName) ? entityNum + "(NotFound)" : entityName;
			String permitemId = info[2];
			String permItemNum = permItemIdNumberMap.get(permitemId);
			permItemNum = StringUtils.isEmpty(permItemNum) ? permitemId + "(NotFound)" : permItemNum;
			String permitemName = permItemIdNameMap.get(permitemId);
			permitemName = StringUtils.isEmpty(permitemName) ? permitemId + "(NotFound)" : permitemName;
			// Consecutive items of one app|entity pair form one search bean. lastEntityName is
			// taken before the code suffix is appended below, so search matches the plain entity
			// name.
			if (!lastAppEnt.equals(appId + "|" + entityNum)) {
				if (!CollectionUtils.isEmpty(entityPermItems)) {
					AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName, entityPermItems);
					dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
					entityPermItems.clear();
				}
				lastAppEnt = appId + "|" + entityNum;
				lastEntityName = entityName;
			}
			entityPermItems.add(permitemId);
			// With codes shown, captions gain '(code)' and go into sysNodeNameNumMap; otherwise
			// they go into sysNodeNameMap. putIfAbsent keeps the first caption seen for an id.
			if (showNum) {
				appName = appName + "(" + appNum + ")";
				entityName = entityName + "(" + entityNum + ")";
				permitemName = permitemName + "(" + permItemNum + ")";
				sysNodeNameNumMap.putIfAbsent(appId, appName);
				sysNodeNameNumMap.putIfAbsent(entityNum, entityName);
				sysNodeNameNumMap.putIfAbsent(permitemId, permitemName);
			} else {
				sysNodeNameMap.putIfAbsent(appId, appName);
				sysNodeNameMap.putIfAbsent(entityNum, entityName);
				sysNodeNameMap.putIfAbsent(permitemId, permitemName);
			}
			String permKey = appId + "|" + entityNum + "|" + permitemId;
			groupPerm.add(permKey);
		}
		if (!CollectionUtils.isEmpty(entityPermItems)) {
			AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName,
					entityPermItems);
			dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
		}
		// The source, both name maps and the root are cached for search, for the right tree and
		// for later requests.
		getPageCache().put("sysLeftSource", SerializationUtils.toJsonString(dataSource));
		getPageCache().put("sysNodeNameMap", SerializationUtils.toJsonString(sysNodeNameMap));
		getPageCache().put("sysNodeNameNumMap", SerializationUtils.toJsonString(sysNodeNameNumMap));
		TreeNode rootNode = getSelectPermRootNode(tv, groupPerm, getSysRootNodeText(), false);
		getPageCache().put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
	}

	/**
	 * Returns the 'app|entity|permItem' keys held by the given group, ordered by cloud sequence,
	 * app sequence, app number and entity number. The cloud join is an inner join, so rows whose
	 * app has no cloud record are dropped. Only apps in the system-app list or in the current
	 * group's domain range are kept, and try-with-resources closes every dataset.
	 */
	private Set<String> getAdminGroupPermByParent(long parent) {
		final String permSql = " SELECT fappid app_id, fentitynum, fpermitemid FROM t_perm_admingroupfunperm WHERE fusergroupid = ? ";
		final String appSql = " SELECT fid app_id, fnumber app_num, fseq app_seq, fbizcloudid cloudId FROM t_meta_bizapp ";
		try (DataSet permDS = DB.queryDataSet("AdminGroupPermPlugin.getAdminGroupPermByParent", DBRoute.permission, permSql,
				new Object[] { parent }); // 用户组权限
				DataSet appDS = DB.queryDataSet("AdminGroupPermPlugin.getAdminGroupPermByParent.queryapp", DBRoute.meta, appSql, null);) { // 应用
			try (DataSet finalDsVirtual = permDS.leftJoin(appDS).on("app_id", "app_id")
					.select(new String[] { "app_id", "fentitynum", "fpermitemid" },
							new String[] { "app_num", "app_seq", "cloudId" })
					.finish().orderBy(new String[] { "app_seq", "app_num", "fentitynum" });) {

				try (DataSet beforeFinalDS = DB.queryDataSet("AdminGroupPermPlugin.getAdminGroupPermByParent.beforeFinalDS", DBRoute.meta,
						"SELECT fseq cloudSeq, fid cloudId FROM  t_meta_bizcloud ");
						// 云
						DataSet finalDs = finalDsVirtual
							.join(beforeFinalDS)
							.on("cloudId", "cloudId")
							.select(new String[] { "app_id", "fentitynum", "fpermitemid", "app_num", "app_seq" },
									new String[] { "cloudSeq" })
							.finish().orderBy(new String[] { "cloudSeq", "app_seq", "app_num", "fentitynum" });) {
					Set<String> result = new LinkedHashSet<>(100);
					List<String> allSysAppIds = AdminSchemeHelper.queryAllSysApp(false, true, true);
					List<String> domainPermAppIds = getDomainPermAppIds();
					if(domainPermAppIds != null && !domainPermAppIds.isEmpty()){
						allSysAppIds.addAll(domainPermAppIds);
					}
					while (finalDs.hasNext()) {
						Row row = finalDs.next();
						String appId = row.getString("app_id");
						// Rows with no app id, or with an app outside the allowed list, are
						// skipped.
						if(StringUtils.isEmpty(appId) || !allSysAppIds.contains(appId)){
							continue;
						}
						String fentitynum = row.getString("fentitynum");
						String fpermitemid = row.getString("fpermitemid");
						result.add(appId + "|" + fentitynum + "|" + fpermitemid);
					}
					return result;
				}
			}
		}
	}

	/**
	 * Builds a cloud/app/entity/item tree from 'app|entity|permItem' keys and adds its root to the
	 * view. Pairs are ordered through PermItem objects by cloud sequence, app sequence, app number
	 * and entity number. Every key is scanned for each pair, so the cost grows with pairs times
	 * keys. Node ids are 'cloud#c', 'app#a', 'entity#e@a' and 'permitem#p@e|a'. searchMode opens
	 * app nodes; cloud nodes are opened in both modes.
	 */
	private TreeNode getSelectPermRootNode(TreeView tv, Set<String> adminGroupPerm, String rootName, boolean searchMode) {
		// 根结点
		TreeNode rootNode = new TreeNode("", "-1", rootName, true);
		rootNode.setIsOpened(true);
		tv.addNode(rootNode);
		// 是否显示编码
		boolean showNum = "true".equals(getPageCache().get("shownum"));
		// 打开展开第一个
		String firstCloud = "";
		// 云
		Set<String> cloudIds = new HashSet<>(16);
		// 应用
		Set<String> appIds = new HashSet<>(16);
		// 实体
		Set<String> entityIds = new HashSet<>(16);
		// 树的各级节点
		TreeNode cloudNode = null;
		TreeNode appNode = null;
		TreeNode entityNode = null;
		Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
		Map<String, String> allAppIdNumberMap = AppHelper.getAllAppIdNumberMap();
		// 权限条数
		int size = adminGroupPerm.size();
		// 用户组的功能权限
		Set<PermItem> permItemSet = getPermItemSet(adminGroupPerm, size);
		// 按云、应用、实体排序的、配置了功能权限的实体
		List<PermItem> permItemList = permItemSet.stream().sorted(
				Comparator.comparing((Function<PermItem, Integer>) Cloud::getCloudSeq)
				.thenComparing((Function<PermItem, Integer>) App::getAppSeq)
				.thenComparing((Function<PermItem, String>) App::getAppNumber)
				.thenComparing((Function<PermItem, String>) Entity::getEntityNumber)
			)
				.collect(Collectors.toList());
		// One PermItem per app|entity pair remains, in sorted order; a later duplicate of a pair
		// overwrites the value but keeps the first insertion position.
		Map<String, PermItem> perItemMap = new LinkedHashMap<>(8);
		for (PermItem permItem : permItemList) {
			perItemMap.put(permItem.getAppId() + "|" + permItem.getEntityNumber(), permItem);
		}
		for (Map.Entry<String, PermItem> perItem : perItemMap.entrySet()) {
			String key = perItem.getKey();
			for (String perm : adminGroupPerm) {
				String[] ids = perm.split("\\|");
				String appId = ids[0];
				String entityId = ids[1];
				if(!Objects.equals(key, appId + "|" + entityId)) {
					continue;
				}
				//用appId查云
				String cloudInfoStr = appCloudInfoMap.get(appId);
				String cloudId;
				String[] cloudInfo;
				// An app missing from appCloudInfoMap goes under an 'unknown' cloud whose caption
				// warns not to assign it.
				if(cloudInfoStr == null) {
					cloudId = "unknown";
					cloudInfo = new String[] { cloudId, cloudId, ResManager.loadKDString("异常数据请勿分配", "AdminGroupPermPlugin_16", "bos-permission-formplugin") };
				} else {
					cloudInfo = cloudInfoStr.split("\\|");
					cloudId = cloudInfo[0];
				}
				if(cloudIds.contains(cloudId)) {
					cloudNode = rootNode.getTreeNode("cloud#" + cloudId,100);
				} else {
					cloudIds.add(cloudId);
					// 云和一系列信息如实体都是在所有可选范围内的
					String cloudNumber = cloudInfo[1];
					String cloudName = cloudInfo[2];
					if(showNum) {
						cloudName = cloudName + '('+cloudNumber+')';
					}
					cloudNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
					if(StringUtils.isEmpty(firstCloud)) {
						firstCloud = cloudId;
						cloudNode.setIsOpened(true);
					}
					if(searchMode) {
						cloudNode.setIsOpened(true);
					}
					cloudNode.setIsOpened(true);
					rootNode.addChild(cloudNode);
				}

				// App captions come from AppHelper, with '(NotFound)' when the id is unknown.
				// Entity and item captions prefer the sysNodeName maps that the left tree filled.
				String appName = allAppIdNameMap.get(appId);
				String appNum = allAppIdNumberMap.get(appId);
				appName = StringUtils.isEmpty(appName) ? appId + "(NotFound)"
						: (showNum ? new StringBuilder(appName).append("(").append(appNum).append(")").toString() : appName);
				String entName = entityNumNameMap.get(entityId);
				String sysNodeNameNum_EntName = sysNodeNameNumMap.get(entityId);
				sysNodeNameNum_EntName = StringUtils.isEmpty(sysNodeNameNum_EntName) ? entName : sysNodeNameNum_EntName;
				String sysNodeNameEntName = sysNodeNameMap.get(entityId);
				sysNodeNameEntName = StringUtils.isEmpty(sysNodeNameEntName) ? entName : sysNodeNameEntName;
				String entityName = showNum ? (StringUtils.isEmpty(sysNodeNameNum_EntName) ? entityId + "(NotFound)"
						: sysNodeNameNum_EntName)
						: (StringUtils.isEmpty(sysNodeNameEntName) ? entityId + "(NotFound)" : sysNodeNameEntName);
				String permitemId = ids[2];
				String permitemName = (showNum)
						? (StringUtils.isEmpty(sysNodeNameNumMap.get(permitemId)) ? permitemId + "(NotFound)"
								: sysNodeNameNumMap.get(permitemId))
						: (StringUtils.isEmpty(sysNodeNameMap.get(permitemId)) ? permitemId + "(NotFound)"
								: sysNodeNameMap.get(permitemId));

				//向上层做聚合, 应用相同则不会再生成
				if (appIds.contains(appId)) {
					appNode = cloudNode.getTreeNode("app#" + appId,100);
				} else {
					appIds.add(appId);
					appNode = new TreeNode("cloud#" + cloudId, "app#" + appId, appName, true);
					if(searchMode) {
						appNode.setIsOpened(true);
					}
					cloudNode.addChild(appNode);
				}

				// 应用范围内, 不存在相同的实体
				if (entityIds.contains(entityId + "@" + appId)) {
					entityNode = appNode.getTreeNode("entity#" + entityId + "@" + appId,100);
				} else {
					entityIds.add(entityId + "@" + appId);
					// 这一步只对有权限配置的实体配置, 因此不能使用赋默认值.
					entityNode = new TreeNode("app#" + appId, "entity#" + entityId + "@" + appId, entityName, true);
					appNode.addChild(entityNode);
				}
				// The item id packs the key for addSys and removeSys. For example,
				// 'permitem#P1@E1|A1' is split at the last '#', '@' and '|' back into 'A1|E1|P1'.
				TreeNode permItemNode = new TreeNode("entity#" + entityId + "@" + appId,
						"permitem#" + permitemId + "@" + entityId + "|" + appId, permitemName);
				entityNode.addChild(permItemNode);
			}
		}
		return rootNode;
	}

	/**
	 * Looks up clouds, apps and entities in three batch calls, then makes one PermItem per key
	 * with whatever was found. Fields whose lookup missed stay unset.
	 */
	private static Set<PermItem> getPermItemSet(Set<String> adminGroupPerm, int size) {
		Set<String> appIdSet = new HashSet<>(size);
		Set<String> entNumSet = new HashSet<>(size);
		for (String perm : adminGroupPerm) {
			String[] ids = perm.split("\\|");
			String appId = ids[0];
			appIdSet.add(appId);
			String entityId = ids[1];
			entNumSet.add(entityId);
		}
		Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(appIdSet);
		Map<String, App> appMap = AppHelper.getAppMap(appIdSet);
		Map<String, kd.bos.permission.model.perm.Entity> entityInfoMap = FormHelper.getEntityInfoMap(entNumSet);
		Set<PermItem> permItemSet = new HashSet<>(size);
		PermItem permItem = null;
		for (String perm : adminGroupPerm) {
			String[] ids = perm.split("\\|");
			String appId = ids[0];
			String entityId = ids[1];
			permItem = new PermItem();
			Cloud cloud = cloudMap.get(appId);
			if(null != cloud) {
				permItem.setCloudId(cloud.getCloudId());
				permItem.setCloudNumber(cloud.getCloudNumber());
				permItem.setCloudSeq(cloud.getCloudSeq());
				permItem.setCloudName(cloud.getCloudName());
			}
			App app = appMap.get(appId);
			permItem.setAppId(appId);
			if(null != app) {
				permItem.setAppNumber(app.getAppNumber());
				permItem.setAppSeq(app.getAppSeq());
				permItem.setAppName(app.getAppName());
			}
			permItem.setEntityNumber(entityId);
			kd.bos.permission.model.perm.Entity entity = entityInfoMap.get(entityId);
			if(null != entity) {
				permItem.setEntityName(entity.getEntityName());
			}
			permItemSet.add(permItem);
		}
		return permItemSet;
	}

    /**
     * Separator between app and entity in the search-bean keys that initSysLeftTreeSuper builds.
     */
    private static final String SEPARATE = "|";

    /**
     * Name of a custom parameter; preOpenForm cancels opening and shows the parameter's value when
     * it is non-empty.
     */
    private static final String FORMSHOWPARM_SHOW_UNABLEINFO = "formShowParm_show_unableInfo";
    
    
    
    /**
     * Builds the assignable-permission tree from the whole system. It first finds the scheme entry
     * for the scheme and admin type. Under the super-admin strategy it gathers rows from forms
     * tied to business units or apps, crossed with each entity's function permissions; otherwise
     * it takes the scheme's detail rows. The rows are joined to entities and item names, merged
     * with the domain range and ordered by cloud, then turned into nodes, search beans and name
     * maps, all cached in the page cache.
     */
    private void initSysLeftTreeSuper(TreeView tv, long adminScheme, long adminType, String langStr, long domainId) {
    	// 查询后台管理权限方案（超级管理）明细EntryId
    	String selectEntryIdSql = " SELECT fentryid From t_perm_adminschemeentry where fid = ? AND fadmintype = ? ";
		// Takes the entry id of the first row; with no row the result is null.
		Long entryId = (Long) DB.query(DBRoute.permission, selectEntryIdSql, new Object[] {adminScheme, adminType}, new ResultSetHandler<Long>() {
			@Override
			public Long handle(ResultSet rs) throws Exception {
				Long entryId = null;
				while (rs.next()) {
					entryId = rs.getLong("fentryid");
					if (entryId != null) {
						break;
					}
				}
				return entryId;
			}
		});

        boolean showNum = "true".equals(getPageCache().get("shownum"));
		
		TreeNode rootNode = new TreeNode("", "-1", this.getSysRootNodeText(), true);
		rootNode.setIsOpened(true);
		tv.addNode(rootNode);
		DataSet hasPermEntityDS = null;
		DataSet appDS = null;
		DataSet hasPermEntityAppDS = null;
		DataSet entityDS = null;
		DataSet hasPermEntityEntityDS = null;
		DataSet funcPermDS = null;
		DataSet beforeFinalDS = null;
		DataSet finalDS = null;
		try {
			// 超管策略
			boolean superAdminStrategy = PermCommonUtil.isSuperAdminStrategy();
			// Under the super-admin strategy, candidate pairs are the union of forms related to
			// business units and business objects published by apps.
			if(superAdminStrategy) {
	        	DataSet appIdEntNum = DB.queryDataSet("AdminGroupPermPlugin.initSysLeftTreeSuper.bizunitrelform", DBRoute.meta, " SELECT a.fbizappid app_id, b.fnumber entity_num FROM t_meta_bizunitrelform a  LEFT JOIN t_meta_entitydesign b ON a.fformid = b.fid ");
	        	DataSet publishAppIdDSEntNum = DB.queryDataSet("AdminGroupPermPlugin.initSysLeftTreeSuper.bizobjapp", DBRoute.permission, " SELECT fbizappid app_id, fbizobjid entity_num FROM t_perm_bizobjapp ");
	        	appIdEntNum = appIdEntNum.union(publishAppIdDSEntNum);
	        	
				// 查询应用
				String appIdSqlStr = AdminSchemeHelper.queryAllSysAppSqlStr(false, true, true);
		 		// Only deployed apps of two fixed clouds qualify, with names in the request
		 		// language.
		 		StringBuilder sbSelectAppSql = new StringBuilder(" SELECT app.fid app_id, app.fnumber app_num, l.fname app_name, ")
		 				.append("al.fname app_runtimename, app.fseq app_seq, app.fbizcloudid cloudId ")
		 				.append("FROM t_meta_bizapp app ")
		 				.append(" LEFT JOIN t_meta_bizapp_l l ON (app.fid = l.fid and l.flocaleid = '")
		 				.append(langStr)
		 				.append("') ")
		 				.append(" LEFT JOIN t_meta_appruntime_l al ON (app.fnumber = al.fappid and al.flocaleid = '")
		 				.append(langStr)
		 				.append("') ")
		 				.append(" WHERE app.fdeploystatus = '2' AND app.fbizcloudid in('83bfebc800000bac', '0QLCSO6KKZC9')  ");
		 		// 限定在系统应用范围内
		 		if (StringUtils.isNotEmpty(appIdSqlStr)) {
		 			// When the system-app list is non-empty, the apps are limited to it.
		 			sbSelectAppSql.append(" and app.fid in(").append(appIdSqlStr).append(") ");
		 		}
	 			appDS = DB.queryDataSet("AdminGroupPermPlugin.initSysLeftTreeSuper.appDS", DBRoute.meta, sbSelectAppSql.toString());
		 		
		 		hasPermEntityAppDS = appIdEntNum.join(appDS).on("app_id", "app_id")
		 				.select(new String[] {"app_id", "entity_num"}, new String[] {"app_num", "app_name", "app_runtimename", "app_seq", "cloudId"}).finish();
		 		
		 		DataSet functionPerm = DB.queryDataSet("AdminGroupPermPlugin.initSysLeftTreeSuper.functionPerm", DBRoute.permission, " SELECT fentitytypeid entity_num, fpermitemid permitem FROM t_perm_functionperm ");
		 		// Joining function permissions turns each app/entity pair into one row per
		 		// permission item defined for that entity.
		 		hasPermEntityAppDS = hasPermEntityAppDS.join(functionPerm).on("entity_num", "entity_num")
		 				.select(new String[] {"app_id", "entity_num", "app_num", "app_name", "app_runtimename", "app_seq", "cloudId"}, new String[] {"permitem"}).finish();
			}
			else {
				// 查询有权限的实体
				String selectHasPermEntitySql = " SELECT fbizappid app_id, fentitynum entity_num, fpermitemid permitem FROM t_perm_adminschemedetail WHERE fentryid = ? ";	
				// Outside the super-admin strategy, the admin scheme entry lists explicit
				// app/entity/item rows.
				hasPermEntityDS = DB.queryDataSet("hasPermEntityDS", DBRoute.permission, selectHasPermEntitySql, new Object[] {entryId});
			
		 		// 查询应用
		 		String selectAppSql = " SELECT app.fid app_id, app.fnumber app_num, l.fname app_name, al.fname app_runtimename, app.fseq app_seq,  app.fbizcloudid cloudId "
		 				+ " FROM t_meta_bizapp app "
		 				+ " LEFT JOIN t_meta_bizapp_l l ON (app.fid = l.fid and l.flocaleid = '" + langStr + "') "
		 				+ " LEFT JOIN t_meta_appruntime_l al ON (app.fnumber = al.fappid and al.flocaleid = '" + langStr + "') "
		 				+ " WHERE app.fdeploystatus = '2' ";
	 			appDS = DB.queryDataSet("appDS", DBRoute.meta, selectAppSql);
		 		
		 		hasPermEntityAppDS = hasPermEntityDS.join(appDS).on("app_id", "app_id").select(new String[] {"app_id", "entity_num", "permitem"}, new String[] {"app_num", "app_name", "app_runtimename", "app_seq", "cloudId"}).finish();
				
			}
	 		
	 		// 查询出所有的普通实体，不包括模板
	 		String selectEntitySql = " SELECT e.fid entity_id, e.fnumber entity_num, el.fname entity_name FROM t_meta_entitydesign e "
	 				+ " LEFT JOIN t_meta_entitydesign_l el ON (e.fid = el.fid and el.flocaleid = '" + langStr + "') "
	 				+ " WHERE e.fistemplate = '0' AND e.ftype = '0' ";
	 		entityDS = DB.queryDataSet("entityDS", DBRoute.meta, selectEntitySql);
	 		
	 		// 关联出 应用id，实体number ，权限项id
	 		hasPermEntityEntityDS = hasPermEntityAppDS.join(entityDS).on("entity_num", "entity_num")
	 				.select(new String[] {"app_id", "app_num", "app_name", "app_runtimename", "entity_num", "permitem", "app_seq", "cloudId"}, new String[] {"entity_id", "entity_name"}).finish();
	 		
	 		// 查询权限项
			String selectFuncPermSql = "SELECT DISTINCT pi.fid permiteml_id, pi.fnumber permitem_num, pil.fname permiteml_name "
					+ " FROM  t_perm_permitem pi "
					+ " INNER JOIN t_perm_permitem_l pil ON (pi.fid = pil.fid AND pil.flocaleid = '" + langStr + "') ";
			
			funcPermDS = DB.queryDataSet("funcPermDS", DBRoute.permission, selectFuncPermSql);
			
	 		// Items without a name in the request language are missing from funcPermDS, so this
	 		// inner join drops their rows.
	 		finalDS = hasPermEntityEntityDS.join(funcPermDS).on("permitem", "permiteml_id")
	 				.select(new String[] {"app_id", "app_num", "app_name", "app_runtimename", "entity_id", "entity_num", "entity_name", "app_seq", "cloudId"}, new String[] {"permiteml_id", "permiteml_name", "permitem_num"}).finish().orderBy(new String[] {"app_seq", "app_num", "entity_num"});
	 				
			
			// 后台权限方案中有权限域时，合并权限域范围内的权限项
			if (domainId != 0L) {
				// 查询有权限的实体
				String domainPermSql = " SELECT fappid app_id, fentitynum entity_num, fpermitemid permitem FROM t_perm_admindomainrange WHERE fid = ? ";
				// With a domain, its range rows are merged in. These use left joins, so they can
				// lack app or entity data, which the loop below handles.
				hasPermEntityDS = DB.queryDataSet("hasPermEntityDS", DBRoute.permission, domainPermSql, new Object[] {domainId});
				// 查询应用
		 		String selectAppSql = " SELECT app.fid app_id, app.fnumber app_num, l.fname app_name, al.fname app_runtimename, app.fseq app_seq,  app.fbizcloudid cloudId"
		 				+ " FROM t_meta_bizapp app "
		 				+ " LEFT JOIN t_meta_bizapp_l l ON (app.fid = l.fid and l.flocaleid = '" + langStr + "') "
		 				+ " LEFT JOIN t_meta_appruntime_l al ON (app.fnumber = al.fappid and al.flocaleid = '" + langStr + "') "
		 				+ " WHERE app.fdeploystatus = '2' ";
	 			
	 			appDS = DB.queryDataSet("appDS", DBRoute.meta, selectAppSql);
		 		
		 		// Left join: domain rows keep an app missing from deployed metadata, and the loop
		 		// then captions it '(NotFound)'.
		 		hasPermEntityAppDS = hasPermEntityDS.leftJoin(appDS).on("app_id", "app_id").select(new String[] {"app_id", "entity_num", "permitem"}, new String[] {"app_num", "app_name", "app_runtimename", "app_seq", "cloudId"}).finish();
	 				
		 		entityDS = DB.queryDataSet("entityDS", DBRoute.meta, selectEntitySql);
		 		
		 		hasPermEntityEntityDS = hasPermEntityAppDS.leftJoin(entityDS).on("entity_num", "entity_num")
		 				.select(new String[] {"app_id", "app_num", "app_name", "app_runtimename", "entity_num", "permitem", "app_seq", "cloudId"}, new String[] {"entity_id", "entity_name"}).finish();
		 				
		 		
		 		funcPermDS = DB.queryDataSet("funcPermDS", DBRoute.permission, selectFuncPermSql);
		 		
		 		finalDS = finalDS.union(hasPermEntityEntityDS.join(funcPermDS).on("permitem", "permiteml_id").select(new String[] {"app_id", "app_num", "app_name", "app_runtimename", "entity_id", "entity_num", "entity_name", "app_seq", "cloudId"}, new String[] {"permiteml_id", "permiteml_name", "permitem_num"}).finish()).orderBy(new String[] {"app_seq", "app_num", "entity_num"});
			}
			
			// 最终的缓存
			Map<String, String> dataSource = new HashMap<>(16);
			String entityName = "";
			String lastAppEnt = "";
			String lastEntityName = "";
			List<String> entityPermItems = new ArrayList<>(10);
			// 扩展应用与原生应用的对应关系
			Map<String, String> extAppAndOriAppRel = AppHelper.getExtAppAndOrgnlAppRelPrivate(null);
			
			Set<String> cloudIds = new HashSet<>(16);
			Set<String> appIds = new HashSet<>(16);
			Set<String> entityIds = new HashSet<>(16);
			
			TreeNode cloudNode = null;
			TreeNode appNode = null;
			TreeNode entityNode = null;
			
			// 已添加节点的key
			Set<String> nodeKeySet = new HashSet<>(1000);
			String firstCloud = "";
			// 禁用的云
			Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
			boolean cloudSetNotEmpty = null != disabledCloudIds && !disabledCloudIds.isEmpty();
			// 禁用的应用
			Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
			boolean appSetNotEmpty = null != disabledAppIds && !disabledAppIds.isEmpty();
			
			Map<String,String> formShowOnTreeStatusMap=new HashMap<>(8);
			Map<String,Object> formShowOnTreeStatusParaMap = new HashMap<>(8);
			formShowOnTreeStatusParaMap.put("dimension", "DIM_ORG");
			formShowOnTreeStatusParaMap.put("dimDiffHide", "1");
			PermCommonUtil.getFormShowOnTreeStatusMap(formShowOnTreeStatusParaMap, formShowOnTreeStatusMap);
			
			// 所有模板对应的应用实体
			Map<String,Set<String>> allUserAppEntMap = AppHelper.getAllUserAppEntMap();
			
			// 所有模板id
			Set<String> allUserAppIdSet = new HashSet<>(PermCommonUtil.getAllUserAppIds());
			
			// The cloud join adds the sort key and is an inner join, so rows whose app has no
			// cloud record are dropped.
			beforeFinalDS = DB.queryDataSet("beforeFinalDS", DBRoute.meta, "SELECT fseq cloudSeq, fid cloudId FROM  t_meta_bizcloud ");
			finalDS = finalDS.join(beforeFinalDS).on("cloudId", "cloudId").select(new String[] {"app_id", "app_num", "app_name", "app_runtimename", "entity_id", "entity_num", "entity_name", "app_seq", "permiteml_id", "permiteml_name", "permitem_num"}, new String[] {"cloudSeq"}).finish().orderBy(new String[] {"cloudSeq","app_seq", "app_num", "entity_num"});
			
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String appId = row.getString("app_id");
				// An extension app is mapped to its original app so its rows group under it; an id
				// not in the map keeps its own value.
				appId = extAppAndOriAppRel.get(appId);
				String appNum = row.getString("app_num");
				String appName = row.getString("app_runtimename");
				if (appId == null) {
					appId = row.getString("app_id");
				}
				// 跳过禁用的应用
				if (appSetNotEmpty && disabledAppIds.contains(appId)) {
					continue;
				}
				// No app number means no app row matched, so the caption becomes the id plus
				// '(NotFound)'. Otherwise the runtime name is preferred over the design name.
				if (StringUtils.isEmpty(appNum)) {
					appNum = appId;
					appName = appId + "(NotFound)";
				}
				else {
					if (StringUtils.isEmpty(appName)) {
						appName = row.getString("app_name");
					}
				}
				
				String entityId = row.getString("entity_id");
				String entityNum = row.getString("entity_num");
				
				// 如果实体在组织视图隐藏，就从树中去掉
				if("false".equals(formShowOnTreeStatusMap.get(entityNum))){
					continue;
				}
				
				// 如果模板数据中存在，而对应找不到实体，则从树中去掉
				if(allUserAppIdSet.contains(appId)) {
					Set<String> allUserAppEntSet = allUserAppEntMap.get(appId);
					if(null == allUserAppEntSet || allUserAppEntSet.isEmpty() || !allUserAppEntSet.contains(entityNum)) {
						continue;
					}
				}
				
				// An empty entity id comes from the domain rows' left join, and the entity number
				// then stands in for the id.
				if (StringUtils.isEmpty(entityId)) {
					entityId = entityNum;
					entityName = entityNum + "(NotFound)";
				}
				else {
					// 这里 entity_num 到 entity_name 的映射关系以缓存里面的为准，不能有交叉
					entityName = entityNumNameMap.get(entityNum);
					if (StringUtils.isEmpty(entityName)) {
						entityName = StringUtils.isEmpty(row.getString("entity_name")) ? entityNum : row.getString("entity_name");
					}
				}
				
				// 权限项
				String permitemId = row.getString("permiteml_id");
				String permitemName = row.getString("permiteml_name");
				String permItemNum = row.getString("permitem_num");
				if (StringUtils.isEmpty(permitemName)) {
					permitemName = permitemId;
				}
				if (StringUtils.isEmpty(permItemNum)) {
					permItemNum = permitemId + "(NotFound)";
				}
				
				// The domain union and the extension mapping can yield the same app/entity/item
				// more than once; this key keeps only the first.
				String nodeKey = appId + "_" + entityId + "_" + permitemId;
				if (nodeKeySet.contains(nodeKey)) {
					// 已经存在
					continue;
				} 
				else {
					nodeKeySet.add(nodeKey);
				}
				
				// map格式：appId -> 云id|云编码|云名称
				String cloudInfoStr = appCloudInfoMap.get(appId);
				
				String cloudId, cloudNumber, cloudName;
				String[] cloudInfo;
				// An app missing from appCloudInfoMap is grouped under an 'unknown' cloud with a
				// warning caption.
				if (cloudInfoStr == null) {
					// 找不到云信息的异常数据，归到 unknown 云下
					cloudId = "unknown";
					cloudName = ResManager.loadKDString("异常数据请勿分配", "AdminGroupPermPlugin_16", "bos-permission-formplugin", new Object[0]);
					cloudInfo = new String[] {cloudId, cloudId, cloudName};
				}
				else {
					cloudInfo = cloudInfoStr.split("\\|");
					cloudId = cloudInfo[0];
				}
				
				if (cloudSetNotEmpty && disabledCloudIds.contains(cloudId)) {
					// 在禁用的云里面
					continue;
				}
								
				if (cloudIds.contains(cloudId)) {
					// 已经添加了该云
					cloudNode = rootNode.getTreeNode("cloud#" + cloudId, 100);
				}
				else {
					cloudIds.add(cloudId);
					// 还没处理过的云，需要补充一个节点
					cloudNumber = cloudInfo[1];
					cloudName = cloudInfo[2];
					if (showNum) {
						cloudName += '(' + cloudNumber + ')';
					}
					cloudNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
					if (StringUtils.isEmpty(firstCloud)) {
						firstCloud = cloudId;
					}
					cloudNode.setIsOpened(true);
					rootNode.addChild(cloudNode);
				}
				
				// Captions gain '(code)' when codes are shown and go into the matching name map.
				// putIfAbsent keeps the first caption per id.
				if (showNum) {
					appName = appName + "(" + appNum + ")";
					entityName = entityName + "(" + entityNum + ")";
					permitemName = permitemName + "(" + permItemNum + ")";
					
					sysNodeNameNumMap.putIfAbsent(appId, appName);
					sysNodeNameNumMap.putIfAbsent(entityNum, entityName);
					sysNodeNameNumMap.putIfAbsent(permitemId, permitemName);
				}
				else {
					sysNodeNameMap.putIfAbsent(appId, appName);
					sysNodeNameMap.putIfAbsent(entityNum, entityName);
					sysNodeNameMap.putIfAbsent(permitemId, permitemName);
				}
				
				// Consecutive items of one app|entity pair form one search bean. Here
				// lastEntityName is taken after the code suffix, so with codes shown the search
				// also matches the entity number.
				if (!lastAppEnt.equals(appId + SEPARATE + entityNum)) {
					if (!CollectionUtils.isEmpty(entityPermItems)) {
						AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName, entityPermItems);
						dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
						entityPermItems.clear();
					}
					lastAppEnt = appId + SEPARATE + entityNum;
					lastEntityName = entityName;
				}
				entityPermItems.add(permitemId);
				
				// 判断应用节点是否已添加过
				if (appIds.contains(appId)) {
					appNode = cloudNode.getTreeNode("app#" + appId, 100);
				}
				else {
					appIds.add(appId);
					appNode = new TreeNode("cloud#83bfebc800000bac", "app#" + appId, appName, true);
					cloudNode.addChild(appNode);
				}
				
				// 判断实体节点是否已添加过
				if (entityIds.contains(entityId + "@" + appId)) {// 该应用下实体已存在
					entityNode = appNode.getTreeNode("entity#" + entityNum + "@" + appId, 100);
				}
				else {
					// Entities are tracked by entity id and app, while node ids use the entity
					// number.
					entityIds.add(entityId + "@" + appId);
					entityNode = new TreeNode("app#" + appId, "entity#" + entityNum + "@" + appId, entityName, true);
					appNode.addChild(entityNode);
				}
				
				// Uses the same item-id layout as getSelectPermRootNode, which addSys parses.
				TreeNode permItemNode = new TreeNode("entity#" + entityNum + "@" + appId, "permitem#" + permitemId + "@" + entityNum + SEPARATE + appId, permitemName);
				entityNode.addChild(permItemNode);
			}
			// Flushes the items of the last pair.
			if (!CollectionUtils.isEmpty(entityPermItems)) {
				AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, entityName, entityPermItems);
				dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
			}
			
			getPageCache().put("sysLeftSource", SerializationUtils.toJsonString(dataSource));
			getPageCache().put("sysNodeNameMap", SerializationUtils.toJsonString(sysNodeNameMap));
			getPageCache().put("sysNodeNameNumMap", SerializationUtils.toJsonString(sysNodeNameNumMap));
			getPageCache().put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
			
        }
        finally {
			// All datasets are closed even when building fails.
			PermCommonUtil.closeDataSet(hasPermEntityDS, appDS, hasPermEntityAppDS, entityDS, hasPermEntityEntityDS, funcPermDS, beforeFinalDS, finalDS);
		}
    }
    

    /**
     * Reads the name of the first cloud whose number is 'SYS'.
     */
    private String getSysCloudName() {
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_devportal_bizcloud", "name", new QFilter[]{new QFilter("number", "=", "SYS")});
        return load[0].getString("name");
    }
    
    /**
     * Decides whether the form may open. The special-user flag skips every check. A non-empty
     * unable-info message cancels opening with that message. Otherwise the decision is left to
     * PermCommonUtil.showMesIfUserIsNotAdmin.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }
        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam(FORMSHOWPARM_SHOW_UNABLEINFO);
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }
    
    /**
     * Hides the business-unit tab when PermFormCommonUtil reports single-org mode.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 单组织时隐藏业务单元页签
        if (PermFormCommonUtil.isSingleOrg()) {
            IFormView view = getView();
            view.setVisible(Boolean.FALSE, new String[]{"tabpage_bizunit"});
        }
    }
    
    /**
     * Empty body, so clicks are not intercepted here.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {}

    /**
     * Every move button first checks that the user may edit this group. The group's level is read
     * from the usergroup field. View type '15' selects the business-unit caches and trees, and
     * '01' the administrative-org ones.
     */
    @Override
    public void click(EventObject evt) {
        // 判断用户的管理员分组范围
        DynamicObject adminGroup = (DynamicObject) getModel().getValue("usergroup");
        Long adminGroupId = (Long) adminGroup.getLong("id");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String oriPageId = (String) customParams.get("oriPageId");
        AdminGroupHelper.checkUserAdminGroupPerm(oriPageId, adminGroupId,
                ResManager.loadKDString("您无权访问该管理员组分组授权信息。", "AdminGroupPermPlugin_0", "bos-permission-formplugin", new Object[0]),
                OperationStatus.EDIT);
        // 获得分组级别
        Long level = (Long) adminGroup.getLong("level");

        Control c = (Control) evt.getSource();
        String ctrlKey = c.getKey();
        switch (ctrlKey) {
            case "btn_addorg":// 增加业务单元
                addOrg(adminGroupId, level, "15");
                break;
            case "btn_deleteorg":// 删除业务单元
                removeSelOrg(adminGroupId, level, "15");
                break;
            case "btn_addadminorg":// 增加行政组织
                addOrg(adminGroupId, level, "01");
                break;
            case "btn_deleteadminorg":// 删除行政组织
                removeSelOrg(adminGroupId, level, "01");
                break;
            case "btn_addapp":// 增加应用
                addApp();
                break;
            case "btn_delapp":// 删除应用
                removeSelApp();
                break;
            case "btn_addsys":// 增加权限点
                addSys();
                break;
            case "btn_delsys":// 删除权限点
                removeSys();
                break;
            default:
                break;
        }
    }

    /**
     * 移除已选应用
     */
    private void removeSelApp() {
        // Moves checked selected apps out. Each app node id such as 'app#A1|C1' is split at the
        // last '#' and the last '|' into 'C1|A1', the layout of Current_AppData. Cloud and root
        // nodes are ignored. The ids leave the pending add set and enter the pending delete set.
        TreeView tv = (TreeView) this.getControl("selectedapptree");
        // 获得选中节点
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“已选应用”节点。", "AdminGroupPermPlugin_17",
                    "bos-permission-formplugin", new Object[0]), Integer.valueOf(2000));
            return;
        }
        // 记录是否有修改
        IPageCache pageCache = this.getPageCache();
        // dataChanged makes beforeClosed ask before leaving, and app_change makes save write apps.
        this.getPageCache().put("dataChanged", "true");
        pageCache.put("app_change", "true");
        Set<String> removeIds = new HashSet<String>(16);
        int app;
        int cloud;
        String appSub;
        String cloudSub;
        for (String nodeId : checkedNodeIds) {
            if (!nodeId.startsWith("app#"))
                continue;
            app = nodeId.lastIndexOf('#');
            cloud = nodeId.lastIndexOf('|');
            appSub = nodeId.substring(app + 1, cloud);
            cloudSub = nodeId.substring(cloud + 1);
            removeIds.add(cloudSub + '|' + appSub);
        }

        // 维护缓存
        updateAddCache(removeIds, false, "app_add_ids");
        updateDelCache(removeIds, true, "app_del_ids");
        // 重新构造右侧应用树
        rebuildAppRightTree(false, removeIds);
        // 如果有下级组，给出提示
        this.hasNextGroupInfuenceTips();
    }

    /**
     * 添加待选应用
     */
    private void addApp() {
        // Mirror of removeSelApp. Checked app nodes of the left tree become 'cloudId|appId' ids,
        // which enter the add set and leave the delete set. The selected tree is then redrawn and
        // the left checks cleared.
        TreeView tv = (TreeView) this.getControl("apptree");
        // 获得选中节点
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“待选应用”节点。", "AdminGroupPermPlugin_18",
                    "bos-permission-formplugin", new Object[0]), Integer.valueOf(2000));
            return;
        }
        IPageCache pageCache = this.getPageCache();
        getPageCache().put("dataChanged", "true");
        pageCache.put("app_change", "true");
        Set<String> addIds = new HashSet<String>(16);
        int app;
        int cloud;
        String appSub;
        String cloudSub;
        for (String nodeId : checkedNodeIds) {
            if (!nodeId.startsWith("app#"))
                continue;
            app = nodeId.lastIndexOf('#');
            cloud = nodeId.lastIndexOf('|');
            appSub = nodeId.substring(app + 1, cloud);
            cloudSub = nodeId.substring(cloud + 1);
            addIds.add(cloudSub + '|' + appSub);
        }
        // 维护缓存
        updateAddCache(addIds, true, "app_add_ids");
        updateDelCache(addIds, false, "app_del_ids");
        // 重新构造右侧应用树
        rebuildAppRightTree(true, addIds);
        // 反选控制树
        tv.uncheckNodes(checkedNodeIds);
    }

    /**
     * 重新构造右侧应用树
     * 
     * @param isAdd
     *            是否为添加
     * @param apps
     *            变化的应用id
     */
    private void rebuildAppRightTree(boolean isAdd, Set<String> apps) {
        // 获得当前右侧的树应用树内容
        IPageCache pageCache = this.getPageCache();
        // Applies the change to Current_AppData and redraws the selected-app tree. An empty result
        // shows the 'same as parent' caption; otherwise buildSelectedAppTree reads the set just
        // written.
        String appDataStr = pageCache.get("Current_AppData");
        Set<String> appData = new HashSet<String>(16);
        if (StringUtils.isNotEmpty(appDataStr))
            appData = SerializationUtils.fromJsonString(appDataStr, Set.class);
        if (isAdd)
            appData.addAll(apps);
        else
            appData.removeAll(apps);
        // 更新缓存信息
        pageCache.put("Current_AppData", SerializationUtils.toJsonString(appData));
        TreeView tv = (TreeView) this.getControl("selectedapptree");
        tv.deleteAllNodes();
        if (appData.size() == 0) {
            TreeNode commonRightRootNode = this.getCommonRightRootNode();
            tv.addNode(commonRightRootNode);
        } else {
            //构造当前右侧应用树
            DynamicObject adminGroup = (DynamicObject) getModel().getValue("usergroup");
            Long adminGroupId = (Long) adminGroup.getLong("id");
            Long level = (Long) adminGroup.getLong("level");
            this.buildSelectedAppTree(adminGroupId, level);
        }
    }

    /**
     * 移除已选业务单元或者行政组织节点
     * 
     * @param adminGroupId
     *            管理员分组id
     * @param level
     *            管理员分组级别
     * @param viewType
     *            业务单元/行政组织标识
     */
    private void removeSelOrg(Long adminGroupId, Long level, String viewType) {
        // Removes checked selected orgs. The ids come from the page-cache set kept by the check
        // handlers rather than from the tree state, because that set also holds descendants
        // checked through include-sub that were never loaded as nodes. They enter the delete set
        // and leave the add set, the current org data and the right source. The tree is then
        // redrawn and the checked set cleared.
        String noticeMsg = null;
        String rightNodeIdCacheKey = null;
        String toDelIdCacheKey = null;
        String toAddIdCacheKey = null;
        String modelChangeKey = null;
        if (viewType.equals("15")) {
            noticeMsg = ResManager.loadKDString("请先选择“已选业务单元”节点。", "AdminGroupPermPlugin_19",
                    "bos-permission-formplugin", new Object[0]);
            rightNodeIdCacheKey = "orgTreeRightNodeIds";
            toDelIdCacheKey = "biz_del_ids";
            toAddIdCacheKey = "biz_add_ids";
            modelChangeKey = "biz_change";
        } else {
            noticeMsg = ResManager.loadKDString("请先选择“已选行政组织”节点。", "AdminGroupPermPlugin_20",
                    "bos-permission-formplugin", new Object[0]);
            rightNodeIdCacheKey = "AdminOrgTreeRightNodeIds";
            toDelIdCacheKey = "admin_del_ids";
            toAddIdCacheKey = "admin_add_ids";
            modelChangeKey = "admin_change";
        }
        String rightNodeIds = this.getPageCache().get(rightNodeIdCacheKey);
        if (StringUtils.isEmpty(rightNodeIds)) {
            getView().showTipNotification(noticeMsg);
            return;
        }
        Set<String> rightNodeIdSets = (Set<String>) SerializationUtils.fromJsonString(rightNodeIds, Set.class);
        if (rightNodeIdSets.size() == 0) {
            getView().showTipNotification(noticeMsg);
            return;
        }
        // 记录是否有修改
        this.getPageCache().put("dataChanged", "true");
        this.getPageCache().put(modelChangeKey, "true");
        // 刷新缓存
        updateAddCache(rightNodeIdSets, false, toAddIdCacheKey);
        updateDelCache(rightNodeIdSets, true, toDelIdCacheKey);

        // 移除条目
        this.deleteEntryByList(adminGroupId, rightNodeIdSets, viewType);
        // 构造树
        this.buildSelectedOrgTree(adminGroupId, viewType, level);
        // 清除缓存
        this.getPageCache().remove(rightNodeIdCacheKey);

        // 如果有下级组，给出提示
        this.hasNextGroupInfuenceTips();
    }

    /**
     * 是否有下级管理员分组提示
     */
    private void hasNextGroupInfuenceTips() {
        DynamicObject currentAdminGroup = (DynamicObject) this.getModel().getValue("usergroup");
        if (null == currentAdminGroup)
            return;
        Long adminGroupId = (Long) currentAdminGroup.getLong("id");
        // Shows a 5000 ms tip when any group has this one as parent, since saving also trims
        // descendant groups.
        boolean exists = QueryServiceHelper.exists("perm_admingroup",
                new QFilter[] { new QFilter("parent", "=", adminGroupId) });
        if (exists) {
            getView().showTipNotification(
                    ResManager.loadKDString("存在下级管理员分组，授权内容调整会影响管辖的下级管理员分组。请谨慎操作。", "AdminGroupPermPlugin_21",
                            "bos-permission-formplugin", new Object[0]),

                    Integer.valueOf(5000));
        }
    }

    /**
     * 删除条目
     * 
     * @param adminGroupId
     *            管理员分组id
     * @param toDeleteIds
     *            要删除的id集合
     * @param viewType
     *            视图类型
     */
    private void deleteEntryByList(Long adminGroupId, Set<String> toDeleteIds, String viewType) {
        // 获取缓存；
        IPageCache pageCache = this.getPageCache();
        // Removes the given org ids from the right search source and from the group's current org
        // data, which is read again from the database when the cache is empty. Entries are matched
        // on the id field of the packed string, and both lists are written back.
        String currentOrgDataCacheKey = null;
        String orgSourceKey;
        if ("15".equals(viewType)) {
            currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
            orgSourceKey = "bizRightSource";
        } else {
            currentOrgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
            orgSourceKey = "adminRightSource";
        }

        List<AdminGroupOrgSearchBean> dataSource = (List<AdminGroupOrgSearchBean>) SerializationUtils
                .fromJsonStringToList(pageCache.get(orgSourceKey), AdminGroupOrgSearchBean.class);

        List<String> orgData = null;
        String orgDataStr = this.getPageCache().get(currentOrgDataCacheKey);
        if (StringUtils.isNotEmpty(orgDataStr))
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        else {
            // 查询当前管理员分组选中的组织（再查询一次）
            orgData = queryOrgLongNumberByAdminGroupId(adminGroupId, viewType, false);
        }

        String[] split = null;
        String orgId;

        // 移除业务信息 
        for (Iterator<String> it = orgData.iterator(); it.hasNext();) {
            String data = it.next();
            split = data.split("_split_");
            orgId = split[0];
            if (!StringUtils.isEmpty(orgId) && toDeleteIds.contains(orgId))
                it.remove();
        }

        dataSource.removeIf(bean -> toDeleteIds.contains(bean.getId()));

        // 更新缓存
        pageCache.put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        pageCache.put(orgSourceKey, SerializationUtils.toJsonString(dataSource));
    }

    /**
     * 添加业务单元或行政组织
     *
     * @param adminGroupId
     *            管理员分组id
     * @param level
     *            管理员分组级别
     * @param viewType
     *            业务单元或行政组织标识
     */
    private void addOrg(Long adminGroupId, Long level, String viewType) {
        // Adds checked left orgs to the selection. The ids come from the cached checked set, which
        // includes unloaded descendants checked through include-sub. After the add and delete sets
        // are updated, both checked sets are cleared and adjustEntry merges the orgs into the
        // current data. The right tree is then redrawn, and the left tree's checks and cached
        // flags are cleared so the next selection starts empty.
        String treeViewKey = null;
        String noticeMsg = null;
        String rootTreeNodeCacheKey = null;
        String leftNodeIdCacheKey = null;
        String rightNodeIdCacheKey = null;
        String toDelIdCacheKey = null;
        String toAddIdCacheKey = null;
        String modelChangeKey = null;
        if (viewType.equals("15")) {
            treeViewKey = "orgtree";
            noticeMsg = ResManager.loadKDString("请先选择“待选业务单元”节点。", "AdminGroupPermPlugin_22",
                    "bos-permission-formplugin", new Object[0]);
            rootTreeNodeCacheKey = "orgTreeLeftRoot";
            leftNodeIdCacheKey = "orgTreeLeftNodeIds";
            rightNodeIdCacheKey = "orgTreeRightNodeIds";
            toDelIdCacheKey = "biz_del_ids";
            toAddIdCacheKey = "biz_add_ids";
            modelChangeKey = "biz_change";
        } else {
            treeViewKey = "adminorgtree";
            noticeMsg = ResManager.loadKDString("请先选择“待选行政组织”节点。", "AdminGroupPermPlugin_23",
                    "bos-permission-formplugin", new Object[0]);
            rootTreeNodeCacheKey = "AdminOrgTreeLeftRoot";
            leftNodeIdCacheKey = "AdminOrgTreeLeftNodeIds";
            rightNodeIdCacheKey = "AdminOrgTreeRightNodeIds";
            toDelIdCacheKey = "admin_del_ids";
            toAddIdCacheKey = "admin_add_ids";
            modelChangeKey = "admin_change";
        }
        String leftNodeIdCacheJson = getPageCache().get(leftNodeIdCacheKey);
        if (StringUtils.isEmpty(leftNodeIdCacheJson)) {
            getView().showTipNotification(noticeMsg, Integer.valueOf(2000));
            return;
        }
        Set<String> leftNodeIds = (Set<String>) SerializationUtils.fromJsonString(leftNodeIdCacheJson, Set.class);
        if (leftNodeIds.size() == 0) {
            getView().showTipNotification(noticeMsg, Integer.valueOf(2000));
            return;
        }

        // 记录是否有修改
        this.getPageCache().put("dataChanged", "true");
        this.getPageCache().put(modelChangeKey, "true");
        // 刷新缓存
        updateAddCache(leftNodeIds, true, toAddIdCacheKey);
        updateDelCache(leftNodeIds, false, toDelIdCacheKey);
        // 清除缓存
        getPageCache().remove(leftNodeIdCacheKey);
        getPageCache().remove(rightNodeIdCacheKey);

        // 添加表格内容
        this.adjustEntry(adminGroupId, leftNodeIds, true, viewType);
        // 构造树
        buildSelectedOrgTree(adminGroupId, viewType, level);
        // 反选控制树
        TreeView tree = (TreeView) this.getControl(treeViewKey);
        List<String> checkedNodeIdList = tree.getTreeState().getCheckedNodeIds();
        tree.uncheckNodes(checkedNodeIdList);
        // 设置根节点为不可选

        TreeNode rootTreeNode = (TreeNode) SerializationUtils
                .fromJsonString(getPageCache().get(rootTreeNodeCacheKey), TreeNode.class);
        rootTreeNode.setCheckable(false);
        List<TreeNode> children = rootTreeNode.getChildren();
        this.uncheckChildNodes(children);
        getPageCache().put(rootTreeNodeCacheKey, SerializationUtils.toJsonString(rootTreeNode));
    }

    /**
     * 调整表单分录
     * 
     * @param adminGroupId
     *            管理员分组id
     * @param nodeIds
     *            树nodeid
     * @param isAdd
     *            true:表示添加，false:表示删除
     * @param viewType
     *            视图类型
     */
    private void adjustEntry(Long adminGroupId, Set<String> nodeIds, boolean isAdd, String viewType) {
        // 获取缓存
        IPageCache pageCache = this.getPageCache();
        // Merges node ids into the group's current org data. Each id is turned into its packed
        // string through the left tree's node map, so the left tree must have been queried in this
        // page. A string new to the set is also added to the right search source when it has five
        // fields. The result is sorted by long number and written back; with isAdd false the data
        // is written back unchanged.
        RequestContext.get().getLang().name();

        String currentOrgDataCacheKey;
        Map<String, String> orgNodeMap;
        String orgSourceKey;
        if ("15".equals(viewType)) {
            currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
            orgNodeMap = bizUnitNodeMap;
            orgSourceKey = "bizRightSource";
        } else {
            currentOrgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
            orgNodeMap = adminOrgNodeMap;
            orgSourceKey = "adminRightSource";
        }

        String orgDataStr = this.getPageCache().get(currentOrgDataCacheKey);
        List<String> orgData = null;
        if (StringUtils.isNotEmpty(orgDataStr))
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        else {
            // 查询当前管理员分组选中的组织（再查询一次）
            orgData = queryOrgLongNumberByAdminGroupId(adminGroupId, viewType, false);
        }

        // 获取model
        List<AdminGroupOrgSearchBean> dataSource = (List<AdminGroupOrgSearchBean>) SerializationUtils
                .fromJsonStringToList(pageCache.get(orgSourceKey), AdminGroupOrgSearchBean.class);
        // 待添加
        if (isAdd) {
            // A set drops orgs that are already selected, so adding one twice changes nothing.
            Set<String> orgDataSet = new HashSet<String>(orgData);
            String info;
            boolean success;
            String[] details;
            for (String nodeId : nodeIds) {
                info = orgNodeMap.get(nodeId);
                success = orgDataSet.add(info);
                // 加入成功，构造
                if (success) {
                    details = info.split("_split_");
                    if (details.length == 5)
                        dataSource.add(new AdminGroupOrgSearchBean(details[0], details[1], details[2],
                                Boolean.parseBoolean(details[3]), info, details[4]));
                }
            }
            // 更新orgData
            orgData = new ArrayList<String>(orgDataSet);
            // 排序
            orgData.sort(new Comparator<String>() {

                // Uses the same long-number order as orgDataSort.
                @Override
                public int compare(String org1, String org2) {
                    String[] orgFromArr = org1.split("_split_");
                    String[] orgToArr = org2.split("_split_");
                    if (orgFromArr.length < 5 || orgToArr.length < 5)
                        return 0;
                    String longNumber1 = orgFromArr[2];
                    String longNumber2 = orgToArr[2];
                    return longNumber1.compareTo(longNumber2);
                }
            });
        }
        // 插入完成更新缓存
        pageCache.put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        pageCache.put(orgSourceKey, SerializationUtils.toJsonString(dataSource));
    }

    /**
     * 移除已选权限点
     */
    private void removeSys() {
        // 获得已选权限点树
        TreeView tv = (TreeView) this.getControl("selectedsystree");
        // 获得选中节点
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        // Removes checked permission items from the assigned tree. Item ids 'permitem#P@E|A'
        // become 'A|E|P' keys for the delete set and are grouped by 'A|E'. For each pair, the
        // search bean in sysRightSource loses those items. The entry is removed outright when the
        // number removed equals the bean's item count.
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“已分配权限”节点。", "AdminGroupPermPlugin_24",
                    "bos-permission-formplugin", new Object[0]), Integer.valueOf(2000));
        } else {// 刷新缓存
            IPageCache pageCache = this.getPageCache();
            getPageCache().put("dataChanged", "true");
            pageCache.put("sys_change", "true");
            Map<String, String> dataSource = (Map<String, String>) SerializationUtils
                    .fromJsonString(pageCache.get("sysRightSource"), Map.class);
            // 应用|实体 对应的权限项
            Map<String, List<String>> entityPermItems = new HashMap<>(16);
            Set<String> removeIds = new HashSet<String>(16);
            int permItem;
            int entity;
            int app;

            String permItemSub;
            String entitySub;
            String appSub;
            for (String nodeId : checkedNodeIds) {
                if (!nodeId.startsWith("permitem#"))
                    continue;
                permItem = nodeId.lastIndexOf('#');
                entity = nodeId.lastIndexOf('@');
                app = nodeId.lastIndexOf('|');
                permItemSub = nodeId.substring(permItem + 1, entity);
                entitySub = nodeId.substring(entity + 1, app);
                appSub = nodeId.substring(app + 1);

                removeIds.add(appSub + '|' + entitySub + '|' + permItemSub);

                entityPermItems.computeIfAbsent(appSub + '|' + entitySub, k -> new ArrayList<>(10)).add(permItemSub);
            }
            AdminGroupSysSearchBean bean;
            String source;
            for (Map.Entry<String, List<String>> entry : entityPermItems.entrySet()) {
                String appEntity = entry.getKey();
                List<String> permItems = entry.getValue();
                source = dataSource.get(appEntity);
                bean = SerializationUtils.fromJsonString(source, AdminGroupSysSearchBean.class);
                if (bean.getPermItems().size() == permItems.size()) {
                    // 全删除了
                    dataSource.remove(appEntity);
                } else {
                    // 部分删除，更新缓存信息
                    bean.getPermItems().removeAll(permItems);
                    dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
                }
            }
            // 更新缓存信息
            getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));
            updateAddCache(removeIds, false, "sys_add_ids");
            updateDelCache(removeIds, true, "sys_del_ids");
            this.rebuildSysRightTree(false, removeIds);
            this.hasNextGroupInfuenceTips();
        }
    }

  /**
   * 加入权限
   */
  private void addSys() {
    // Adds checked items from the assignable tree. Keys and per-pair lists are built as in
    // removeSys, in check order. A pair without a bean in sysRightSource gets a new one named from
    // sysNodeNameMap, and an existing bean has the items appended. Then the add and delete sets,
    // Current_SysData and the tree are updated, and the left checks are cleared.
    TreeView tv = this.getControl("systree");
    List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
    if (CollectionUtils.isEmpty(checkedNodeIds)) {
      // 请先选择可分配权限节点。
      this.getView().showTipNotification(
          ResManager.loadKDString("请先选择“可分配权限”节点。", "AdminGroupPermPlugin_25",
              "bos-permission-formplugin", new Object[0]), 2000);
      return;
    }

    IPageCache pageCache = this.getPageCache();
    this.getPageCache().put("dataChanged", "true");
    pageCache.put("sys_change", "true");
    Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("sysRightSource"), Map.class);

    Map<String, List<String>> entityPermItems = new LinkedHashMap<>(16);
    Set<String> addIds = new LinkedHashSet<>(16);

    for (String nodeId : checkedNodeIds) {
      if (nodeId.startsWith("permitem#")) {
        int permItem = nodeId.lastIndexOf('#');
        int entity = nodeId.lastIndexOf('@');
        int app = nodeId.lastIndexOf('|');

        String permItemSub = nodeId.substring(permItem + 1, entity);
        String entitySub = nodeId.substring(entity + 1, app);
        String appSub = nodeId.substring(app + 1);

        // 用此变量存权限项，供updateAddCache接口使用
        addIds.add(appSub + "|" + entitySub + "|" + permItemSub);

        entityPermItems.computeIfAbsent(appSub + "|" + entitySub, k -> new ArrayList<>(10))
            .add(permItemSub);
      }
    }

    for (Map.Entry<String, List<String>> entry : entityPermItems.entrySet()) {
      String appEntity = entry.getKey();
      String entityNum = appEntity.substring(appEntity.lastIndexOf('|') + 1);
      List<String> permItems = entry.getValue();

      String source = dataSource.get(appEntity);
      if (StringUtils.isEmpty(source)) {
        AdminGroupSysSearchBean bean = new AdminGroupSysSearchBean(appEntity, sysNodeNameMap.get(entityNum),
            permItems);
        dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
      } else {
        AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(source, AdminGroupSysSearchBean.class);
        bean.getPermItems().addAll(permItems);
        dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
      }
    }

    this.getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));

    this.updateAddCache(addIds, true, "sys_add_ids");
    this.updateDelCache(addIds, false, "sys_del_ids");

    // 重新构建已选权限树
    this.rebuildSysRightTree(true, addIds);
    tv.uncheckNodes(checkedNodeIds);
  }

  /**
   * 重新构建已选权限树
   *
   * @param isAdd 是否增加权限
   */
  private void rebuildSysRightTree(boolean isAdd, Set<String> perms) {
    // Applies the change to Current_SysData and redraws the assigned tree. An empty set shows the
    // 'same as parent' caption; otherwise the tree is rebuilt from the whole set, not just the
    // change.
    IPageCache pageCache = this.getPageCache();
    String adminGroupPermStr = pageCache.get("Current_SysData");
    Set<String> adminGroupPerm = new LinkedHashSet<>(16);
    if (StringUtils.isNotEmpty(adminGroupPermStr)) {
      adminGroupPerm = SerializationUtils.fromJsonString(adminGroupPermStr, Set.class);
    }
    if (isAdd) {
      adminGroupPerm.addAll(perms);
    } else {
      adminGroupPerm.removeAll(perms);
    }

    pageCache.put("Current_SysData", SerializationUtils.toJsonString(adminGroupPerm));

    TreeView tv = this.getControl("selectedsystree");
    // 清空右树
    tv.deleteAllNodes();
    if (adminGroupPerm.size() == 0) {
      TreeNode commonRightRootNode = getCommonRightRootNode();
      tv.addNode(commonRightRootNode);
    } else {
      getSelectPermRootNode(tv, adminGroupPerm, getSelectSysRootNodeText(), false);
    }
  }

  /**
   * 更新加入或移除树节点缓存
   *
   * @param ids 当次修改的treeNodeIdList
   * @param isDelete 缓存中是否添加本次变更值
   * @param cacheKey 缓存key
   */
  private void updateDelCache(Set<String> ids, boolean isDelete, String cacheKey) {

    // 获得上次的缓存值
    String toDeleteIdsJson = this.getPageCache().get(cacheKey);
    // Adds to or removes from the pending delete set under cacheKey, and writes it back only when
    // it changed. Called with the opposite flag alongside updateAddCache, so a move and its undo
    // cancel out. Adding 'X' puts it in the add set; removing 'X' then takes it out of that set
    // and puts it in the delete set.
    Set<String> toDeleteIdSet = new HashSet<>(16);
    if (StringUtils.isNotEmpty(toDeleteIdsJson)) {
      toDeleteIdSet = SerializationUtils.fromJsonString(toDeleteIdsJson, Set.class);
    }

    boolean idsChanged = false;
    // 是否添加本次变更值
    if (isDelete) {
      idsChanged = toDeleteIdSet.addAll(ids);
    } else {
      idsChanged = toDeleteIdSet.removeAll(ids);
    }

    // 如果值发生了变更，需要重新添加到缓存中
    if (idsChanged) {
      this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(toDeleteIdSet));
    }
  }

  /**
   * 更新加入或移除树节点缓存
   *
   * @param ids 当次修改的treeNodeIdList
   * @param isAdd 缓存中是否添加本次变更值
   * @param cacheKey 缓存key
   */
  private void updateAddCache(Set<String> ids, boolean isAdd, String cacheKey) {

    // 获得上次的缓存值
    String toAddIdsJson = this.getPageCache().get(cacheKey);

    // Holds the pending add set under cacheKey. It is deserialized as a LinkedHashSet so insertion
    // order survives across requests, and it is written back only when it changed.
    Set<String> toAddIdSet = new LinkedHashSet<>(16);
    if (StringUtils.isNotEmpty(toAddIdsJson)) {
      toAddIdSet = SerializationUtils.fromJsonString(toAddIdsJson, LinkedHashSet.class);
    }

    boolean idsChanged = false;
    // 是否添加本次变更值
    if (isAdd) {
      idsChanged = toAddIdSet.addAll(ids);
    } else {
      idsChanged = toAddIdSet.removeAll(ids);
    }

    // 如果值发生了变更，需要重新添加到缓存中
    if (idsChanged) {
      this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(toAddIdSet));
    }
  }

  /**
   * Save checks edit permission first. When permission logging is on, a snapshot of the group's
   * permissions is taken before and after save, and both go into one log record. add_user and
   * del_user manage exception users.
   */
  @Override
  public void itemClick(ItemClickEvent evt) {
    String itemKey = evt.getItemKey();
    switch (itemKey) {
      case "btn_save":
        DynamicObject currentAdminGroup = (DynamicObject) this.getModel().getValue("usergroup");
        Long adminGroupId = currentAdminGroup.getLong("id");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String oriPageId = (String) customParams.get("oriPageId");
        AdminGroupHelper.checkUserAdminGroupPerm(oriPageId, adminGroupId,
            ResManager.loadKDString("您无权访问该管理员组分组授权信息。", "AdminGroupPermPlugin_0",
                "bos-permission-formplugin", new Object[0]),
            OperationStatus.EDIT);
        String langStr = RequestContext.get().getLang().name();
        String preData = "";
        if (PermCommonUtil.isEnablePermLog()) {
          preData = PermAdminLogHelper.adminGroupPermSaveImage(adminGroupId, langStr, false, null);
        }
        this.save();
        if (PermCommonUtil.isEnablePermLog()) {
          String afterData =
              PermAdminLogHelper.adminGroupPermSaveImage(adminGroupId, langStr, true, preData);
          String adminGroupName = currentAdminGroup.getString("name");
          String adminGroupNunber = currentAdminGroup.getString("number");
          String opbtn = ConstantsHelper.getSave();
          adminGroupPermSave2PermLog(itemKey, opbtn, String.valueOf(adminGroupId), adminGroupNunber,
              adminGroupName, preData, afterData);
        }
        break;
      case "add_user":
        showUserList();
        break;
      case "del_user":
        deleteExtraUser();
        break;
      default:
        break;
    }
  }

  /**
   * Builds one permission log record. The app id prefers the show parameter's app over the form's
   * app, the cloud comes from that app's metadata, and an unknown business type leaves its fields
   * empty. Any exception is logged and swallowed, so a logging failure does not disturb a save
   * that has already completed.
   */
  private void adminGroupPermSave2PermLog(String op, String opbtn, String opItemId,
      String opItemNumber, String opItemName, String preData, String afterData) {
    try {
      // 获取当前表单的appId
      String formNum = this.getModel().getDataEntityType().getName();
      String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
      String appId =
          StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum
              : this.getView().getFormShowParameter().getAppId();
      String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
      Map<String, Object> map = new HashMap<>();
      map.put("number", PermLogUtil.getPermLogFnumber());
      PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("admingroupperm_save");
      map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
      map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());

      map.put("cloud_id", cloudId);
      map.put("app_id", appIdByFormNum);
      map.put("form_identity", formNum);
      map.put("op", op);
      map.put("opbtn", opbtn);
      map.put("interface_method",
          "kd.bos.permission.formplugin.plugin.AdminGroupPermPlugin.adminGroupPermSave2PermLog");
      map.put("op_item_id", opItemId);
      map.put("op_item_number", opItemNumber);
      map.put("op_item_name", opItemName);
      map.put("pre_data", preData);
      map.put("after_data", afterData);

      List<Map<String, Object>> list = new ArrayList<>();
      list.add(map);

      BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
      BDLogHelper.addBDLog(info);
    } catch (Exception e) {
      logger.error("AdminGroupPermPlugin.adminGroupPermSave2PermLog error, opItemNumber:{}",
          opItemNumber, e);
    }
  }

  /**
   * 删除特例用户
   */
  private void deleteExtraUser() {
    // Deletes the selected exception-user rows. User ids are read by row index before
    // deleteEntryRows runs, because removing rows changes the indexes. The ids enter the delete
    // set and leave the add set and Current_ExtraUser. With no row selected, a tip is shown
    // instead.
    EntryGrid entryGrid = this.getControl("entryentity");
    int[] rowIndex = entryGrid.getSelectRows();
    if (rowIndex != null && rowIndex.length > 0) {
      String currentExtraUserIds = this.getPageCache().get("Current_ExtraUser");
      Set<String> curExtraUserIds = SerializationUtils.fromJsonString(currentExtraUserIds, Set.class);
      Set<String> delIds = new HashSet<>(16);
      for (int index : rowIndex) {
        Long userId =
            (Long) this.getModel().getEntryRowEntity("entryentity", index).get("admin_exception_user.id");
        delIds.add(String.valueOf(userId));
      }

      this.getPageCache().put("dataChanged", "true");
      this.getPageCache().put("extraUser_change", "true");
      updateAddCache(delIds, false, "user_add_ids");
      updateDelCache(delIds, true, "user_del_ids");

      this.getModel().deleteEntryRows("entryentity", rowIndex);
      curExtraUserIds.removeAll(delIds);
      this.getPageCache().put("Current_ExtraUser", SerializationUtils.toJsonString(curExtraUserIds));
    } else {
      // 请选择要执行的数据。
      this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AdminGroupPermPlugin_26",
          "bos-permission-formplugin", new Object[0]), 2000);
    }
  }

  /**
   * 打开用户列表选择特例用户
   */
  private void showUserList() {

    // Opens a multi-select list of enabled users that excludes users already in Current_ExtraUser.
    // The choice returns through closedCallBack with action 'addUser'.
    String currentExtraUserIds = this.getPageCache().get("Current_ExtraUser");

    Set<String> extraUserIdsStr = SerializationUtils.fromJsonString(currentExtraUserIds, Set.class);
    Set<Long> extraUserIds =
        extraUserIdsStr.stream().map(Long::parseLong).collect(Collectors.toSet());

    ListShowParameter listForm = ShowFormHelper.createShowListForm("bos_user", true);
    ListFilterParameter listFilterParameter = new ListFilterParameter();
    QFilter f1 = new QFilter("enable", "=", "1");

    // 排除已经加入到特例用户中的用户
    if (!CollectionUtils.isEmpty(extraUserIds)) {
      f1.and(new QFilter("id", "not in", extraUserIds));
    }

    listFilterParameter.setFilter(f1);
    listForm.setCustomParam("externalUserType", "all");
    listForm.setListFilterParameter(listFilterParameter);
    listForm.setCloseCallBack(new CloseCallBack(this, "addUser"));
    listForm.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
    getView().showForm(listForm);
  }

  /**
   * 根据管理员组ID查询对应的组织编码
   *
   * @param adminGroupId 管理员组ID
   * @param isLeftTree 是否为左侧表单树
   * @return 组织编码
   */
  private List<String> queryOrgLongNumberByAdminGroupId(Long adminGroupId, String orgViewType,
      boolean isLeftTree) {

    // Returns packed org strings 'id_split_(number)
    // name_split_longNumber_split_isCorporate_split_number' sorted by long number. Group 0 reads
    // every enabled, unfrozen org in the view type's default view. Other ids read the group's
    // assigned orgs, filtered to enabled and unfrozen only for left trees. For example, org 7 with
    // number 'A01', name 'HQ' and long number '01!02' gives '7_split_(A01) HQ_split_01
    // 02_split_false_split_A01'. The data is also cached under the origin key.
    RequestContext.get().getLang().name();

    String entryTableName = "";
    String entryKeyField = "forgId";
    String originOrgDataCacheKey = "";
    // 行政组织
    if (orgViewType.equals("01")) {
      entryTableName = "t_perm_admingrouporg";
      originOrgDataCacheKey = adminGroupId + "_AdminOrgDatas";
      // 业务单元
    } else if (orgViewType.equals("15")) {
      entryTableName = "t_perm_admingroupbizunit";
      originOrgDataCacheKey = adminGroupId + "_BizDatas";
    }

    StringBuilder sql = new StringBuilder();
    if (adminGroupId == 0) {
      // 管理员组ID为0时查询全部可用组织
      sql.append(" SELECT os.forgid, os.flongnumber, org.fnumber, org.forgpatternid ")
          .append(" FROM t_org_org org ").append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ")
          .append(" WHERE org.fenable = '1' AND os.fisfreeze = '0' ")
          .append(" AND EXISTS(SELECT 1 FROM t_org_viewschema ov WHERE ov.fid = os.fviewid ")
          .append(" AND ov.FID = ").append(Long.parseLong(orgViewType))
          .append(" AND ov.FISDEFAULT = '1') ");
    } else {
      sql.append(" SELECT os.forgid, os.flongnumber, org.fnumber, org.forgpatternid ")
          .append(" FROM ").append(entryTableName).append(" pa ")
          .append(" INNER JOIN t_org_org org ON org.fid = pa.").append(entryKeyField)
          .append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ")
          .append(" WHERE pa.fusergroupid = ").append(adminGroupId);

      // Right trees skip this filter, so disabled or frozen orgs the group holds still appear.
      if (isLeftTree) {
        sql.append(" AND org.fenable = '1' ")
            .append(" AND os.fisfreeze = '0' ");

      }

      sql.append(" AND EXISTS (SELECT 1 FROM t_org_viewschema ov ")
          .append(" WHERE ov.fid = os.fviewid AND ov.FID = ").append(Long.parseLong(orgViewType))
          .append(" AND ov.FISDEFAULT = '1') ");
    }
    List<String> orgData = DB.query(DBRoute.basedata, sql.toString(), new ResultSetHandler<List<String>>() {
      @Override
      public List<String> handle(ResultSet rs) throws SQLException {
        List<String> result = new ArrayList<>(1000);
        Map<String, String> orgNodeMap = new HashMap<>(1000);
        List<AdminGroupOrgSearchBean> dataSource = new ArrayList<>(1000);

        while (rs.next()) {
          boolean isCorporateOrg = false;
          String orgPatternId = rs.getString(4);
          String patternType = orgPatternTypeMap.get(orgPatternId);
          if ("1".equals(patternType) || "2".equals(patternType)) {
            isCorporateOrg = true;
          }
          String orgId = rs.getString(1);
          // '!' becomes a space so descendant tests can use startsWith(parent + ' ').
          String longNumber = rs.getString(2).replace('!', ' ');
          String number = rs.getString(3);
          String orgName = '(' + number + ") " + allOrgNameMap.get(orgId);

          String orgAndLongNumber =
              orgId + "_split_" + orgName + "_split_" + longNumber + "_split_" + isCorporateOrg
                  + "_split_" + number;
          result.add(orgAndLongNumber);
          orgNodeMap.put(orgId, orgAndLongNumber);

          dataSource
              .add(new AdminGroupOrgSearchBean(orgId, orgName, longNumber, isCorporateOrg, orgAndLongNumber, number));
        }

        // A left query replaces the node map and left search source of its view type, while a
        // right query replaces the right search source.
        if (isLeftTree && orgViewType.equals("15")) {
          bizUnitNodeMap = orgNodeMap;
          getPageCache().put("bizUnitNodeMap", SerializationUtils.toJsonString(bizUnitNodeMap));
          getPageCache().put("bizLeftSource", SerializationUtils.toJsonString(dataSource));
        } else if (isLeftTree && orgViewType.equals("01")) {
          adminOrgNodeMap = orgNodeMap;
          getPageCache().put("adminOrgNodeMap", SerializationUtils.toJsonString(adminOrgNodeMap));
          getPageCache().put("adminLeftSource", SerializationUtils.toJsonString(dataSource));
        } else {

          if (!isLeftTree && orgViewType.equals("15")) {
            getPageCache().put("bizRightSource", SerializationUtils.toJsonString(dataSource));
          } else {
            getPageCache().put("adminRightSource", SerializationUtils.toJsonString(dataSource));
          }

        }

        return result;
      }
    });
    orgDataSort(orgData);
    getPageCache().put(originOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
    return orgData;
  }

  /**
   * Sorts packed org strings by their long number as plain strings. A space sorts before digits,
   * so each org is followed by its descendants before any sibling sharing its prefix: '01', '01
   * 02', '01 02 03', '010'. The tree builders depend on this order. Strings with fewer than five
   * fields compare equal to everything.
   */
  private void orgDataSort(List<String> orgData) {
    orgData.sort(new Comparator<String>() {
      @Override
      public int compare(String org1, String org2) {
        String[] orgFromArr = org1.split("_split_");
        String[] orgToArr = org2.split("_split_");
        if (orgFromArr.length >= 5 && orgToArr.length >= 5) {
          String longNumber1 = orgFromArr[2];
          String longNumber2 = orgToArr[2];
          return longNumber1.compareTo(longNumber2);
        } else {
          return 0;
        }
      }
    });
  }

    /**
     * Lists deployed apps with localized app and cloud names, ordered by cloud sequence, app
     * sequence and inherit path descending. For a non-top tree, only apps assigned to the group
     * remain. For 'apptree', an extension app is replaced by its master app and number, and the
     * first row per app wins. Those entries are 'cloudId|cloudName|appId|appName', with codes when
     * appshownum is set; other trees get 'cloudId|appId'.
     */
    private Set<String> queryAssignableAppRange(String treeView, Long adminGroupId, boolean isTopTree) {
        final String langName = RequestContext.get().getLang().name();
        final String algoPrefixKey = this.getClass().getName() + ".queryAssignableAppRange.";
        boolean isShowNum = Boolean.parseBoolean(this.getPageCache().get("appshownum"));

        // 1. 业务云平台应用
        DataSet cloudAppDS = null;
        // 2. 业务云平台应用 JOIN 有权限设置的应用
        DataSet adminAppDS = null;
        DataSet finalDS = null;
        try {


                List<Object> paramList = new ArrayList<>(10);
                StringBuilder sbCloudAppSql = new StringBuilder();

                sbCloudAppSql.append("SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, ");
                sbCloudAppSql.append(" cloud.fseq cloud_seq, cloud.fnumber cloud_num, a.fid app_id, a.fnumber app_num, ");
                sbCloudAppSql.append(" a.fmasterid app_mastserid, a2.fnumber ori_app_num, b.fname app_name, a.fseq app_seq, a.finheritpath ");

                sbCloudAppSql.append(" FROM t_meta_bizapp a ");
                sbCloudAppSql.append(" LEFT JOIN t_meta_bizapp_l b ON (a.fid = b.fid AND b.flocaleid = ?) ");
                paramList.add(langName);

                sbCloudAppSql.append(" LEFT JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid AND cloudl.flocaleid = ?) ");
                paramList.add(langName);

                Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
                if (null != disabledCloudIds && !disabledCloudIds.isEmpty()) {
                    String disabledCloudIdsStr = String.join("','", disabledCloudIds);
                    // The disabled-cloud test sits in the ON clause of the cloud-name left join.
                    // An app in a disabled cloud therefore keeps its row but gets null cloud
                    // columns, which reach callers as the text 'null'.
                    sbCloudAppSql.append(" and cloudl.fid NOT IN ('").append(disabledCloudIdsStr).append("') ");
                }
                sbCloudAppSql.append(" LEFT JOIN t_meta_bizcloud cloud ON cloud.fid = cloudl.fid ")
                             .append(" LEFT join t_meta_bizapp a2 ON a2.fid = a.fmasterid ")
                             .append(" WHERE a.fdeploystatus = '2' ");
                // Blacklisted clouds and apps, and disabled apps, are excluded in the WHERE
                // clause.
                appendCloudFilter(sbCloudAppSql);
                appendAppFilter(sbCloudAppSql);
                sbCloudAppSql.append(" order by cloud.fseq, a.fseq, a.finheritpath desc ");

                cloudAppDS = DB.queryDataSet(algoPrefixKey + ".cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(), paramList.toArray(new Object[paramList.size()]));

            finalDS = null;

            // 非顶级树只保留管理员组已分配的应用
            if (!isTopTree) {

                    String adminAppEntrySql = "SELECT paae.fappid paae_appid FROM t_perm_admingroupapp paae where paae.fusergroupid = ? ";
                    adminAppDS = DB.queryDataSet(algoPrefixKey + ".adminAppDS", DBRoute.permission, adminAppEntrySql, new Object[] {adminGroupId});

                    // 有权限设置的应用
                    finalDS = cloudAppDS.join(adminAppDS)
                            .on("app_id", "paae_appid")
                            .select(new String[] {"cloudl_id", "cloudl_name", "cloud_seq", "cloud_num", "app_id", "app_name", "app_seq", "app_num", "app_mastserid", "ori_app_num"}, new String[0])
                            .finish()
                            .orderBy(new String[] {"cloud_seq", "app_seq"});

            } else {
                finalDS = cloudAppDS;
            }


            Set<String> appRange = new LinkedHashSet<>(16);
            Set<String> appIds = new HashSet<>(100);
            if ("apptree".equals(treeView)) {
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();
                    String appId = row.getString("app_id");
                    String masterAppId = row.getString("app_mastserid");
                    String appNum = row.getString("app_num");
                    if (StringUtils.isNotEmpty(masterAppId)) {
                        appId = masterAppId;
                        appNum = row.getString("ori_app_num");
                    }
                    if (appIds.contains(appId)) {
                        continue;
                    }
                    // An app without a localized name is shown by its id.
                    String appName = StringUtils.isNotEmpty(row.getString("app_name")) ? row.getString("app_name") : appId;
                    String cloudName = row.getString("cloudl_name");
                    if (isShowNum) {
                        appName = appName + "(" + appNum + ")";
                        cloudName = cloudName + "(" + row.getString("cloud_num") + ")";
                    }
                    String info = row.getString("cloudl_id") + "|" + cloudName + "|" + appId + "|" + appName;
                    appRange.add(info);
                    appIds.add(appId);
                }
            } else {
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();
                    String appId = row.getString("app_id");

                    if (appIds.contains(appId)) {
                        continue;
                    }

                    String info = row.getString("cloudl_id") + "|" + appId;
                    appRange.add(info);
                    appIds.add(appId);
                }
            }

            return appRange;

        } finally {
            PermCommonUtil.closeDataSet(cloudAppDS, adminAppDS, finalDS);
        }

    }

    /**
     * Returns the group's assigned apps as 'cloudId|appId', ordered by cloud sequence, app
     * sequence and app number. The right join keeps every assigned app even when its metadata row
     * is missing; the cloud id is then 'null', and buildSelectedAppTree fills it from CloudHelper.
     * No deploy-status or blacklist filter applies here.
     */
    private Set<String> loadAssignedAppRange(Long adminGroupId) {
        final String langName = RequestContext.get().getLang().name();
        final String algoPrefixKey = this.getClass().getName() + ".queryAssignableAppRange.";

        // 1. 业务云平台应用
        DataSet cloudAppDS = null;
        // 2. 业务云平台应用 JOIN 已分配的应用
        DataSet adminAppDS = null;
        DataSet finalDS = null;
        try {

                List<Object> paramList = new ArrayList<>(10);
                StringBuilder sbCloudAppSql = new StringBuilder();

                sbCloudAppSql.append("SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, ");
                sbCloudAppSql.append(" cloud.fseq cloud_seq, cloud.fnumber cloud_num, a.fid app_id, a.fnumber app_num, ");
                sbCloudAppSql.append(" a.fmasterid app_mastserid, a2.fnumber ori_app_num, b.fname app_name, a.fseq app_seq, a.finheritpath ");

                sbCloudAppSql.append(" FROM t_meta_bizapp a ");
                sbCloudAppSql.append(" LEFT JOIN t_meta_bizapp_l b ON (a.fid = b.fid AND b.flocaleid = ?) ");
                paramList.add(langName);

                sbCloudAppSql.append(" LEFT JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid AND cloudl.flocaleid = ?) ");
                paramList.add(langName);

                sbCloudAppSql.append(" LEFT JOIN t_meta_bizcloud cloud ON cloud.fid = cloudl.fid ");
                sbCloudAppSql.append(" LEFT join t_meta_bizapp a2 ON a2.fid = a.fmasterid ");

                cloudAppDS = DB.queryDataSet(algoPrefixKey + ".cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(), paramList.toArray(new Object[paramList.size()]));

            String adminAppEntrySql = "SELECT paae.fappid app_id FROM t_perm_admingroupapp paae where paae.fusergroupid = ? ";
            adminAppDS = DB.queryDataSet(algoPrefixKey + ".adminAppDS", DBRoute.permission, adminAppEntrySql, new Object[] {adminGroupId});

            // 已分配的应用
            finalDS = cloudAppDS.rightJoin(adminAppDS)
                     .on("app_id", "app_id")
                     .select(new String[] {"cloudl_id", "cloudl_name", "cloud_seq", "cloud_num", "app_name", "app_seq", "app_num", "app_mastserid", "ori_app_num"}, new String[] {"app_id"})
                     .finish()
                     .orderBy(new String[] {"cloud_seq", "app_seq", "app_num"});

            Set<String> appRange = new LinkedHashSet<>(16);
            Set<String> appIds = new HashSet<>(100);
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String appId = row.getString("app_id");
                if (appIds.contains(appId)) {
                    continue;
                }
                String cloudId = row.getString("cloudl_id");
                String info = cloudId + "|" + appId;
                appRange.add(info);
                appIds.add(appId);
            }
            return appRange;

        } finally {
            PermCommonUtil.closeDataSet(cloudAppDS, adminAppDS, finalDS);
        }

    }

    /**
     * Appends app exclusions. The run-mode blacklist is inserted as returned, and each entry of
     * the standard blacklist is wrapped in single quotes. Both are joined with commas into one NOT
     * IN, and disabled app ids go into a second NOT IN.
     */
    private void appendAppFilter(StringBuilder sb) {
        StringBuilder app = new StringBuilder();
        String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
        if (StringUtils.isNotEmpty(appIdBlackList)) {
            app.append(appIdBlackList);
        }
        List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
            for (int i = 0; i < appIdsBlackListFromStd.size(); i++) {
                appIdsBlackListFromStd.set(i, "'" + appIdsBlackListFromStd.get(i) + "'");
            }
            String appIds = String.join(",", appIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(appIds)) {
                if (StringUtils.isNotEmpty(app.toString())) {
                    app.append(',').append(appIds);
                } else {
                    app.append(appIds);
                }
            }
        }
        String appStr = app.toString();
        if (StringUtils.isNotEmpty(appStr)) {
            sb.append(" AND a.fid NOT IN (").append(appStr).append(')');
        }

        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        if (null != disabledAppIds && !disabledAppIds.isEmpty()) {
            String disabledAppIdsStr = String.join("','", disabledAppIds);
            sb.append(" AND a.fid NOT IN ('").append(disabledAppIdsStr).append("')");
        }
    }

    /**
     * Applies the same scheme to clouds, on the id column of the joined cloud-name row.
     */
    private void appendCloudFilter(StringBuilder sb) {
        StringBuilder cloud = new StringBuilder();
        String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
        if (StringUtils.isNotEmpty(cloudIdBlackList)) {
            cloud.append(cloudIdBlackList);
        }
        List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
            for (int i = 0; i < cloudIdsBlackListFromStd.size(); i++) {
                cloudIdsBlackListFromStd.set(i, "'" + cloudIdsBlackListFromStd.get(i) + "'");
            }
            String cloudIds = String.join(",", cloudIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(cloudIds)) {
                if (StringUtils.isNotEmpty(cloud.toString())) {
                    cloud.append(',').append(cloudIds);
                } else {
                    cloud.append(cloudIds);
                }
            }
        }
        String cloudStr = cloud.toString();
        if (StringUtils.isNotEmpty(cloudStr)) {
            sb.append(" and cloudl.fid NOT IN (").append(cloudStr).append(')');
        }
    }

        /**
         * With unsaved changes, closing is cancelled and a confirm with 'back to edit' and 'exit
         * directly' buttons is shown; confirmCallBack completes the close. Without changes, a form
         * opened in edit status releases the group's 'modify' mutex.
         */
        @Override
        public void beforeClosed(BeforeClosedEvent e) {
                IDataModel model = this.getModel();

                boolean ifChanged = StringUtils.isNotEmpty(this.getPageCache().get("dataChanged"));
                if (ifChanged) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("beforeCloseConfirm", this);

                        Map<Integer, String> btnNameMaps = new HashMap<>();
                        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                                        ResManager.loadKDString("返回编辑", "AdminGroupPermPlugin_27", "bos-permission-formplugin"));

                        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                                        ResManager.loadKDString("直接退出", "AdminGroupPermPlugin_28", "bos-permission-formplugin"));

                        MessageBoxOptions options = MessageBoxOptions.OKCancel;

                        String msg = ResManager.loadKDString(
										"检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。",
										"AdminGroupPermPlugin_29", "bos-permission-formplugin");

                        this.getView().showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save,
                                        confirmCallBacks, btnNameMaps);

                        e.setCancel(true);
                } else {
                        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                        String adminGroupStr = (String) customParams.get("adminGroupId");
                        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                                MutexHelper.release("perm_admingroup", "modify", adminGroupStr);
                        }
                }

        }

        /**
         * 回调处理
         */
        @Override
        public void confirmCallBack(MessageBoxClosedEvent event) {
                // On 'exit directly', the form is closed through PermFormCommonUtil and the edit
                // lock is released as in beforeClosed. Any other answer keeps the form open with
                // its changes.
                String callBackId = event.getCallBackId();
                switch (callBackId) {
                	case "beforeCloseConfirm":
                		if (event.getResult() == MessageBoxResult.Yes) {
							PermFormCommonUtil.closeClientForm(this.getView());
							Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
							String adminGroupStr = (String) customParams.get("adminGroupId");
							if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
								MutexHelper.release("perm_admingroup", "modify", adminGroupStr);
							}
						}
                	       break;
                	        default:
                }

        }

        /**
         * Handles users picked in the list that showUserList opened. The grid is rebuilt from the
         * union of current exception users and the picks, so rows follow set order. Picked ids
         * enter the add set and leave the delete set, and Current_ExtraUser is updated.
         */
        @Override
        public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
                if ("addUser".equals(closedCallBackEvent.getActionId())
                                && closedCallBackEvent.getReturnData() != null) {
                        ListSelectedRowCollection source = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

                        this.getModel().deleteEntryData("entryentity");
                        if (source == null) {
                        	return;
                        }
                    this.getPageCache().put("extraUser_change", "true");

                    String currentExtraUserIds = this.getPageCache().get("Current_ExtraUser");
                    Set<String> extraUserIdsStr = SerializationUtils.fromJsonString(currentExtraUserIds, Set.class);
                    Set<Long> extraUserIds = extraUserIdsStr.stream().map(Long::parseLong)
                            .collect(Collectors.toSet());
                    Set<String> addUserIds = new HashSet<>(16);

                        this.getModel().beginInit();

                        TableValueSetter vs = new TableValueSetter();
                        vs.addField("admin_exception_user", new Object[0]);
                        for (ListSelectedRow row : source) {
                                Long userId = (Long) row.getPrimaryKeyValue();
                                addUserIds.add(String.valueOf(userId));
                                extraUserIds.add(userId);
                                extraUserIdsStr.add(String.valueOf(userId));
                        }

                        extraUserIds.forEach(extraUserId -> vs.addRow(new Object[]{extraUserId}));
                        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", vs);

                        this.getModel().endInit();

                        this.getView().updateView("entryentity");

                        updateAddCache(addUserIds, true, "user_add_ids");
                        updateDelCache(addUserIds, false, "user_del_ids");

                        this.getPageCache().put("Current_ExtraUser", SerializationUtils.toJsonString(extraUserIdsStr));
                }


        }

        /**
         * 树形checked事件监听
         */

        @Override
        public void treeNodeCheck(TreeNodeCheckEvent event) {

                // Checking root '-1' selects every org in the tree's data source. Unchecking it
                // clears the view checks, the cached checked set and the cached flags. Any other
                // node goes to checkTreeNode.
                TreeView tv = (TreeView) event.getSource();
                String nodeId = (String) event.getNodeId();

                Boolean checked = event.getChecked();

                String treeViewKey = tv.getKey();

                if ("-1".equals(nodeId)) {
                        if (checked) {
                                checkAtRoot(tv, treeViewKey);
                        } else {
                                tv.uncheckNodes(tv.getTreeState().getCheckedNodeIds());
                                treeNodeUncheckAtRoot(treeViewKey);
                        }
                } else {
                        checkTreeNode(tv, treeViewKey, nodeId, checked);
                }
        }

   /**
    * Keeps the cached checked-id set and the cached tree flags in step with one node. For each
    * tree it finds the node's long number, the cache keys, the include-sub switch and whether the
    * tree shows search results. With include-sub, descendants are handled too. In search mode they
    * come from the loaded subtree; otherwise from every source org whose long number starts with
    * the node's plus a space, loaded or not. Checking '01' thus covers '01 02' and '01 02 03', but
    * not '010'.
    */
   private void checkTreeNode(TreeView tv, String treeViewKey, String nodeId, boolean checked) {
        IPageCache pageCache = getPageCache();
        String longNumber = "";
        String leftNodesCheckedCacheKey = null;
        String orgRootNodeCacheKey = null;
        boolean includeSub = false;
        boolean searchMode = false;
        String treeSource = "";

        if ("orgtree".equals(treeViewKey)) {
            String orgInfo = bizUnitNodeMap.get(nodeId);
            if (StringUtils.isEmpty(orgInfo)) {
                return;
            }
            longNumber = orgInfo.split("_split_")[2];
            leftNodesCheckedCacheKey = "orgTreeLeftNodeIds"; //左树已选中的 组织ID-组织视图
            orgRootNodeCacheKey = "orgTreeLeftRoot"; //左树已选中的 根节点
            includeSub = (Boolean) this.getModel().getValue("bizleftincludesub");
            searchMode = !StringUtils.isEmpty(pageCache.get("orgtree_search"));
            treeSource = "bizLeftSource";
        } else if ("adminorgtree".equals(treeViewKey)) {
            longNumber = adminOrgNodeMap.get(nodeId).split("_split_")[2];
            leftNodesCheckedCacheKey = "AdminOrgTreeLeftNodeIds";
            orgRootNodeCacheKey = "AdminOrgTreeLeftRoot";
            includeSub = (Boolean) this.getModel().getValue("adminleftincludesub");
            searchMode = !StringUtils.isEmpty(pageCache.get("adminorgtree_search"));
            treeSource = "adminLeftSource";
        } else if ("selectedorgtree".equals(treeViewKey)) {
            String orgInfo = bizUnitNodeMap.get(nodeId);
            if (StringUtils.isEmpty(orgInfo)) {
                // Right-tree nodes missing from the node map read their long number from the
                // database, with view id 15 or 1.
                longNumber = queryOrgLongNumber(Long.parseLong(nodeId), 15L);
            } else {
                longNumber = orgInfo.split("_split_")[2];
            }
            leftNodesCheckedCacheKey = "orgTreeRightNodeIds";
            orgRootNodeCacheKey = "orgTreeRightRoot";
            includeSub = (Boolean) this.getModel().getValue("bizrightincludesub");
            searchMode = !StringUtils.isEmpty(pageCache.get("selectedorgtree_search"));
            treeSource = "bizRightSource";
        } else if ("selectedadminorgtree".equals(treeViewKey)) {
            String orgInfo = adminOrgNodeMap.get(nodeId);
            if (StringUtils.isEmpty(orgInfo)) {
                longNumber = queryOrgLongNumber(Long.parseLong(nodeId), 1L);
            } else {
                longNumber = orgInfo.split("_split_")[2];
            }
            leftNodesCheckedCacheKey = "AdminOrgTreeRightNodeIds";
            orgRootNodeCacheKey = "AdminOrgTreeRightRoot";
            includeSub = (Boolean) this.getModel().getValue("adminrightincludesub");
            searchMode = !StringUtils.isEmpty(pageCache.get("selectedadminorgtree_search"));
            treeSource = "adminRightSource";
        }

        String leftTreeNodeIdsJson = pageCache.get(leftNodesCheckedCacheKey);
        Set<String> ids = new HashSet<String>(1000);

        if (StringUtils.isNotEmpty(leftTreeNodeIdsJson)) {
            ids = SerializationUtils.fromJsonString(leftTreeNodeIdsJson, Set.class);
        }

        if (checked) {
            ids.add(nodeId);
        } else {
            ids.remove(nodeId);
        }

        TreeNode treeRootFromCache = SerializationUtils.fromJsonString(pageCache.get(orgRootNodeCacheKey), TreeNode.class);
        TreeNode parentTreeNode = treeRootFromCache.getTreeNode(nodeId, 100);

        // Nodes not found in the cached root are ignored.
        if (null == parentTreeNode) {
            return;
        }

        // 设置父节点为勾选状态
        parentTreeNode.setCheckable(checked);

        // 处理子节点
        if (includeSub) {
            List<TreeNode> childrenNodes2Handle = new ArrayList<>(10);
            List<String> childrenNodes2HandleId = new ArrayList<>(10);

            if (searchMode) {
                // 在已搜索出的子节点后,使用递归处理 treeNode，因为子节点都已经加载出来
                synchronizeSubOrg(parentTreeNode, ids, childrenNodes2Handle, childrenNodes2HandleId, checked);
            } else {
                List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get(treeSource), AdminGroupOrgSearchBean.class);
                // The trailing space keeps siblings with a longer number, such as '010' for '01',
                // out of the match.
                longNumber += ' '; 
                for (AdminGroupOrgSearchBean bean : dataSource) {
                    if (bean.getLongNumber().startsWith(longNumber)) {
                        String currentNodeId = bean.getId();
                        TreeNode treeNode = treeRootFromCache.getTreeNode(currentNodeId, 100);
                        // Only loaded descendants get a flag and a check in the view. Unloaded
                        // ones enter only the id set, which addOrg and removeSelOrg read.
                        if (treeNode != null) {
                            childrenNodes2Handle.add(treeNode);
                            childrenNodes2HandleId.add(currentNodeId);
                            treeNode.setCheckable(checked);
                        }
                        if (checked) {
                            ids.add(currentNodeId);
                        } else {
                            ids.remove(currentNodeId);
                        }
                    }
                }
            }

            if (checked) {
                tv.checkNodes(childrenNodes2Handle);
            } else {
                tv.uncheckNodes(childrenNodes2HandleId);
            }
        }

        // 放入缓存
        pageCache.put(orgRootNodeCacheKey, SerializationUtils.toJsonString(treeRootFromCache));
        pageCache.put(leftNodesCheckedCacheKey, SerializationUtils.toJsonString(ids));
    }

    /**
     * Reads the long number of an org in a view, with '!' turned into spaces, and returns an empty
     * string when there is no row.
     */
    private String queryOrgLongNumber(long orgId, long viewId) {
        String sql = "SELECT flongnumber FROM t_org_structure WHERE forgid = ? and fviewid = ? ";
        return DB.query(DBRoute.base, sql, new Object[] { orgId, viewId }, new ResultSetHandler<String>() {
            public String handle(ResultSet rs) throws Exception {
                String longNumber = "";
                if (rs.next()) {
                    longNumber = rs.getString(1);
                }
                if (StringUtils.isNotEmpty(longNumber)) {
                    longNumber = longNumber.replace("!", " ");
                }
                return longNumber;
            }
        });
    }

    /**
     * Walks the subtree depth first, setting each descendant's flag and adding or removing its id.
     * Descendants are collected into childrenNodes2Handle for checking, deeper levels first. When
     * unchecking, their ids also go into childrenNodes2HandleId for the view.
     */
    private void synchronizeSubOrg(TreeNode treeNode, Set<String> ids, List<TreeNode> childrenNodes2Handle, List<String> childrenNodes2HandleId, boolean checked) {
        List<TreeNode> children = treeNode.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            for (TreeNode child : children) {
                String id = child.getId();
                child.setCheckable(checked);
                if (checked) {
                    ids.add(id);
                } else {
                    ids.remove(id);
                    childrenNodes2HandleId.add(id);
                }
                synchronizeSubOrg(child, ids, childrenNodes2Handle, childrenNodes2HandleId, checked);
            }
            childrenNodes2Handle.addAll(children);
        }
    }

    /**
     * Returns every descendant of parentId in the view, at all depths and ordered by long number,
     * as maps of id, name, parentid, isleaf and the long number with spaces. Group 0 yields an
     * empty list, and an org outside the default view yields null. Unless the view is in
     * whole-system mode, only orgs assigned to the group are returned. The handler fills the outer
     * list, and its own return value is discarded.
     */
    public List<Map<String, String>> getOrgChildrenTreeData(long parentId, long adminGroupId, String orgViewType) {
        List<Map<String, String>> orgTreeData = new ArrayList<>(10);

        if (adminGroupId == 0) {
            return orgTreeData;
        }
        String topTree;
        if ("15".equals(orgViewType)) {
            topTree = (String) getPageCache().get("15_super");
        } else {
            topTree = (String) getPageCache().get("01_super");
        }
        String langName = RequestContext.get().getLang().name();

        String entryTableName = "";
        String entryKeyField = "forgid";
        String orgViewTypeValue = "";
        if (orgViewType.equals("01")) {
            entryTableName = "t_perm_admingrouporg";
            orgViewTypeValue = "1";
        } else if (orgViewType.equals("15")) {
            entryTableName = "t_perm_admingroupbizunit";
            orgViewTypeValue = "15";
        }

        DynamicObject parentOrg = BusinessDataServiceHelper.loadSingle("bos_org_structure", "longnumber",
                new QFilter[] { new QFilter("view.isdefault", "=", "1"), new QFilter("view", "=", Long.valueOf(orgViewTypeValue)), new QFilter("org.id", "=", Long.valueOf(parentId)) });
        if (parentOrg == null) {
            return null;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" select DISTINCT os.FORGID org,orgl.fname name,os.fparentid parent,os.fisleaf isleaf, os.FLONGNUMBER longnumber ");
        sqlBuilder.append(" from t_org_structure os ");
        // Outside whole-system mode, the rows are restricted to the group's assignments.
        if (StringUtils.isEmpty(topTree)) {
            sqlBuilder.append(" left join ").append(entryTableName).append(" pae on pae.").append(entryKeyField).append(" = os.FORGID ");
            sqlBuilder.append(" left join t_perm_admingroup pa on pa.fid = pae.fusergroupid ");
        }
        sqlBuilder.append(" left join t_org_org torg on (torg.fid = os.FORGID and torg.fenable = '1') ");
        // Org names come through an inner join on the enabled-org join, so disabled orgs drop out.
        sqlBuilder.append(" inner join t_org_org_l orgl on (orgl.fid = torg.fid and orgl.flocaleid = '").append(langName).append("') ");
        sqlBuilder.append(" where os.FVIEWID = ").append(Long.parseLong(orgViewTypeValue)).append(" and os.FLONGNUMBER like  ? ").append(" and os.fisfreeze = '0' ");
        if (StringUtils.isEmpty(topTree)) {
            sqlBuilder.append(" and pa.fid = ? ");
        }
        sqlBuilder.append(" order by longnumber ");
        SqlParameter[] params = null;
        if (StringUtils.isEmpty(topTree)) {
            params = new SqlParameter[2];
            // SqlParameter types -5 and 12 are the java.sql.Types codes for BIGINT and VARCHAR.
            params[1] = new SqlParameter(":pa.fid", -5, adminGroupId);
        } else {
            params = new SqlParameter[1];
        }
        // Stored long numbers use '!', so '<parent>!%' matches every descendant.
        params[0] = new SqlParameter(":os.FLONGNUMBER", 12, parentOrg.getString("longnumber") + "!%");
        DB.query(DBRoute.basedata, sqlBuilder.toString(), params, new ResultSetHandler<Map<String, String>>() {
            public Map<String, String> handle(ResultSet rs) throws KDException {
                try {
                    while (rs.next()) {
                        Map<String, String> map = new HashMap<String, String>();

                        if (rs.getString("org") != null) {
                            if (rs.getString("org") == null || (rs.getString("org") != null && StringUtils.isEmpty(rs.getString("org")))) {
                                continue;
                            }
                            map.put("id", rs.getString("org") == null ? "0" : rs.getString("org"));
                        } else {
                            continue;
                        }
                        map.put("name", rs.getString("name") == null ? "" : rs.getString("name"));
                        map.put("parentid", rs.getString("parent") == null ? "0" : rs.getString("parent"));
                        map.put("isleaf", rs.getString("isleaf"));
                        String longNumber = rs.getString("longnumber");
                        if (longNumber != null) {
                            longNumber = longNumber.replace('!', ' ');
                        }
                        map.put("longnumber", longNumber);
                        orgTreeData.add(map);
                    }
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", e.getMessage()) });
                }
                return null;
            }
        });
        return orgTreeData;
    }

    /**
     * Clears the tree's checked-id set and every check flag in its cached root.
     */
    private void treeNodeUncheckAtRoot(String treeViewKey) {
        String treeNodeRootCache = null;

        if ("selectedorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "orgTreeRightRoot";
            getPageCache().remove("orgTreeRightNodeIds");
        } else if ("orgtree".equals(treeViewKey)) {
            treeNodeRootCache = "orgTreeLeftRoot";
            getPageCache().remove("orgTreeLeftNodeIds");
        } else if ("selectedadminorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "AdminOrgTreeRightRoot";
            getPageCache().remove("AdminOrgTreeRightNodeIds");
        } else if ("adminorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "AdminOrgTreeLeftRoot";
            getPageCache().remove("AdminOrgTreeLeftNodeIds");
        }
        TreeNode treeNodeRoot = SerializationUtils.fromJsonString(getPageCache().get(treeNodeRootCache), TreeNode.class);

        treeNodeRoot.setCheckable(Boolean.valueOf(false));
        List<TreeNode> children = treeNodeRoot.getChildren();

        uncheckChildNodes(children);
        getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(treeNodeRoot));
    }

    /**
     * Recursively clears the check flag on each node of the list and on all their descendants.
     */
    private void uncheckChildNodes(List<TreeNode> nodes) {
        if (!CollectionUtils.isEmpty(nodes)) {
            nodes.forEach(x -> {
                x.setCheckable(Boolean.valueOf(false));
                List<TreeNode> children = x.getChildren();
                uncheckChildNodes(children);
            });
        }
    }

    /**
     * Checks everything. Every id of the tree's source is added to the checked set, using the
     * search-result source while searching, so ids of orgs not yet loaded are included. All nodes
     * in the cached root are flagged and checked in the view, and both caches are written back.
     */
    public void checkAtRoot(TreeView tv, String treeViewKey) {
        IPageCache pageCache = getPageCache();
        String treeNodeCacheKey = "";
        String treeNodesCheckedCacheKey = "";
        String treeSource = "";

        if ("orgtree".equals(treeViewKey)) {
            treeNodeCacheKey = "orgTreeLeftRoot";
            treeNodesCheckedCacheKey = "orgTreeLeftNodeIds";
            treeSource = StringUtils.isEmpty(pageCache.get("orgtree_search")) ? "bizLeftSource" : "bizLeftSource_search";
        } else if ("adminorgtree".equals(treeViewKey)) {
            treeNodeCacheKey = "AdminOrgTreeLeftRoot";
            treeNodesCheckedCacheKey = "AdminOrgTreeLeftNodeIds";
            treeSource = StringUtils.isEmpty(pageCache.get("adminorgtree_search")) ? "adminLeftSource" : "adminLeftSource_search";
        } else if ("selectedorgtree".equals(treeViewKey)) {
            treeNodeCacheKey = "orgTreeRightRoot";
            treeNodesCheckedCacheKey = "orgTreeRightNodeIds";
            treeSource = StringUtils.isEmpty(pageCache.get("selectedorgtree_search")) ? "bizRightSource" : "bizRightSource_search";
        } else if ("selectedadminorgtree".equals(treeViewKey)) {
            treeNodeCacheKey = "AdminOrgTreeRightRoot";
            treeNodesCheckedCacheKey = "AdminOrgTreeRightNodeIds";
            treeSource = StringUtils.isEmpty(pageCache.get("selectedadminorgtree_search")) ? "adminRightSource" : "adminRightSource_search";
        }

        // 获取缓存中的node
        Set<String> orgTreeLeftNodeIds;
        String orgTreeLeftNodeIdsJson = pageCache.get(treeNodesCheckedCacheKey);
        if (orgTreeLeftNodeIdsJson != null) {
            orgTreeLeftNodeIds = SerializationUtils.fromJsonString(orgTreeLeftNodeIdsJson, Set.class);
        } else {
            orgTreeLeftNodeIds = new HashSet<String>(16);
        }

        String treeSourceData = pageCache.get(treeSource);

        // 将数据源中的全部节点放入已选缓存
        if (StringUtils.isNotEmpty(treeSourceData)) {
            List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(treeSourceData, AdminGroupOrgSearchBean.class);
            for (AdminGroupOrgSearchBean bean : dataSource) {
                orgTreeLeftNodeIds.add(bean.getId());
            }
        }

        String orgTreeRootCache = pageCache.get(treeNodeCacheKey);
        if (StringUtils.isNotEmpty(orgTreeRootCache)) {
            TreeNode rootOrgNode = SerializationUtils.fromJsonString(orgTreeRootCache, TreeNode.class);
            if (rootOrgNode != null) {
                rootOrgNode.setCheckable(true);
                List<TreeNode> childNodeNeedChecked = new ArrayList<TreeNode>(1000);
    
                List<String> childrenNodes2HandleId = new ArrayList<String>(10);

                // 处理子节点
                synchronizeSubOrg(rootOrgNode, orgTreeLeftNodeIds, childNodeNeedChecked, childrenNodes2HandleId, true);

                tv.checkNodes(childNodeNeedChecked);

                // 放入缓存
                getPageCache().put(treeNodesCheckedCacheKey, SerializationUtils.toJsonString(orgTreeLeftNodeIds));
                getPageCache().put(treeNodeCacheKey, SerializationUtils.toJsonString(rootOrgNode));
            }
        }
    }

    /**
     * Loads children on expansion. Left trees read the parent group's data, or group 0 when the
     * tree is in whole-system mode, which matches the keys written by initUnitTreeNormal and
     * initUnitTreeSuper. Right trees read the group's own data. One fixed parent id string is
     * treated as 0 before parsing.
     */
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String adminGroupIdStr = (String)customParams.get("adminGroupId");
        String adminGroupParentIdStr = (String)customParams.get("adminGroupParentId");

        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupParentIdStr)) {
           adminGroupParentIdStr = "0";
        }
       Long adminGroupId = Long.parseLong(adminGroupIdStr);

       TreeView tv = (TreeView)e.getSource();
        String nodeId = (String)e.getNodeId();
        String key = tv.getKey();
        switch (key) {
            case "orgtree":
                adminGroupId = Long.parseLong(adminGroupParentIdStr);
                String topBizTree = (String)getPageCache().get("15_super");
                if (StringUtils.isNotEmpty(topBizTree)) {
                    commonQueryTreeNodeChildren(tv, nodeId, "15", Long.valueOf(0L), "orgTreeLeftRoot", true, "orgTreeLeftNodeIds");
                } else {
                    commonQueryTreeNodeChildren(tv, nodeId, "15", adminGroupId, "orgTreeLeftRoot", true, "orgTreeLeftNodeIds");
                }
                break;

            case "adminorgtree":
                adminGroupId = Long.parseLong(adminGroupParentIdStr);
                String topAdminTree = (String)getPageCache().get("01_super");
                if (StringUtils.isNotEmpty(topAdminTree)) {
                    commonQueryTreeNodeChildren(tv, nodeId, "01", Long.valueOf(0L), "AdminOrgTreeLeftRoot", true, "AdminOrgTreeLeftNodeIds");
                } else {
                    commonQueryTreeNodeChildren(tv, nodeId, "01", adminGroupId, "AdminOrgTreeLeftRoot", true, "AdminOrgTreeLeftNodeIds");
                }
                break;

            case "selectedorgtree":
                commonQueryTreeNodeChildren(tv, nodeId, "15", adminGroupId, "orgTreeRightRoot", false, "orgTreeRightNodeIds");
                break;

            case "selectedadminorgtree":
                commonQueryTreeNodeChildren(tv, nodeId, "01", adminGroupId, "AdminOrgTreeRightRoot", false, "AdminOrgTreeRightNodeIds");
                break;

            default:
                break;
        }
    }

    /**
     * Adds the selected descendants nearest to the clicked node as its children. Org data comes
     * from the cache, or from the database when the cache is empty or '[]'. The org service
     * supplies the clicked node's long number. For clicked '01' and data '01', '01 02', '01 02
     * 05', '01 03', the children are '01 02' and '01 03'; '01 02' is expandable because '01 02 05'
     * follows it. New nodes already in the checked set are checked, and all new nodes are appended
     * to the cached root.
     */
    private void commonQueryTreeNodeChildren(TreeView tv, String nodeId, String orgViewType, Long adminGroupId,
                                             String treeRootCache, boolean isLeftTree, String treeNodeIdCheckedCache) {
        if ("-1".equals(nodeId)) {
            return;
        }
        String orgDataCacheKey = null;
        String errorMsgNotInView = null;
        String errorMsgNotInView2 = null;
        boolean isBizTree = false;
        if (orgViewType.equals("15")) {
            orgDataCacheKey = adminGroupId + "_current_BizDatas";
            errorMsgNotInView = ResManager.loadKDString("该业务单元不在视图中。",
                    "AdminGroupPermPlugin_30", "bos-permission-formplugin");
            errorMsgNotInView2 = ResManager.loadKDString("部分业务单元不在视图中。",
                    "AdminGroupPermPlugin_12", "bos-permission-formplugin");
            isBizTree = true;
        } else if (orgViewType.equals("01")) {
            orgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
            errorMsgNotInView = ResManager.loadKDString("该行政组织不在视图中。",
                    "AdminGroupPermPlugin_31", "bos-permission-formplugin");
            errorMsgNotInView2 = ResManager.loadKDString("部分行政组织不在视图中。",
                    "AdminGroupPermPlugin_13", "bos-permission-formplugin");
        }

        String orgDataStr = getPageCache().get(orgDataCacheKey);
        List<String> orgData;
        if (StringUtils.isNotEmpty(orgDataStr) && !"[]".equals(orgDataStr)) {
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgData = this.queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType, isLeftTree);
        }
        // 查询组织数据
        Map<String, Object> checkedNodeLongInfo = OrgServiceHelper.getOrgLongProperty(orgViewType,
                Long.parseLong(nodeId));
        /* longnumber */
        String checkedNodeLongNumber = (String) checkedNodeLongInfo.get("number");
        // An org without a long number in the view cannot be placed, so a tip with its id is shown
        // and nothing is added.
        if (checkedNodeLongNumber == null) {
            StringBuilder mes = new StringBuilder(errorMsgNotInView).append(
                    ResManager.loadKDString("请修复组织数据[orgId:%s]。", "AdminGroupPermPlugin_32", "bos-permission-formplugin",
                            nodeId));
            getView().showTipNotification(mes.toString(), 7000);
            return;
        }
        checkedNodeLongNumber = checkedNodeLongNumber.replace('!', ' ');
        TreeNode treeRootNodeCache =
                SerializationUtils.fromJsonString(getPageCache().get(treeRootCache), TreeNode.class);
        TreeNode parentTreeNode = treeRootNodeCache.getTreeNode(nodeId, 100);
        int size = orgData.size();
        int i = 0;
        List<TreeNode> nodes = new ArrayList<>(10);
        String lastLongNumber = "_";
        for (String data : orgData) {
            String[] orgDataArr = data.split("_split_");
            String orgName = orgDataArr[1];
            if (orgDataArr.length < 5) {
                i++;
                continue;
            }
            String orgLongNumber = orgDataArr[2];
            if (null == orgLongNumber || orgName == null) {
                this.getView().showTipNotification(errorMsgNotInView2, 7000);
                i++;
                continue;
            }
            // Skips the clicked org itself and anything not under it.
            if (orgLongNumber.equals(checkedNodeLongNumber) || !orgLongNumber.startsWith(checkedNodeLongNumber + " ")) {
                i++;
                continue;
            }
            // Skips descendants of the child just added; they are loaded when that child is
            // expanded.
            if (orgLongNumber.startsWith(lastLongNumber + " ") || orgLongNumber.equals(lastLongNumber)) {
                i++;
                continue;
            }
            TreeNode node = new TreeNode();
            node.setParentid(nodeId);
            if (i + 1 < size) {
                String nextOrg = orgData.get(i + 1);
                String[] orgDataArrNext = nextOrg.split("_split_");
                if (orgDataArrNext.length < 5) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                if (nextLongNumber.startsWith(orgLongNumber + " ")) {
                    node.setChildren(new ArrayList<>());
                }
            }

            node.setId(orgDataArr[0]);
            node.setText(orgDataArr[1]);
            node.setLongNumber(orgDataArr[2]);
            if (isBizTree) {
                if (Boolean.parseBoolean(orgDataArr[3])) {
                    node.setIcon("kdfont kdfont-faren");
                }
            }

            nodes.add(node);
            lastLongNumber = orgLongNumber;
            i++;
        }
        tv.addNodes(nodes);
        String treeNodeIdCheckedJson = getPageCache().get(treeNodeIdCheckedCache);
        Set<String> ids = new HashSet<>(1000);
        if (StringUtils.isNotEmpty(treeNodeIdCheckedJson)) {
            ids = SerializationUtils.fromJsonString(treeNodeIdCheckedJson, Set.class);
        }
        List<TreeNode> needCheckChildren = new ArrayList<>(10);
        for (TreeNode node : nodes) {
            if (ids.contains(node.getId())) {
                node.setCheckable(true);
                needCheckChildren.add(node);
            }
        }
        tv.checkNodes(needCheckChildren);
        // The cached root is updated only when children were found.
        if (!CollectionUtils.isEmpty(nodes)) { /* 非空的，插入树节点缓存 */
            if (parentTreeNode.getChildren() == null) {
                parentTreeNode.setChildren(new ArrayList<>(10));
            }
            parentTreeNode.getChildren().addAll(nodes);
            getPageCache().put(treeRootCache, SerializationUtils.toJsonString(treeRootNodeCache));
        }
    }

    /**
     * Registered in addListener, and leaves the exception-user selection unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    /**
     * Builds a tab's trees on its first selection; the system tab was already built in
     * afterCreateNewData. Group id, parent and level come from current_group_info, and a per-tab
     * '_loaded' flag stops later rebuilds. The exception-user grid loads together with the
     * administrative-org tab.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {

        String tabKey = evt.getTabKey();
        if ("tabpage_sys".equals(tabKey)) {
            return;
        }
        String currentGroupInfo = this.getPageCache().get("current_group_info");
        String[] info = currentGroupInfo.split("_");
        Long adminGroupId = Long.parseLong(info[0]);
        Long adminGroupParentId = Long.parseLong(info[1]);
        Long level = Long.parseLong(info[2]);

        if ("tabpage_bizunit".equals(tabKey)) {
            String treeLoaded = this.getPageCache().get("tree_bizunit_loaded");
            if (StringUtils.isNotEmpty(treeLoaded)) {
                return;
            }
            this.initUnitTree("15", adminGroupParentId, level);
            this.buildSelectedOrgTree(adminGroupId, "15", level);
            this.getPageCache().put("tree_bizunit_loaded", "true");
        } else if ("tabpage_adminorg".equals(tabKey)) {
            String treeLoaded = this.getPageCache().get("tree_adminorg_loaded");
            if (StringUtils.isNotEmpty(treeLoaded)) {
                return;
            }
            this.initUnitTree("01", adminGroupParentId, level);
            this.buildSelectedOrgTree(adminGroupId, "01", level);
            this.loadExtraUser(adminGroupId);
            this.getPageCache().put("tree_adminorg_loaded", "true");
        } else if ("tabpage_app".equals(tabKey)) {
            String treeLoaded = this.getPageCache().get("tree_app_loaded");
            if (StringUtils.isNotEmpty(treeLoaded)) {
                return;
            }
            this.initAppTree(adminGroupParentId, level);
            this.buildSelectedAppTree(adminGroupId, level);
            this.getPageCache().put("tree_app_loaded", "true");
        }

    }

    /**
     * Rebuilds trees when a show-code switch changes. For shownum, the flag is stored and both
     * system trees are rebuilt under a loading indicator. Cached roots are dropped when codes are
     * turned off; when codes are on, the builders bypass the cache themselves. The assigned tree
     * redraws from sysRightSource when present, so unsaved moves remain. For appshownum, both app
     * trees are rebuilt, and the selected tree reads Current_AppData.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // 用的是哪个开关
        if ("shownum".equals(propName)) {
            this.getView().showLoading(
                    new LocaleString(ResManager.loadKDString("正在加载...", "AdminGroupPermPlugin_33", "bos-permission-formplugin")));

            IPageCache pageCache = this.getPageCache();
            pageCache.put("shownum", newValue + "");
            /* 弹出页面参数 */
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String adminGroupStr = (String) customParams.get("adminGroupId");
            String levelStr = (String) customParams.get("level");
            long adminGroupId = Long.parseLong(adminGroupStr);
            long level = Long.parseLong(levelStr);
            if ("false".equals(newValue.toString())) {
                pageCache.remove("sysTreeLeftRoot");
            }
            this.initSysLeftTree(adminGroupId, level);
            if ("false".equals(newValue.toString())) {
                pageCache.remove("sysTreeRightRoot");
            }
            this.initSysRightTree(adminGroupId, level);
            this.getView().hideLoading();
        } else if ("appshownum".equals(propName)) {
            IPageCache pageCache = this.getPageCache();
            pageCache.put("appshownum", newValue + "");
            String currentGroupInfo = this.getPageCache().get("current_group_info");
            String[] info = currentGroupInfo.split("_");
            Long adminGroupId = Long.parseLong(info[0]);
            Long adminGroupParentId = Long.parseLong(info[1]);
            Long level = Long.parseLong(info[2]);
            this.initAppTree(adminGroupParentId, level);
            this.buildSelectedAppTree(adminGroupId, level);
        }
    }

    /**
     * Writes every changed category in one new transaction. The affected groups are this group and
     * every group whose long number starts with its own, found with LIKE. A category runs only
     * when its change flag is set; afterwards its cached data is dropped and its right tree
     * reloaded. removeCache then clears the flags and pending sets. Any exception is logged, the
     * transaction is marked for rollback and an error is shown; try-with-resources closes the
     * handle.
     */
    private void save() {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DynamicObject currentAdminGroup = (DynamicObject) this.getModel().getValue("usergroup");
                Long adminGroupId = currentAdminGroup.getLong("id");
                long level = currentAdminGroup.getLong("level");
                String longNumber = currentAdminGroup.getString("longnumber");
                DynamicObject[] adminGroups = BusinessDataServiceHelper.load("perm_admingroup", "id",
                        new QFilter[]{new QFilter("longNumber", "like", longNumber + "%")});
                List<Long> adminGroupIds = new ArrayList<>(10);
                for (DynamicObject adminGroup : adminGroups) {
                    adminGroupIds.add(adminGroup.getLong("id"));
                }
                IPageCache pageCache = this.getPageCache();

                String sys_change = pageCache.get("sys_change");
                if (StringUtils.isNotEmpty(sys_change)) {
                    this.saveSysPerm(adminGroupId, adminGroupIds);
                    // Dropping the cached root makes initSysRightTree redraw; sysRightSource
                    // stays, so the tree is drawn from it.
                    pageCache.remove("sysTreeRightRoot");
                    this.initSysRightTree(adminGroupId, level);
                }

                String biz_change = pageCache.get("biz_change");
                if (StringUtils.isNotEmpty(biz_change)) {
                    this.saveUnit("15", adminGroupId, adminGroupIds);
                    pageCache.remove("orgTreeRightRoot");
                    // Without the current data, buildSelectedOrgTree reloads from the database and
                    // resets both origin and current.
                    pageCache.remove(adminGroupId + "_current_BizDatas");
                    this.buildSelectedOrgTree(adminGroupId, "15", level);
                }

                String admin_change = pageCache.get("admin_change");
                if (StringUtils.isNotEmpty(admin_change)) {
                    this.saveUnit("01", adminGroupId, adminGroupIds);
                    pageCache.remove("AdminOrgTreeRightRoot");
                    pageCache.remove(adminGroupId + "_current_AdminOrgDatas");
                    this.buildSelectedOrgTree(adminGroupId, "01", level);
                }

                String app_change = pageCache.get("app_change");
                if (StringUtils.isNotEmpty(app_change)) {
                    this.saveApp(adminGroupId, adminGroupIds);
                    // Same for apps: buildSelectedAppTree reloads and resets both app sets.
                    pageCache.remove("Current_AppData");
                    this.buildSelectedAppTree(adminGroupId, level);
                }

                String extraUser_change = pageCache.get("extraUser_change");
                if (StringUtils.isNotEmpty(extraUser_change)) {
                    this.saveExtraUser(adminGroupId);
                    // loadExtraUser resets both user sets after the write.
                    this.loadExtraUser(adminGroupId);
                }

                this.removeCache();

                this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "AdminGroupPermPlugin_34", "bos-permission-formplugin"),
                        2000);
            } catch (Exception e) {
                logger.error("管理员权限配置保存失败," + e.getMessage(), e);
                txHandle.markRollback();
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "AdminGroupPermPlugin_35", "bos-permission-formplugin"));
            }
        }
    }

    /**
     * Writes exception users for this group only. Deletes are limited to ids present in
     * Origin_ExtraUser, since the other ids were never stored. Adds skip ids that are already in
     * it.
     */
    private void saveExtraUser(Long adminGroupId) {
        IPageCache pageCache = this.getPageCache();
        String user_add_set = pageCache.get("user_add_ids");
        String user_del_set = pageCache.get("user_del_ids");
        Set<String> originUser = SerializationUtils.fromJsonString(pageCache.get("Origin_ExtraUser"), Set.class);
        // 批量删除
        if (StringUtils.isNotEmpty(user_del_set)) {
            Set<String> delUsersStr = SerializationUtils.fromJsonString(user_del_set, Set.class);
            Set<String> delUsers = new HashSet<>(originUser);
            delUsers.retainAll(delUsersStr);
            Set<Long> delUserIds = delUsers.stream().map(Long::parseLong).collect(Collectors.toSet());
            if (delUserIds.size() > 0) {
                DeleteServiceHelper.delete("perm_admingroupadduser",
                        new QFilter[]{new QFilter("usergroup", "in", adminGroupId).and("user", "in", delUserIds)});
            }
        }

        // 批量新增
        if (StringUtils.isNotEmpty(user_add_set)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupadduser");
            Set<String> addUsers = SerializationUtils.fromJsonString(user_add_set, Set.class);
            // 过滤掉已存在的数据
            addUsers.removeAll(originUser);
            List<DynamicObject> addList = new ArrayList<>(10);
            for (String userId : addUsers) {
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("usergroup", adminGroupId);
                dynamicObject.set("user", Long.parseLong(userId));
                addList.add(dynamicObject);
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }
        }

    }

    /**
     * Deletes removed apps from this group and all its descendants, and adds new apps to this
     * group only, skipping those in Origin_AppData. Each delete entry 'cloudId|appId' contributes
     * its app id; for example, 'C1|A1' gives 'A1'. When descendants exist, getExcessData names the
     * apps outside the new range, and they are removed across the subtree.
     */
    private void saveApp(Long adminGroupId, List<Long> adminGroupIds) {
        IPageCache pageCache = this.getPageCache();
        String app_add_set = pageCache.get("app_add_ids");
        String app_del_set = pageCache.get("app_del_ids");
        Set<String> originApp = SerializationUtils.fromJsonString(pageCache.get("Origin_AppData"), Set.class);
        // 批量删除
        if (StringUtils.isNotEmpty(app_del_set)) {
            Set<String> appFilter = new HashSet<>(16);
            Set<String> delApps = SerializationUtils.fromJsonString(app_del_set, Set.class);
            for (String app : delApps) {
                String[] info = app.split("\\|");
                appFilter.add(info[1]);
            }
            if (appFilter.size() > 0) {
                DeleteServiceHelper.delete("perm_admingroupapp",
                        new QFilter[]{new QFilter("usergroup", "in", adminGroupIds).and("app", "in", appFilter)});
            }
        }

        // 批量新增
        if (StringUtils.isNotEmpty(app_add_set)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupapp");
            Set<String> addApps = SerializationUtils.fromJsonString(app_add_set, Set.class);
            // 过滤掉已存在的数据
            addApps.removeAll(originApp);
            List<DynamicObject> addList = new ArrayList<>(10);
            for (String app : addApps) {
                String[] info = app.split("\\|");
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("usergroup", adminGroupId);
                dynamicObject.set("app", info[1]);
                addList.add(dynamicObject);
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }
        }
        if (adminGroupIds.size() > 1) {
            /* 清理超出的 */
            Map<String, Object> excessData = AdminGroupService.getExcessData(4, adminGroupId, adminGroupIds);
            Set<Long> groupFilter = (Set<Long>) excessData.get("key_group");
            if (!CollectionUtils.isEmpty(groupFilter)) {
                Set<String> appFilter = (Set<String>) excessData.get("key_bizapp");
                DeleteServiceHelper.delete("perm_admingroupapp",
                        new QFilter[]{new QFilter("usergroup", "in", adminGroupIds).and("app", "in", appFilter)});
            }
        }
    }

    /**
     * Applies the same pattern to orgs. Deletes remove the org ids across the whole subtree, and
     * adds go to this group, minus orgs already in the origin data. When descendants exist,
     * getExcessData picks the groups and orgs to trim. The origin org ids are the first field of
     * each packed string.
     */
    private void saveUnit(String viewType, Long adminGroupId, List<Long> subAdminGroups) {
        int excessType = 0;
        String meta;
        String originDataKey;
        String addKey;
        String delKey;
        if ("15".equals(viewType)) {
            meta = "perm_admingroupbizunit";
            originDataKey = "_BizDatas";
            addKey = "biz_add_ids";
            delKey = "biz_del_ids";
            excessType = 2;
        } else {
            meta = "perm_admingrouporg";
            originDataKey = "_AdminOrgDatas";
            addKey = "admin_add_ids";
            delKey = "admin_del_ids";
            excessType = 3;
        }

        IPageCache pageCache = this.getPageCache();
        String add_set = pageCache.get(addKey);
        String del_set = pageCache.get(delKey);
        Set<String> originData =
                SerializationUtils.fromJsonString(pageCache.get(adminGroupId + originDataKey), Set.class);
        Set<String> originOrg = originData.stream().map(x -> x.split("_split_")[0]).collect(Collectors.toSet());
        // 批量删除
        if (StringUtils.isNotEmpty(del_set)) {
            Set<Long> orgFilter = new HashSet<>(16);
            Set<String> delOrgs = SerializationUtils.fromJsonString(del_set, Set.class);
            for (String orgId : delOrgs) {
                orgFilter.add(Long.parseLong(orgId));
            }
            if (orgFilter.size() > 0) {
                DeleteServiceHelper.delete(meta,
                        new QFilter[]{new QFilter("usergroup", "in", subAdminGroups).and("org", "in", orgFilter)});
            }
        }
        // 批量新增
        if (StringUtils.isNotEmpty(add_set)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(meta);
            Set<String> addOrgs = SerializationUtils.fromJsonString(add_set, Set.class);
            // 过滤掉已存在的数据
            addOrgs.removeAll(originOrg);
            List<DynamicObject> addList = new ArrayList<>(10);
            for (String orgId : addOrgs) {
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("usergroup", adminGroupId);
                dynamicObject.set("org", orgId);
                addList.add(dynamicObject);
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }
        }
        if (subAdminGroups.size() > 1) {
            /* 清理超出的 */
            Map<String, Object> excessData = AdminGroupService.getExcessData(excessType, adminGroupId, subAdminGroups);
            Set<Long> groupFilter = (Set<Long>) excessData.get("key_group");
            if (!CollectionUtils.isEmpty(groupFilter)) {
                Set<Long> orgFilter = (Set<Long>) excessData.get("key_org");
                DeleteServiceHelper.delete(meta,
                        new QFilter[]{new QFilter("usergroup", "in", groupFilter).and("org", "in", orgFilter)});
            }
        }
    }

    /**
     * 保存系统权限.
     *
     * @param userGroupId 用户组ID
     *
     * @param exceptUserGroupIds 用户组Id集合
     **/
    private void saveSysPerm(Long userGroupId, List<Long> exceptUserGroupIds) {
        // Deletes removed items for this group only, with a batch SQL delete, and inserts new
        // items minus those in Origin_SysData. When descendants exist, it also deletes what
        // getExcessData returns under 'key_group'. Those are parameter rows for the same
        // statement, so each row must hold group id, app, entity number and item, in that order.
        IPageCache pageCache = this.getPageCache();

        // 新增、删除的系统权限
        String sys_add_set = pageCache.get("sys_add_ids");
        String sys_del_set = pageCache.get("sys_del_ids");
        Set<String> originPerm = SerializationUtils.fromJsonString(pageCache.get("Origin_SysData"), Set.class);
        Set<String> currentPerm = SerializationUtils.fromJsonString(pageCache.get("Current_SysData"), Set.class);

        String delSql = "DELETE FROM t_perm_admingroupfunperm WHERE fusergroupid = ? AND fappid = ? AND fentitynum = ? AND fpermitemid = ? ";
        if (StringUtils.isNotEmpty(sys_del_set)) {
            Set<String> delPerms = SerializationUtils.fromJsonString(sys_del_set, Set.class);
            List<Object[]> delParams = new ArrayList<>(delPerms.size());
            for (String delPerm : delPerms) {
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
        if (exceptUserGroupIds.size() > 1) {
            Map<String, Object> excessData =
                    AdminGroupService.getExcessData(1, userGroupId,
                            exceptUserGroupIds);
            List<Object[]> delParams = (List<Object[]>)excessData.get("key_group");
            if (!CollectionUtils.isEmpty(delParams)) {
                DB.executeBatch(DBRoute.permission, delSql, delParams);
            }
        }
        // Origin catches up with current here because initSysRightTree, which follows in save, can
        // return early from sysRightSource without resetting it.
        pageCache.put("Origin_SysData", SerializationUtils.toJsonString(currentPerm));
    }

    /**
     * Clears change flags and pending add and delete sets so the next save starts from an empty
     * difference; current and origin selections stay. It also clears the shared permission caches
     * held by CacheMrg after the writes.
     */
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
        CacheMrg.clearAllCache();
        CacheMrg.clearHasEnableOldAdmin();
    }
}
