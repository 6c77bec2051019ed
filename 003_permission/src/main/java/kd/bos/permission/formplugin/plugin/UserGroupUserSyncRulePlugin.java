/*
 * Lets a user edit, per user group, the rules that decide which records of each source entity sync
 * users into that group. preOpenForm refuses to open for the preset default category or a category
 * with no source entities. afterCreateNewData fills the entry grid either from the category's
 * source entities or from saved perm_usrgrpsync_rule records. In complex mode, row clicks move the
 * rule designer's content into the row clicked before, tracked in the page cache as
 * last_click_row. Modal pickers answer through closedCallBack by action id, and a successful
 * donothing_save replaces all of the group's stored rules.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.UsrGrpAssignUserPlugin;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户组用户同步规则设置
 *
 */
public class UserGroupUserSyncRulePlugin extends AbstractFormPlugin implements IBillPlugin {
    private static final Log logger = LogFactory.getLog(UsrGrpAssignUserPlugin.class);
    
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final String ENTRYENTITY = "entryentity";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
        // The opener must pass the group id as a Long under usrgrpid, because the value is cast
        // directly.
        Long usrGrpId = (Long) e.getFormShowParameter().getCustomParam("usrgrpid");
		// 获取用户组
		DynamicObject userGroup = BusinessDataServiceHelper.loadSingleFromCache(usrGrpId, "bos_usrgrp",
				"id,usrgrpstd.id");
		long usrGrpStdId = userGroup.getLong("usrgrpstd.id");
		// Groups filed under the preset default category cannot get rules, so opening is cancelled
		// with a message instead.
		if (PermHelperConst.NOTCLASSIFY_STDID.equals(usrGrpStdId)) {
			// 预置根分类不支持配置用户同步规则
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("当前用户组的分类“默认分类”为系统预置，不支持配置用户同步规则。", "UserGroupUserSyncRulePlugin_0", "bos-permission-formplugin", new Object[0]));
		} else {
			DynamicObject userGroupStandard = BusinessDataServiceHelper.loadSingleFromCache(usrGrpStdId,
					"perm_usergroupstandard");
			// 同步数据源实体集合
			DynamicObjectCollection entrySrcEnt = userGroupStandard
					.getDynamicObjectCollection("entry_srcent");
			// A null or empty source list also cancels opening, because afterCreateNewData builds
			// one entry row per source entity and would otherwise have nothing to show.
			if (CollectionUtils.isEmpty(entrySrcEnt)) {
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("该用户组的“分类”没有配置“用户同步数据源”。", "UserGroupUserSyncRulePlugin_1", "bos-permission-formplugin", new Object[0]));
			}
		}
	}
    
	@Override
    public void initialize() {
        // 隐藏规则设置区域
        this.getView().setVisible(Boolean.FALSE, new String[]{"ruleap"});
        TextEdit grpRefFieldName = this.getControl("grpreffieldname");
        // Opens the field picker for the selected row's source entity. It assumes at least one row
        // is selected, since it reads selectRows[0].
        grpRefFieldName.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                EntryGrid sourceEntity = UserGroupUserSyncRulePlugin.this.getControl(ENTRYENTITY);
                int[] selectRows = sourceEntity.getSelectRows();
                DynamicObject[] dataEntitys = sourceEntity.getEntryData().getDataEntitys();
                if(dataEntitys != null) {
                	// 获取选中行的对象
                    DynamicObject dataEntity = dataEntitys[selectRows[0]];
                    // 源实体名称
                    String number = dataEntity.getString("source_entity.number");
                    if(StringUtils.isNotEmpty(number)) {
                    	// The picked field comes back through closedCallBack under the action id
                    	// chooseCustomField.
                    	showFieldPage(number);
                    }
                }
            }
        });
        
        TextEdit grpRefValueName = this.getControl("grprefvaluename");
        grpRefValueName.addClickListener(new ClickListener() {
        	@Override
        	public void click(EventObject evt) {
        		EntryGrid sourceEntity = UserGroupUserSyncRulePlugin.this.getControl(ENTRYENTITY);
                int[] selectRows = sourceEntity.getSelectRows();
                DynamicObject[] dataEntitys = sourceEntity.getEntryData().getDataEntitys();
                if(dataEntitys != null) {
                	// 获取选中行的对象
                    DynamicObject dataEntity = dataEntitys[selectRows[0]];
                    // 分组字段
                    String grpRefFieldName = dataEntity.getString("grpreffieldname");
                    // 分组字段基础资料
                    String grpRefBdType = dataEntity.getString("grprefbdtype");
                    // A value can only be chosen after a group field, because choosing the field
                    // also sets grprefbdtype, which names the list that showPage opens.
                    if(StringUtils.isEmpty(grpRefFieldName)) {
                    	// 请先选择 “分组字段”。
                    	UserGroupUserSyncRulePlugin.this.getView().showTipNotification(ResManager.loadKDString("请先选择“分组字段”。", "UserGroupUserSyncRulePlugin_2", "bos-permission-formplugin", new Object[0]), 2000);
                    } else {
                    	showPage(grpRefBdType);
                    }
                }
        	}
        });
        EntryGrid entryEntity = this.getControl(ENTRYENTITY);
        entryEntity.addRowClickListener(new RowClickEventListener() {
			@Override
			public void entryRowClick(RowClickEvent evt) {
				Boolean complexRule = (Boolean) getModel().getValue("iscomplexrule");
				// In simple mode row clicks do nothing here, because the filter designer is used
				// only for complex rules.
				if(complexRule) {
					// 1、切换行获取之前的值
					String lastClickRowStr = getPageCache().get("last_click_row");
					// Before switching rows, the designer's current content is written to the row
					// clicked last time, which the page cache remembers between requests. For
					// example, with row 0 shown and edited, clicking row 2 stores the JSON into
					// row 0's rule_detail and then records "2" as the last row.
					if(StringUtils.isNotEmpty(lastClickRowStr)) {
						int lastClickRow = Integer.parseInt(lastClickRowStr);
						// 2、保存规则之前修改的值
						String ruleInfo = getRuleInfo();
						// getRuleInfo returns null for a designer with no filter rows, so an empty
						// designer leaves the earlier row's stored rule unchanged.
						if(StringUtils.isNotEmpty(ruleInfo)) {
							getModel().setValue("rule_detail", ruleInfo, lastClickRow);
						}
					}
					// 3、刷新页面绑定数据
					int row = evt.getRow();
					// 记住本次点击的行信息
					getPageCache().put("last_click_row", row + "");
					//源实体
					DynamicObject sourceEntity = (DynamicObject) getModel().getValue("source_entity", row);
					// 复杂规则
					String ruleDetail = (String) getModel().getValue("rule_detail", row);
					// 清空规则
					clearFilterGridData();
					// 规则设计器控件
					FilterGrid filterGrid = (FilterGrid)getControl("rule");
					// 获取数据实体类型
					MainEntityType entityType = EntityMetadataCache.getDataEntityType(sourceEntity.getString("number"));
					// 获取过滤的字段
					EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
					// Filter columns come from the source entity's metadata and are trimmed by
					// PermCommonUtil before the grid receives them, so users can only build
					// conditions on the remaining fields.
					List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
					filterGrid.setEntityNumber(entityType.getName());
					PermCommonUtil.removeExtraColumn(filterColumns, entityType);
					filterGrid.setFilterColumns(filterColumns);
					// 数据源规则信息
					if(StringUtils.isNotEmpty(ruleDetail)) {
						// 替换反斜杠后再反序列化
						ruleDetail = PermCommonUtil.replaceBackSlach(ruleDetail);
						// Rows without a stored rule skip this step and keep the empty designer
						// produced by clearFilterGridData above.
						FilterCondition filterCondition = SerializationUtils.fromJsonString(ruleDetail, FilterCondition.class);
						filterGrid.SetValue(filterCondition);
					}
					getView().setVisible(Boolean.TRUE, new String[]{"ruleap"});
					getView().updateView("ruleap");
					getView().updateView("rule");
				}
				
			}
		});
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
    	
        Long usrGrpId = (Long) this.getView().getFormShowParameter().getCustomParam("usrgrpid");

        // 用户组
        this.getModel().setValue("usergroup", usrGrpId);
        // 获取用户组
		DynamicObject userGroup = BusinessDataServiceHelper.loadSingleFromCache(usrGrpId, "bos_usrgrp",
				"id,usrgrpstd.id");
        // Re-sets the group from the loaded record's id, so the field holds the id of a record
        // that actually exists.
        this.getModel().setValue("usergroup", userGroup.get("id"));

        // 查询出保存规则信息，如果用户组配置过规则，则加载规则数据。
        Long usrGrpStdId = userGroup.getLong("usrgrpstd.id");
 
        // Saved rules are keyed by primary key. When the map is empty, the group has never been
        // saved and defaults come from its category.
        Map<Object, DynamicObject> userGroupSyncRules = BusinessDataServiceHelper.loadFromCache("perm_usrgrpsync_rule", new QFilter[] {new QFilter("usergroup", "=", userGroup.get("id"))});
        if(CollectionUtils.isEmpty(userGroupSyncRules)) {
        	// 用户组未配置用户同步规则，从数据源体系中查找
        	DynamicObject userGroupStandard = BusinessDataServiceHelper.loadSingleFromCache(usrGrpStdId, "perm_usergroupstandard");
        	// Without a category there are no source entities to build rows from, so the grid is
        	// left empty after the notice.
        	if(userGroupStandard == null) {
         		// 用户组未配置“分类”。
            	  this.getView().showTipNotification(ResManager.loadKDString("该分组未设置“分类”。", "UserGroupUserSyncRulePlugin_3", "bos-permission-formplugin", new Object[0]), 2000);
            	  return;
            }
            // 获取用户组标准设置的数据源实体，生成用户组同步规则
            DynamicObjectCollection entrySrcEnt = userGroupStandard.getDynamicObjectCollection("entry_srcent");
            List<String> entitySourceNumber = new ArrayList<String>(10);
            TableValueSetter vs = new TableValueSetter(new String[]{"source_entity", "userfieldname", "userfieldkey"});
            for(DynamicObject srcEnt : entrySrcEnt) {
            	String entityNum = srcEnt.getString("source_entity.number");
            	entitySourceNumber.add(entityNum);
            	String userFieldKey = srcEnt.getString("userfieldkey");
            	// The user field's display name is looked up by its key. A key missing from the
            	// map gives a null name in that row.
            	Map<String, String> entityUserFieldMap = PermCommonUtil.getEntityUserFieldMap(entityNum);
            	String fieldName = entityUserFieldMap.get(userFieldKey);
            	
            	vs.addRow(new Object[] {entityNum, fieldName, userFieldKey});
            }

            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
            // 设置基础资料下拉选项
            this.setItemClassTypeEdit(entitySourceNumber);
        }
        else {
            // 用户组配置了用户同步规则，加载规则信息
        	Iterator<DynamicObject> iterator = userGroupSyncRules.values().iterator();
            // The complex flag is read from the first saved rule only. The save step writes the
            // same form-wide flag to every record, so all records agree.
            if(iterator.hasNext()) {
            	DynamicObject syncRule = iterator.next();
            	boolean complexRule = syncRule.getBoolean("iscomplexrule");
            	if (complexRule) {
					// 复杂规则
            		getModel().setValue("iscomplexrule", complexRule);
            		// 隐藏简单规则
            		this.getView().setVisible(Boolean.FALSE, new String[] {"grpreffieldname", "grprefbdtype", "grprefvalue"});
            	}
            }
            // 批量生成
            List<String> entitySourceNumber = new ArrayList<String>(10);
            TableValueSetter vs = new TableValueSetter(new String[]{ "source_entity", "userfieldname", "userfieldkey", "grpreffieldname", "grpreffieldkey", "grprefbdtype", "grprefvaluename", "grprefvalue", "rule_detail"});
            for(DynamicObject syncRule : userGroupSyncRules.values()) {
            	String entityNum = syncRule.getString("source_entity.number");
            	entitySourceNumber.add(entityNum);
            	
            	// One map of base-data fields resolves display names for both the user field key
            	// and the group field key.
            	Map<String, String> entityFieldMap = PermCommonUtil.getEntityBaseDataField(entityNum);
            	String userFieldKey = syncRule.getString("userfieldkey");
            	String userFieldName = entityFieldMap.get(userFieldKey);
            	String grpRefFieldKey = syncRule.getString("grpreffieldkey");
            	String grpRefFieldName = entityFieldMap.get(grpRefFieldKey);
            	String grpRefDdType = syncRule.getString("grprefbdtype.number");
            	String grpRefValue = syncRule.getString("grprefvalue");
            	String grpRefValueName = null;
            	if(StringUtils.isNotEmpty(grpRefValue)) {
            		// 查询基础资料
            		Object id = grpRefValue;
            		// The value is stored as text. When the referenced entity's primary key is
            		// BIGINT, it is parsed to a Long so the cache lookup uses the key type. For
            		// example, "1024" becomes 1024L, while other key types keep the string.
            		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(grpRefDdType);
            		int dbType = dataEntityType.getPrimaryKey().getDbType();
            		if(dbType == Types.BIGINT) {
            			id = Long.parseLong(grpRefValue);
            		}
            		
            		DynamicObject value = BusinessDataServiceHelper.loadSingleFromCache(id, grpRefDdType, "id,name");
            		// The value name stays empty if the referenced record no longer exists.
            		if(value != null) {
            			grpRefValueName = value.getString("name");
            		}
            	}
            	
            	String rule = syncRule.getString("rule");
            	
            	// The saved rule JSON goes back into rule_detail, where the row click listener
            	// later deserializes it into the designer.
            	vs.addRow(new Object[] {entityNum, userFieldName, userFieldKey, grpRefFieldName, grpRefFieldKey, grpRefDdType, grpRefValueName, grpRefValue, rule});
            	// 设置基础资料控件的类型
            	if(StringUtils.isNotEmpty(grpRefDdType)) {
                	// grprefbdtype is one property shared by the whole column, so when several
                	// rows have a type, the item type set for the last such row is the one that
                	// remains.
                	MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(grpRefDdType);
                    ItemClassTypeProp ictp = (ItemClassTypeProp) this.getModel().getProperty("grprefbdtype");
                    ictp.setItemType(mainEntityType);
                }
            }
            
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", vs);
            // 设置基础资料下拉选项
            this.setItemClassTypeEdit(entitySourceNumber);
            this.getView().updateView();
        }

    }
    
    @Override
    public void afterLoadData(EventObject e) {
    }
    
    @Override
    public void afterBindData(EventObject e) {
    	// In complex mode, row 0 is clicked after binding so its rule loads into the designer and
    	// last_click_row is set. This needs at least one entry row.
    	super.afterBindData(e);
    	Boolean complexRule = (Boolean) getModel().getValue("iscomplexrule");
    	if(complexRule) {
    		// 默认选择第一行
    		EntryGrid sourceEntity = this.getControl(ENTRYENTITY);
    		sourceEntity.entryRowClick(0);
    	}
    	
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if("iscomplexrule".equals(propName)) {
        	// 启用复杂规则
        	boolean complexrule = (Boolean) e.getChangeSet()[0].getNewValue();
        	if(complexrule) {
        		// 隐藏简单规则
        		this.getView().setVisible(Boolean.FALSE, new String[] {"grpreffieldname", "grprefbdtype", "grprefvaluename"});
        		EntryGrid sourceEntity = this.getControl(ENTRYENTITY);
        		// 选择当前行
        		int[] selectRows = sourceEntity.getSelectRows();
        		// entryRowClick runs the row click listener registered in initialize, which saves
        		// the designer content to the last row and loads the chosen row.
        		if(selectRows.length > 0) {        			
        			sourceEntity.entryRowClick(selectRows[0]);
        		}
        		else {
        			// 默认选择第一行
        			sourceEntity.entryRowClick(0);
        		}
        	}
        	else {
        		// 显示简单规则
        		this.getView().setVisible(Boolean.TRUE, new String[] {"grpreffieldname", "grprefbdtype", "grprefvaluename"});
        		// 清空复杂规则
        		clearFilterGridData();
        	}
        }
        else if("grpreffieldname".equals(propName)) {
        	// 清空“分组字段key”、“基准类型”和“基准值”。
        	String grpRefFieldName = (String) e.getChangeSet()[0].getNewValue();
        	// Clearing the group field clears every value that depends on it in the selected row.
        	// Setting grprefvaluename to null also reaches the branch below.
        	if(StringUtils.isEmpty(grpRefFieldName)) {
        		EntryGrid sourceEntity = this.getControl(ENTRYENTITY);
        		int[] selectRows = sourceEntity.getSelectRows();
        		getModel().setValue("grpreffieldkey", null, selectRows[0]);
        		getModel().setValue("grprefbdtype", null, selectRows[0]);
        		getModel().setValue("grprefvalue", null, selectRows[0]);
        		getModel().setValue("grprefvaluename", null, selectRows[0]);
        	}
        }
        else if("grprefvaluename".equals(propName)) {
        	// 清空“基准值”
        	String grpRefValueName = (String) e.getChangeSet()[0].getNewValue();
        	// A cleared display name also clears the stored value, so the stored value never stays
        	// without its visible name.
        	if(StringUtils.isEmpty(grpRefValueName)) {
        		EntryGrid sourceEntity = this.getControl(ENTRYENTITY);
        		int[] selectRows = sourceEntity.getSelectRows();
        		getModel().setValue("grprefvalue", null, selectRows[0]);
        	}
        }
    }

    
    
    /**
     * Opens the custom field picker as a modal list. The entityNum parameter tells the picker
     * which entity's fields to offer, and show_page tells it which page called it.
     */
    private void showFieldPage(String entityNum) {
    	// 选择自定义字段：perm_choosecustomfield
        ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_choosecustomfield", false, 0, true);
        lsp.setCloseCallBack(new CloseCallBack(this, "chooseCustomField"));
        
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        // 源实体编码
        lsp.setCustomParam("entityNum", entityNum);
        // 来源页面
        lsp.setCustomParam("show_page", "user_group_sync_rule");
        lsp.setShowTitle(true);
        lsp.setHasRight(true);
        this.getView().showForm(lsp);
    }

	/**
	 * Opens a modal list of whatever entity grprefbdtype names. The result returns under
	 * chooseValue.
	 */
	private void showPage(String entityNum) {
		// 某一种基础资料数据
        ListShowParameter lsp = ShowFormHelper.createShowListForm(entityNum, false, 0, true);
        lsp.setCloseCallBack(new CloseCallBack(this, "chooseValue"));
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setHasRight(true);
        // Only organization lists receive the isOrgBaseAdmin flag.
        if ("bos_org".equals(entityNum)) {
			lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
		}
        this.getView().showForm(lsp);
	}
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        EntryGrid sourceEntity = this.getControl(ENTRYENTITY);
        // Both callback branches write to the first selected row, so they assume a row is still
        // selected when the picker closes.
        int[] selectRows = sourceEntity.getSelectRows();
        
        if("chooseCustomField".equals(actionId)) {
        	
        	ListSelectedRowCollection retData = (ListSelectedRowCollection) e.getReturnData();
        	if(retData != null) {
        		// The picker's primary key packs key, name and entity type separated by pipes. For
        		// example, "dept|Department|bos_adminorg" splits into grpreffieldkey,
        		// grpreffieldname and grprefbdtype in that order.
        		String idStr = (String) retData.get(0).getPrimaryKeyValue();
        		String[] info = idStr.split("\\|");
        		// 分组字段key
        		getModel().setValue("grpreffieldkey", info[0], selectRows[0]);
        		// 分组字段名称
        		getModel().setValue("grpreffieldname", info[1], selectRows[0]);
        		// 字段类型
        		getModel().setValue("grprefbdtype", info[2], selectRows[0]);
        		// 清空“基准值”
        		getModel().setValue("grprefvaluename", "", selectRows[0]);
        		
        		// 设置基础资料类型
            	MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(info[2]);
                // The shared column property is typed to the chosen entity so the base-data editor
                // matches the new field.
                ItemClassTypeProp ictp = (ItemClassTypeProp) this.getModel().getProperty("grprefbdtype");
                ictp.setItemType(mainEntityType);
        	}
		}
        else if("chooseValue".equals(actionId)) {
        	ListSelectedRowCollection retData = (ListSelectedRowCollection) e.getReturnData();
        	if(retData != null) {
        		// 基准值
	            String value = String.valueOf(retData.get(0).getPrimaryKeyValue());
	            // 基准值名称
	            String name = retData.get(0).getName();
	            // The primary key doubles as the display name when the picked record has no name,
	            // because saving a simple rule requires a non-empty name.
	            if(StringUtils.isEmpty(name)) {
	            	name = value;
	            }
	            getModel().setValue("grprefvalue", value, selectRows[0]);
	            getModel().setValue("grprefvaluename", name, selectRows[0]);
        	}
		}
        
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// Records are rebuilt only after a successful donothing_save operation. Other operations
		// and failed saves change nothing here.
		if ("donothing_save".equals(operateKey)) {
			// 保存
			if (e.getOperationResult().isSuccess()) {
				Long usrGrpId = (Long) this.getView().getFormShowParameter().getCustomParam("usrgrpid");
				
				// 获取之前选择的行
				int lastClickRow = 0;
				String lastClickRowStr = getPageCache().get("last_click_row");
				if(StringUtils.isNotEmpty(lastClickRowStr)) {
					lastClickRow = Integer.parseInt(lastClickRowStr);
				}
				
				// 先从文本框获取当前规则信息，将其保存到此行中
				String ruleInfo = getRuleInfo();
				EntryGrid sourceEntity = this.getControl(ENTRYENTITY);
				int[] selectRows = sourceEntity.getSelectRows();
				if(selectRows.length > 0) {        			
					getModel().setValue("rule_detail", ruleInfo, selectRows[0]);
				}
				else {
					// 如果行未选择，则用“上次选择行”的数据
					getModel().setValue("rule_detail", ruleInfo, lastClickRow);
				}
				
				// 批量生成规则
				DynamicObject[] ruleConfigs = sourceEntity.getEntryData().getDataEntitys();
				// One new rule record is built per entry row and carries the form's group id.
				List<DynamicObject> rules = new ArrayList<DynamicObject>(ruleConfigs.length);
				for(DynamicObject ruleConfig : ruleConfigs) {
					DynamicObject syncRule = BusinessDataServiceHelper.newDynamicObject("perm_usrgrpsync_rule");
					syncRule.set("usergroup", usrGrpId);
					
					// 数据源名称
					String entityNum = ruleConfig.getString("source_entity.number");
					syncRule.set("source_entity", entityNum);
					
					// 用户属性字段key
					syncRule.set("userfieldkey", ruleConfig.getString("userfieldkey"));
					// 分组字段key
					String grpRefFieldKey = ruleConfig.getString("grpreffieldkey");
					// 分组字段名称
					String grpRefFieldName = ruleConfig.getString("grpreffieldname");
					// 基准值类型
					String grpRefDdType = ruleConfig.getString("grprefbdtype");
					// 基准值
					String grpRefValue = ruleConfig.getString("grprefvalue");
					// 基准值名称
					String grpRefValueName = ruleConfig.getString("grprefvaluename");
					// 是否启用复杂规则
					boolean complexRule = (Boolean) getModel().getValue("iscomplexrule");
					// 复杂规则
					String ruleDetail = ruleConfig.getString("rule_detail");
					syncRule.set("iscomplexrule", complexRule);
					if(complexRule) {
						
						// An empty or invalid complex rule stops the whole save before the delete
						// runs, so the group's existing records remain. The last clicked row is
						// re-selected to show its rule again.
						if(StringUtils.isEmpty(ruleDetail)) {
							// 规则为空
							// 启用复杂规则，必须进行规则配置。
							this.getView().showTipNotification(ResManager.loadKDString("启用复杂规则，必须进行规则配置。", "UserGroupUserSyncRulePlugin_4", "bos-permission-formplugin", new Object[0]), 2000);
							// 选中原来行
							sourceEntity.entryRowClick(lastClickRow);
							// 规则为空，则取消保存。
							return;
						}
						else {
							// 根据规则检查过滤字段是否有效
							try {
								// checkRuleJsonRetFilter throws when the rule's fields do not fit
								// the source entity, and its message is shown to the user.
								UserGroupService.checkRuleJsonRetFilter(null, entityNum, ruleDetail, null);
							} catch (Exception ex) {
								this.getView().showTipNotification(ex.getMessage(), 3000);
								// 选中原来行
	    						sourceEntity.entryRowClick(lastClickRow);
	    						// 规则无效，则取消保存。
	    						return;
							}
						}
					}
					else {
						// A simple rule needs the field key, field name, value and value name all
						// filled. Otherwise the save stops, again before anything is deleted.
						if(StringUtils.isEmpty(grpRefFieldKey) || StringUtils.isEmpty(grpRefFieldName) 
								|| StringUtils.isEmpty(grpRefValue) || StringUtils.isEmpty(grpRefValueName)) {
							// 字段或值为空，直接提示。
							this.getView().showTipNotification(ResManager.loadKDString("启用简单规则，“字段”与“值”不能为空。", "UserGroupUserSyncRulePlugin_5", "bos-permission-formplugin", new Object[0]), 2000);
							return;
						}
					}
					
					// The rule JSON is stored in both modes, so a simple-mode save also keeps any
					// leftover rule_detail text.
					syncRule.set("rule", ruleDetail);
					
					syncRule.set("grpreffieldkey", grpRefFieldKey);
					
					syncRule.set("grprefbdtype", grpRefDdType);
					syncRule.set("grprefvalue", grpRefValue);
					
					rules.add(syncRule);
				}
				
				// 删除旧数据
				DeleteServiceHelper.delete("perm_usrgrpsync_rule", new QFilter[] {new QFilter("usergroup", "=", usrGrpId)});
				// 保存新数据
				SaveServiceHelper.save(rules.toArray(new DynamicObject[] {}));
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "UserGroupUserSyncRulePlugin_6", "bos-permission-formplugin", new Object[0]), 2000);
				// 选中原来行
				if(selectRows.length > 0) {        			
					sourceEntity.entryRowClick(selectRows[0]);
				}
				else {
					// 选中上次点击的行
					sourceEntity.entryRowClick(lastClickRow);
				}
			}
		}
		
	}
	
	/**
	 * 获取规则设计器中的规则信息
	 * @return 规则的JSON串，无过滤条件时返回null
	 */
	private String getRuleInfo() {
		// Returns the designer's condition as JSON, or null when it has no filter rows, so callers
		// can tell that nothing was entered.
		FilterGrid filterGrid = this.getView().getControl("rule");
		// 条件信息
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		// 规则信息
		FilterCondition filterCondition = filterGridState.getFilterCondition();
		List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
		if (CollectionUtils.isEmpty(filterRow)) {
			return null;
		}
		
		return SerializationUtils.toJsonString(filterCondition);
	}
	
	/**
	 * 清空过滤表格中的数据
	 * */
	private void clearFilterGridData() {
		FilterGrid filterGrid = this.getView().getControl("rule");
		// The method does nothing when the form has no rule control. Otherwise the grid receives
		// an empty condition and then null.
		if (filterGrid != null) {
			FilterCondition fc = new FilterCondition();
			filterGrid.SetValue(fc);
			fc = null;
			filterGrid.SetValue(fc);
		}
	}
	
	/**
	 * 设置值得基础资料类型的下拉列表
	 * @param entitySourceNumber 实体集合
	 */
	private void setItemClassTypeEdit(List<String> entitySourceNumber) {
		// An empty source list leaves the type dropdown unchanged.
		if(!CollectionUtils.isEmpty(entitySourceNumber)) {
			// Collects the base-data entity types referenced by the source entities and loads
			// their numbers and names from the entity registry.
			Set<String> entityBaseDataType = PermCommonUtil.getEntityBaseDataType(entitySourceNumber);
			DynamicObject[] entityInfo = BusinessDataServiceHelper.load("bos_entityobject",
					"number, name",
					new QFilter[] {new QFilter("number", "in", entityBaseDataType)});
			
			ItemClassTypeEdit icte = this.getControl("grprefbdtype");
			List<ComboItem> cboList = new ArrayList<ComboItem>(10);
			for(DynamicObject entity : entityInfo) {
				
				// Each option shows the entity's localized name and uses its number as the value,
				// the same form that grprefbdtype receives from the field picker.
				ComboItem cbi = new ComboItem(new LocaleString(entity.getLocaleString("name").getLocaleValue()), entity.getString("number"));
				cboList.add(cbi);
			}
			icte.setComboItems(cboList);
		}
		
	}

}
