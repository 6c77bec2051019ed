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

/**
 * Form plugin for an admin group's permission scope. It keeps four pairs of trees: permission
 * items, business units, admin orgs and apps, each with an available (left) and a selected (right)
 * tree. Search text filters a tree using source data kept in the page cache.
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin
		implements TreeNodeQueryListener,TreeNodeClickListener,TreeNodeCheckListener,BeforeF7SelectListener,TabSelectListener{
    
	private static final Log logger = LogFactory.getLog(AdminGroupPermPlugin.class);
	
	/**
	 * These maps are rebuilt from the page cache in initialize(), so anything that must survive
	 * between calls has to be written back to the cache, not just to the field.
	 */
	private Map<String, String> sysNodeNameMap;
	
	private Map<String, String> sysNodeNameNumMap;
	

    private Map<String, String> appNodeNameMap;
	
	private Map<String, String> bizUnitNodeMap;
	
	private Map<String, String> adminOrgNodeMap;
	
	private Map<String, String> allOrgNameMap;
	
	private Map<String,String> orgPatternTypeMap;

	private Map<String,String> appIdNameMap;

	private Map<String, String> appIdNumberMap;
	
	private Map<String, String> entityNumNameMap;
	
	private Map<String, String> permItemIdNameMap;
	
	private Map<String, String> permItemIdNumberMap;
	
	private Map<String, String> appCloudInfoMap;
	
	private final static int SYS = 1;
	private final static int BIZ = 2;
	private final static int ADMIN = 3;
	private final static int APP = 4;
	
	private final static String KEY_GROUP = "key_group";			//用户组
	private final static String KEY_ORG = "key_org";				//业务单元，管理单元范围
	private final static String KEY_BIZAPP = "key_bizapp";			//业务应用范围
	private final static String KEY_ENTITY = "key_entity";			//实体
	private final static String KEY_PERMITEM = "key_permitem";		//权限项
	
	@Override
	public void initialize() {
		super.initialize();
		
		// The node maps are read with get() and never written here. When the key is absent, the
		// map starts empty.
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
		
		// The lookup maps are large, so they use getBigObject(). They are loaded from the helpers
		// only when the cache has no entry, then stored so later calls on the same page skip the
		// load.
		String allOrgNameMapStr = (String) this.getPageCache().getBigObject("allOrgNameMap");
        if (StringUtils.isNotEmpty(allOrgNameMapStr)) {
            allOrgNameMap = SerializationUtils.fromJsonString(allOrgNameMapStr, Map.class);
        } else {
            allOrgNameMap = OrgHelper.getAllOrgNameMap();
            this.getPageCache().putBigObject("allOrgNameMap", SerializationUtils.toJsonString(allOrgNameMap));
        }
		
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
		
		addListener();
	}

	/**
	 * Registers the search, tree, tab, F7 and button listeners. The custom params adminGroupId and
	 * level must be numeric strings, or Long.parseLong throws and initialization fails.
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
        // The parent id is parsed only when level is not 1. For level 1 the parent stays 0, and
        // adminGroupParentId may be absent.
        if(level != 1){
            adminGroupParentId = Long.parseLong(adminGroupParentStr);
        }
	    
		Search sysLeftSearch = this.getControl("sysleftsearch");
        // The tree is cleared before the text is checked. Each matching entity adds one
        // "key|permItem" entry per permission item, and the LinkedHashSet keeps the source order.
        // An entity with no permission items adds nothing.
        sysLeftSearch.addEnterListener(see ->{
        	IPageCache pageCache = this.getView().getPageCache();
            
        	TreeView tv = this.getControl("systree");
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
            	// The filtered root is cached under sysTreeLeftRoot. Clearing the search removes
            	// it and rebuilds the full tree.
            	getPageCache().put("sysTreeLeftRoot",SerializationUtils.toJsonString(rootNode));
        	} else {
        		getPageCache().remove("sysTreeLeftRoot");
        		this.initSysLeftTree(adminGroupId,level);
        	}
        	
        });
        
        Search sysRightSearch = this.getControl("sysrightsearch");
        sysRightSearch.addEnterListener(see ->{
        	IPageCache pageCache = this.getView().getPageCache();
            
        	TreeView tv = this.getControl("selectedsystree");
        	String searchText = see.getText();
        	if (StringUtils.isNotEmpty(searchText)) {
        		Set<String> selectData = new LinkedHashSet<>(16);
        		Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("sysRightSource"), Map.class);
        		// This return happens before deleteAllNodes, so an empty or missing source leaves
        		// the current tree unchanged.
        		if (CollectionUtils.isEmpty(dataSource)) {
        			return;
                }
        		for (Entry<String, String> entry : dataSource.entrySet()) {
        			String value = entry.getValue();
		            // Blank values and beans without an entity name are skipped, so they never
		            // match.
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
        		// An empty set rebuilds the selected tree with no extra items.
        		this.rebuildSysRightTree(true, new HashSet<>(16));
        	}
        	
        });

        Search bizLeftSearch = this.getControl("bizleftsearch");
        // The lambdas need an effectively final copy, because adminGroupParentId is reassigned
        // above.
        long finalAdminGroupParentId = adminGroupParentId;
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
        			// A row matches when the text is a substring of either its name or its number.
        			if (bean.getOrgName().contains(searchText) || bean.getNumber().contains(searchText)) {
        				// The count is checked before adding, so the 1001st match shows the tip
        				// and returns. Because this happens before deleteAllNodes and before the
        				// cache writes, the tree and the earlier search state stay as they were.
        				if (++i > 1000) {
        					this.getView().showTipNotification(getSearchTips());
        					return;
        				}
        				// Details are deduplicated in a set, while every matching bean goes to
        				// selectSource.
        				selectData.add(bean.getDetail());
        				selectSource.add(bean);
        			}
        		}
        		//搜索到的数据排序，用于构建树节点
        		List<String> dataList = new ArrayList<>(selectData);
        		// A HashSet has no order, so the list is sorted here. This gives the tree a fixed
        		// build order.
        		orgDataSort(dataList);
        		
        		// The flag and the filtered source are written only on a successful search. Both
        		// are removed when the text is cleared, so the tree is never left flagged while
        		// showing unfiltered data.
        		pageCache.put("orgtree_search", "true");
            	tv.deleteAllNodes();
            	this.buildOrgTreeForSearch("orgTreeLeftRoot", tv, getBizUnitRootNodeText(), dataList,true);
            	pageCache.put("bizLeftSource_search", SerializationUtils.toJsonString(selectSource));
        	} else {
        		pageCache.remove("orgtree_search");
            	pageCache.remove("bizLeftSource_search");
        		// The super variant is chosen whenever the cache holds any non-empty value under
        		// 15_super. The value itself is not inspected.
        		if(StringUtils.isNotEmpty(pageCache.get("15_super"))){
        		    this.initUnitTreeSuper("15");
        		}else {
        		    this.initUnitTreeNormal("15",finalAdminGroupParentId, level);
        		}
            	
        	}
        	
        });
        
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
            	// Clearing the search rebuilds the selected tree for the current group, not for
            	// its parent.
            	this.buildSelectedOrgTree(adminGroupId, "15",level);
        	}
        	
        });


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
            	// Same flow as the business unit search, but with the 01 code, its own cache keys,
            	// and false as the last argument.
            	this.buildOrgTreeForSearch("AdminOrgTreeLeftRoot", tv, getAdminOrgRootNodeText(), dataList, false);
            	pageCache.put("adminLeftSource_search", SerializationUtils.toJsonString(selectSource));
        	} else {
        		pageCache.remove("adminorgtree_search");
            	pageCache.remove("adminLeftSource_search");
            	// The 01_super key selects the super variant here, the same way 15_super does for
            	// business units.
            	if(StringUtils.isNotEmpty(pageCache.get("01_super"))){
            	    this.initUnitTreeSuper("01");
            	}else {
            	    this.initUnitTreeNormal("01",finalAdminGroupParentId, level);
            	}
        	}
        	
        });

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
        
        Search appLeftSearch = this.getControl("appleftsearch");
        appLeftSearch.addEnterListener(see ->{
        	IPageCache pageCache = this.getView().getPageCache();
            
        	TreeView tv = this.getControl("apptree");
        	String searchText = see.getText();
        	if (StringUtils.isNotEmpty(searchText)) {
        		Set<String> selectData = new HashSet<>(16);
        		Map<String, String> dataSource = SerializationUtils.fromJsonString(pageCache.get("appLeftSource"), Map.class);
        		// An empty source returns before deleteAllNodes, so the shown tree stays. Matching
        		// is a substring test on the map value, and keys are collected.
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
        		// Clearing the search rebuilds from the parent group's id, the same id used by the
        		// org left trees.
        		initAppTree(finalAdminGroupParentId,level);
        	}
        	
        });
        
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
        			// Null values are skipped here, so a missing name never matches.
        			if (null != entry.getValue() && entry.getValue().contains(searchText)) {
        				selectData.add(entry.getKey());
        			}
        		}
        		tv.deleteAllNodes();
        		this.getAppTreeRootNodeForSearch(tv, selectData, getSelectAppRootNodeText());
        	} else {
        		// Clearing the search rebuilds the selected app tree with an empty extra set.
        		this.rebuildAppRightTree(true, new HashSet<>(16));
        	}
        	
        });

	    // The plugin itself handles expand and check on all four org trees. Events from the four
	    // trees are told apart only by the event's source, so a new org tree needs both listeners
	    // added here.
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
		
		// Tab switches are handled by this plugin, and so is the F7 selection on
		// admin_exception_user.
		Tab mainTab = this.getControl("tabap");
		mainTab.addTabSelectListener(this);
		
		BasedataEdit additionUser = this.getControl("admin_exception_user");
        additionUser.addBeforeF7SelectListener(this);
		
		// Button and toolbar clicks are routed to this plugin. A new button has no effect until
		// its key is listed here.
		super.addClickListeners("btn_addorg","btn_deleteorg","btn_addadminorg","btn_deleteadminorg",
		        "btn_addapp","btn_delapp","btn_addsys","btn_delsys");
        
        super.addItemClickListeners("tbmain","toolbarap");
	
	}
	
	
}
