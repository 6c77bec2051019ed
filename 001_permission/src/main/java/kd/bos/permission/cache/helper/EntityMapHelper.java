/*
 * Maps one permission-check entity (and app) to another and maintains the stored mapping rows.
 * Every read goes through getAllCheckPermEntityMap, which loads perm_entitymap rows from the data
 * cache, but only when isGlaxyMode reports licence mode type 2 or 4; otherwise callers see an
 * empty mapping and changeCheckPermEntity returns its input unchanged. saveCheckPermEntMap
 * validates and then inserts or deletes rows in t_perm_entitymap directly, and afterwards clears
 * the entity cache so the next cached load sees the change.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.SaveEntityMapInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

public class EntityMapHelper {
    
    /**
     * Entity name used both for the cached load and for clearing that cache after a save, so the
     * two must stay the same.
     */
    public static final String ENTITYTYPE_ENITYMAP = "perm_entitymap";
    
    /**
     * Only rows where this field is not null are loaded.
     */
    public static final String FIELD_SRCENTITY = "srcentity";
    
    private static Log logger = LogFactory.getLog(EntityMapHelper.class);

    public static String[] changeCheckPermEntity(String pSrcEntNum, String pSrcAppId) {
        return changeCheckPermEntity(pSrcEntNum, pSrcAppId, null);
    }

    /**
     * The optional list lets a caller resolve many entities against one loaded mapping; when it is
     * null the mapping is loaded here.
     */
    public static String[] changeCheckPermEntity(String pSrcEntNum, String pSrcAppId,
            List<SaveEntityMapInfo> allEntityMap) {
        // Built before the app id is normalised, so a call with no match returns the caller's
        // original app id, not the blank replacement.
        String[] result = new String[] { pSrcEntNum, pSrcAppId };
        if (!isGlaxyMode()) return result;
        
        if (StringUtils.isEmpty(pSrcEntNum)) {
            return new String[] { "", pSrcAppId };
        }
        // An empty app id becomes a single space, so it matches only rows whose stored source app
        // is also a single space.
        if (pSrcAppId == null || pSrcAppId.equals("")) {
            pSrcAppId = " ";
        }

        if (allEntityMap == null) {
            allEntityMap = getAllCheckPermEntityMap();
        }
        if (allEntityMap == null || allEntityMap.isEmpty()) {
            return result;
        }

        for (SaveEntityMapInfo mapInfo : allEntityMap) {
            String srcEntityNum = mapInfo.getSrcEntityNum();
            String srcAppId = mapInfo.getSrcAppId();
            String tarEntityNum = mapInfo.getTarEntityNum();
            String tarAppId = mapInfo.getTarAppId();

            // A row with an empty source app matches any app and returns at once. A row with a
            // specific source app only records a candidate and the loop continues, so the last
            // matching app-specific row wins unless a later app-agnostic row returns first. For
            // example, the row A/app1 to B with an empty target app turns ("A","app1") into
            // {"B","app1"}, while ("A","app2") stays {"A","app2"}.
            if (pSrcEntNum.equals(srcEntityNum)) {
                if (StringUtils.isEmpty(srcAppId)) {
                    if (StringUtils.isEmpty(tarAppId)) {
                        return new String[] { tarEntityNum, pSrcAppId };
                    } else {
                        return new String[] { tarEntityNum, tarAppId };
                    }
                } else {
                    if (pSrcAppId.equals(srcAppId)) {
                        if (StringUtils.isEmpty(tarAppId)) {
                            result = new String[] { tarEntityNum, pSrcAppId };
                        } else {
                            result = new String[] { tarEntityNum, tarAppId };
                        }
                    }
                }
            }
        }
        // Logged only when the loop ends; the early returns above skip this line.
        logger.info(
                "changeCheckPermEntity(" + pSrcEntNum + "," + pSrcAppId + "):" + result[0] + "," + result[1]);
        return result;
    }

    /**
     * Never returns null. If the cached load throws, the error is logged and the empty map leaves
     * the result empty, so callers treat a failed load like no mappings.
     */
    public static List<SaveEntityMapInfo> getAllCheckPermEntityMap() {
        List<SaveEntityMapInfo> result = new ArrayList<SaveEntityMapInfo>(8);
        if (!isGlaxyMode()) return result;
        
        Map<Object, DynamicObject> map = new HashMap<Object, DynamicObject>(8);
        try {
            map = BusinessDataServiceHelper.loadFromCache(ENTITYTYPE_ENITYMAP,
                    QFilter.isNotNull(FIELD_SRCENTITY).toArray());
        } catch (Exception e) {
            logger.error(e);
        }
        for (DynamicObject dObj : map.values()) {
            SaveEntityMapInfo info = new SaveEntityMapInfo();
            // The referenced entity and app values are read through their "_id" properties, which
            // hold the numbers used for matching and saving.
            info.setTarEntityNum(dObj.getString("tarentity_id"));
            info.setTarAppId(dObj.getString("tarapp_id"));
            info.setSrcEntityNum(dObj.getString("srcentity_id"));
            info.setSrcAppId(dObj.getString("srcapp_id"));
            info.setDescription(dObj.getString("description"));
            result.add(info);
        }
        return result;
    }
    
    private static boolean isGlaxyMode() {
        ILicenseService licenseService = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        boolean isGalaxyMode = modelType == 2 || modelType == 4;
        return isGalaxyMode;
    }

    /**
     * Collects each distinct non-empty source entity number, skipping null entries, so duplicates
     * across apps collapse to one.
     */
    public static Set<String> getAllCheckPermSrcEntities() {
        Set<String> result = new HashSet<String>(8);
        List<SaveEntityMapInfo> allMapList = getAllCheckPermEntityMap();
        if (allMapList == null || allMapList.isEmpty()) {
            return new HashSet<String>(8);
        }
        for (SaveEntityMapInfo info : allMapList) {
            if (info == null) continue;
            String srcEntityNum = info.getSrcEntityNum();
            if (StringUtils.isEmpty(srcEntityNum)) continue;
            result.add(srcEntityNum);
        }
        return result;
    }

    /**
     * Returns code 1 with a message on the first invalid entry, before any database write. An add
     * either inserts every entry or none.
     */
    public static PermResult saveCheckPermEntMap(List<SaveEntityMapInfo> pEntityMapList, boolean isAdd) {
        String errorMsg = "";
        if (pEntityMapList == null || pEntityMapList.isEmpty()) {
            errorMsg = "entityMapList can't be empty!";
            logger.error(errorMsg);
            return new PermResult(1, errorMsg, null);
        }
        
        List<SaveEntityMapInfo> allEntityMapInfoInDB = getAllCheckPermEntityMap();
        // With no stored rows a delete has nothing to act on and returns ok. An add goes on, and
        // with an empty stored list only the per-entry checks apply.
        if (allEntityMapInfoInDB == null || allEntityMapInfoInDB.isEmpty()) {
            if (!isAdd) {
                logger.info("saveCheckPermEntMap:nothing delete.");
                return PermResult.ok();
            }
        }

        //检查
        if (isAdd) {
            for (SaveEntityMapInfo saveEntityMapInfo : pEntityMapList) {
                String pTarEntityNum = saveEntityMapInfo.getTarEntityNum();
                String pSrcEntityNum = saveEntityMapInfo.getSrcEntityNum();
                saveEntityMapInfo.getDescription();

                if (StringUtils.isEmpty(pSrcEntityNum)) {
                    errorMsg = "pSrcEntityNum, pTarEntityNum can't be empty when adding new record!";
                    logger.error(errorMsg);
                    return new PermResult(1, errorMsg, null);
                }
                if (StringUtils.isEmpty(pTarEntityNum)) {
                    errorMsg = "pSrcEntityNum, pTarEntityNum can't be empty when adding new record!";
                    logger.error(errorMsg);
                    return new PermResult(1, errorMsg, null);
                }
                if (pSrcEntityNum.equals(pTarEntityNum)) {
                    errorMsg = "Self Mapping is forbidden(pSrcEntityNum can't equal pTarEntityNum)";
                    logger.error(errorMsg);
                    return new PermResult(1, errorMsg, null);
                }

                // Each candidate is compared only with stored rows. A source that is already a
                // stored target would chain mappings, and a source that already exists would give
                // it a second target. Either one rejects the whole call.
                for (SaveEntityMapInfo infoFromDB : allEntityMapInfoInDB) {
                    String tarEntityNumFromDB = infoFromDB.getTarEntityNum();
                    String srcEntityNumFromDB =infoFromDB.getSrcEntityNum();
                    if (pSrcEntityNum.equals(tarEntityNumFromDB)) {
                        errorMsg = "EntityMap can't pass on. pSrcEntityNum can't equal tarEntityNumFromDB";
                        logger.error(errorMsg);
                        return new PermResult(1, errorMsg, null);
                    } else if (pSrcEntityNum.equals(srcEntityNumFromDB)) {
                        errorMsg = "Only one target is permitted. pSrcEntityNum has existed in DB";
                        logger.error(errorMsg);
                        return new PermResult(1, errorMsg, null);
                    }
                }
            }
        }
        
        if (isAdd) {
            String insertSql = "insert into t_perm_entitymap(fid, ftarentity, ftarapp, fsrcentity, fsrcapp, fdescription, fcreatetime) values(?, ?, ?, ?, ?, ?, ?)";
            // One id is generated per entry, and arrayIndex walks the array in step with the loop
            // so each row gets its own id.
            long pkIdArr[] = DB.genLongIds("t_perm_entitymap", pEntityMapList.size());
            List<Object[]> insertParamList = new ArrayList<Object[]>(8);
            int arrayIndex = 0;
            for (SaveEntityMapInfo saveEntityMapInfo : pEntityMapList) {
                Object[] params = new Object[7];
                String tarAppId = saveEntityMapInfo.getTarAppId();
                String srcAppId = saveEntityMapInfo.getSrcAppId();
                params[0] = Long.valueOf(pkIdArr[arrayIndex]);
                params[1] = saveEntityMapInfo.getTarEntityNum();
                params[2] = tarAppId;
                params[3] = saveEntityMapInfo.getSrcEntityNum();
                params[4] = srcAppId;
                params[5] = saveEntityMapInfo.getDescription();
                // Each row takes its creation time from TimeServiceHelper when it is built.
                params[6] = TimeServiceHelper.now();
                arrayIndex++;
                insertParamList.add(params);
            }
            DB.executeBatch(DBRoute.permission, insertSql, insertParamList);
        } else {
            List<Object[]> fourParamList = new ArrayList<Object[]>(8);
            List<Object[]> oneParamList = new ArrayList<Object[]>(8);
            for (SaveEntityMapInfo saveEntityMapInfo : pEntityMapList) {
                String tempTarEntityNum = saveEntityMapInfo.getTarEntityNum();
                String tempTarAppId = saveEntityMapInfo.getTarAppId();
                String tempSrcEntityNum = saveEntityMapInfo.getSrcEntityNum();
                String tempSrcAppId = saveEntityMapInfo.getSrcAppId();
                // An entry with neither a source entity nor a source app also goes into a second
                // batch that deletes every row with that target entity, whatever its source.
                if (StringUtils.isEmpty(tempSrcEntityNum) && StringUtils.isEmpty(tempSrcAppId)) {
                    oneParamList.add(new Object[] { tempTarEntityNum});
                }
                // Every entry is deleted by an exact match on all four columns, including the
                // entries also queued for the wider target-only delete.
                fourParamList.add(new Object[] { tempTarEntityNum, tempTarAppId, tempSrcEntityNum, tempSrcAppId});
            }
            if (!fourParamList.isEmpty()) {
                StringBuilder sbDeleteSql = new StringBuilder("delete from t_perm_entitymap ")
                        .append(" where ftarentity = ? and ftarapp = ? and fsrcentity = ? and fsrcapp = ? ");
                DB.executeBatch(DBRoute.permission, sbDeleteSql.toString(), fourParamList);
            }
            if (!oneParamList.isEmpty()) {
                StringBuilder sbDeleteSql = new StringBuilder("delete from t_perm_entitymap where ftarentity = ? ");
                DB.executeBatch(DBRoute.permission, sbDeleteSql.toString(), oneParamList);
            }
        }
        // Runs after both insert and delete. Without it, getAllCheckPermEntityMap could keep
        // returning the mapping from before the save.
        CacheMrg.clearDataEntityCache(ENTITYTYPE_ENITYMAP);
        return PermResult.ok();
    }
}
