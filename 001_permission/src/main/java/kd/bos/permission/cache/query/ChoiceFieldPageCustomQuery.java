/*
 * Builds the list of fields a user can pick for a form's entity, each as a map with field_id,
 * field_name and, in base-data mode, field_entityNum. executeQuery resolves the entity type and
 * hands it to parseProperty, which walks the properties depth first and recurses into entries and
 * join properties. A deque holds the path of properties from the top level to the current one, and
 * getPropertyName reads it to build keys and display names. Flags in a shared parameter map, plus
 * the join fields, tell each recursion level whether it is inside an entry, a join or a query
 * entity. The outermost call then adds designer-metadata fields, drops blacklisted and key fields,
 * and applies an optional filter.
 */
package kd.bos.permission.cache.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.RefBillProp;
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
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;

/**
 * 获取单据字段的自定义处理类
 */
public class ChoiceFieldPageCustomQuery {
	private static Log logger = LogFactory.getLog(ChoiceFieldPageCustomQuery.class);

	/**
	 * Path of properties from the top-level property down to the one being handled. Every property
	 * pushed in parseProperty is popped on each path before the next iteration, so a finished call
	 * leaves the deque as it found it.
	 */
	private BlockingDeque<IDataEntityProperty> propertyStack;

	/**
	 * Markers stored as "true" in the parameter map: the entity is a query entity type, the walk
	 * is inside a join, or it is inside an entry.
	 */
	private static final String QUERY_ENTITYTYPE_FLAG = "isQueryEntityType";
	private static final String JOINPROP_FLAG = "isJoinProp";
	private static final String ENTITYPROP_FLAG = "isEntityProp";

	public ChoiceFieldPageCustomQuery() {
		this.propertyStack = new LinkedBlockingDeque<>();
	}

	public List<Map<String, String>> executeQuery(String entityNum) {
		// The argument is treated as a form number and replaced by its configured entity type id
		// before the entity type is loaded.
		entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		return parseProperty(mainEntityType);
	}

	/**
	 * Join context: isMainEntity is false and the join entity's number and display name are set
	 * only while the recursion into a JoinProperty runs. Afterwards they are reset to true and
	 * empty strings.
	 */
	private boolean isMainEntity = true;
	private String joinEntityName = "";
	private String joinEntityNum = "";
	
	private String getIdByNumber(String number, MetaCategory category) {
		MetadataReader reader = new MetadataReader();
		return reader.loadIdByNumber(number, category);
	}

