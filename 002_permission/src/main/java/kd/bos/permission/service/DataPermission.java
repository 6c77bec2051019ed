/*
 * Resolves data-permission rules for a user and copies one user's data permissions to another.
 * getDataPermission merges rules assigned to the user directly with rules from the user's roles in
 * an org, keyed by rule id. copyUserDataPerm either hands the copy to DataRuleCache or, when the
 * old data-rule mode is enabled, works on perm_userdataperm and perm_dataperm records. In that
 * mode it creates new records for orgs the target user lacks and merges filter rows into the
 * target's existing records for shared orgs, saving everything in one transaction. The remaining
 * methods forward to DataPermissionCache to build QFilter conditions with or without org scoping.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataPermissionResult;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.RoleCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class DataPermission {

    /**
     * Returns null, not an empty result, when neither the user nor any of the user's roles in the
     * org has a rule, so callers must handle null.
     */
    public static DataPermissionResult getDataPermission(long userId, long orgId, String appId, String entityNum) {
        assert entityNum != null;
        DataPermissionResult result = null;
        Map<String, DataRule> allRuleMap = new HashMap<>();
        // The second argument separates lookups keyed by a user id ("0") from lookups keyed by a
        // role id ("1", further down).
        List<DataRule> ruleList = DataPermissionCache.getDataRule(String.valueOf(userId), "0", orgId, appId, entityNum);
        if (ruleList != null) {
            for (DataRule rule : ruleList) {
                allRuleMap.put(rule.getId(), rule);
            }
        }

        Set<String> roleIds = RoleCache.getRoles(userId, orgId);
        if (!CollectionUtils.isEmpty(roleIds)) {
            for (String roleId : roleIds) {
                ruleList = DataPermissionCache.getDataRule(roleId, "1", orgId, appId, entityNum);
                if (ruleList != null) {
                    for (DataRule rule : ruleList) {
                        // On duplicate rule ids the user's own rule is kept, and among roles the
                        // first role iterated wins.
                        if (!allRuleMap.containsKey(rule.getId())) {
                            allRuleMap.put(rule.getId(), rule);
                        }
                    }
                }
            }
        }

        if (allRuleMap.size() > 0) {
            result = new DataPermissionResult();
            result.setDataRules(new ArrayList<>(allRuleMap.values()));
        }

        return result;
    }

    /**
     * Copies data permissions from the source user to the target user; the target's existing
     * permissions are kept and extended, never removed.
     */
    public static void copyUserDataPerm(long sourceUserId, long targetUserId) {
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        // When the old data-rule mode is off, the whole copy is done by DataRuleCache and none of
        // the record handling below runs.
        if (!hasEnableOldDataRule) {
            DataRuleCache.copyUserDataRule(sourceUserId, targetUserId);
            return;
        }

        String selUserDataPermFields = "org" + ", " + "dataperm" + ", " + "dimtype";
        DynamicObject[] arrSrcUserDataPermObj = BusinessDataServiceHelper.load("perm_userdataperm", selUserDataPermFields, new QFilter[]{new QFilter("user", "=", sourceUserId)});
        DynamicObject[] arrTargetUserDataPermObj = BusinessDataServiceHelper.load("perm_userdataperm", selUserDataPermFields, new QFilter[]{new QFilter("user", "=", targetUserId)});
        // The target rows go into a mutable list so a row matched to a source row can be removed,
        // which pairs each target row with at most one source row.
        List<DynamicObject> listTargetUserDataPermObj = new ArrayList<>();
        if (arrTargetUserDataPermObj != null && arrTargetUserDataPermObj.length > 0) {
            for (DynamicObject targetObj : arrTargetUserDataPermObj) {
                listTargetUserDataPermObj.add(targetObj);
            }
        }

        // source data permissions whose org the target user lacks are added, the others are merged
        Map<String, Object[]> forAddInfoMap = new HashMap<>();
        // This map pairs a source dataperm id with the target's dataperm id for the same org. The
        // add map holds {org, new dataperm id, dimtype}, and its middle slot stays null until ids
        // are generated.
        Map<String, String> forUpdateInfoMap = new HashMap<>();
        if (arrSrcUserDataPermObj != null && arrSrcUserDataPermObj.length > 0) {
            for (DynamicObject srcObj : arrSrcUserDataPermObj) {
                Long srcOrgId = srcObj.getLong("org");
                String srcDataPermId = srcObj.getString("dataperm");
                String srcDimType = srcObj.getString("dimtype");
                boolean ifFound = false;
                String tarDataPermId = null;
                Iterator<DynamicObject> iterator = listTargetUserDataPermObj.iterator();

                while(iterator.hasNext()) {
                    DynamicObject targetObj = iterator.next();
                    Long tarOrgId = targetObj.getLong("org");
                    tarDataPermId = targetObj.getString("dataperm");
                    // Rows match on org alone; dimtype is not compared. Example: source orgs 100
                    // and 200 with target org 100 puts source 100 into the update map and source
                    // 200 into the add map.
                    if (srcOrgId.equals(tarOrgId)) {
                        ifFound = true;
                        iterator.remove();
                        break;
                    }
                }

                if (ifFound) {
                    forUpdateInfoMap.put(srcDataPermId, tarDataPermId);
                } else {
                    forAddInfoMap.put(srcDataPermId, new Object[]{srcOrgId, null, srcDimType});
                }
            }
        }

        List<DynamicObject> listNewUserDataPermObjs = new ArrayList<>();
        // Every add entry holds a three-element array, so this count equals the size of the add
        // map.
        int userDataPermIdCount = 0;
        for (Object[] info : forAddInfoMap.values()) {
            if (info != null && info.length > 0) {
                userDataPermIdCount++;
            }
        }

        ORM orm = ORM.create();
        // Each generated id serves as the dataperm of the new perm_userdataperm row and as the id
        // and number of the copied perm_dataperm, which links the two new records.
        String[] userDataPermIds = orm.genStringIds("perm_userdataperm", userDataPermIdCount);
        int userDataPermIdIndex = 0;
        for (Object[] info : forAddInfoMap.values()) {
            if (info != null && info.length > 0) {
                Long addOrgId = (Long)info[0];
                Object dimType = info[2];
                DynamicObject newUserDataPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userdataperm");
                String userDataPermId = userDataPermIds[userDataPermIdIndex++];
                // The id is written back into the shared array so the copy loop below can find it
                // by source dataperm id.
                info[1] = userDataPermId;
                newUserDataPermObj.set("dataperm", userDataPermId);
                newUserDataPermObj.set("user", targetUserId);
                newUserDataPermObj.set("org", addOrgId);
                newUserDataPermObj.set("dimtype", dimType);
                listNewUserDataPermObjs.add(newUserDataPermObj);
            }
        }

        String selDataPermFields = "entitytypelist.rule" + ", " + "entitytypelist.entitytype" + ", " + "entitytypelist.bizapp";
        // Only source records whose org the target lacked are loaded here; each one becomes a
        // fresh perm_dataperm.
        DynamicObject[] arrSrcDataPermObj = BusinessDataServiceHelper.load("perm_dataperm", selDataPermFields, new QFilter[]{new QFilter("id", "in", forAddInfoMap.keySet())});
        List<DynamicObject> listNewDataPermObjs = new ArrayList<>();
        if (arrSrcDataPermObj != null && arrSrcDataPermObj.length > 0) {
            for (DynamicObject srcDataPermObj : arrSrcDataPermObj) {
                String srcDataPermObjId = srcDataPermObj.getString("id");
                DynamicObject newDataPermObj = BusinessDataServiceHelper.newDynamicObject("perm_dataperm");
                // The new object is added to the save list before the add-map lookup, so it is
                // saved even if that lookup finds nothing.
                listNewDataPermObjs.add(newDataPermObj);
                Object[] info = forAddInfoMap.get(srcDataPermObjId);
                if (info != null && info.length > 0) {
                    Object id = info[1];
                    newDataPermObj.set("id", id);
                    newDataPermObj.set("number", id);
                    newDataPermObj.set("permitem", "0");
                }

                DynamicObjectCollection dataRule = srcDataPermObj.getDynamicObjectCollection("entitytypelist");
                DynamicObjectCollection newDataRule = newDataPermObj.getDynamicObjectCollection("entitytypelist");

                // Copies the app, entity type and rule of every entry row into a new row of the
                // same entry type; the rule string is copied as is.
                for(int i = 0; i < dataRule.size(); ++i) {
                    DynamicObject rowRule = (DynamicObject)dataRule.get(i);
                    IDataEntityType dataPermRuleRowType = ((EntryProp)newDataPermObj.getDynamicObjectType().getProperty("entitytypelist")).getItemType();
                    DynamicObject newRow = new DynamicObject((DynamicObjectType)dataPermRuleRowType);
                    newRow.set("bizapp", rowRule.get("bizapp"));
                    newRow.set("entitytype", rowRule.get("entitytype"));
                    newRow.set("rule", rowRule.get("rule"));
                    newDataRule.add(newRow);
                }
            }
        }

        List<DynamicObject> listUpdateDataPermObj = new ArrayList<>();
        String selDataPermFieldsForUpdate = "id" + ", " + "entitytypelist.rule" + ", " + "entitytypelist.bizapp" + ", " + "entitytypelist.entitytype";
        // Source records are loaded by the update map's keys and target records by its values, so
        // each pair can be matched by id below.
        DynamicObject[] arrSrcDataPermObjForUpdate = BusinessDataServiceHelper.load("perm_dataperm", selDataPermFieldsForUpdate, new QFilter[]{new QFilter("id", "in", forUpdateInfoMap.keySet())});
        DynamicObject[] arrTargetDataPermObjForUpdate = BusinessDataServiceHelper.load("perm_dataperm", selDataPermFieldsForUpdate, new QFilter[]{new QFilter("id", "in", forUpdateInfoMap.values())});
        List<DynamicObject> listTargetDataPermObj = new ArrayList<>();
        if (arrTargetDataPermObjForUpdate != null && arrTargetDataPermObjForUpdate.length > 0) {
            for (DynamicObject targetObj : arrTargetDataPermObjForUpdate) {
                listTargetDataPermObj.add(targetObj);
            }
        }

        if (arrSrcDataPermObjForUpdate != null && arrSrcDataPermObjForUpdate.length > 0) {
            // The entry row type is read once from the first source record and reused for rows
            // appended to target records.
            IDataEntityType dataPermRuleRowType = ((EntryProp)arrSrcDataPermObjForUpdate[0].getDynamicObjectType().getProperty("entitytypelist")).getItemType();

            for (DynamicObject srcDataPermObjForUpdate : arrSrcDataPermObjForUpdate) {
                String srcDataPermObjId = srcDataPermObjForUpdate.getString("id");
                String tarDataPermObjId = forUpdateInfoMap.get(srcDataPermObjId);
                Iterator<DynamicObject> iterator = listTargetDataPermObj.iterator();

                while(iterator.hasNext()) {
                    boolean needUpdateTarDataPerm = false;
                    DynamicObject tarDataPermObjForUpdate = iterator.next();
                    String tempTarDataPermObjId = tarDataPermObjForUpdate.getString("id");
                    // Linear search for the target record paired with this source record; records
                    // with other ids are skipped.
                    if (!tarDataPermObjId.equals(tempTarDataPermObjId)) {
                        continue;
                    }

                    DynamicObjectCollection srcDataRule = srcDataPermObjForUpdate.getDynamicObjectCollection("entitytypelist");
                    DynamicObjectCollection tarDataRule = tarDataPermObjForUpdate.getDynamicObjectCollection("entitytypelist");
                    for (DynamicObject srcRowRule : srcDataRule) {
                        String srcAppId = srcRowRule.getString("bizapp.id");
                        String srcEntityName = srcRowRule.getString("entitytype.id");
                        String srcCondition = srcRowRule.getString("rule");
                        // Source rows with an empty rule have nothing to merge and are skipped.
                        if (!StringUtils.isNotEmpty(srcCondition)) {
                            continue;
                        }

                        // The rule is stored as serialized FilterCondition JSON, so merging works
                        // on its filter rows rather than on the raw string.
                        FilterCondition srcFilterCondition = (FilterCondition)SerializationUtils.fromJsonString(srcCondition, FilterCondition.class);
                        List<SimpleFilterRow> srcFilterRows = srcFilterCondition.getFilterRow();
                        boolean ifFound = false;
                        Iterator<DynamicObject> tarDataRuleIter = tarDataRule.iterator();

                        // merge the source filter rows into the matching target rule
                        while(tarDataRuleIter.hasNext()) {
                            DynamicObject tarRowRule = tarDataRuleIter.next();
                            String tarAppId = tarRowRule.getString("bizapp.id");
                            String tarEntityName = tarRowRule.getString("entitytype.id");
                            String tarCondition = tarRowRule.getString("rule");
                            // A target row matches only if its rule is non-empty and its app id
                            // and entity id equal the source row's.
                            if (StringUtils.isNotEmpty(tarCondition) && srcAppId.equals(tarAppId) && srcEntityName.equals(tarEntityName)) {
                                FilterCondition tarFilterCondition = (FilterCondition)SerializationUtils.fromJsonString(tarCondition, FilterCondition.class);
                                List<SimpleFilterRow> tarFilterRows = tarFilterCondition.getFilterRow();
                                ifFound = true;
                                // containsAll depends on SimpleFilterRow equality. If all source
                                // rows are already present, the target is left unchanged and the
                                // scan goes on. Otherwise the source rows are appended (target [A]
                                // with source [B] becomes [A, B]), the JSON is rewritten, and the
                                // scan stops.
                                if (!tarFilterRows.containsAll(srcFilterRows)) {
                                    tarFilterCondition.getFilterRow().addAll(srcFilterCondition.getFilterRow());
                                    String newTarDataRule = SerializationUtils.toJsonString(tarFilterCondition);
                                    tarRowRule.set("rule", newTarDataRule);
                                    needUpdateTarDataPerm = true;
                                    break;
                                }
                            }
                        }

                        // ifFound is also true when the target already held every source row, so a
                        // new row is appended only when no non-empty target rule exists for that
                        // app and entity.
                        if (!ifFound) {
                            DynamicObject newTarRow = new DynamicObject((DynamicObjectType)dataPermRuleRowType);
                            newTarRow.set("bizapp", srcAppId);
                            newTarRow.set("entitytype", srcEntityName);
                            newTarRow.set("rule", srcCondition);
                            tarDataRule.add(newTarRow);
                            needUpdateTarDataPerm = true;
                        }
                    }

                    // Removing the processed target keeps later source records from rescanning it,
                    // and the break ends the search because each source maps to one target.
                    iterator.remove();
                    if (needUpdateTarDataPerm) {
                        listUpdateDataPermObj.add(tarDataPermObjForUpdate);
                    }
                    break;
                }
            }
        }

        // New perm_dataperm records are saved before the perm_userdataperm rows that reference
        // their ids, and the merged targets come last, all under the same transaction handle.
        TXHandle h = TX.required();
        Throwable primaryException = null;

        try {
            try {
                if (listNewDataPermObjs != null && listNewDataPermObjs.size() > 0) {
                    SaveServiceHelper.save(listNewDataPermObjs.get(0).getDataEntityType(), listNewDataPermObjs.toArray(new DynamicObject[0]));
                }

                if (listNewUserDataPermObjs != null && listNewUserDataPermObjs.size() > 0) {
                    SaveServiceHelper.save(listNewUserDataPermObjs.get(0).getDataEntityType(), listNewUserDataPermObjs.toArray(new DynamicObject[0]));
                }

                if (listUpdateDataPermObj != null && listUpdateDataPermObj.size() > 0) {
                    SaveServiceHelper.save(listUpdateDataPermObj.get(0).getDataEntityType(), listUpdateDataPermObj.toArray(new DynamicObject[0]));
                }
            } catch (Exception saveException) {
                // A save failure marks the transaction for rollback and is rethrown to the caller.
                h.markRollback();
                // Runtime exceptions are rethrown unchanged; checked ones are wrapped so the
                // method needs no throws clause.
                if (saveException instanceof RuntimeException) {
                    throw (RuntimeException) saveException;
                }
                throw new RuntimeException(saveException);
            }
        } catch (Throwable thrown) {
            primaryException = thrown;
            throw thrown;
        } finally {
            // If a save already failed, an error from close is attached as suppressed so the
            // original failure is the one reported; otherwise close errors propagate.
            if (h != null) {
                if (primaryException != null) {
                    try {
                        h.close();
                    } catch (Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                    }
                } else {
                    h.close();
                }
            }

        }

    }

    /**
     * Builds the data-permission filter with org scoping, passing the custom parameters straight
     * to DataPermissionCache.
     */
    public static QFilter getDataPermWithOrg(long pUserId, String pAppId, String pEntityNum, Map<String, Object> customParam) {
        return DataPermissionCache.getDataPermWithOrg(pUserId, pAppId, pEntityNum, customParam);
    }

    public static QFilter getDataPermWithOrg(long pUserId, String pAppId, String pEntityNum) {
        // Supplies an empty parameter map so callers without custom parameters get the same
        // org-scoped filter.
        Map<String, Object> customParam = new HashMap<>();
        return getDataPermWithOrg(pUserId, pAppId, pEntityNum, customParam);
    }

    /**
     * Builds the filter without org scoping.
     */
    public static QFilter getDataPerm(long pUserId, String pAppId, String pEntityNum) {
        return DataPermissionCache.getDataPermWithoutOrg(pUserId, pAppId, pEntityNum);
    }

    /**
     * Builds the filter without org scoping for the given org ids.
     */
    public static QFilter getDataPerm(long userId, String appId, String entityNum, List<Long> orgIds) {
        return DataPermissionCache.getDataPermWithoutOrg(userId, appId, entityNum, orgIds);
    }
}
