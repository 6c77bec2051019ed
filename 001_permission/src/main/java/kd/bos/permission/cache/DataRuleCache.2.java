package kd.bos.permission.cache;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class DataRuleCache {
    
    
    private static Log logger = LogFactory.getLog(DataRuleCache.class);
    
    /**
     * 修改数据规则，非明细规则引用的子规则需为明细规则
     * @param oldDataRuleId 待更新的规则方案id
     * @param newDataRuleInfo 预期的新规则内容
     * @param processInfo 执行过程的错误信息
     * @return 是否修改成功
     */
    public static boolean modifyDataRule(Long oldDataRuleId, DataRuleInfo newDataRuleInfo, StringBuilder processInfo) {
        // A null processInfo is replaced locally, so the caller cannot read the messages and only
        // gets the boolean result.
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (oldDataRuleId == null || newDataRuleInfo == null) {
            processInfo.append(ResManager.loadKDString("待查数据规则 或 新修改的规则内容不能为空。", "DataRuleCache_22", "bos-permission-cache", (Object[]) new Object[] {}));
            return false;
        }
        
        DynamicObject oldDataRule;
        try {
            // Any exception from loading is reported as "rule scheme does not exist", whatever its
            // real cause.
            oldDataRule = BusinessDataServiceHelper.loadSingle(oldDataRuleId, "perm_datarule");
        }catch(Exception e) {
            String errorInfo = ResManager.loadKDString("待更新的数据规则方案不存在。", "DataRuleCache_23", "bos-permission-cache", (Object[]) new Object[] {});
            logger.error(errorInfo, e);
            processInfo.append(errorInfo);
            return false;
        }
        
        boolean isDetailRule4New = newDataRuleInfo.isDetail();
        boolean isDetailRule4Old = oldDataRule.getBoolean("isdetail");
        
        List<DataRuleInfo.PermItemsDataRule> newPermItemsDataRuleList = newDataRuleInfo.getPermItemsDataRule();
        List<DataRuleInfo.BdPropsDataRule> newBdPropsDataRuleList = newDataRuleInfo.getBdPropsDataRule();
        // All checks run before any field of oldDataRule is set, so a rejected input returns false
        // with nothing changed and nothing saved. A new detail rule skips these checks, and only
        // the detail-to-non-detail change is refused.
        if (!isDetailRule4New) {
            //非明细规则,进行依赖关系检查
            if (isDetailRule4Old) {
                //明细规则不允许修改成非明细规则
                processInfo.append(ResManager.loadKDString("待修改的数据规则是明细规则，和预期修改的非明细规则情况不一致，不允许修改。", "DataRuleCache_24", "bos-permission-cache", (Object[]) new Object[] {}));
                return false;
            } else {
                //检查入参的数据, 若引用了子规则，子规则必须不为空且是明细规则
                if (!CollectionUtils.isEmpty(newPermItemsDataRuleList)) {
                    for (DataRuleInfo.PermItemsDataRule permItemRowNew : newPermItemsDataRuleList) {
                        String permItemIdNew = permItemRowNew.getPermItemId();
                        if (StringUtils.isEmpty(permItemIdNew)) {
                            processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的权限项ID为空，可能数据有问题，请调整", "DataRuleCache_25", "bos-permission-cache", (Object[]) new Object[] {}));
                            return false;
                        }
                        
                        DataRuleInfo dri = permItemRowNew.getDataRule();
                        if (dri == null) {
                            processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的权限项规则为空，请调整", "DataRuleCache_26", "bos-permission-cache", (Object[]) new Object[] {}));
                            return false;
                        }
                        if (!dri.isDetail()) {
                            processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的权限项规则不是明细方案，可能数据有问题，请调整", "DataRuleCache_27", "bos-permission-cache", (Object[]) new Object[] {}));
                            return false;
                        }
                    }
                }
                
                //检查入参的数据, 若引用了子规则，子规则必须不为空且是明细规则
                if (!CollectionUtils.isEmpty(newBdPropsDataRuleList)) {
                    for (DataRuleInfo.BdPropsDataRule bdPropRuleRow : newBdPropsDataRuleList) {
                        String propKey = bdPropRuleRow.getPropKey();
                        String propEntNum = bdPropRuleRow.getPropEntNum();
                        if (StringUtils.isEmpty(propKey)) {
                            processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的基础资料属性标识为空，可能数据有问题，请调整", "DataRuleCache_28", "bos-permission-cache", (Object[]) new Object[] {}));
                            return false;
                        }
                        if (StringUtils.isEmpty(propEntNum)) {
                            processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的基础资料对应业务对象为空，可能数据有问题，请调整", "DataRuleCache_29", "bos-permission-cache", (Object[]) new Object[] {}));
                            return false;
                        }
                        
                        DataRuleInfo dri = bdPropRuleRow.getDataRule();
                        if (dri == null) {
                            processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的基础资料属性的规则为空，请调整", "DataRuleCache_30", "bos-permission-cache", (Object[]) new Object[] {}));
                            return false;
                        }
                        if (!dri.isDetail()) {
                            processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的基础资料属性的规则不是明细方案，可能数据有问题，请调整", "DataRuleCache_31", "bos-permission-cache", (Object[]) new Object[] {}));
                            return false;
                        }
                    }
                }
            }
        }
        
        //以下是更新操作
        String appId = newDataRuleInfo.getAppId();
        // Null or empty values keep the stored value, so this method cannot clear appId,
        // description, name or number.
        if (StringUtils.isNotEmpty(appId)) {
            oldDataRule.set("bizapp", appId);
        }
        String desp = newDataRuleInfo.getDescription();
        if (StringUtils.isNotEmpty(desp)) {
            oldDataRule.set("description", desp);
        }
        ILocaleString name = newDataRuleInfo.getName();
        if (name != null) {
            oldDataRule.set("name", name);
        }
        String number = newDataRuleInfo.getNumber();
        if (StringUtils.isNotEmpty(number)) {
            oldDataRule.set("number", number);
        }
        FilterCondition fc = newDataRuleInfo.getRule();
        if (fc != null) {
            oldDataRule.set("rule", fc.getFilter());
        }
        Boolean enable = newDataRuleInfo.isEnable();
        if (enable != null) {
            // The enable field is stored as the string "1" or "0", not as a boolean. A null value
            // leaves it unchanged.
            if (enable) {
                oldDataRule.set("enable", "1");
            } else {
                oldDataRule.set("enable", "0");
            }
        }
        
        //非明细规则的数据需要处理关联关系
        if (!isDetailRule4New) {
            if (!CollectionUtils.isEmpty(newPermItemsDataRuleList)) {
                //至此newPermItemsDataRuleList中的子规则都为明细规则
                DynamicObjectCollection oldPermItemRuleDoc = oldDataRule.getDynamicObjectCollection("entryentity");
                //因为要进行新旧对比后的删除或增加，不能把删除和增加放到循环中
                List<DynamicObject> forDelPermItemRowOld = new ArrayList<>(8);
                // Rows are only collected here and removed after both scans, because removing from
                // oldPermItemRuleDoc while iterating it would break the loop. For example, old
                // rows (A,1),(B,2) and new pairs (A,1),(C,3) remove (B,2) and add (C,3). A new
                // pair (B,3) would instead drop (B,2) and add (B,3).
                for (DynamicObject permItemRowOld : oldPermItemRuleDoc) {
                    String permItemIdOld = permItemRowOld.getString("permitem.id");
                    Long dataRuleId = permItemRowOld.getLong("datarule_id");
                    // Rows with no permission item or a zero or null rule id are neither matched
                    // nor queued for deletion, so they survive the sync unless the new list is
                    // empty.
                    if (StringUtils.isEmpty(permItemIdOld) || dataRuleId == null || dataRuleId == 0) {
                        continue;
                    }
                    //只要旧资料的规则及权限项，没有在预期的新规则中找到，就进行移除
                    boolean oldfoundInNew = false;
                    for (DataRuleInfo.PermItemsDataRule permItemRowNew : newPermItemsDataRuleList) {
                        String permItemIdNew = permItemRowNew.getPermItemId();
                        DataRuleInfo driNew = permItemRowNew.getDataRule();
                        // driNew cannot be null here, because the validation above already
                        // rejected null sub-rules on this same non-detail path. A row matches only
                        // when both the permission item and the rule id are equal.
                        if (permItemIdOld.equals(permItemIdNew) && dataRuleId.equals(driNew.getId())) {
                            //通过双遍历一一对比，确定旧规则还在不在新规则中
                            permItemRowOld.set("datarule", driNew.getId());
                            oldfoundInNew = true;
                            break;
                        }
                    }
                    if (!oldfoundInNew){
                        forDelPermItemRowOld.add(permItemRowOld);
                    }
                }
                
                //新增权限项及其规则
                List<DataRuleInfo.PermItemsDataRule> forAddPermItemRow = new ArrayList<>(8);
                // This scan still sees rows queued for deletion. That does not matter, because a
                // deleted row by definition matched no new pair. A pair listed twice in the new
                // list and absent from the old rows is added twice.
                for (DataRuleInfo.PermItemsDataRule permItemRowNew : newPermItemsDataRuleList) {
                    String permItemIdNew = permItemRowNew.getPermItemId();
                    Long dataRuleId = permItemRowNew.getDataRule().getId();
                    boolean newFoundInOld = false;
                    for (DynamicObject permItemRowOld : oldPermItemRuleDoc) {
                        
                        String permItemIdOld = permItemRowOld.getString("permitem.id");
                        Long dataRuleIdOld = permItemRowOld.getLong("datarule_id");
                        if (StringUtils.isEmpty(permItemIdOld) || dataRuleIdOld == null || dataRuleIdOld == 0) {
                            continue;
                        }
                        
                        if (permItemIdOld.equals(permItemIdNew) && dataRuleIdOld.equals(dataRuleId)) {
                            //权限项和规则都完整的情况下才可判断新旧规则是否一致
                            newFoundInOld = true;
                            break;
                        }
                    }
                    
                    if (!newFoundInOld) {
                        forAddPermItemRow.add(permItemRowNew);
                    }
                }
                
                //清理方案中的无效旧数据
                if (!CollectionUtils.isEmpty(forDelPermItemRowOld)) {
                    oldPermItemRuleDoc.removeAll(forDelPermItemRowOld);
                }
                
                if (!CollectionUtils.isEmpty(forAddPermItemRow)) {
                    for (DataRuleInfo.PermItemsDataRule permItemsDataRule : forAddPermItemRow) {
                        // New rows take their type from the collection so that they fit the entry
                        // entity being saved. The permission item and rule are set by id.
                        DynamicObject permItemNewRow = new DynamicObject(oldPermItemRuleDoc.getDynamicObjectType());
                        permItemNewRow.set("permitem", permItemsDataRule.getPermItemId());
                        permItemNewRow.set("datarule", permItemsDataRule.getDataRule().getId());
                        //修改旧规则数据
                        oldPermItemRuleDoc.add(permItemNewRow);
                    }
                }
            } else {
                //非明细规则中的明细规则为空，则方案中的数据需要清空
                DynamicObjectCollection oldPermItemRuleDoc = oldDataRule.getDynamicObjectCollection("entryentity");
                if (!CollectionUtils.isEmpty(oldPermItemRuleDoc)) {
                    oldPermItemRuleDoc.clear();
                }
            }
            
            // The property sync mirrors the permission item sync, with (propkey, rule id) as the
            // match key.
            if (!CollectionUtils.isEmpty(newBdPropsDataRuleList)) {
                //至此newBdPropsDataRuleList中的子规则都为明细规则
                DynamicObjectCollection oldPropDoc = oldDataRule.getDynamicObjectCollection("entryentity_prop");
                //因为要进行新旧对比后的删除或增加，不能把删除和增加放到循环中
                List<DynamicObject> forDelRow = new ArrayList<>(8);
                for (DynamicObject oldPropRow : oldPropDoc) {
                    String propKeyOld = oldPropRow.getString("propkey");
                    Long dataRuleId = oldPropRow.getLong("propdatarule_id");

                    // As with permission items, incomplete property rows are skipped and kept.
                    // propent is not compared, so a changed business object with the same key and
                    // rule leaves the old row's propent as it is.
                    if (StringUtils.isEmpty(propKeyOld) || dataRuleId == null || dataRuleId == 0) {
                        continue;
                    }
                    
                    //只要旧资料的属性及规则，没有在预期的新规则中找到，就进行移除
                    boolean oldfoundInNew = false;
                    for (DataRuleInfo.BdPropsDataRule bdPropsRuleNew : newBdPropsDataRuleList) {
                        String propKeyNew = bdPropsRuleNew.getPropKey();
                        DataRuleInfo dri = bdPropsRuleNew.getDataRule();

                        if (propKeyOld.equals(propKeyNew) && dataRuleId.equals(dri.getId())) {
                            //通过双遍历一一对比，确定旧规则还在不在新规则中
                            oldPropRow.set("propdatarule", dri.getId());
                            oldfoundInNew = true;
                            break;
                        }
                    }
                    if (!oldfoundInNew) forDelRow.add(oldPropRow);
                }
                
                //新增基础资料的基础属性及其规则
                List<DataRuleInfo.BdPropsDataRule> forAddRow = new ArrayList<>(8);
                for (DataRuleInfo.BdPropsDataRule newRow : newBdPropsDataRuleList) {
                    String propKeyNew = newRow.getPropKey();
                    Long ruleIdNew = newRow.getDataRule().getId();
                    boolean newFoundInOld = false;
                    for (DynamicObject oldRow : oldPropDoc) {
                        
                        String propKeyOld = oldRow.getString("propkey");
                        Long dataRuleId = oldRow.getLong("propdatarule_id");
                        if (StringUtils.isEmpty(propKeyOld) || dataRuleId == null || dataRuleId == 0) {
                            continue;
                        }
                        
                        if (propKeyOld.equals(propKeyNew) && dataRuleId.equals(ruleIdNew)) {
                            //属性和规则都完整的情况下才可判断新旧规则是否一致
                            newFoundInOld = true;
                            break;
                        }
                    }
                    
                    if (!newFoundInOld) {
                        forAddRow.add(newRow);
                    }
                }
                
                //清理方案中的无效旧数据
                if (!CollectionUtils.isEmpty(forDelRow)) {
                    oldPropDoc.removeAll(forDelRow);
                }
                
                if (!CollectionUtils.isEmpty(forAddRow)) {
                    
                    for (DataRuleInfo.BdPropsDataRule newRow : forAddRow) {
                        DynamicObject propRuleNewRow = new DynamicObject(oldPropDoc.getDynamicObjectType());
                        propRuleNewRow.set("propkey", newRow.getPropKey());
                        propRuleNewRow.set("propent", newRow.getPropEntNum());
                        propRuleNewRow.set("propdatarule", newRow.getDataRule().getId());
                        oldPropDoc.add(propRuleNewRow);
                    }
                }
            } else {
                //非明细规则中的明细规则为空，则方案中的数据需要清空
                DynamicObjectCollection oldPropDoc = oldDataRule.getDynamicObjectCollection("entryentity_prop");
                if (!CollectionUtils.isEmpty(oldPropDoc)) {
                    oldPropDoc.clear();
                }
            }
        }
        
        // The modify time is stamped on every successful call, even when no field actually
        // changed.
        oldDataRule.set("modifytime", new Date());

        SaveServiceHelper.save(new DynamicObject[] { oldDataRule });
        // The saved primary key is written back into newDataRuleInfo, so after the call it refers
        // to oldDataRuleId.
        newDataRuleInfo.setId((Long)oldDataRule.getPkValue());
        return true;
    }
    
    public static DataRuleInfo[] queryDataRule(QFilter[] qfilters) {
        // Passes null for the second argument of the two-argument overload.
        return queryDataRule(qfilters, null);
    }

}