	/**
	 * @param filter          筛选条件
	 */
	public List<Map<String, String>> parseProperty(IDataEntityType entityType, List<String> selectedIDs,
			Map<String, Object> formViewCustomParam, String filter) {
		// Fills the result in property order. A non-empty selectedIDs keeps only fields whose
		// unprefixed key and display name, joined as key||name, appear in it. A null parameter map
		// is replaced by a fresh one, which nested calls share so they can see the entry and join
		// flags.
		boolean isSingleOrg = PermCommonUtil.isSingleOrg();
		if (formViewCustomParam == null)
			formViewCustomParam = new HashMap<>(16);
		if (entityType == null) {
			return Collections.emptyList();
		}
		// Set here and never removed, so nested calls also treat their fields as query-entity
		// fields when prefixing keys.
		if (entityType instanceof QueryEntityType) {
			formViewCustomParam.put(QUERY_ENTITYTYPE_FLAG, "true");
		}
		DataEntityPropertyCollection propertyCollection = entityType.getProperties();
		if (propertyCollection != null && propertyCollection.isEmpty() == false) {
			List<Map<String, String>> result = new ArrayList<>(propertyCollection.size());
			// Collects the name of every property that passes shouldSkip, including bill types,
			// entries and joins dropped just after. This stops the metadata pass below from
			// re-adding them.
			List<String> propertyfielddKeys = new ArrayList<>(20);
			String entityNum = entityType.getName();
			Iterator<IDataEntityProperty> propertyIterator = propertyCollection.iterator();
			while (propertyIterator.hasNext()) {
				IDataEntityProperty property = propertyIterator.next();
				this.propertyStack.offerLast(property);
				boolean fieldContinueFlag = false;
				boolean checkFlag = false;
				// The do-while(false) lets each rejection break out to the shared pop-and-continue
				// below.
				do {
					if (shouldSkip(property, formViewCustomParam)) {
						fieldContinueFlag = true;
						break;
					}
					propertyfielddKeys.add(property.getName());
					// In single-organization mode, only organization properties whose function is
					// "01" are kept.
					if (isSingleOrg && property instanceof OrgProp) {
						String orgFunc = ((OrgProp) property).getOrgFunc();
						if (!"01".equalsIgnoreCase(orgFunc)) {
							fieldContinueFlag = true;
							break;
						}
					}
					if (property instanceof BillTypeProp) {
						fieldContinueFlag = true;
						break;
					}

					if (property instanceof EntryProp) {
						EntryProp entryProp = (EntryProp) property;
						EntryType entryType = (EntryType) entryProp.getItemType();
						// put returns the earlier value. The flag is removed afterwards only if
						// this call set it and no join is open; inside a join, the join branch
						// clears it instead.
						Object oldEntityPropFlag = formViewCustomParam.put(ENTITYPROP_FLAG, "true");
						// Entry fields are appended to this level's result. The nested call gets
						// no filter, so filtering happens only at the outermost level.
						List<Map<String, String>> subResult = parseProperty(entryType, selectedIDs, formViewCustomParam,
								null);
						result.addAll(subResult);
						if(null == formViewCustomParam.get(JOINPROP_FLAG) && oldEntityPropFlag == null) {
							formViewCustomParam.remove(ENTITYPROP_FLAG, "true");
						} 
							
						fieldContinueFlag = true;
						break;
					}
					if (property instanceof JoinProperty) {
						JoinProperty joinProp = (JoinProperty) property;
						IDataEntityType joinEntityType = joinProp.getComplexType();
						joinEntityNum = joinEntityType.getName();
						joinEntityName = joinEntityType.getDisplayName().toString();
						// Remembered so that a flag set only inside the join is cleared
						// afterwards, while one set by an enclosing entry survives.
						Object entityPropBefore = formViewCustomParam.get(ENTITYPROP_FLAG);
						formViewCustomParam.put(JOINPROP_FLAG, "true");
						this.isMainEntity = false;
						List<Map<String, String>> subResult = parseProperty(joinEntityType, selectedIDs,
								formViewCustomParam, null);
						result.addAll(subResult);
						this.joinEntityName = "";
						this.joinEntityNum = "";
						this.isMainEntity = true;
						formViewCustomParam.remove(JOINPROP_FLAG, "true");
						if (entityPropBefore == null) {
							formViewCustomParam.remove(ENTITYPROP_FLAG);
						}
						fieldContinueFlag = true;
						break;
					}
					checkFlag = true;
				} while (false);
				if (fieldContinueFlag) {
					this.propertyStack.pollLast();
					continue;
				}
				if (checkFlag) {
					// key is the last property name on the path; name joins every display name on
					// the path with dots. For example, the path entry1 (Details) then qty
					// (Quantity) gives key qty and name Details.Quantity.
					Map<String, String> properties = new HashMap<>(2);
					boolean isJoinProp = formViewCustomParam.get(JOINPROP_FLAG) != null;
					String key = getPropertyName(false, true, isJoinProp);
					String name = getPropertyName(true, true, isJoinProp);
					// A property with no display text along its path is left out.
					if (StringUtils.isEmpty(name)) {
						this.propertyStack.pollLast();
						continue;
					}
					if (selectedIDs == null || selectedIDs.isEmpty() || selectedIDs.contains(key + "||" + name)) {
						// On the main entity, a query-entity field inside an entry becomes
						// entityNum.key, where entityNum is the current entry type's name. Inside
						// a join it becomes joinEntityNum.entityNum.key, or entityNum.key when
						// both names match. Outside query entries, every join field becomes
						// entityNum.key.
						if (this.isMainEntity) {
							if ((formViewCustomParam.get(QUERY_ENTITYTYPE_FLAG) != null)
									&& (formViewCustomParam.get(ENTITYPROP_FLAG) != null)) {
								key = entityNum + "." + key;
							}
						} else {
							if ((formViewCustomParam.get(QUERY_ENTITYTYPE_FLAG) != null)
									&& (formViewCustomParam.get(ENTITYPROP_FLAG) != null)) {
								if (Objects.equals(joinEntityNum, entityNum)) {
									key = entityNum + "." + key;
								} else {
									key = joinEntityNum + '.' + entityNum + "." + key;
								}
							} else {
								key = entityNum + "." + key;
							}

						}
						properties.put("field_id", key);
						properties.put("field_name", name);

						// Only in base-data mode: holds the referenced base data or bill entity
						// number, or an empty string when the property is none of the three
						// checked types.
						if (ifShowBaseDataProp(formViewCustomParam)) {
							String propEntityNum = "";
							if (property instanceof BasedataProp) {
								propEntityNum = ((BasedataProp) property).getBaseEntityId();
							} else if (property instanceof RefBillProp) {
								propEntityNum = ((RefBillProp) property).getBillEntityId();
							} else if (property instanceof MulBasedataProp) {
								propEntityNum = ((MulBasedataProp) property).getBaseEntityId();
							}
							properties.put("field_entityNum", propEntityNum);
						}
						result.add(properties);
					}
				}
				this.propertyStack.pollLast();
			}

			if (result.isEmpty()) {
				return result;
			}

			// Ids already produced, used to avoid duplicates when metadata fields are added.
			List<String> fielddKeys = new ArrayList<>(result.size());
			for (Map<String, String> map : result) {
				fielddKeys.add(map.get("field_id"));
			}
			// Only non-query entities get extra fields from the designer metadata. An empty id or
			// missing metadata returns early, which also skips the blacklist, key-field and filter
			// steps below.
			if (formViewCustomParam.get(QUERY_ENTITYTYPE_FLAG) == null) {
				String metadataId = getIdByNumber(entityNum, MetaCategory.Form);
				if (StringUtils.isEmpty(metadataId))
					return result;
				EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(metadataId,
						MetaCategory.Entity);
				if (entityMetadata == null || entityMetadata.getItems() == null)
					return result;
				// In base-data mode, nothing is added from metadata.
				if (!ifShowBaseDataProp(formViewCustomParam)) {
					List<EntityItem<?>> items = entityMetadata.getItems();
					for (EntityItem<?> entityField : items) {
						Map<String, String> properties = new HashMap<>(2);
						if (!(entityField instanceof Field))
							continue;
						String key = entityField.getKey();
						String name = entityField.getName().toString();
						// A base-data property field is keyed by its referenced base data field's
						// key plus the displayed property, e.g. customer.name. It is dropped when
						// the referenced field cannot be found.
						if (entityField instanceof BasedataPropField) {
							BasedataPropField basedataPropField = (BasedataPropField) entityField;
							String refBaseFieldId = basedataPropField.getRefBaseFieldId();
							BasedataField basedataField = (BasedataField) entityMetadata.getFieldById(refBaseFieldId);
							if (basedataField == null)
								continue;
							key = basedataField.getKey() + '.' + basedataPropField.getRefDisplayProp();
							if (!fielddKeys.contains(key) && !propertyfielddKeys.contains(key)) {
								if (selectedIDs == null || selectedIDs.isEmpty()
										|| selectedIDs.contains(key + "||" + name)) {
									properties.put("field_id", key);
									properties.put("field_name", name);
									result.add(properties);
									fielddKeys.add(key);
								}

							}
							continue;
						}
						// Plain fields are added only if neither a produced id nor a walked
						// property name already matches their key.
						if (!fielddKeys.contains(key) && !propertyfielddKeys.contains(key)) {
							if (selectedIDs == null || selectedIDs.isEmpty() || selectedIDs.contains(key + "||" + name)) {
								properties.put("field_id", key);
								properties.put("field_name", name);
								result.add(properties);
								fielddKeys.add(key);
							}
						}
					}
				}
			}
			// Skipped while inside an entry. The outermost call still filters entry fields,
			// because by then the entry flag is cleared, unless the caller supplied it.
			if (formViewCustomParam.get(ENTITYPROP_FLAG) == null) {
				this.filterPropByStdBlackList(entityNum, result);
			}
			//过滤单据唯一标识
			if (formViewCustomParam.get(ENTITYPROP_FLAG) == null && entityType instanceof MainEntityType) {
				// Key fields are hidden by the first segment of each key-field value; for example,
				// a value billno.x hides the field whose id is billno.
				MainEntityType mainEntityType = (MainEntityType) entityType;
				Map<String,String> keyFieldMap = EntityTypeUtil.getKeyFields(mainEntityType);
				if(!CollectionUtils.isEmpty(keyFieldMap)){
					Collection<String> values = keyFieldMap.values();
					Set<String> hiddenField = new HashSet<>(16);
					for(String value : values){
						String[] arr = value.split("\\.");
						hiddenField.add(arr[0]);
					}
					if(hiddenField.size() > 0){
						result.removeIf(data -> hiddenField.contains(data.get("field_id")));
					}
				}
			}

			//使用算法服务插件处理 筛选条件
			if (filter != null && !"1=1".equals(filter)) {
				// The result is loaded into an in-memory dataset with columns fieldid, fieldnumber
				// and fieldEntNum, so the filter expression refers to those column names;
				// field_name is stored as fieldnumber.
				Algo algo = Algo.create("ChoiceFieldPageCustomQuery");
				List<kd.bos.algo.Field> permFields = new ArrayList<>(2);
				permFields.add(new kd.bos.algo.Field("fieldid", DataType.StringType));
				permFields.add(new kd.bos.algo.Field("fieldnumber", DataType.StringType));
				permFields.add(new kd.bos.algo.Field("fieldEntNum", DataType.StringType));
				RowMeta rowMeta = new RowMeta(permFields.toArray(new kd.bos.algo.Field[0]));
				DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
				for (Map<String, String> map : result){
					builder.append(new Object[]{
							map.get("field_id"), map.get("field_name"),map.get("field_entityNum")
					});
				}
				DataSet dataset = builder.build();

				//算法插件数据库关键字兼容
				filter = filter.replace("ftlike","like");

				dataset = dataset.filter(filter);
				// The list is emptied and refilled from the rows that pass the filter, so every
				// map now carries field_entityNum, null where it was never set.
				result.clear();
				for (Row row : dataset) {
					String fieldId = row.getString("fieldid");
					String fieldNum = row.getString("fieldnumber");
					String fieldEntNum = row.getString("fieldEntNum");
					Map<String, String> map = new HashMap<>(2);
					map.put("field_id", fieldId);
					map.put("field_name", fieldNum);
					map.put("field_entityNum", fieldEntNum);
					result.add(map);
				}
			}

			return result;
		}
		return Collections.emptyList();

	}

