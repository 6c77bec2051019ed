/*
 * Builds the list of fields a user can pick for an entity, each as a map with field_id, field_name
 * and, in base-data-only mode, field_entityNum. parseProperty walks the entity type's properties
 * recursively, pushing each one onto propertyStack so getPropertyName can join the path of names
 * or display names; entry and join properties recurse with flags set in the shared
 * formViewCustomParam map. For non-report entities it then adds fields from the runtime entity
 * metadata that were not found yet. At the top level it drops standard-blacklist and key fields,
 * and it can filter the list through a DataSet filter expression. The path stack, the join names
 * and isMainEntity live in instance fields and are shared by every recursive call.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.util.StringUtils;

@Deprecated
public class ChoiceFieldPageCustomQuery{
	
	private static Log logger = LogFactory.getLog(ChoiceFieldPageCustomQuery.class);

	/**
	 * Path from the outermost property to the one being handled, in that order; each loop step
	 * offers a property and polls it again on every exit path, so the stack depth follows the
	 * recursion depth.
	 */
	private BlockingDeque<IDataEntityProperty> propertyStack;

    /**
     * 1.当IDataEntityType的instance of QueryEntityType时(用于报表功能查询)
     *          BasedataField为JoinProp属性(只有一层关联)的字段为：“JoinPorp.BaseDataJoinProp”，其中JoinPorp为上一层的(某一)BasedataField名称、BaseDataJoinProp为本层中含有的(某一)BasedataField属性名称
     *          其他不变。
     * 2.当IDataEntityType的instance of MainEntityType时：
     *   当BaseDataProp带引用属性的简单字段(只有一层关联)为：“BasedataField.BasedataProp”，其中BasedataField为本层中含有的(某一)BasedataField字段名称、BasedataProp为本层(某一)BasedataField中含有的属性名称
     *   当BaseDataProp带关联属性的复杂字段(多层关联)为：“MainBasedataField.Join.EntryEntityName.SubBasedataField.BasedataProp”，
     *        其中其中MainBasedataField为主表的BasedataField字段名称、Join属性为本次复杂关联需要做关联的entry名称、EntryEntityName为复杂字段中含有的entryName名称、
     *           SubBasedataField为复杂字段中含有的子表中(某一)BasedataField属性名称、BasedataProp为子表中(某一)BasedataField中含有的属性名称
     *   当为主子表取value的复杂字段为：“SubBasedataField.EntryEntityName.BasedataField”，其中BasedataField为本层中含有的(某一)BasedataField字段名称、EntryEntityName为本层中含有的BasedataField字段的父(主)entry字段名称、SubBasedataField为本层中含有的BasedataField字段的子对象的BasedataField字段名称。
     **/
    public List<Map<String, String>> executeQuery(String entityNum) {
    	
    	// Resolves the form number to its entity type id before loading the entity type;
    	// executeQuery uses the one-argument parseProperty, so it runs with no selection, no
    	// custom parameters and no filter.
    	entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
    	MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        List<Map<String, String>> result = parseProperty(mainEntityType);
        
        return result;
    }
    
    public ChoiceFieldPageCustomQuery() {
        // Used as a stack: offerLast and pollLast work on the tail, while iteration runs from head
        // to tail, which getPropertyName depends on.
        this.propertyStack = new LinkedBlockingDeque<IDataEntityProperty>();
    }
    
    
    /**
	 * 根据元数据编码获取id
	 * @param number 元数据编码
	 * @param category 元数据类别
	 */
	private String getIdByNumber(String number, MetaCategory category) {
		// Callers treat an empty id as "no form metadata" and return early.
		MetadataReader reader = new MetadataReader();
		return reader.loadIdByNumber(number, category);
	}
	
    /**
     * These three keys mark modes in formViewCustomParam; the code only tests them for null, so
     * any non-null value switches the mode on.
     */
    private static final String QUERY_ENTITYTYPE_FLAG="isQueryEntityType";//是否为报表表单查询
    private static final String JOINPROP_FLAG="isJoinProp";//是否为关联属性
    private static final String ENTITYPROP_FLAG="isEntityProp";//是否为子表(走的自定义过滤报表)
	/**
	 * isMainEntity is false, and the two join fields are filled, only while a join property's
	 * complex type is being parsed; all three are reset once that recursion returns.
	 */
	private boolean isMainEntity=true;
	private String joinEntityName="";
	private String joinEntityNum="";

    /**
     * 解析类型的属性
     * @param entityType
     * @param selectedIDs：已选字段id
     * @param formViewCustomParam：定制特性，p1：是否为报表表单查询；p2：是否为关联属性；p3：是否为子表(走的自定义过滤报表)
     * @param filter: 自定义字段过滤，以DataSet.filter的方式过滤
     */
    public List<Map<String, String>> parseProperty(IDataEntityType entityType,List<String> selectedIDs, Map<String,Object> formViewCustomParam,String filter) {
        boolean isSingleOrg = PermFormCommonUtil.isSingleOrg();
    	// A null map is replaced here, and this same map is passed to every recursive call, so
    	// flags set by one level are seen by the levels below it.
    	if(formViewCustomParam==null){
    		formViewCustomParam=new HashMap<String,Object>(16);
    	}
        if (entityType == null) {
            return Collections.emptyList();
        }
        // The report flag is never removed, so it stays set for nested calls and stays in a map
        // that the caller passed in.
        if(entityType instanceof QueryEntityType){
        	formViewCustomParam.put(QUERY_ENTITYTYPE_FLAG, "true");
        }
        DataEntityPropertyCollection propertyCollection = entityType.getProperties();
        if (propertyCollection == null || propertyCollection.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, String>> result = new ArrayList<Map<String, String>>(propertyCollection.size());
        // Names of every property that passed shouldSkip at this level, including org fields
        // dropped just below, so the metadata pass later does not add them back.
        List<String> propertyfielddKeys = new ArrayList<String>(20);
        String entityNum = entityType.getName();
        Iterator<IDataEntityProperty> propertyIterator = propertyCollection.iterator();
        while (propertyIterator.hasNext()) {
            final IDataEntityProperty property = propertyIterator.next();
            // Pushed before the skip test because getPropertyName reads the whole stack; each
            // continue below must poll it again or later paths would carry a stale segment.
            this.propertyStack.offerLast(property);
            if (shouldSkip(property, formViewCustomParam)) {
            	this.propertyStack.pollLast();
            	continue;
            }
			propertyfielddKeys.add(property.getName());
			// 单组织下，不显示职能不为01的组织字段
			if (isSingleOrg && property instanceof OrgProp) {
 				String orgFunc = ((OrgProp) property).getOrgFunc();
 				if (!"01".equalsIgnoreCase(orgFunc)) {
 					this.propertyStack.pollLast();
					continue;
 				}
 			}
            if (property instanceof EntryProp) {//子entry结构
                final EntryProp entryProp = (EntryProp) property;
                final EntryType entryType=(EntryType)entryProp.getItemType();
                // put returns the earlier value, so the flag is removed afterwards only if this
                // level set it, and an outer entry's flag survives a nested entry.
                Object oldEntityPropFlag = formViewCustomParam.put(ENTITYPROP_FLAG, "true");
                // Recurses with a null filter so the expression filter runs only at the top level;
                // the ENTITYPROP flag also makes the nested call skip the blacklist and key-field
                // steps.
                List<Map<String, String>> subResult = parseProperty(entryType, selectedIDs,formViewCustomParam,null);
                result.addAll(subResult);
                if (oldEntityPropFlag == null) {
                	formViewCustomParam.remove(ENTITYPROP_FLAG,"true");
                }
            } else if (property instanceof JoinProperty) {
            	// The join entity's number and display name are kept for key prefixes and for a
            	// nameless first path segment; the JOINPROP flag is removed unconditionally once
            	// the join recursion returns.
            	JoinProperty joinProp = (JoinProperty)property;
            	IDataEntityType joinEntityType = joinProp.getComplexType();
            	joinEntityNum=joinEntityType.getName();
            	joinEntityName=joinEntityType.getDisplayName().toString();
                formViewCustomParam.put(JOINPROP_FLAG,"true");
            	isMainEntity=false;
                List<Map<String, String>> subResult = parseProperty(joinEntityType, selectedIDs,formViewCustomParam,null);
                result.addAll(subResult);
                joinEntityName="";
                joinEntityNum="";
                isMainEntity=true;
                formViewCustomParam.remove(JOINPROP_FLAG,"true");
            } else {//简单类型
                Map<String, String> properties = new HashMap<String, String>(2);
                boolean isJoinProp = formViewCustomParam.get(JOINPROP_FLAG)!=null;//是否为关联属性
                // key is the last segment of the name path and name is the dot-joined display
                // path; for a stack [entryentity, material] this gives key "material" and a name
                // such as "Entry.Material".
                String key = this.getPropertyName(false, true,isJoinProp);
                String name = this.getPropertyName(true, true,isJoinProp);
                // Separators are kept even between empty segments, so the name can be empty only
                // for a single segment with no display name.
                if(StringUtils.isEmpty(name)){
                	this.propertyStack.pollLast();
                	continue;
                }
                // selectedIDs holds "key||name" strings; when the list is not empty, only fields
                // that match it are kept, and the match uses the key before the prefixes below are
                // added.
                if(selectedIDs!=null && !selectedIDs.isEmpty() && !selectedIDs.contains(key+"||"+name)){
                	this.propertyStack.pollLast();
                	continue;
                }
                // Prefix rules: inside a join, an entry in a report gets
                // joinEntityNum.entityNum.key and anything else gets entityNum.key; on the main
                // entity only an entry in a report is prefixed. For example, join entity bd_x,
                // entry entry1 and field f in a report give "bd_x.entry1.f".
                if(!isMainEntity){
                	if(formViewCustomParam.get(QUERY_ENTITYTYPE_FLAG)!=null && formViewCustomParam.get(ENTITYPROP_FLAG)!=null){//如果为从表,且为子表数据(走报表展示)
                		key=this.joinEntityNum+'.'+entityNum + "." + key;
                	}else{
                		key = entityNum + "." + key;
                	}
                }else{//如果为主表，且为子表数据(走报表展示)
                	if(formViewCustomParam.get(QUERY_ENTITYTYPE_FLAG)!=null && formViewCustomParam.get(ENTITYPROP_FLAG)!=null){
                		key = entityNum + "." + key;
                	}
                }
                properties.put("field_id", key);
                properties.put("field_name", name);
                // In this mode shouldSkip lets through only BasedataProp and EntryProp, and
                // entries take the first branch, so the property here is a BasedataProp.
                if(ifShowBaseDataProp(formViewCustomParam)){
                	properties.put("field_entityNum", ((BasedataProp) property).getBaseEntityId());
                }
                result.add(properties);
            }
            this.propertyStack.pollLast();
        }
        // An empty result returns at once, so the metadata, blacklist, key-field and filter steps
        // are not run.
        if (result.isEmpty()) {
        	return result;
        }
        
        List<String> fielddKeys = new ArrayList<String>(result.size());
        for (Map<String, String> map : result) {
        	fielddKeys.add(map.get("field_id"));
        }
        
        // 非报表查询实体时，从元数据中补充字段
        if(formViewCustomParam.get(QUERY_ENTITYTYPE_FLAG)==null){
        	
        	// 获取元数据id
            String metadataId = this.getIdByNumber(entityNum, MetaCategory.Form);
            // With no form metadata the list is returned as it is, without the blacklist,
            // key-field or filter steps.
            if(StringUtils.isEmpty(metadataId)){
            	return result;
            }
            // 获取元数据信息
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(metadataId,MetaCategory.Entity);
            
            if(entityMetadata==null || entityMetadata.getItems()==null){
            	return result;
            }
            
            // 如果只显示基础资料字段 则可以忽略以下代码
            if(!ifShowBaseDataProp(formViewCustomParam)){
            	List<EntityItem<?>> items = entityMetadata.getItems();
                for (EntityItem<?> entityField : items) {
                	
                	Map<String, String> properties = new HashMap<String, String>(2);
                	if(!(entityField instanceof Field)){
                		continue;
                	}
                	String key = entityField.getKey();
                	String name = entityField.getName().toString();
                	// A metadata field is skipped if its key already appears as a field_id or as a
                	// property name at this level.
                	if(fielddKeys.contains(key) || propertyfielddKeys.contains(key)){
                		continue;
                	}
                	if(selectedIDs!=null && !selectedIDs.isEmpty() && !selectedIDs.contains(key+"||"+name)){
                		continue;
                	}
                	properties.put("field_id", key);
                    properties.put("field_name", name);
                    // Plain metadata keys are not added to fielddKeys; only the composite keys
                    // below are.
                    result.add(properties);
                    
            		// A base-data property field also gets a composite entry
            		// "baseField.displayProp" with the same name; for example, base field customer
            		// and display prop name give "customer.name". The plain entry above has
            		// already been added.
            		if (entityField instanceof BasedataPropField) {// 如果是基础资料属性
                        properties = new HashMap<String, String>(2);
                        
                        BasedataPropField basedataPropField = (BasedataPropField) entityField;
                        String refBaseFieldId = basedataPropField.getRefBaseFieldId();
                        BasedataField basedataField = (BasedataField) entityMetadata
                                .getFieldById(refBaseFieldId);
                        
                        key = basedataField.getKey() + '.' + basedataPropField.getRefDisplayProp();
                        
                        // This continue skips only the composite entry; the plain entry stays.
                        if (fielddKeys.contains(key) || propertyfielddKeys.contains(key)) {
                            continue;
                        }
                        
                        if(selectedIDs!=null && !selectedIDs.isEmpty() && !selectedIDs.contains(key+"||"+name)){
                    		continue;
                    	}
                        
                        properties.put("field_id", key);
                        properties.put("field_name", name);
                        result.add(properties);
                        fielddKeys.add(key);
                    }
                }
            }
            
        }
        
        // 过滤标准黑名单中的字段
        if (formViewCustomParam.get(ENTITYPROP_FLAG) == null) {
        	filterPropByStdBlackList(entityNum, result);
        }
        
        // 过滤实体的关键字段
        if(formViewCustomParam.get(ENTITYPROP_FLAG)==null){
        	// Removes each entry whose field_id is a key in the entity's key-field map.
        	MainEntityType mainEntityType=(MainEntityType)entityType;
        	Map<String,String> keyFieldMap=EntityTypeUtil.getKeyFields(mainEntityType);
        	if(!CollectionUtils.isEmpty(keyFieldMap)){
        		Iterator<Map<String, String>> it = result.iterator();
        		while (it.hasNext()) {
        			Map<String, String> data = it.next();
        			if (keyFieldMap.containsKey(data.get("field_id"))) {
        				it.remove();
        			}
        		}
        	}
        }

        // 执行过滤
        if(filter!=null && !"1=1".equals(filter)){
        	Algo algo = Algo.create("ChoiceFieldPageCustomQuery");
        	List<kd.bos.algo.Field> permFields = new ArrayList<>(2);
			permFields.add(new kd.bos.algo.Field("fieldid", DataType.StringType));
			permFields.add(new kd.bos.algo.Field("fieldnumber", DataType.StringType));
			permFields.add(new kd.bos.algo.Field("fieldEntNum", DataType.StringType));
			RowMeta rowMeta = new RowMeta(permFields.toArray(new kd.bos.algo.Field[0]));
        	DataSetBuilder builder=algo.createDataSetBuilder(rowMeta);
        	for (Map<String, String> map : result) {
        		builder.append(new Object[]{map.get("field_id"),map.get("field_name"),map.get("field_entityNum")});
        	}
        	DataSet dataset=builder.build();
        	dataset=dataset.filter(filter);
        	result.clear();
        	for (Row row : dataset) {
        		String fieldId=row.getString("fieldid");
        		String fieldNum=row.getString("fieldnumber");
        		String fieldEntNum=row.getString("fieldEntNum");
        		Map<String, String> map=new HashMap<String,String>(2);
        		map.put("field_id",fieldId);
        		map.put("field_name",fieldNum);
        		map.put("field_entityNum",fieldEntNum);
        		result.add(map);
        	}
		}
        return result;
    }
    
    /**
     * Removes entries whose full field_id is on the entity's standard blacklist, so prefixed ids
     * only match blacklist entries with the same prefix.
     */
    private void filterPropByStdBlackList(String entityNum, List<Map<String, String>> fieldInfos) {
    	List<String> fieldKeysFromStdBlackList = PermFormCommonUtil.getFieldKeysFromStdBlackList(entityNum);
    	Iterator<Map<String, String>> iter = fieldInfos.iterator();
    	while (iter.hasNext()) {
    		Map<String, String> fieldInfo = iter.next();
    		String fieldKey = fieldInfo.get("field_id");
    		if (fieldKeysFromStdBlackList.contains(fieldKey)) {
    			iter.remove();
    		}
    	}
    }
    
    /**
     * Runs with no custom parameters and no filter.
     */
    public List<Map<String, String>> parseProperty(IDataEntityType entityType,List<String> selectedIDs) {
    	return this.parseProperty(entityType, selectedIDs,null,null);
    }
    
    public List<Map<String, String>> parseProperty(IDataEntityType entityType) {
    	return this.parseProperty(entityType, null);
    }
    
    
    /**
     * 判断是否只显示基础资料字段
     * @param formViewCustomParam 定制化参数
     */
    private boolean ifShowBaseDataProp(Map<String, Object> formViewCustomParam) {
    	// Base-data-only mode is on only when param_ifShowBaseDataProp equals the string "true".
    	if (formViewCustomParam != null && "true".equals((String) formViewCustomParam.get("param_ifShowBaseDataProp"))) {
            return true;
        }
    	else {
    		return false;
    	}
    }
    
    /**
     * 判断property属性是否不需要处理 
     * @param property
     * @param formViewCustomParam 定制化参数
     */
    private boolean shouldSkip(IDataEntityProperty property, Map<String,Object> formViewCustomParam) {
    	// Skips properties that are not dynamic, the primary key, seq and treeentryentity.
    	boolean result = !DynamicProperty.class.isInstance(property)//only handle dynamic attribute
                || (PKFieldProp.class.isInstance(property))//skip key
                || "seq".equals(property.getName())//ignore 'seq'
        		|| "treeentryentity".equals(property.getName());//ignore 'treeentryentity'
    	
    	if (result) {
    		return true;
    	}
    	else {
    		// Entries are kept in base-data-only mode so that base-data fields inside entries can
    		// still be reached by recursion.
    		if (ifShowBaseDataProp(formViewCustomParam)) {
        		if (!(property instanceof BasedataProp) && !(property instanceof EntryProp)) {
        			return true;
        		}
        		else {
        			return false;
        		}
        	}
    		else {
    			return false;
    		}
    	}
    }
    
    /**
     * Joins the stack from the outermost segment to the innermost one. In display mode a missing
     * display name becomes empty, except for the first segment in join mode, where the join
     * entity's display name is used. In name mode with getSimpleId, only the text after the last
     * dot is returned; for example, "entry.material" gives "material". The cast holds because
     * shouldSkip rejects non-dynamic properties before this is called.
     */
    private String getPropertyName(boolean displayName, boolean getSimpleId,boolean isJoinProp) {
        Iterator<IDataEntityProperty> propertyIterator = this.propertyStack.iterator();
        StringBuilder propertyNameBuffer = new StringBuilder();
        int index=0;
        while (propertyIterator.hasNext()) {
            final DynamicProperty property = (DynamicProperty) propertyIterator.next();
            final String propertyName;
            if (displayName) {
                final LocaleString propertyLocaleDisplayName = property.getDisplayName();
                if(propertyLocaleDisplayName==null){
                	if(isJoinProp && index==0){
                		propertyName=this.joinEntityName;
                	}else{
                		propertyName="";
                	}
                }else{
                	propertyName=propertyLocaleDisplayName.toString();
                }
            } else {
                propertyName = property.getName();
            }
            propertyNameBuffer.append(propertyName);
            if (propertyIterator.hasNext()) {
                propertyNameBuffer.append('.');
            }
            index++;
        }
        String strPropertyName = propertyNameBuffer.toString();
        if (!displayName && getSimpleId) {
            int lastIndex = strPropertyName.lastIndexOf('.');
            if(lastIndex!=-1){
            	strPropertyName = strPropertyName.substring(lastIndex+1,strPropertyName.length());
            }
        }
        return strPropertyName;
    }
}