	/**
	 * Removes, in place, entries whose field_id is in the standard blacklist for the entity
	 * number. Keys are compared exactly, so prefixed query-entity keys only match blacklist
	 * entries written the same way.
	 */
	private void filterPropByStdBlackList(String entityNum, List<Map<String, String>> fieldInfos) {
		List<String> fieldKeysFromStdBlackList = PermCommonUtil.getFieldKeysFromStdBlackList(entityNum);
		for (Iterator<Map<String,String>> iter = fieldInfos.iterator();iter.hasNext();) {
			Map<String, String> fieldInfo = iter.next();
			String fieldKey = fieldInfo.get("field_id");
			if (fieldKeysFromStdBlackList.contains(fieldKey)) {
				iter.remove();
			}
		}
	}

	/**
	 * Calls the full method with no parameter map and no filter, so base-data mode is off and no
	 * filtering is applied.
	 */
	public List<Map<String, String>> parseProperty(IDataEntityType entityType, List<String> selectedIDs) {
		return parseProperty(entityType, selectedIDs, null, null);
	}

	public List<Map<String, String>> parseProperty(IDataEntityType entityType) {
		return parseProperty(entityType, null);
	}

	/**
	 * Base-data mode is on only when param_ifShowBaseDataProp holds the string "true"; a null map
	 * means it is off.
	 */
	private boolean ifShowBaseDataProp(Map<String, Object> formViewCustomParam) {
		if (formViewCustomParam != null && "true".equals((String) formViewCustomParam.get("param_ifShowBaseDataProp")))
			return true;
		return false;
	}

	/**
	 * Always skips non-dynamic, primary-key, seq and treeentryentity properties. In base-data mode
	 * it also skips flex properties and anything that is not base data, multi base data, entry or
	 * referenced bill.
	 */
	private boolean shouldSkip(IDataEntityProperty property, Map<String, Object> formViewCustomParam) {
		boolean result = !DynamicProperty.class.isInstance(property) || PKFieldProp.class.isInstance(property)
				|| "seq".equals(property.getName()) || "treeentryentity".equals(property.getName());
		if (result) {
			return true;
		}
		if (ifShowBaseDataProp(formViewCustomParam)) {
			if (property instanceof FlexProp) {
				return true;
			}
			if (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp)
					&& !(property instanceof EntryProp) && !(property instanceof RefBillProp)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With getSimpleId and no displayName, only the text after the last dot is kept. With
	 * displayName, a property lacking a display name adds an empty segment, except the first path
	 * entry inside a join, which shows the join entity's display name. The cast holds because only
	 * properties that passed shouldSkip are on the stack when this runs.
	 */
	private String getPropertyName(boolean displayName, boolean getSimpleId, boolean isJoinProp) {
		Iterator<IDataEntityProperty> propertyIterator = this.propertyStack.iterator();
		StringBuilder propertyNameBuffer = new StringBuilder();
		int index = 0;
		while (propertyIterator.hasNext()) {
			DynamicProperty property = (DynamicProperty) propertyIterator.next();

			String propertyName;
			if (displayName) {
				LocaleString propertyLocaleDisplayName = property.getDisplayName();
				if (propertyLocaleDisplayName == null) {
					if (isJoinProp && index == 0)
						propertyName = this.joinEntityName;
					else
						propertyName = "";
				} else {
					propertyName = propertyLocaleDisplayName.toString();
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
		if ((!displayName) && (getSimpleId)) {
			int lastIndex = strPropertyName.lastIndexOf('.');
			if (lastIndex != -1) {
				strPropertyName = strPropertyName.substring(lastIndex + 1, strPropertyName.length());
			}
		}
		return strPropertyName;
	}
}
