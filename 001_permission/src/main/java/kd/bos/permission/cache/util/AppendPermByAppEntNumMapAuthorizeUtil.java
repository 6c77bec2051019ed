/*
 * Copies permission grants for one entity number from an authorized app to a new app, for a batch
 * of (authorized app id, entity number, new app id) triples given to upgrade. For each valid
 * triple, builders for each table or table family read the rows stored under the authorized app,
 * replace the app id with the new one, drop any whose pipe-joined key already exists under the new
 * app, and turn the rest into insert parameter arrays with freshly drawn ids. The operation rule
 * builders and the data rule builders run as ordered chains, because earlier steps return
 * old-to-new id maps that later steps use to re-point child rows. upgrade gathers the arrays of
 * all triples per table, logs them, then writes them with the DBAppendPermFor methods inside one
 * new transaction, rolling back and writing an operation log if a write fails. A lock is held for
 * the run, and the permission caches are cleared on every exit path.
 */
package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 通过应用映射关系跨应用批量给相同标识单据追加权限项
 * 给新应用追加被授权应用中相同标识单据的授权
 */
public class AppendPermByAppEntNumMapAuthorizeUtil {
    /**
     * Shared logger; upgrade uses it for skipped triples, for the JSON dump of all accumulated
     * rows before writing, and for the error of a failed run.
     */
    private static final Log logger = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUtil.class);

    /**
     * 根据应用表单标识映射关系追加权限
     */
    public static PermResult upgrade(List<Object[]> appIdEntNumMapObjList, StringBuilder pProcessInfo) {
        // Declared outside the try so the finally block can release it; it stays null when
        // DLock.create itself throws, which the null check before unlock covers.
        DLock lock = null;
        try {
            // A lock on a fixed key is taken before anything else, so two upgrade runs using this
            // key cannot interleave their read-compare-insert phases; without it both could see
            // the same rows as missing under the new app and insert them twice. The lock is held
            // through the queries, the inserts and the cache clearing, and released in finally.
            lock = DLock.create("bos/permissinon/AppendPermByAppEntNumMapAuthorizeUtil");
            lock.lock();

            // A null builder is replaced by a local one so the error path can append to it without
            // a null check; since the caller passed null, that text is then lost and only the
            // PermResult message reports the failure.
            if (null == pProcessInfo) {
                pProcessInfo = new StringBuilder();
            }

            // An empty or null mapping list is treated as an error, not as a no-op: the exception
            // is caught by the outer catch, which returns PermResult.fail with this message, while
            // finally still clears the caches and releases the lock.
            if (null == appIdEntNumMapObjList || appIdEntNumMapObjList.isEmpty()) {
                logger.info("AppendPermByAppEntNumMapAuthorizeUtil.upgrade appIdEntNumMapList is empty.");
                throw new Exception("AppendPermByAppEntNumMapAuthorizeUtil.upgrade appIdEntNumMapList is empty.");
            }

            // One accumulator per target table. Each gathers the rows of all triples, so each of
            // these tables is written by a single batch later; the capacity of 10 is only an
            // initial size.
            List<Object[]> adminSchemeDetailInsertParamList = new ArrayList<Object[]>(10);
            List<Object[]> admingroupFunpermInsertParamList = new ArrayList<Object[]>(10);
            List<Object[]> userPermDetailInsertParamList = new ArrayList<Object[]>(10);
            List<Object[]> disFunPermInsertParamList = new ArrayList<Object[]>(10);
            List<Object[]> rolePermDetailInsertParamList = new ArrayList<Object[]>(10);
            List<Object[]> bizRolePermInsertParamList = new ArrayList<Object[]>(10);
            List<Object[]> bizRoleDisPermInsertParamList = new ArrayList<Object[]>(10);
            List<Object[]> fieldPermDetailInsertParamList = new ArrayList<Object[]>(10);
            List<Object[]> userDirectDrInsertParamList = new ArrayList<Object[]>(10);
            List<Object[]> userDirectDrPrInsertParamList = new ArrayList<Object[]>(10);
            // key:paramList_t_perm_datarules_entry、paramList_t_perm_datarule、paramList_t_perm_datarule_l、paramList_t_perm_datarule_entry、paramList_t_perm_datarule_prop
            // value:List<Object[]>
            Map<String, List<Object[]>> roleDrInsertParamMap = new HashMap<String, List<Object[]>>(8);

            // Each key is seeded with an empty list before the loop so the per-triple merge has a
            // target to addAll into, even in a run where no triple is valid.
            roleDrInsertParamMap.put("paramList_t_perm_datarules_entry", new ArrayList<Object[]>(1));
            roleDrInsertParamMap.put("paramList_t_perm_datarule", new ArrayList<Object[]>(1));
            roleDrInsertParamMap.put("paramList_t_perm_datarule_l", new ArrayList<Object[]>(1));
            roleDrInsertParamMap.put("paramList_t_perm_datarule_entry", new ArrayList<Object[]>(1));
            roleDrInsertParamMap.put("paramList_t_perm_datarule_prop", new ArrayList<Object[]>(1));

            // key:paramList_t_perm_operationrule、paramList_t_perm_operationrule_l、paramList_t_perm_operationruleobj、paramList_t_perm_director
            // 、paramList_t_perm_exceptuser、paramList_t_perm_oprexusrgrp、paramList_t_perm_oprexrole
            // value:List<Object[]>
            Map<String, List<Object[]>> specialPermInsertParamMap = new HashMap<String, List<Object[]>>(8);

            // Same seeding for the seven operation rule related tables, whose keys must match
            // those returned by appendPermForSpecialPerm and read by DBAppendPermForSpecialPerm.
            specialPermInsertParamMap.put("paramList_t_perm_operationrule", new ArrayList<Object[]>(1));
            specialPermInsertParamMap.put("paramList_t_perm_operationrule_l", new ArrayList<Object[]>(1));
            specialPermInsertParamMap.put("paramList_t_perm_operationruleobj", new ArrayList<Object[]>(1));
            specialPermInsertParamMap.put("paramList_t_perm_director", new ArrayList<Object[]>(1));
            specialPermInsertParamMap.put("paramList_t_perm_exceptuser", new ArrayList<Object[]>(1));
            specialPermInsertParamMap.put("paramList_t_perm_oprexusrgrp", new ArrayList<Object[]>(1));
            specialPermInsertParamMap.put("paramList_t_perm_oprexrole", new ArrayList<Object[]>(1));

            // Each element must be a three-element array of strings. Entries that are null, empty,
            // of another length, hold a null, or hold an empty string are logged and skipped with
            // continue, so one bad entry does not stop the others; the index i in the log
            // identifies the entry.
            for (int i = 0; i < appIdEntNumMapObjList.size(); i++) {
                Object[] appIdEntNumMapObj = appIdEntNumMapObjList.get(i);
                // Objects.equals with a boxed 0 against the auto-boxed length is a plain
                // length-zero test. The null element is checked first, so reading the length
                // cannot throw.
                if (null == appIdEntNumMapObj || Objects.equals(Integer.valueOf(0), appIdEntNumMapObj.length)) {
                    logger.info("AppendPermByAppEntNumMapAuthorizeUtil.upgrade, appIdEntNumMapObj is empty, i: {}", i);
                    continue;
                }
                // Exactly three slots are required; for example {app, entity} and {app, entity,
                // app, extra} are both skipped.
                if (!Objects.equals(Integer.valueOf(3), appIdEntNumMapObj.length)) {
                    logger.info("AppendPermByAppEntNumMapAuthorizeUtil.upgrade, appIdEntNumMapObj illegal, i: {}", i);
                    continue;
                }

                // Positions are fixed: [0] is the app whose grants are copied, [1] the entity
                // number, [2] the app that receives them. The builders below take them in the
                // order new app, entity, authorized app, so swapping arguments there would copy in
                // the opposite direction.
                Object authorizedAppIdObj = appIdEntNumMapObj[0];
                Object entNumObj = appIdEntNumMapObj[1];
                Object newAppIdObj = appIdEntNumMapObj[2];
                if (Objects.isNull(authorizedAppIdObj) || Objects.isNull(entNumObj) || Objects.isNull(newAppIdObj)) {
                    logger.info("AppendPermByAppEntNumMapAuthorizeUtil.upgrade, authorizedAppIdObj: {}, entNumObj: {}, newAppIdObj: {}, i: {}",
                            authorizedAppIdObj, entNumObj, newAppIdObj, i);
                    continue;
                }

                // The casts assume String elements; any other type throws ClassCastException here,
                // which is not caught inside the loop and ends the whole run through the outer
                // catch with PermResult.fail.
                String authorizedAppId = (String) authorizedAppIdObj;
                String entNumStr = (String) entNumObj;
                String newAppId = (String) newAppIdObj;

                // StringUtils.isEmpty also rejects empty strings that passed the null check above,
                // so a triple with an empty source app id, entity number or new app id is skipped.
                if (StringUtils.isEmpty(authorizedAppId) || StringUtils.isEmpty(entNumStr) || StringUtils.isEmpty(newAppId)) {
                    logger.info("AppendPermItemAuthByAppUpgradeUtil.upgrade, authorizedAppId or entNumStr or newAppId or entNumStr is empty, "
                            + "authorizedAppId: {}, entNumStr: {}, newAppId: {}, i: {}", authorizedAppId, entNumStr, newAppId, i);
                    continue;
                }
                // t_perm_adminschemedetail
                adminSchemeDetailInsertParamList.addAll(appendPermForAdminSchemeDetail(newAppId, entNumStr, authorizedAppId));
                // t_perm_admingroupfunperm
                admingroupFunpermInsertParamList.addAll(appendPermForAdmingroupFunperm(newAppId, entNumStr, authorizedAppId));
                // t_perm_userpermdetail
                userPermDetailInsertParamList.addAll(appendPermForUserPermDetail(newAppId, entNumStr, authorizedAppId));
                // t_perm_disfunperm
                disFunPermInsertParamList.addAll(appendPermForDisFunPerm(newAppId, entNumStr, authorizedAppId));
                // t_perm_rolepermdetial
                rolePermDetailInsertParamList.addAll(appendPermForRolePermDetail(newAppId, entNumStr, authorizedAppId));
                // t_perm_bizroleperm
                bizRolePermInsertParamList.addAll(appendPermForBizRolePerm(newAppId, entNumStr, authorizedAppId));
                // t_perm_bizroledisperm
                bizRoleDisPermInsertParamList.addAll(appendPermForBizRoleDisPerm(newAppId, entNumStr, authorizedAppId));
                // t_perm_fieldpermdetail
                fieldPermDetailInsertParamList.addAll(appendPermForFieldPermDetail(newAppId, entNumStr, authorizedAppId));
                // t_perm_userdatarule
                userDirectDrInsertParamList.addAll(appendPermForUserDirectDr(newAppId, entNumStr, authorizedAppId));
                // t_perm_userdatarule_prop
                userDirectDrPrInsertParamList.addAll(appendPermForUserDirectDrPr(newAppId, entNumStr, authorizedAppId));
                // t_perm_datarules_entry、t_perm_datarule、t_perm_datarule_l、t_perm_datarule_entry、t_perm_datarule_prop
                Map<String, List<Object[]>> roleDrInsertParamMapOne = appendPermForRoleDr(newAppId, entNumStr, authorizedAppId);
                // Merges this triple's data rule rows into the run-wide lists key by key.
                // appendPermForRoleDr builds its id maps per triple, so each triple's rule ids are
                // resolved before its rows join the shared lists; the merged lists carry no
                // per-triple structure.
                roleDrInsertParamMap.get("paramList_t_perm_datarules_entry").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_datarules_entry"));
                roleDrInsertParamMap.get("paramList_t_perm_datarule").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_datarule"));
                roleDrInsertParamMap.get("paramList_t_perm_datarule_l").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_datarule_l"));
                roleDrInsertParamMap.get("paramList_t_perm_datarule_entry").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_datarule_entry"));
                roleDrInsertParamMap.get("paramList_t_perm_datarule_prop").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_datarule_prop"));
                // t_perm_operationrule、t_perm_operationrule_l、t_perm_operationruleobj、t_perm_director
                // 、t_perm_exceptuser、t_perm_oprexusrgrp、t_perm_oprexrole
                Map<String, List<Object[]>> specialPermInsertParamMapOne = appendPermForSpecialPerm(newAppId, entNumStr, authorizedAppId);
                // Merges this triple's operation rule rows the same way; the old-to-new rule and
                // object maps used to build them stay local to appendPermForSpecialPerm and are
                // discarded after the call.
                specialPermInsertParamMap.get("paramList_t_perm_operationrule").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_operationrule"));
                specialPermInsertParamMap.get("paramList_t_perm_operationrule_l").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_operationrule_l"));
                specialPermInsertParamMap.get("paramList_t_perm_operationruleobj").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_operationruleobj"));
                specialPermInsertParamMap.get("paramList_t_perm_director").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_director"));
                specialPermInsertParamMap.get("paramList_t_perm_exceptuser").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_exceptuser"));
                specialPermInsertParamMap.get("paramList_t_perm_oprexusrgrp").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_oprexusrgrp"));
                specialPermInsertParamMap.get("paramList_t_perm_oprexrole").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_oprexrole"));

            }

            // All twelve accumulators are logged as JSON before any write, so the log holds the
            // exact rows a failed run tried to insert. With many triples these entries can be
            // large.
            logger.info("AppendPermByAppEntNumMapAuthorizeUtil.upgrade.adminSchemeDetailInsertParamList: {}", JSON.toJSONString(adminSchemeDetailInsertParamList));
            logger.info("AppendPermByAppEntNumMapAuthorizeUtil.upgrade.admingroupFunpermInsertParamList: {}", JSON.toJSONString(admingroupFunpermInsertParamList));
            logger.info("AppendPermByAppEntNumMapAuthorizeUtil.upgrade.userPermDetailInsertParamList: {}", JSON.toJSONString(userPermDetailInsertParamList));
            logger.info("AppendPermByAppEntNumMapAuthorizeUtil.upgrade.disFunPermInsertParamList: {}", JSON.toJSONString(disFunPermInsertParamList));
            logger.info("AppendPermByAppEntNumMapAuthorizeUtil.upgrade.rolePermDetailInsertParamList: {}", JSON.toJSONString(rolePermDetailInsertParamList));
            logger.info("AppendPermByAppEntNumMapAuthorizeUtil.upgrade.bizRolePermInsertParamList: {}", JSON.toJSONString(bizRolePermInsertParamList));
            logger.info("AppendPermByAppEntNumMapAuthorizeUtil.upgrade.bizRoleDisPermInsertParamList: {}", JSON.toJSONString(bizRoleDisPermInsertParamList));
            logger.info("AppendPermByAppEntNumMapAuthorizeUtil.upgrade.fieldPermDetailInsertParamList: {}", JSON.toJSONString(fieldPermDetailInsertParamList));
            logger.info("AppendPermByAppEntNumMapAuthorizeUtil.upgrade.userDirectDrInsertParamList: {}", JSON.toJSONString(userDirectDrInsertParamList));
            logger.info("AppendPermByAppEntNumMapAuthorizeUtil.upgrade.userDirectDrPrInsertParamList: {}", JSON.toJSONString(userDirectDrPrInsertParamList));
            logger.info("AppendPermByAppEntNumMapAuthorizeUtil.upgrade.roleDrInsertParamMap: {}", JSON.toJSONString(roleDrInsertParamMap));
            logger.info("AppendPermByAppEntNumMapAuthorizeUtil.upgrade.specialPermInsertParamMap: {}", JSON.toJSONString(specialPermInsertParamMap));

            // TX.requiresNew opens a transaction of its own, so the inserts of all triples commit
            // or roll back together, apart from any transaction the caller may hold. The builder
            // queries above ran before it opened and are not part of it.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    // Writes run in this fixed order; an exception from any of them jumps to the
                    // catch below while the earlier inserts are still uncommitted, so the rollback
                    // undoes them as well.
                    DBAppendPermForAdminSchemeDetail(adminSchemeDetailInsertParamList);
                    DBAppendPermForAdmingroupFunperm(admingroupFunpermInsertParamList);
                    DBAppendPermForUserPermDetail(userPermDetailInsertParamList);
                    DBAppendPermForDisFunPerm(disFunPermInsertParamList);
                    DBAppendPermForRolePermDetail(rolePermDetailInsertParamList);
                    DBAppendPermForBizRolePerm(bizRolePermInsertParamList);
                    DBAppendPermForBizRoleDisPerm(bizRoleDisPermInsertParamList);
                    DBAppendPermForFieldPermDetail(fieldPermDetailInsertParamList);
                    DBAppendPermForUserDirectDr(userDirectDrInsertParamList);
                    DBAppendPermForUserDirectDrPr(userDirectDrPrInsertParamList);
                    DBAppendPermForRoleDr(roleDrInsertParamMap);
                    DBAppendPermForSpecialPerm(specialPermInsertParamMap);
                } catch (Exception e) {
                    // The localized template takes the exception message as its single %s
                    // argument; the resulting text goes to the log, the caller's process info and
                    // the operation log.
                    String errInfo = String.format(
                            ResManager.loadKDString(
                                    "【根据应用表单映射关系追加授权】升级异常，%s", "AppendPermByAppEntNumMapAuthorizeUtil_0", "bos-permission-cache", new Object[0]),
                            e.getMessage());
                    logger.error(errInfo, e);
                    // markRollback has to run before the try-with-resources closes the handle, so
                    // that closing rolls the transaction back instead of committing, and no table
                    // is left half filled.
                    h.markRollback();
                    pProcessInfo.append(errInfo);
                    // The operation log is written only on this failure path; a successful run
                    // adds no operation log entry in this method.
                    addOperLog(errInfo);
                    // Rethrowing hands the exception to the outer catch, which turns it into
                    // PermResult.fail; without it the method would fall through to PermResult.ok
                    // after a rolled-back write.
                    throw e;
                }
            }
        } catch (Exception e) {
            // Any exception ends here: the empty-input check, a failed query in a builder, a cast
            // or number parse error, or a rethrown write failure. The caller gets PermResult.fail
            // with the exception message; nothing is rethrown.
            logger.error("AppendPermByAppEntNumMapAuthorizeUtil.upgrade error", e);
            return PermResult.fail(e.getMessage());
        } finally {
            // Runs on every exit, success or failure, and even when no row was written; the three
            // CacheMrg clear calls happen before the lock is released, so no cached permission
            // data from before this run outlives it.
            CacheMrg.clearAllCache();
            CacheMrg.clearHasEnableOldAdmin();
            CacheMrg.clearAllLocalCache();
            // Unlocks only a lock that was created; if DLock.create threw, lock is still null
            // here.
            if (null != lock) {
                lock.unlock();
            }
        }
        // Success does not mean rows were inserted: a run whose triples were all skipped, or whose
        // rows all existed already under the new apps, also returns ok.
        return PermResult.ok();
    }

    /**
     * 写入特殊权限
     *
     * @param specialPermInsertParamMap
     */
    private static void DBAppendPermForSpecialPerm(Map<String, List<Object[]>> specialPermInsertParamMap) {
        // Writes the operation rule family from the accumulated map. Each table is written only
        // when its list is non-empty, in the order rule, rule locale, rule object, director,
        // excluded user, excluded user group, excluded role. Each column list must match, position
        // for position, the Object[] layout its builder produces.
        if (null == specialPermInsertParamMap || specialPermInsertParamMap.isEmpty()) {
            return;
        }

        // Eleven columns in the same order as params[0..10] in paramMap_t_perm_operationrule: the
        // generated fid followed by the ten key segments.
        List<Object[]> paramList_t_perm_operationrule = specialPermInsertParamMap.get("paramList_t_perm_operationrule");
        if (null != paramList_t_perm_operationrule && !paramList_t_perm_operationrule.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_operationrule ");
            insertSql.append(" (fid, fenabled, foperationtype, fentitytypeid, fispublic, fbizappid, fispreset, frule, foperationkey, fname, fdescription) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_operationrule);
        }

        // Locale rows put the locale row id first and the rule id second, matching the arrays
        // built next to each new rule in paramMap_t_perm_operationrule; the data rule locale table
        // below uses a different column order.
        List<Object[]> paramList_t_perm_operationrule_l = specialPermInsertParamMap.get("paramList_t_perm_operationrule_l");
        if (null != paramList_t_perm_operationrule_l && !paramList_t_perm_operationrule_l.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_operationrule_l ");
            insertSql.append(" (fpkid, fid, flocaleid, fname, fdescription) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_operationrule_l);
        }

        // Six columns matching paramMap_t_perm_operationruleobj: object id, rule id, sequence as
        // Long, entity, enabled flag and app id.
        List<Object[]> paramList_t_perm_operationruleobj = specialPermInsertParamMap.get("paramList_t_perm_operationruleobj");
        if (null != paramList_t_perm_operationruleobj && !paramList_t_perm_operationruleobj.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_operationruleobj ");
            insertSql.append(" (fid, foperationruleid, fseq, fentitytypeid, fobjenabled, fbizappid) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_operationruleobj);
        }

        // Director rows refer to objects by foperationruleobjid, which paramList_t_perm_director
        // has already rewritten to the new or reused object id; director and org ids are bound as
        // Long.
        List<Object[]> paramList_t_perm_director = specialPermInsertParamMap.get("paramList_t_perm_director");
        if (null != paramList_t_perm_director && !paramList_t_perm_director.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_director ");
            insertSql.append(" (fid, foperationruleobjid, fdirectorid, forgid) ");
            insertSql.append(" VALUES(?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_director);
        }

        // Three columns: generated id, target object id and the excluded user id as Long, as built
        // by paramList_t_perm_exceptuser.
        List<Object[]> paramList_t_perm_exceptuser = specialPermInsertParamMap.get("paramList_t_perm_exceptuser");
        if (null != paramList_t_perm_exceptuser && !paramList_t_perm_exceptuser.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_exceptuser ");
            insertSql.append(" (fid, foperationruleobjid, fuserid)  ");
            insertSql.append(" VALUES(?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_exceptuser);
        }

        // Same three-column layout for excluded user groups, with the group id bound as Long.
        List<Object[]> paramList_t_perm_oprexusrgrp = specialPermInsertParamMap.get("paramList_t_perm_oprexusrgrp");
        if (null != paramList_t_perm_oprexusrgrp && !paramList_t_perm_oprexusrgrp.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_oprexusrgrp ");
            insertSql.append(" (fid, foperationruleobjid, fusergroupid) ");
            insertSql.append(" VALUES(?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_oprexusrgrp);
        }

        // Same layout for excluded roles; here the role id is bound as the string taken from the
        // key, not parsed to a number.
        List<Object[]> paramList_t_perm_oprexrole = specialPermInsertParamMap.get("paramList_t_perm_oprexrole");
        if (null != paramList_t_perm_oprexrole && !paramList_t_perm_oprexrole.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_oprexrole ");
            insertSql.append(" (fid, foperationruleobjid, froleid) ");
            insertSql.append(" VALUES(?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_oprexrole);
        }
    }

    /**
     * 汇集特殊权限各表待插入的数据
     *
     * @param newAppId
     * @param entNumStr
     * @param authorizedAppId
     * @return
     */
    private static Map<String, List<Object[]>> appendPermForSpecialPerm(String newAppId, String entNumStr, String authorizedAppId) {
        // paramList_t_perm_operationrule、paramList_t_perm_operationrule_l、appidEntnumFopratonruleidMap
        Map<String, Object> paramMap_t_perm_operationrule = paramMap_t_perm_operationrule(newAppId, entNumStr, authorizedAppId);
        // Dependency chain: operation rules are copied first, producing newAppId|entity|old rule id
        // to new rule id. Operation rule objects are copied next using that map, producing old object id
        // to new object id. The four exclusion and director builders then re-point their rows at
        // the new objects through that second map. Reordering these calls leaves the later maps
        // empty.
        List<Object[]> paramList_t_perm_operationrule = (List<Object[]>) paramMap_t_perm_operationrule.get("paramList_t_perm_operationrule");
        // The unchecked casts rely on the exact key names put by paramMap_t_perm_operationrule; a
        // renamed key there yields null here and an exception in upgrade's merge. Both lists are
        // non-null, because that method seeds them before it queries.
        List<Object[]> paramList_t_perm_operationrule_l = (List<Object[]>) paramMap_t_perm_operationrule.get("paramList_t_perm_operationrule_l");
        Map<String, String> appidEntnumFopratonruleidMap = (Map<String, String>) paramMap_t_perm_operationrule.get("appidEntnumFopratonruleidMap");

        // paramList_t_perm_operationruleobj、oldObjId2NewObjIdMap
        Map<String, Object> paramMap_t_perm_operationruleobj = paramMap_t_perm_operationruleobj(appidEntnumFopratonruleidMap, newAppId, entNumStr, authorizedAppId);
        // oldObjId2NewObjIdMap maps a source object id to an inner map from newAppId|entity to the
        // object id used under the new app, which is either freshly generated or an existing
        // object's id.
        List<Object[]> paramList_t_perm_operationruleobj = (List<Object[]>) paramMap_t_perm_operationruleobj.get("paramList_t_perm_operationruleobj");
        Map<String, Map<String, String>> oldObjId2NewObjIdMap = (Map<String, Map<String, String>>) paramMap_t_perm_operationruleobj.get("oldObjId2NewObjIdMap");

        // paramList_t_perm_director
        List<Object[]> paramList_t_perm_director = paramList_t_perm_director(oldObjId2NewObjIdMap, newAppId, entNumStr, authorizedAppId);

        // paramList_t_perm_exceptuser
        List<Object[]> paramList_t_perm_exceptuser = paramList_t_perm_exceptuser(oldObjId2NewObjIdMap, newAppId, entNumStr, authorizedAppId);

        // paramList_t_perm_oprexusrgrp
        List<Object[]> paramList_t_perm_oprexusrgrp = paramList_t_perm_oprexusrgrp(oldObjId2NewObjIdMap, newAppId, entNumStr, authorizedAppId);

        // paramList_t_perm_oprexrole
        List<Object[]> paramList_t_perm_oprexrole = paramList_t_perm_oprexrole(oldObjId2NewObjIdMap, newAppId, entNumStr, authorizedAppId);

        // The keys mirror the ones upgrade merges from; each value is a non-null list because each
        // builder returns or seeds an empty list when it finds nothing to add.
        Map<String, List<Object[]>> map = new HashMap<String, List<Object[]>>(8);
        map.put("paramList_t_perm_operationrule", paramList_t_perm_operationrule);
        map.put("paramList_t_perm_operationrule_l", paramList_t_perm_operationrule_l);
        map.put("paramList_t_perm_operationruleobj", paramList_t_perm_operationruleobj);
        map.put("paramList_t_perm_director", paramList_t_perm_director);
        map.put("paramList_t_perm_exceptuser", paramList_t_perm_exceptuser);
        map.put("paramList_t_perm_oprexusrgrp", paramList_t_perm_oprexusrgrp);
        map.put("paramList_t_perm_oprexrole", paramList_t_perm_oprexrole);
        return map;
    }

    /**
     * Builds excluded-role rows for the copied operation rule objects. Source rows are found
     * through their object's app and entity, re-pointed to the object mapped for newAppId, and
     * dropped when that object already excludes the same role. Example: source object O1 excludes
     * role R and the map holds O1 to {new|E to N1}, so the key is N1|R|new|E and, if not present
     * yet, one row (id, N1, R) is returned.
     */
    private static List<Object[]> paramList_t_perm_oprexrole(Map<String, Map<String, String>> oldObjId2NewObjIdMap, String newAppId, String entNumStr, String authorizedAppId) {
        // newObjId + "|" + froleid + "|" + newAppId + "|" + fentitytypeid
        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        // The exclusion table holds no app or entity of its own, so the join to the rule object
        // supplies fbizappid and fentitytypeid for the filter and for the key.
        querySql.append("select a.fid, a.foperationruleobjid, a.froleid, b.fbizappid, b.fentitytypeid, b.foperationruleid ");
        querySql.append(" from t_perm_oprexrole a ");
        querySql.append(" inner join t_perm_operationruleobj b on a.foperationruleobjid = b.fid ");
        // Each in (?) gets one bound value, so it acts as an equality test on the single app and
        // entity of this triple.
        querySql.append(" where b.fbizappid in (?)");
        querySql.append(" and b.fentitytypeid in (?)");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_oprexrole_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // Objects that paramMap_t_perm_operationruleobj did not carry over, for example
            // because their non-public rule got no copy, have no entry, so their exclusions are
            // not copied.
            Map<String, String> newappentruleidObjIdMap = oldObjId2NewObjIdMap.get(row.getString("foperationruleobjid"));
            if (null == newappentruleidObjIdMap || newappentruleidObjIdMap.isEmpty()) {
                continue;
            }
            // The inner key newAppId|entity matches the one put when the object id was recorded,
            // so only the object created or reused for this app and entity is used.
            String newObjId = newappentruleidObjIdMap.get(newAppId + "|" + row.get("fentitytypeid"));
            if (StringUtils.isEmpty(newObjId)) {
                continue;
            }
            need2AppendAuthSet.add(newObjId + "|" + row.get("froleid") + "|" + newAppId + "|" + row.get("fentitytypeid"));
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        // Rows already under the new app are keyed object|role|app|entity from their own columns;
        // because a reused object keeps its existing id in the map, an exclusion already on such
        // an object matches and is removed from the set.
        querySql.append("select a.fid, a.foperationruleobjid, a.froleid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from t_perm_oprexrole a ");
        querySql.append(" inner join t_perm_operationruleobj b on a.foperationruleobjid = b.fid ");
        querySql.append(" where b.fbizappid in (?)");
        querySql.append(" and b.fentitytypeid in (?)");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_oprexrole_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            need2AppendAuthSet.remove(row.get("foperationruleobjid") + "|" + row.get("froleid") + "|" + row.get("fbizappid") + "|" + row.get("fentitytypeid"));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            // One id is drawn per key; keys skipped below leave their ids unused, and index moves
            // only when a row is actually built.
            String[] ids = DB.genStringIds("t_perm_oprexrole", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                // String.split splits on every pipe and drops trailing empty segments, so a key
                // whose values contain a pipe or end in empty text does not give four parts and is
                // skipped.
                String[] split = need2AppendAuth.split("\\|");
                if (null == split || !Objects.equals(4, split.length)) {
                    continue;
                }
                // fid, foperationruleobjid, froleid
                Object[] params = new Object[3];
                // The order matches the INSERT column list fid, foperationruleobjid, froleid; the
                // app and entity segments only served to keep keys apart.
                params[0] = ids[index++];
                params[1] = split[0];
                params[2] = split[1];

                insertParams.add(params);
            }
            return insertParams;
        }
        // An empty list rather than null, so upgrade's addAll works when nothing is missing.
        return new ArrayList<Object[]>(1);
    }

    /**
     * Builds excluded-user-group rows for copied rule objects the same way as
     * paramList_t_perm_oprexrole: read through the object join under the authorized app, re-point
     * through oldObjId2NewObjIdMap, subtract rows already under the new app, then draw ids.
     */
    private static List<Object[]> paramList_t_perm_oprexusrgrp(Map<String, Map<String, String>> oldObjId2NewObjIdMap, String newAppId, String entNumStr, String authorizedAppId) {
        // newObjId + "|" + fusergroupid + "|" + newAppId + "|" + fentitytypeid
        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fid, a.foperationruleobjid, a.fusergroupid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from t_perm_oprexusrgrp a ");
        querySql.append(" inner join t_perm_operationruleobj b on a.foperationruleobjid = b.fid ");
        querySql.append(" where b.fbizappid in (?)");
        querySql.append(" and b.fentitytypeid in (?)");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_oprexusrgrp_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, String> newappentruleidObjIdMap = oldObjId2NewObjIdMap.get(row.getString("foperationruleobjid"));
            if (null == newappentruleidObjIdMap || newappentruleidObjIdMap.isEmpty()) {
                continue;
            }
            String newObjId = newappentruleidObjIdMap.get(newAppId + "|" + row.get("fentitytypeid"));
            if (StringUtils.isEmpty(newObjId)) {
                continue;
            }
            // Key layout object|group|app|entity, built with the new object id and newAppId so
            // that it compares equal to the key of an existing row read below.
            need2AppendAuthSet.add(newObjId + "|" + row.get("fusergroupid") + "|" + newAppId + "|" + row.get("fentitytypeid"));
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select a.fid, a.foperationruleobjid, a.fusergroupid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from t_perm_oprexusrgrp a ");
        querySql.append(" inner join t_perm_operationruleobj b on a.foperationruleobjid = b.fid ");
        querySql.append(" where b.fbizappid in (?)");
        querySql.append(" and b.fentitytypeid in (?)");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_oprexusrgrp_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            need2AppendAuthSet.remove(row.get("foperationruleobjid") + "|" + row.get("fusergroupid") + "|" + row.get("fbizappid") + "|" + row.get("fentitytypeid"));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            String[] ids = DB.genStringIds("t_perm_oprexusrgrp", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                String[] split = need2AppendAuth.split("\\|");
                if (null == split || !Objects.equals(4, split.length)) {
                    continue;
                }
                // fid, foperationruleobjid, fusergroupid
                Object[] params = new Object[3];
                params[0] = ids[index++];
                params[1] = split[0];
                // The group id is parsed as Long; a non-numeric value, including the text null
                // that concatenation makes of a null column, throws NumberFormatException, which
                // ends the whole upgrade through its outer catch.
                params[2] = Long.valueOf(split[1]);

                insertParams.add(params);
            }
            return insertParams;
        }
        return new ArrayList<Object[]>(1);
    }

    /**
     * Excluded-user variant of the same pattern; the four-segment key is object|user|app|entity.
     */
    private static List<Object[]> paramList_t_perm_exceptuser(Map<String, Map<String, String>> oldObjId2NewObjIdMap, String newAppId, String entNumStr, String authorizedAppId) {
        // newObjId + "|" + fuserid + "|" + newAppId + "|" + fentitytypeid
        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fid, a.foperationruleobjid, a.fuserid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from t_perm_exceptuser a ");
        querySql.append(" inner join t_perm_operationruleobj b on a.foperationruleobjid = b.fid ");
        querySql.append(" where b.fbizappid in (?)");
        querySql.append(" and b.fentitytypeid in (?)");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_exceptuser_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, String> newappentruleidObjIdMap = oldObjId2NewObjIdMap.get(row.getString("foperationruleobjid"));
            if (null == newappentruleidObjIdMap || newappentruleidObjIdMap.isEmpty()) {
                continue;
            }
            String newObjId = newappentruleidObjIdMap.get(newAppId + "|" + row.get("fentitytypeid"));
            if (StringUtils.isEmpty(newObjId)) {
                continue;
            }
            need2AppendAuthSet.add(newObjId + "|" + row.get("fuserid") + "|" + newAppId + "|" + row.get("fentitytypeid"));
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select a.fid, a.foperationruleobjid, a.fuserid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from t_perm_exceptuser a ");
        querySql.append(" inner join t_perm_operationruleobj b on a.foperationruleobjid = b.fid ");
        querySql.append(" where b.fbizappid in (?)");
        querySql.append(" and b.fentitytypeid in (?)");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_exceptuser_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            need2AppendAuthSet.remove(row.get("foperationruleobjid") + "|" + row.get("fuserid") + "|" + row.get("fbizappid") + "|" + row.get("fentitytypeid"));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            String[] ids = DB.genStringIds("t_perm_exceptuser", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                String[] split = need2AppendAuth.split("\\|");
                if (null == split || !Objects.equals(4, split.length)) {
                    continue;
                }
                // fid, foperationruleobjid, fuserid
                Object[] params = new Object[3];
                params[0] = ids[index++];
                params[1] = split[0];
                // fuserid is parsed as Long like the group id in paramList_t_perm_oprexusrgrp,
                // with the same failure on a non-numeric value.
                params[2] = Long.valueOf(split[1]);

                insertParams.add(params);
            }
            return insertParams;
        }
        return new ArrayList<Object[]>(1);
    }

    /**
     * Director variant with a five-segment key object|director|org|app|entity, so the same
     * director with a different org is a separate row; both ids are bound as Long.
     */
    private static List<Object[]> paramList_t_perm_director(Map<String, Map<String, String>> oldObjId2NewObjIdMap, String newAppId, String entNumStr, String authorizedAppId) {
        // newObjId + "|" + fdirectorid + "|" + forgid + "|" + newAppId + "|" + fentitytypeid
        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fid, a.foperationruleobjid, a.fdirectorid, a.forgid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from t_perm_director a ");
        querySql.append(" inner join t_perm_operationruleobj b on a.foperationruleobjid = b.fid ");
        querySql.append(" where b.fbizappid in (?)");
        querySql.append(" and b.fentitytypeid in (?)");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_director_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, String> newappentruleidObjIdMap = oldObjId2NewObjIdMap.get(row.getString("foperationruleobjid"));
            if (null == newappentruleidObjIdMap || newappentruleidObjIdMap.isEmpty()) {
                continue;
            }
            String newObjId = newappentruleidObjIdMap.get(newAppId + "|" + row.get("fentitytypeid"));
            if (StringUtils.isEmpty(newObjId)) {
                continue;
            }
            need2AppendAuthSet.add(newObjId + "|" + row.get("fdirectorid") + "|" + row.get("forgid") + "|" + newAppId + "|" + row.get("fentitytypeid"));
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select a.fid, a.foperationruleobjid, a.fdirectorid, a.forgid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from t_perm_director a ");
        querySql.append(" inner join t_perm_operationruleobj b on a.foperationruleobjid = b.fid ");
        querySql.append(" where b.fbizappid in (?)");
        querySql.append(" and b.fentitytypeid in (?)");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_director_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            need2AppendAuthSet.remove(row.get("foperationruleobjid") + "|" + row.get("fdirectorid") + "|" + row.get("forgid") + "|" + row.get("fbizappid") + "|" + row.get("fentitytypeid"));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            String[] ids = DB.genStringIds("t_perm_director", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                String[] split = need2AppendAuth.split("\\|");
                // Five parts are required here, one more than in the exclusion builders, because
                // of the org segment.
                if (null == split || !Objects.equals(5, split.length)) {
                    continue;
                }
                // fid, foperationruleobjid, fdirectorid, forgid
                Object[] params = new Object[4];
                params[0] = ids[index++];
                params[1] = split[0];
                params[2] = Long.valueOf(split[1]);
                params[3] = Long.valueOf(split[2]);

                insertParams.add(params);
            }
            return insertParams;
        }
        return new ArrayList<Object[]>(1);
    }

    /**
     * Builds rule object rows for the new app and the map oldObjId2NewObjIdMap that the exclusion
     * and director builders use. Each source object is keyed rule|seq|entity|enabled|newAppId and
     * given a fresh id at once; when an object with the same key already exists under the new app,
     * the key is dropped and the existing id goes into the map instead. Example: O1 uses public
     * rule P, seq 1, entity E, enabled 1; key P|1|E|1|new gets N1; if the new app has object X
     * with P, 1, E, 1, O1 maps to {new|E to X}.
     */
    private static Map<String, Object> paramMap_t_perm_operationruleobj(Map<String, String> appidEntnumFopratonruleidMap, String newAppId, String entNumStr, String authorizedAppId) {
        Map<String, Object> map = new HashMap<String, Object>(8);
        map.put("paramList_t_perm_operationruleobj", new ArrayList<Object[]>(1));
        // oldObjId -> newAppId|fentitytypeid->newObjId
        Map<String, Map<String, String>> oldObjId2NewObjIdMap = new HashMap<String, Map<String, String>>(8);
        // The inner maps are filled and edited after this put, and the caller reads them through
        // this map even when nothing is inserted.
        map.put("oldObjId2NewObjIdMap", oldObjId2NewObjIdMap);
        // newObjIdList and need2AppendAuthList are parallel: position k of one holds the id drawn
        // for the key at position k of the other. The removal below takes the same index from both
        // to keep them aligned.
        List<String> newObjIdList = new ArrayList<String>(10);
        List<String> need2AppendAuthList = new ArrayList<String>(10);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fid, a.foperationruleid, a.fseq, a.fentitytypeid, a.fobjenabled, a.fbizappid,  b.fispublic ");
        querySql.append(" from t_perm_operationruleobj a ");
        querySql.append(" inner join t_perm_operationrule b on a.foperationruleid = b.fid");
        querySql.append(" where a.fbizappid in (?)");
        querySql.append(" and a.fentitytypeid in (?)");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_operationruleobj_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object entNum = row.get("fentitytypeid");
            String oldObjId = row.getString("fid");
            String fopratonruleid = "";
            // fispublic comes from the joined rule row and is compared as text against 1; any
            // other value, null included, takes the non-public branch.
            String fispublic = row.getString("fispublic");
            // 判断是否为公共操作，若是，则直接使用旧操作、否则使用通过应用映射关系到的新操作
            if (Objects.equals("1", fispublic)) {
                fopratonruleid = row.getString("foperationruleid");
            } else {
                // A public rule (fispublic "1") is shared, so the copied object keeps pointing at
                // the same rule. A non-public rule must be the copy made in the previous step. If
                // that step made no copy of this rule, for example because an identical rule
                // already existed under newAppId, the lookup is empty and the object is skipped
                // below.
                fopratonruleid = appidEntnumFopratonruleidMap.get(newAppId + "|" + entNum + "|" + row.getString("foperationruleid"));
            }
            // 判断是否需要处理此条数据、若新操作为空则不处理
            if (StringUtils.isEmpty(fopratonruleid)) {
                // Skipping here also means no id is drawn and no map entry is made for this
                // object, so its directors and exclusions are not copied either.
                continue;
            }
            // Five segments in the order rule|seq|entity|enabled|app, which both the existing-row
            // key below and the parse into params[1..5] depend on.
            need2AppendAuthList.add(fopratonruleid + "|" + row.get("fseq") + "|" + entNum + "|" + row.get("fobjenabled") + "|" + newAppId);
            // oldObjId->{newAppId|fentitytypeid->newObjId}
            String newObjId = DB.genStringId("t_perm_operationruleobj");
            // computeIfAbsent keeps one inner map per source object; its key newAppId|entity is
            // the one the exclusion and director builders look up.
            oldObjId2NewObjIdMap.computeIfAbsent(oldObjId, k -> new HashMap<>(8)).put(newAppId + "|" + entNum, newObjId);
            newObjIdList.add(newObjId);
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        // Rows under the new app need no join to the rule table, since their key uses the rule id
        // stored on the object, and the public flag only mattered for choosing that id.
        querySql.append("select fid, foperationruleid, fseq, fentitytypeid, fobjenabled, fbizappid from t_perm_operationruleobj ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_operationruleobj_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            // Same five-segment layout as the source key, with fbizappid taken from the existing
            // row, so objects already under the new app are not added again.
            // The drawn id is dropped together with the key, and the existing object's id takes its
            // place in the old-to-new object map.
            int existIdx = need2AppendAuthList.indexOf(row.get("foperationruleid") + "|" + row.get("fseq") + "|" + row.get("fentitytypeid") + "|" + row.get("fobjenabled") + "|" + row.get("fbizappid"));
            // indexOf finds the first equal key, so when two source objects produce the same key,
            // each matching existing row removes one of them.
            if (existIdx >= 0) {
                need2AppendAuthList.remove(existIdx);
                // Removing from both lists at existIdx keeps the parallel lists aligned.
                String removedObjId = newObjIdList.remove(existIdx);
                String existObjId = row.getString("fid");
                for (Map<String, String> newObjIdMap : oldObjId2NewObjIdMap.values()) {
                    // Drawn ids are distinct, so replaceAll changes only the inner map value that
                    // pointed at the discarded id, making that source object map to the existing
                    // object.
                    newObjIdMap.replaceAll((k, v) -> Objects.equals(v, removedObjId) ? existObjId : v);
                }
            }
        }

        if (null != need2AppendAuthList && !need2AppendAuthList.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthList) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                String[] split = need2AppendAuth.split("\\|");
                if (null == split || !Objects.equals(5, split.length)) {
                    continue;
                }
                // fid, foperationruleid, fseq, fentitytypeid, fobjenabled, fbizappid
                Object[] params = new Object[6];
                // index walks newObjIdList in step with need2AppendAuthList, giving each inserted
                // object the id drawn for it while reading, which is the id the exclusion and
                // director rows are pointed at.
                params[0] = newObjIdList.get(index++);
                params[1] = split[0];
                // fseq is the only segment parsed to a number; rule id, entity, enabled flag and
                // app stay strings.
                params[2] = Long.valueOf(split[1]);
                params[3] = split[2];
                params[4] = split[3];
                params[5] = split[4];

                insertParams.add(params);
            }
            map.put("paramList_t_perm_operationruleobj", insertParams);
            map.put("oldObjId2NewObjIdMap", oldObjId2NewObjIdMap);
            // Logged after re-pointing, so the entry shows the final object id each source object
            // maps to.
            logger.info("oldObjId2NewObjIdMap:{}", JSON.toJSONString(oldObjId2NewObjIdMap));
            return map;
        }
        // Reached when nothing is new; the map still holds the re-pointed ids of existing objects,
        // so excluded users, groups, roles and directors can still be attached to them.
        return map;
    }

    /**
     * Returns the copied rules, their locale rows and the newAppId|entity|old rule id to new rule id map.
     * Every rule of the entity under the authorized app is copied unless an identical rule already
     * exists under the new app.
     */
    private static Map<String, Object> paramMap_t_perm_operationrule(String newAppId, String entNumStr, String authorizedAppId) {
        // Both lists and the rule id map are seeded empty, so when all rules already exist the
        // caller still gets non-null values and an empty rule map, which makes non-public objects
        // be skipped.
        Map<String, Object> map = new HashMap<String, Object>(8);
        map.put("paramList_t_perm_operationrule", new ArrayList<Object[]>(1));
        map.put("paramList_t_perm_operationrule_l", new ArrayList<Object[]>(1));
        // appId|entnum|oldFid->fid
        Map<String, String> appidEntnumFopratonruleidMap = new HashMap<String, String>(8);
        map.put("appidEntnumFopratonruleidMap", appidEntnumFopratonruleidMap);

        // Keys are the ten compared columns with the app replaced by newAppId; the source fid is
        // left out, so two source rules that differ only in fid produce one key and one copy.
        Set<String> need2AppendAuthSet = new HashSet<String>(8);
        // key -> source rule ids that produced it
        Map<String, List<String>> oldRuleIdsByKey = new HashMap<String, List<String>>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fenabled, foperationtype, fentitytypeid, fispublic, fbizappid, fispreset, frule, foperationkey, fname, fdescription from t_perm_operationrule ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_operationrule_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // fid 不参与比较，插入时生成新的
            String ruleKey = row.get("fenabled") + "|" + row.get("foperationtype") + "|" + row.get("fentitytypeid")
                    + "|" + row.get("fispublic") + "|" + newAppId + "|" + row.get("fispreset") + "|" + row.get("frule")
                    + "|" + row.get("foperationkey") + "|" + row.get("fname") + "|"
                    + (StringUtils.isEmpty(row.getString("fdescription")) ? " " : row.getString("fdescription"));
            // An empty description was replaced by a single space so the key never ends in an
            // empty segment, which String.split would drop, leaving nine parts and a skipped rule.
            need2AppendAuthSet.add(ruleKey);
            oldRuleIdsByKey.computeIfAbsent(ruleKey, k -> new ArrayList<String>(1)).add(row.getString("fid"));
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select fid, fenabled, foperationtype, fentitytypeid, fispublic, fbizappid, fispreset, frule, foperationkey, fname, fdescription from t_perm_operationrule ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_operationrule_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            // The existing row's key uses its own fbizappid, which the where clause fixes to
            // newAppId, and the same space for an empty description, so a rule equal in all ten
            // columns is not copied again.
            need2AppendAuthSet.remove(row.get("fenabled") + "|" + row.get("foperationtype") + "|" + row.get("fentitytypeid") + "|" + row.get("fispublic") + "|" + row.get("fbizappid") + "|"
                    + row.get("fispreset") + "|" + row.get("frule") + "|"
                    + row.get("foperationkey") + "|" + row.get("fname") + "|"
                    + (StringUtils.isEmpty(row.getString("fdescription")) ? " " : row.getString("fdescription")));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            List<Object[]> insertLParams = new ArrayList<Object[]>(10);
            // Two id batches of equal size, one for the rules and one for their locale rows, each
            // advanced by its own index.
            String[] ids = DB.genStringIds("t_perm_operationrule", need2AppendAuthSet.size());
            String[] pkids = DB.genStringIds("t_perm_operationrule_l", need2AppendAuthSet.size());
            int index = 0;
            int pkidsIndex = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                String[] split = need2AppendAuth.split("\\|");
                // Ten parts are required; a key whose values contain a pipe, for example inside
                // frule, splits into more parts and that rule is not copied.
                if (null == split || !Objects.equals(10, split.length)) {
                    continue;
                }
                // Values stay strings as they came from the key, and their order follows the
                // INSERT column list: generated fid, then the ten key segments from fenabled to
                // fdescription. A description that became a single space is written as that space.
                Object[] params = new Object[11];
                params[0] = ids[index++];
                params[1] = split[0];
                params[2] = split[1];
                params[3] = split[2];
                params[4] = split[3];
                params[5] = split[4];
                params[6] = split[5];
                params[7] = split[6];
                params[8] = split[7];
                params[9] = split[8];
                params[10] = split[9];

                insertParams.add(params);

                // Records newAppId|entity|old rule id to the generated rule id. params[5] holds the app id and
                // params[3] the entity id, as parsed from the key. The operation rule object
                // builder reads this to re-point non-public objects.
                for (String oldRuleId : oldRuleIdsByKey.getOrDefault(need2AppendAuth, new ArrayList<String>(1))) {
                    appidEntnumFopratonruleidMap.put(params[5] + "|" + params[3] + "|" + oldRuleId, String.valueOf(params[0]));
                }

                // fpkid, fid, flocaleid, fname, fdescription
                insertLParams.add(new Object[] {pkids[pkidsIndex++], params[0], "zh_CN", params[9], " "});
            }
            map.put("paramList_t_perm_operationrule", insertParams);
            map.put("paramList_t_perm_operationrule_l", insertLParams);
            map.put("appidEntnumFopratonruleidMap", appidEntnumFopratonruleidMap);
            return map;
        }
        return map;
    }

    /**
     * Writes the data rule family in the order rule set entries, rules, rule locale rows, rule
     * entries, rule properties; each list is written only when non-empty, and each column list
     * matches the array its builder makes.
     */
    private static void DBAppendPermForRoleDr(Map<String, List<Object[]>> roleDrInsertParamMap) {
        if (null == roleDrInsertParamMap || roleDrInsertParamMap.isEmpty()) {
            return;
        }

        List<Object[]> paramList_t_perm_datarules_entry = roleDrInsertParamMap.get("paramList_t_perm_datarules_entry");
        if (null != paramList_t_perm_datarules_entry && !paramList_t_perm_datarules_entry.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_datarules_entry ");
            insertSql.append(" (fentryid, fid, fseq, fbizappid, fentitynum, fdataruleid) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_datarules_entry);
        }

        List<Object[]> paramList_t_perm_datarule = roleDrInsertParamMap.get("paramList_t_perm_datarule");
        if (null != paramList_t_perm_datarule && !paramList_t_perm_datarule.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_datarule ");
            // Eighteen columns matching paramMap_t_perm_datarule, where fid is the new rule id
            // from appidEntnumFDataruleidMap and the two times are parsed back to Date or bound as
            // null.
            insertSql.append(" (fid, fmasterid, fnumber, fbizappid, fentitynum, frule, fisdetail, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fstatus, fenable, fdescription, frule_tag, fname, fapplyscope, fcloudid) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_datarule);
        }

        List<Object[]> paramList_t_perm_datarule_l = roleDrInsertParamMap.get("paramList_t_perm_datarule_l");
        if (null != paramList_t_perm_datarule_l && !paramList_t_perm_datarule_l.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_datarule_l ");
            // Column order fid, locale, name, description, fpkid matches the locale arrays in
            // paramMap_t_perm_datarule, which put the row id last.
            insertSql.append(" (fid, flocaleid, fname, fdescription, fpkid) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_datarule_l);
        }

        List<Object[]> paramList_t_perm_datarule_entry = roleDrInsertParamMap.get("paramList_t_perm_datarule_entry");
        if (null != paramList_t_perm_datarule_entry && !paramList_t_perm_datarule_entry.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_datarule_entry ");
            // fid here is the data rule id taken from appidEntnumFDataruleidMap, while fdataruleid
            // is copied from the source entry as it was.
            insertSql.append(" (fentryid, fid, fseq, fpermitemid, fopkey, foptype, fdataruleid) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_datarule_entry);
        }

        List<Object[]> paramList_t_perm_datarule_prop = roleDrInsertParamMap.get("paramList_t_perm_datarule_prop");
        if (null != paramList_t_perm_datarule_prop && !paramList_t_perm_datarule_prop.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_datarule_prop ");
            // fid is the new data rule id and fentryid a freshly drawn id; fdataruleid, fpropkey,
            // fpropentnum and fseq come from the source row.
            insertSql.append(" (fid, fentryid, fpropkey, fdataruleid, fpropentnum, fseq) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_datarule_prop);
        }
    }

    /**
     * map分别对接各自的类型List（DB表）
     * map里面的key和Object[]数据结构见
     * paramMap_t_perm_datarules_entry、paramMap_t_perm_datarule
     * paramMap_t_perm_datarule_entry、paramMap_t_perm_datarule_prop
     *
     * @param newAppId
     * @param entNumStr
     * @param authorizedAppId
     * @return
     */
    private static Map<String, List<Object[]>> appendPermForRoleDr(String newAppId, String entNumStr, String authorizedAppId) {
        // t_perm_datarules_entry
        Map<String, Object> paramMap_t_perm_datarules_entry = paramMap_t_perm_datarules_entry(newAppId, entNumStr, authorizedAppId);
        // First link of the chain: appidEntnumFDataruleidMap maps newAppId|entity|old data rule id
        // to the rule id to use under the new app, either drawn there or taken from an entry that
        // already exists. The three builders below look rules up in it, so they must run after
        // this call.
        List<Object[]> paramList_t_perm_datarules_entry = (List<Object[]>) paramMap_t_perm_datarules_entry.get("paramList_t_perm_datarules_entry");
        Map<String, Long> appidEntnumFDataruleidMap = (Map<String, Long>) paramMap_t_perm_datarules_entry.get("appidEntnumFDataruleidMap");

        // t_perm_datarule
        Map<String, Object> paramMap_t_perm_datarule = paramMap_t_perm_datarule(appidEntnumFDataruleidMap, newAppId, entNumStr, authorizedAppId);
        // Rules whose old id has no entry in the map are not copied, and a rule whose mapped id
        // already exists under the new app is left out as well.
        List<Object[]> paramList_t_perm_datarule = (List<Object[]>) paramMap_t_perm_datarule.get("paramList_t_perm_datarule");
        List<Object[]> paramList_t_perm_datarule_l = (List<Object[]>) paramMap_t_perm_datarule.get("paramList_t_perm_datarule_l");

        // t_perm_datarule_entry
        Map<String, Object> paramMap_t_perm_datarule_entry = paramMap_t_perm_datarule_entry(appidEntnumFDataruleidMap, newAppId, entNumStr, authorizedAppId);
        // Entries and properties are copied only for rules reachable through the map, so a data
        // rule referenced by no source rule set entry brings none of its entries or properties.
        List<Object[]> paramList_t_perm_datarule_entry = (List<Object[]>) paramMap_t_perm_datarule_entry.get("paramList_t_perm_datarule_entry");

        // t_perm_datarule_prop
        Map<String, Object> paramMap_t_perm_datarule_prop = paramMap_t_perm_datarule_prop(appidEntnumFDataruleidMap, newAppId, entNumStr, authorizedAppId);
        List<Object[]> paramList_t_perm_datarule_prop = (List<Object[]>) paramMap_t_perm_datarule_prop.get("paramList_t_perm_datarule_prop");

        Map<String, List<Object[]>> map = new HashMap<String, List<Object[]>>(8);
        map.put("paramList_t_perm_datarules_entry", paramList_t_perm_datarules_entry);
        map.put("paramList_t_perm_datarule", paramList_t_perm_datarule);
        map.put("paramList_t_perm_datarule_l", paramList_t_perm_datarule_l);
        map.put("paramList_t_perm_datarule_entry", paramList_t_perm_datarule_entry);
        map.put("paramList_t_perm_datarule_prop", paramList_t_perm_datarule_prop);

        return map;
    }

    /**
     * Copies property rows of the source app's data rules with fisdetail 0. a.fid is the data rule
     * id, being the join column to t_perm_datarule, so it is the old rule id looked up in
     * appidEntnumFDataruleidMap, and the id found becomes the fid of the copy.
     */
    private static Map<String, Object> paramMap_t_perm_datarule_prop(Map<String, Long> appidEntnumFDataruleidMap,
                                                                     String newAppId, String entNumStr, String authorizedAppId) {
        Map<String, Object> map = new HashMap<String, Object>(8);
        map.put("paramList_t_perm_datarule_prop", new ArrayList<Object[]>(1));

        // No mapped rules means nothing can be attached, so the seeded empty list is returned
        // without querying.
        Set<Long> dataruleidSet = appidEntnumFDataruleidMap.values().stream().collect(Collectors.toSet());
        if (null == dataruleidSet || dataruleidSet.isEmpty()) {
            return map;
        }

        // fid|fpropkey|fdataruleid|fpropentnum|fseq|fentitynum
        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fid, a.fentryid, a.fpropkey, a.fdataruleid, a.fpropentnum, a.fseq, b.fbizappid, b.fentitynum  from t_perm_datarule_prop a ");
        querySql.append(" inner join t_perm_datarule b on a.fid = b.fid  ");
        querySql.append("  where b.fbizappid in (?)");
        querySql.append("  and b.fentitynum in (?)");
        querySql.append("  and b.fisdetail = '0'");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_datarule_prop_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long dataruleid = appidEntnumFDataruleidMap.get(newAppId + "|" + row.get("fentitynum") + "|" + row.getString("fid"));
            // A null or zero mapped id means the rule was not carried over, so its properties are
            // skipped.
            if (null == dataruleid || 0L == dataruleid) {
                continue;
            }
            // Six segments new rule id|propkey|fdataruleid|propentnum|seq|entity; the entity
            // segment only keeps keys of different entities apart and is not inserted.
            need2AppendAuthSet.add(dataruleid + "|" + row.get("fpropkey") + "|" + row.get("fdataruleid") + "|" + row.get("fpropentnum") + "|" + row.get("fseq") + "|" + row.get("fentitynum"));
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select a.fid, a.fentryid, a.fpropkey, a.fdataruleid, a.fpropentnum, a.fseq, b.fbizappid, b.fentitynum  from t_perm_datarule_prop a ");
        querySql.append(" inner join t_perm_datarule b on a.fid = b.fid ");
        querySql.append("  where b.fbizappid in (?)");
        querySql.append("  and b.fentitynum in (?)");
        querySql.append("  and b.fisdetail = '0'");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_datarule_prop_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            // Existing rows are keyed by their own fid, a rule id under the new app, so a property
            // can match only where the map reused an existing rule id; freshly drawn rule ids have
            // no rows yet.
            need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fpropkey") + "|" + row.get("fdataruleid") + "|" + row.get("fpropentnum") + "|" + row.get("fseq") + "|" + row.get("fentitynum"));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            int size = need2AppendAuthSet.size();
            long[] fentryids = DB.genLongIds("t_perm_datarule_prop", size);
            int fentryidsIdx = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                // The limit of 6 keeps trailing empty segments, so an empty last value still
                // yields six parts for the length check.
                String[] split = need2AppendAuth.split("\\|", 6);
                if (null == split || !Objects.equals(6, split.length)) {
                    continue;
                }
                Object[] params = new Object[6];
                // Order follows the INSERT columns fid, fentryid, fpropkey, fdataruleid,
                // fpropentnum, fseq; fid, fdataruleid and fseq are parsed as Long.
                params[0] = Long.valueOf(split[0]);
                params[1] = fentryids[fentryidsIdx++];
                params[2] = split[1];
                params[3] = Long.valueOf(split[2]);
                params[4] = split[3];
                params[5] = Long.valueOf(split[4]);

                insertParams.add(params);
            }
            map.put("paramList_t_perm_datarule_prop", insertParams);
            return map;
        }
        return map;
    }

    /**
     * Copies rule entries of the source app's non-detail data rules, re-pointing fid from the old
     * rule id to the mapped one, in the same way as paramMap_t_perm_datarule_prop.
     */
    private static Map<String, Object> paramMap_t_perm_datarule_entry(Map<String, Long> appidEntnumFDataruleidMap,
                                                                      String newAppId, String entNumStr, String authorizedAppId) {
        Map<String, Object> map = new HashMap<String, Object>(8);
        map.put("paramList_t_perm_datarule_entry", new ArrayList<Object[]>(1));

        Set<Long> dataruleidSet = appidEntnumFDataruleidMap.values().stream().collect(Collectors.toSet());
        if (null == dataruleidSet || dataruleidSet.isEmpty()) {
            return map;
        }

        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fentryid, a.fid, a.fseq, a.fpermitemid, a.fopkey, a.foptype, a.fdataruleid, b.fbizappid, b.fentitynum ");
        querySql.append(" from t_perm_datarule_entry a ");
        querySql.append(" inner join t_perm_datarule b on a.fid = b.fid  ");
        querySql.append("  where b.fbizappid in (?)");
        querySql.append("  and b.fentitynum in (?)");
        querySql.append("  and b.fisdetail = '0'");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_datarule_entry_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // The lookup key is newAppId|entity|old rule id, with the old id read as the joined
            // rule's fid; a missing or zero result skips the entry.
            Long dataruleid = appidEntnumFDataruleidMap.get(newAppId + "|" + row.get("fentitynum") + "|" + row.getString("fid"));
            if (null == dataruleid || 0L == dataruleid) {
                continue;
            }
            // Seven segments; fseq, fpermitemid, fopkey, foptype and fdataruleid are kept from the
            // source, and the trailing entity segment is only part of the key.
            need2AppendAuthSet.add(dataruleid + "|" + row.get("fseq") + "|" + row.get("fpermitemid") + "|" + row.get("fopkey")
                    + "|" + row.get("foptype") + "|" + row.get("fdataruleid") + "|" + row.get("fentitynum"));
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select a.fentryid, a.fid, a.fseq, a.fpermitemid, a.fopkey, a.foptype, a.fdataruleid, b.fbizappid, b.fentitynum ");
        querySql.append(" from t_perm_datarule_entry a ");
        querySql.append(" inner join t_perm_datarule b on a.fid = b.fid  ");
        querySql.append("  where b.fbizappid in (?)");
        querySql.append("  and b.fentitynum in (?)");
        querySql.append("  and b.fisdetail = '0'");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_datarule_entry_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            // The existing row's fid is its new-app rule id, so only entries of reused rules can
            // match here and be skipped.
            need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fpermitemid") + "|" + row.get("fopkey")
                    + "|" + row.get("foptype") + "|" + row.get("fdataruleid") + "|" + row.get("fentitynum"));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            int size = need2AppendAuthSet.size();
            // Entry ids are drawn as longs in one batch sized to the key set; the index moves only
            // for rows that are built.
            long[] fentryids = DB.genLongIds("t_perm_datarule_entry", size);
            int fentryidsIdx = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                // The limit of 7 keeps empty trailing parts so the length check sees all seven.
                String[] split = need2AppendAuth.split("\\|", 7);
                if (null == split || !Objects.equals(7, split.length)) {
                    continue;
                }
                // fentryid, fid, fseq, fpermitemid, fopkey, foptype, fdataruleid
                Object[] params = new Object[7];
                // fentryid
                params[0] = fentryids[fentryidsIdx++];
                // fid
                params[1] = Long.valueOf(split[0]);
                // fseq
                params[2] = Long.valueOf(split[1]);
                // fpermitemid
                params[3] = split[2];
                // fopkey
                params[4] = split[3];
                // foptype
                params[5] = split[4];
                // fdataruleid
                params[6] = Long.valueOf(split[5]);

                insertParams.add(params);
            }
            map.put("paramList_t_perm_datarule_entry", insertParams);
            return map;
        }
        return map;
    }

    /**
     * Copies the source app's non-detail data rules (fisdetail 0) whose old id appears in
     * appidEntnumFDataruleidMap, giving each the mapped id, newAppId as app and a locale row in
     * the request language; number, master id, creator, modifier, times and the remaining columns
     * are carried over.
     */
    private static Map<String, Object> paramMap_t_perm_datarule(Map<String, Long> appidEntnumFDataruleidMap,
                                                                String newAppId, String entNumStr, String authorizedAppId) {
        Map<String, Object> map = new HashMap<String, Object>(8);
        map.put("paramList_t_perm_datarule", new ArrayList<Object[]>(1));
        map.put("paramList_t_perm_datarule_l", new ArrayList<Object[]>(1));
        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fmasterid, fnumber, fbizappid, fentitynum, frule, fisdetail, fcreatetime, fcreatorid, fmodifytime, fmodifierid, "
                + "fstatus, fenable, fdescription, frule_tag, fname, fapplyscope, fcloudid from t_perm_datarule ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitynum in (?)");
        querySql.append(" and fisdetail = '0' ");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_datarule_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String fentitynum = row.getString("fentitynum");
            // A rule with no map entry was referenced by no source rule set entry and is not
            // copied.
            Object fdataruleid = appidEntnumFDataruleidMap.get(newAppId + "|" + fentitynum + "|" + row.getString("fid"));
            if (null == fdataruleid) {
                continue;
            }
            // fid, fmasterid, fnumber, fbizappid, fentitynum, frule, fisdetail, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fstatus, fenable
            // , fdescription, frule_tag, fname, fapplyscope, fcloudid
            String newFnumber = row.getString("fnumber");
            // Eighteen segments in INSERT column order. getString of a time column is cut to its
            // first 19 characters, the yyyy-MM-dd HH:mm:ss part that DateUtil.toDate parses back
            // below; an empty time becomes an empty segment and later null, and a shorter time
            // string would make substring throw.
            need2AppendAuthSet.add(fdataruleid + "|" + row.get("fmasterid") + "|" + newFnumber + "|" + newAppId + "|" + fentitynum + "|" + row.get("frule") + "|" + row.get("fisdetail") + "|"
                    + (StringUtils.isEmpty(row.getString("fcreatetime")) ? "" : row.getString("fcreatetime").substring(0, 19)) + "|" + row.get("fcreatorid") + "|"
                    + (StringUtils.isEmpty(row.getString("fmodifytime")) ? "" : row.getString("fmodifytime").substring(0, 19)) + "|" + row.get("fmodifierid") + "|" + row.get("fstatus") + "|" + row.get("fenable") + "|"
                    + row.get("fdescription") + "|" + row.get("frule_tag") + "|" + row.get("fname") + "|" + row.get("fapplyscope") + "|" + row.get("fcloudid"));
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select fid, fmasterid, fnumber, fbizappid, fentitynum, frule, fisdetail, fcreatetime, fcreatorid, fmodifytime, fmodifierid, "
                + "fstatus, fenable, fdescription, frule_tag, fname, fapplyscope, fcloudid from t_perm_datarule ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitynum in (?)");
        querySql.append(" and fisdetail = '0' ");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_datarule_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            // A rule whose id already stands under the new app is not inserted again, also where
            // it was edited after it was copied.
            String existFid = row.get("fid") + "|";
            // startsWith on fid plus a pipe matches the whole first segment: an existing rule 12
            // removes the key starting 12| but not one starting 123|.
            need2AppendAuthSet.removeIf(need2AppendAuth -> need2AppendAuth.startsWith(existFid));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            List<Object[]> insertLParams = new ArrayList<Object[]>(10);
            // Locale rows take the language of the current request, unlike the operation rule
            // locale rows, which use a fixed locale.
            String localName = RequestContext.get().getLang().name();
            // One locale row id per key, used in step with the inserted rules.
            String[] fpkids = DB.genStringIds("t_perm_datarule_l", need2AppendAuthSet.size());
            int fpkidsIdx = 0;
            // fid|fmasterid|fnumber|fbizappid|fentitynum|frule|fisdetail|fcreatetime|fcreatorid|fmodifytime|fmodifierid|fstatus|fenable
            // |fdescription|frule_tag|fname|fapplyscope|fcloudid
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                // The limit of 18 keeps empty segments at the end, for example an empty fcloudid,
                // so the length check sees eighteen parts.
                String[] split = need2AppendAuth.split("\\|", 18);
                if (null == split || !Objects.equals(18, split.length)) {
                    continue;
                }
                Object[] params = new Object[18];

                // fid, fmasterid, fnumber, fbizappid, fentitynum, frule, fisdetail, fcreatetime, fcreatorid, fmodifytime, fmodifierid,
                // fstatus, fenable, fdescription, frule_tag, fname, fapplyscope, fcloudid
                params[0] = Long.valueOf(split[0]);
                // fmasterid, fcreatorid and fmodifierid are parsed as Long, so a null source
                // value, concatenated as the text null, throws NumberFormatException and ends the
                // run.
                params[1] = Long.valueOf(split[1]);
                params[2] = split[2];
                params[3] = split[3];
                params[4] = split[4];
                params[5] = split[5];
                // boolean
                params[6] = split[6];
                // date
                params[7] = StringUtils.isEmpty(split[7]) ? null : DateUtil.toDate(split[7], "yyyy-MM-dd HH:mm:ss");
                // long
                params[8] = Long.valueOf(split[8]);
                // date
                params[9] = StringUtils.isEmpty(split[9]) ? null : DateUtil.toDate(split[9], "yyyy-MM-dd HH:mm:ss");
                // long
                params[10] = Long.valueOf(split[10]);
                params[11] = split[11];
                params[12] = split[12];
                params[13] = split[13];
                params[14] = split[14];
                params[15] = split[15];
                params[16] = split[16];
                params[17] = split[17];

                insertParams.add(params);
                // fid, flocaleid, fname, fdescription, fpkid
                insertLParams.add(new Object[] {Long.valueOf(split[0]), localName, split[15], " ", fpkids[fpkidsIdx++]});
            }
            map.put("paramList_t_perm_datarule", insertParams);
            map.put("paramList_t_perm_datarule_l", insertLParams);

            return map;
        }
        return map;
    }

    /**
     * Starts the data rule chain from the rule set entries of the source app and entity. Each
     * entry gets the key fid|seq|newAppId|entity, its old rule id is remembered under
     * newAppId|entity|fid, and each old rule id gets a fresh long id under newAppId|entity|old id.
     * Example: entry fid 100, seq 1, rule 7, entity E gives key 100|1|new|E, new|E|100 to 7, and
     * new|E|7 to a drawn id G; if the new app already has entry 100 seq 1 with rule 55, the key is
     * dropped and new|E|7 becomes 55.
     */
    private static Map<String, Object> paramMap_t_perm_datarules_entry(String newAppId, String entNumStr, String authorizedAppId) {
        Map<String, Object> map = new HashMap<String, Object>(8);
        map.put("paramList_t_perm_datarules_entry", new ArrayList<Object[]>(1));
        // 新旧fdataruleid关联：appidEntnumFDataruleidMap['newAppId|fentitynum|old_fdataruleid']=new_fdataruleid
        Map<String, Long> appidEntnumFDataruleidMap = new HashMap<String, Long>(8);
        map.put("appidEntnumFDataruleidMap", appidEntnumFDataruleidMap);

        // 主键（fid）关联：appentfid2newolddataruleidMap['newAppId|fentitynum|fid']=old_fdataruleid
        Map<String, Long> appentfid2newolddataruleidMap = new HashMap<String, Long>(8);
        // fid|fseq|fbizappid|fentitynum、need2AppendAuthSet:fid|fseq|newAppId|fentitynum
        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fentryid, fid, fseq, fbizappid, fentitynum, fdataruleid from t_perm_datarules_entry ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitynum in (?)");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_datarules_entry_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            need2AppendAuthSet.add(row.get("fid") + "|" + row.get("fseq") + "|" + newAppId + "|" + row.get("fentitynum"));
            // Keyed by the entry's fid, so when one fid has several entries with different seqs,
            // the last one read wins and all of them resolve to that rule id later.
            appentfid2newolddataruleidMap.put(newAppId + "|" + row.get("fentitynum") + "|" + row.get("fid"), row.getLong("fdataruleid"));
            // 初始化fdataruleid
            appidEntnumFDataruleidMap.put(newAppId + "|" + row.get("fentitynum") + "|" + row.get("fdataruleid"), DB.genLongId("t_perm_datarule"));
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select fentryid, fid, fseq, fbizappid, fentitynum, fdataruleid from t_perm_datarules_entry ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitynum in (?)");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_datarules_entry_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            // remove returns true only for a key read from the source, so only entries already
            // present for a copied source entry change the mapping; entries that exist only under
            // the new app are ignored.
            if (need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fbizappid") + "|" + row.get("fentitynum"))) {
                // The existing entry's rule id replaces the generated one, so rules copied earlier match.
                Long oldDataruleid = appentfid2newolddataruleidMap.get(newAppId + "|" + row.get("fentitynum") + "|" + row.get("fid"));
                // Looking up by newAppId|entity|fid gives the source rule id; the later builders
                // then find the existing rule id in place of the drawn one, and the drawn id goes
                // unused.
                appidEntnumFDataruleidMap.put(newAppId + "|" + row.get("fentitynum") + "|" + oldDataruleid, row.getLong("fdataruleid"));
            }
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            int size = need2AppendAuthSet.size();
            // Entry ids are drawn in one batch here, while the rule ids were drawn one by one
            // during the read, including ones replaced since.
            long[] fentryids = DB.genLongIds("t_perm_datarules_entry", size);
            int fentryidsIdx = 0;
            int fdataruleIdx = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                String[] split = need2AppendAuth.split("\\|");
                if (null == split || !Objects.equals(4, split.length)) {
                    continue;
                }
                Object[] params = new Object[6];
                // 1.fentryid
                params[0] = fentryids[fentryidsIdx++];
                // 2.fid
                params[1] = Long.valueOf(split[0]);
                // 3.fseq
                params[2] = Long.valueOf(split[1]);
                // 4.fbizappid
                params[3] = split[2];
                // 5.fentitynum
                params[4] = split[3];
                // Resolves the rule id in two steps through the entry fid: first the source rule
                // id, then the id mapped for the new app, which is the drawn id or an existing
                // rule's id.
                Long oldDataruleid = appentfid2newolddataruleidMap.get(params[3] + "|" + params[4] + "|" + params[1]);
                // 6.fdataruleid
                params[5] = appidEntnumFDataruleidMap.get(params[3] + "|" + params[4] + "|" + oldDataruleid);

                insertParams.add(params);
            }
            map.put("paramList_t_perm_datarules_entry", insertParams);
            map.put("appidEntnumFDataruleidMap", appidEntnumFDataruleidMap);
            return map;
        }
        return map;
    }

    /**
     * Fourteen columns in the order of the arrays built by appendPermForUserDirectDrPr.
     */
    private static void DBAppendPermForUserDirectDrPr(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_userdatarule_prop ");
        insertSql.append(" (fid, fuserid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, fdimid, fisincludesub, "
                + "fdimtype, fcreatetime, fcreatorid, fmodifytime, fmodifierid)  ");
        insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Copies user property data rule rows from the source app to newAppId. The key holds each
     * column except fid, with the app replaced, so creator, modifier and both times are carried
     * over; fdataruleid and fdimid are copied as they are, not passed through the data rule map.
     * Rows equal in all these columns under the new app are not copied again.
     */
    private static List<Object[]> appendPermForUserDirectDrPr(String newAppId, String entNumStr, String authorizedAppId) {
        // fuserid|newAppId|fentitynum|fpropkey|fpropentnum|fdataruleid|fdimid|fisincludesub|fdimtype|fcreatetime|fcreatorid|fmodifytime|fmodifierid
        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fuserid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, fdimid, fisincludesub, "
                + "fdimtype, fcreatetime, fcreatorid, fmodifytime, fmodifierid from t_perm_userdatarule_prop ");
        querySql.append(" where fappid in (?)");
        querySql.append(" and fentitynum in (?)");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForUserDirectDrPr_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // Times are cut to 19 characters on both sides of the compare, so values that differ
            // only below seconds count as equal.
            need2AppendAuthSet.add(row.get("fuserid") + "|" + newAppId + "|" + row.get("fentitynum") + "|" + row.get("fpropkey") + "|" + row.get("fpropentnum")
                    + "|" + row.get("fdataruleid") + "|" + row.get("fdimid") + "|" + row.get("fisincludesub") + "|" + row.get("fdimtype")
                    + "|" + (StringUtils.isEmpty(row.getString("fcreatetime")) ? "" : row.getString("fcreatetime").substring(0, 19)) + "|" + row.get("fcreatorid")
                    + "|" + (StringUtils.isEmpty(row.getString("fmodifytime")) ? "" : row.getString("fmodifytime").substring(0, 19)) + "|" + row.get("fmodifierid"));
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select fid, fuserid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, fdimid, fisincludesub, "
                + "fdimtype, fcreatetime, fcreatorid, fmodifytime, fmodifierid from t_perm_userdatarule_prop ");
        querySql.append(" where fappid in (?)");
        querySql.append(" and fentitynum in (?)");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForUserDirectDrPr_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            need2AppendAuthSet.remove(row.get("fuserid") + "|" + row.get("fappid") + "|" + row.get("fentitynum") + "|" + row.get("fpropkey") + "|" + row.get("fpropentnum")
                    + "|" + row.get("fdataruleid") + "|" + row.get("fdimid") + "|" + row.get("fisincludesub") + "|" + row.get("fdimtype")
                    + "|" + (StringUtils.isEmpty(row.getString("fcreatetime")) ? "" : row.getString("fcreatetime").substring(0, 19)) + "|" + row.get("fcreatorid")
                    + "|" + (StringUtils.isEmpty(row.getString("fmodifytime")) ? "" : row.getString("fmodifytime").substring(0, 19)) + "|" + row.get("fmodifierid"));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            // Long ids, one per key; index advances only for rows that pass the checks below.
            long[] ids = DB.genLongIds("t_perm_userdatarule_prop", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                // fuserid|fappid|fentitynum|fpropkey|fpropentnum|fdataruleid|fdimid|fisincludesub|fdimtype|fcreatetime|fcreatorid|fmodifytime|fmodifierid
                String[] split = need2AppendAuth.split("\\|");
                // Thirteen parts are needed; split without a limit drops trailing empty segments,
                // so a row whose last value is empty text is skipped.
                if (null == split || !Objects.equals(13, split.length)) {
                    continue;
                }
                // fid, fuserid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, fdimid, fisincludesub, fdimtype
                // , fcreatetime, fcreatorid, fmodifytime, fmodifierid
                Object[] params = new Object[14];
                // fid
                params[0] = ids[index++];
                // fuserid
                params[1] = Long.valueOf(split[0]);
                // fappid
                params[2] = split[1];
                // fentitynum
                params[3] = split[2];
                // fpropkey
                params[4] = split[3];
                // fpropentnum
                params[5] = split[4];
                // fdataruleid
                params[6] = Long.valueOf(split[5]);
                // fdimid
                params[7] = Long.valueOf(split[6]);
                // fisincludesub
                params[8] = split[7];
                // fdimtype
                params[9] = split[8];
                // fcreatetime
                params[10] = StringUtils.isEmpty(split[9]) ? null : DateUtil.toDate(split[9], "yyyy-MM-dd HH:mm:ss");
                // fcreatorid
                params[11] = Long.valueOf(split[10]);
                // fmodifytime
                params[12] = StringUtils.isEmpty(split[11]) ? null : DateUtil.toDate(split[11], "yyyy-MM-dd HH:mm:ss");
                // fmodifierid
                params[13] = Long.valueOf(split[12]);

                insertParams.add(params);
            }
            return insertParams;
        }
        return new ArrayList<Object[]>(1);
    }

    /**
     * Thirteen columns matching appendPermForUserDirectDr's arrays, which differ from the property
     * variant by fpermitemid in place of fpropkey and fpropentnum.
     */
    private static void DBAppendPermForUserDirectDr(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_userdatarule ");
        insertSql.append(" (fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimid, "
                + "fisincludesub, fdimtype, fcreatetime, fcreatorid, fmodifytime, fmodifierid) ");
        insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Copies per-user data rule rows of a permission item from the source app to newAppId, with
     * the same key rules as appendPermForUserDirectDrPr: every column but fid, app replaced, times
     * cut to seconds, fdataruleid and fdimid kept.
     */
    private static List<Object[]> appendPermForUserDirectDr(String newAppId, String entNumStr, String authorizedAppId) {
        // fuserid|newAppId|fentitynum|fpermitemid|fdataruleid|fdimid|fisincludesub|fdimtype|fcreatetime|fcreatorid|fmodifytime|fmodifierid
        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimid, "
                + "fisincludesub, fdimtype, fcreatetime, fcreatorid, fmodifytime, fmodifierid from t_perm_userdatarule ");
        querySql.append(" where fappid in (?)");
        querySql.append(" and fentitynum in (?)");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForUserDirectDr_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            need2AppendAuthSet.add(row.get("fuserid") + "|" + newAppId + "|" + row.get("fentitynum") + "|" + row.get("fpermitemid")
                    + "|" + row.get("fdataruleid") + "|" + row.get("fdimid") + "|" + row.get("fisincludesub") + "|" + row.get("fdimtype")
                    + "|" + (StringUtils.isEmpty(row.getString("fcreatetime")) ? "" : row.getString("fcreatetime").substring(0, 19)) + "|" + row.get("fcreatorid")
                    + "|" + (StringUtils.isEmpty(row.getString("fmodifytime")) ? "" : row.getString("fmodifytime").substring(0, 19)) + "|" + row.get("fmodifierid"));
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimid, "
                + "fisincludesub, fdimtype, fcreatetime, fcreatorid, fmodifytime, fmodifierid from t_perm_userdatarule ");
        querySql.append(" where fappid in (?)");
        querySql.append(" and fentitynum in (?)");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForUserDirectDr_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            need2AppendAuthSet.remove(row.get("fuserid") + "|" + row.get("fappid") + "|" + row.get("fentitynum") + "|" + row.get("fpermitemid")
                    + "|" + row.get("fdataruleid") + "|" + row.get("fdimid") + "|" + row.get("fisincludesub") + "|" + row.get("fdimtype")
                    + "|" + (StringUtils.isEmpty(row.getString("fcreatetime")) ? "" : row.getString("fcreatetime").substring(0, 19)) + "|" + row.get("fcreatorid")
                    + "|" + (StringUtils.isEmpty(row.getString("fmodifytime")) ? "" : row.getString("fmodifytime").substring(0, 19)) + "|" + row.get("fmodifierid"));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            long[] ids = DB.genLongIds("t_perm_userdatarule", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                // fuserid|fappid|fentitynum|fpermitemid|fdataruleid|fdimid|fisincludesub|fdimtype|fcreatetime|fcreatorid|fmodifytime|fmodifierid
                String[] split = need2AppendAuth.split("\\|");
                // Twelve parts; split without a limit drops trailing empty segments, so a row
                // whose last value is empty text is skipped.
                if (null == split || !Objects.equals(12, split.length)) {
                    continue;
                }
                // fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimid, fisincludesub, fdimtype
                // , fcreatetime, fcreatorid, fmodifytime, fmodifierid
                Object[] params = new Object[13];
                // fid
                params[0] = ids[index++];
                // fuserid
                params[1] = Long.valueOf(split[0]);
                // fappid
                params[2] = split[1];
                // fentitynum
                params[3] = split[2];
                // fpermitemid
                params[4] = split[3];
                // fdataruleid
                params[5] = Long.valueOf(split[4]);
                // fdimid
                params[6] = Long.valueOf(split[5]);
                // fisincludesub
                params[7] = split[6];
                // fdimtype
                params[8] = split[7];
                // fcreatetime
                params[9] = StringUtils.isEmpty(split[8]) ? null : DateUtil.toDate(split[8], "yyyy-MM-dd HH:mm:ss");
                // fcreatorid
                params[10] = Long.valueOf(split[9]);
                // fmodifytime
                params[11] = StringUtils.isEmpty(split[10]) ? null : DateUtil.toDate(split[10], "yyyy-MM-dd HH:mm:ss");
                // fmodifierid
                params[12] = Long.valueOf(split[11]);

                insertParams.add(params);
            }
            return insertParams;
        }
        return new ArrayList<Object[]>(1);
    }

    /**
     * Seven columns; fid comes from the source row and only fentryid is new.
     */
    private static void DBAppendPermForFieldPermDetail(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_fieldpermdetail");
        insertSql.append(" (fentryid, fid, fseq, fentitytypeid, ffieldname, fcontrolmode, fbizappid) ");
        insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Copies field permission rows: the source fid, seq, entity, field name and control mode are
     * kept, the app becomes newAppId and each copy gets a new string entry id. A row is left out
     * when the same six values already exist under the new app.
     */
    private static List<Object[]> appendPermForFieldPermDetail(String newAppId, String entNumStr, String authorizedAppId) {
        // fid|fseq|fentitytypeid|ffieldname|fcontrolmode|newAppId
        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fentryid, fid, fseq, fentitytypeid, ffieldname, fcontrolmode, fbizappid from t_perm_fieldpermdetail ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForFieldPermDetail_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            need2AppendAuthSet.add(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fentitytypeid") + "|" + row.get("ffieldname")
                    + "|" + row.get("fcontrolmode") + "|" + newAppId);
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select fentryid, fid, fseq, fentitytypeid, ffieldname, fcontrolmode, fbizappid from t_perm_fieldpermdetail ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForFieldPermDetail_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fentitytypeid") + "|" + row.get("ffieldname")
                    + "|" + row.get("fcontrolmode") + "|" + row.get("fbizappid"));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            // String entry ids here, while the business role tables draw long ids.
            String[] entryIds = DB.genStringIds("t_perm_fieldpermdetail", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                String[] split = need2AppendAuth.split("\\|");
                if (null == split || !Objects.equals(6, split.length)) {
                    continue;
                }
                // fentryid, fid, fseq, fentitytypeid, ffieldname, fcontrolmode, fbizappid
                Object[] params = new Object[7];
                // fentryid
                params[0] = entryIds[index++];
                // fid
                params[1] = split[0];
                // fseq
                params[2] = Long.valueOf(split[1]);
                // fentitytypeid
                params[3] = split[2];
                // ffieldname
                params[4] = split[3];
                // fcontrolmode
                params[5] = split[4];
                // fbizappid
                params[6] = split[5];

                insertParams.add(params);
            }
            return insertParams;
        }
        return new ArrayList<Object[]>(1);
    }

    /**
     * Six columns fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid, filled by
     * appendPermForBizRoleDisPerm.
     */
    private static void DBAppendPermForBizRoleDisPerm(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_bizroledisperm");
        insertSql.append(" (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid)");
        insertSql.append(" VALUES(?,?,?,?,?,?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Copies the t_perm_bizroledisperm rows of the source app and entity to newAppId, keeping fid,
     * seq, permission item and entity; fid and seq are parsed as Long and a new long entry id is
     * drawn per row.
     */
    private static List<Object[]> appendPermForBizRoleDisPerm(String newAppId, String entNumStr, String authorizedAppId) {
        // fid|fseq|fpermitemid|fentitytypeid|newAppId
        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroledisperm ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForBizRoleDisPerm_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            need2AppendAuthSet.add(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fpermitemid") + "|" + row.get("fentitytypeid") + "|" + newAppId);
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroledisperm ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForBizRoleDisPerm_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fpermitemid") + "|" + row.get("fentitytypeid") + "|" + row.get("fbizappid"));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            long[] entryIds = DB.genLongIds("t_perm_bizroledisperm", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                String[] split = need2AppendAuth.split("\\|");
                if (null == split || !Objects.equals(5, split.length)) {
                    continue;
                }
                Object[] params = new Object[6];
                // entryid
                params[0] = entryIds[index++];
                // fid
                params[1] = Long.valueOf(split[0]);
                // fseq
                params[2] = Long.valueOf(split[1]);
                // fpermitemid
                params[3] = split[2];
                // fentitytypeid
                params[4] = split[3];
                // fbizappid
                params[5] = split[4];

                insertParams.add(params);
            }
            return insertParams;
        }
        return new ArrayList<Object[]>(1);
    }

    /**
     * Same six-column layout as t_perm_bizroledisperm, filled by appendPermForBizRolePerm.
     */
    private static void DBAppendPermForBizRolePerm(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_bizroleperm");
        insertSql.append(" (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid)");
        insertSql.append(" VALUES(?,?,?,?,?,?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Same copy as appendPermForBizRoleDisPerm against t_perm_bizroleperm: key fid|seq|permission
     * item|entity|newAppId, existing keys subtracted, new long entry ids.
     */
    private static List<Object[]> appendPermForBizRolePerm(String newAppId, String entNumStr, String authorizedAppId) {
        // fid|fseq|fpermitemid|fentitytypeid|newAppId
        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroleperm ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForBizRolePerm_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            need2AppendAuthSet.add(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fpermitemid") + "|" + row.get("fentitytypeid") + "|" + newAppId);
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroleperm ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForBizRolePerm_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fpermitemid") + "|" + row.get("fentitytypeid") + "|" + row.get("fbizappid"));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            long[] entryIds = DB.genLongIds("t_perm_bizroleperm", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                String[] split = need2AppendAuth.split("\\|");
                if (null == split || !Objects.equals(5, split.length)) {
                    continue;
                }
                Object[] params = new Object[6];
                // entryid
                params[0] = entryIds[index++];
                // fid
                params[1] = Long.valueOf(split[0]);
                // fseq
                params[2] = Long.valueOf(split[1]);
                // fpermitemid
                params[3] = split[2];
                // fentitytypeid
                params[4] = split[3];
                // fbizappid
                params[5] = split[4];

                insertParams.add(params);
            }
            return insertParams;
        }
        return new ArrayList<Object[]>(1);
    }

    /**
     * Nine columns; fid and froleid come from the source as strings, fentryid is new.
     */
    private static void DBAppendPermForRolePermDetail(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_rolepermdetial");
        insertSql.append(" (fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid)");
        insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Copies role permission detail rows to newAppId, keeping fid, seq, control mode, permission
     * item, inherit mode, entity and role; a copy is skipped when all eight values already exist
     * under the new app, and new rows get string entry ids.
     */
    private static List<Object[]> appendPermForRolePermDetail(String newAppId, String entNumStr, String authorizedAppId) {
        // fid|fseq|fcontrolmode|fpermitemid|finheritmode|fentitytypeid|newAppId|froleid
        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid from t_perm_rolepermdetial ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForRolePermDetail_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            need2AppendAuthSet.add(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fcontrolmode") + "|" + row.get("fpermitemid") + "|" + row.get("finheritmode")
                    + "|" + row.get("fentitytypeid") + "|" + newAppId + "|" + row.get("froleid"));
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid from t_perm_rolepermdetial ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForRolePermDetail_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fcontrolmode") + "|" + row.get("fpermitemid") + "|" + row.get("finheritmode")
                    + "|" + row.get("fentitytypeid") + "|" + row.get("fbizappid") + "|" + row.get("froleid"));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            String[] entryIds = DB.genStringIds("t_perm_rolepermdetial", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                String[] split = need2AppendAuth.split("\\|");
                if (null == split || !Objects.equals(8, split.length)) {
                    continue;
                }
                // fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid
                Object[] params = new Object[9];
                // fid
                params[0] = split[0];
                // entryid
                params[1] = entryIds[index++];
                // fseq
                params[2] = Long.valueOf(split[1]);
                // fcontrolmode
                params[3] = split[2];
                // fpermitemid
                params[4] = split[3];
                // finheritmode
                params[5] = split[4];
                // fentitytypeid
                params[6] = split[5];
                // fbizappid
                params[7] = split[6];
                // froleid
                params[8] = split[7];

                insertParams.add(params);
            }
            return insertParams;
        }
        return new ArrayList<Object[]>(1);
    }

    /**
     * Twelve columns with a new fid; fentryid is the source row's entry id, kept as is.
     */
    private static void DBAppendPermForDisFunPerm(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_disfunperm");
        insertSql.append(" (fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg)");
        insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Copies the t_perm_disfunperm rows of the source app and entity. The key leaves out the
     * source fid but keeps fentryid, so each copy gets a new string fid while its fentryid equals
     * the source's. fuserid, forgid, ffrom and fbizroleid are parsed as Long.
     */
    private static List<Object[]> appendPermForDisFunPerm(String newAppId, String entNumStr, String authorizedAppId) {
        // fuserid|forgid|fpermitemid|fentitytypeid|fentryid|ffrom|newAppId|fsource|fbizroleid|fdimtype|fisincludesuborg
        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg from t_perm_disfunperm");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForDisFunPerm_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            need2AppendAuthSet.add(row.get("fuserid") + "|" + row.get("forgid") + "|" + row.get("fpermitemid") + "|" + row.get("fentitytypeid") + "|" + row.get("fentryid")
                    + "|" + row.get("ffrom") + "|" + newAppId + "|" + row.get("fsource") + "|" + row.get("fbizroleid") + "|" + row.get("fdimtype") + "|" + row.get("fisincludesuborg"));
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg from t_perm_disfunperm");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForDisFunPerm_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            need2AppendAuthSet.remove(row.get("fuserid") + "|" + row.get("forgid") + "|" + row.get("fpermitemid") + "|" + row.get("fentitytypeid") + "|" + row.get("fentryid")
                    + "|" + row.get("ffrom") + "|" + row.get("fbizappid") + "|" + row.get("fsource") + "|" + row.get("fbizroleid") + "|" + row.get("fdimtype") + "|" + row.get("fisincludesuborg"));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            // One string fid per key; index advances only for rows that are built.
            String[] ids = DB.genStringIds("t_perm_disfunperm", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                String[] split = need2AppendAuth.split("\\|");
                if (null == split || !Objects.equals(11, split.length)) {
                    continue;
                }
                // fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg
                Object[] params = new Object[12];
                // fid
                params[0] = ids[index++];
                // fuserid
                params[1] = Long.valueOf(split[0]);
                // forgid
                params[2] = Long.valueOf(split[1]);
                // fpermitemid
                params[3] = split[2];
                // fentitytypeid
                params[4] = split[3];
                // fentryid
                params[5] = split[4];
                // ffrom
                params[6] = Long.valueOf(split[5]);
                // fbizappid
                params[7] = split[6];
                // fsource
                params[8] = split[7];
                // fbizroleid
                params[9] = Long.valueOf(split[8]);
                // fdimtype
                params[10] = split[9];
                // fisincludesuborg
                params[11] = split[10];

                insertParams.add(params);
            }
            return insertParams;
        }
        return new ArrayList<Object[]>(1);
    }

    /**
     * Thirteen columns; fid comes from the source, fentryid is the new id turned into a String.
     */
    private static void DBAppendPermForUserPermDetail(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_userpermdetail");
        insertSql.append(" (fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid)");
        insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Copies user permission detail rows to newAppId, keeping fid, user, dimension, sub flag, seq,
     * control mode, permission item, entity, source and business role. New entry ids are drawn as
     * long and written as strings, and fseq is parsed as Integer, as
     * appendPermForAdminSchemeDetail also does, while the other builders here parse fseq as Long.
     */
    private static List<Object[]> appendPermForUserPermDetail(String newAppId, String entNumStr, String authorizedAppId) {
        // fid|fuserid|fdimtype|fdimid|fisincludesub|fseq|fcontrolmode|fpermitemid|fentitytypeid|newAppId|fsource|fbizroleid
        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid from t_perm_userpermdetail ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForUserPermDetail_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            need2AppendAuthSet.add(row.get("fid") + "|" + row.get("fuserid") + "|" + row.get("fdimtype") + "|" + row.get("fdimid") + "|" + row.get("fisincludesub")
                    + "|" + row.get("fseq") + "|" + row.get("fcontrolmode") + "|" + row.get("fpermitemid") + "|" + row.get("fentitytypeid") + "|" + newAppId + "|" + row.get("fsource") + "|" + row.get("fbizroleid"));
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid from t_perm_userpermdetail ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForUserPermDetail_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fuserid") + "|" + row.get("fdimtype") + "|" + row.get("fdimid") + "|" + row.get("fisincludesub")
                    + "|" + row.get("fseq") + "|" + row.get("fcontrolmode") + "|" + row.get("fpermitemid") + "|" + row.get("fentitytypeid") + "|" + row.get("fbizappid")
                    + "|" + row.get("fsource") + "|" + row.get("fbizroleid"));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            long[] entryIds = DB.genLongIds("t_perm_userpermdetail", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                String[] split = need2AppendAuth.split("\\|");
                if (null == split || !Objects.equals(12, split.length)) {
                    continue;
                }
                // fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid
                Object[] params = new Object[13];
                // fid
                params[0] = split[0];
                // fuserid
                params[1] = Long.valueOf(split[1]);
                // fdimtype
                params[2] = split[2];
                // fdimid
                params[3] = Long.valueOf(split[3]);
                // fisincludesub
                params[4] = split[4];
                // fentryid
                params[5] = String.valueOf(entryIds[index++]);
                // fseq
                params[6] = Integer.valueOf(split[5]);
                // fcontrolmode
                params[7] = split[6];
                // fpermitemid
                params[8] = split[7];
                // fentitytypeid
                params[9] = split[8];
                // fbizappid
                params[10] = split[9];
                // fsource
                params[11] = split[10];
                // fbizroleid
                params[12] = Long.valueOf(split[11]);

                insertParams.add(params);
            }
            return insertParams;
        }
        return new ArrayList<Object[]>(1);
    }

    /**
     * Five columns fid, fusergroupid, fappid, fpermitemid, fentitynum, filled by
     * appendPermForAdmingroupFunperm.
     */
    private static void DBAppendPermForAdmingroupFunperm(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_admingroupfunperm");
        insertSql.append(" (fid, fusergroupid, fappid, fpermitemid, fentitynum)");
        insertSql.append(" VALUES(?,?,?,?,?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Copies user group function permissions for the entity: the key is group|newAppId|permission
     * item|entity, so a group that already holds the item under the new app is not given it again.
     * Ids are new longs and the group id is parsed as Long.
     */
    private static List<Object[]> appendPermForAdmingroupFunperm(String newAppId, String entNumStr, String authorizedAppId) {
        // fusergroupid|newAppId|fpermitemid|fentitynum
        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fusergroupid, fappid, fpermitemid, fentitynum from t_perm_admingroupfunperm ");
        querySql.append(" where fappid in (?)");
        querySql.append(" and fentitynum in (?)");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForAdmingroupFunperm_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            need2AppendAuthSet.add(row.get("fusergroupid") + "|" + newAppId + "|" + row.get("fpermitemid") + "|" + row.get("fentitynum"));
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select fid, fusergroupid, fappid, fpermitemid, fentitynum from t_perm_admingroupfunperm ");
        querySql.append(" where fappid in (?)");
        querySql.append(" and fentitynum in (?)");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForAdmingroupFunperm_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            need2AppendAuthSet.remove(row.get("fusergroupid") + "|" + row.get("fappid") + "|" + row.get("fpermitemid") + "|" + row.get("fentitynum"));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            long[] ids = DB.genLongIds("t_perm_admingroupfunperm", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                String[] split = need2AppendAuth.split("\\|");
                if (null == split || !Objects.equals(4, split.length)) {
                    continue;
                }
                // fid, fusergroupid, fappid, fpermitemid, fentitynum
                Object[] params = new Object[5];
                // fid
                params[0] = ids[index++];
                // fusergroupid
                params[1] = Long.valueOf(split[0]);
                // fappid
                params[2] = split[1];
                // fpermitemid
                params[3] = split[2];
                // fentitynum
                params[4] = split[3];

                insertParams.add(params);
            }
            return insertParams;
        }
        return new ArrayList<Object[]>(1);
    }

    /**
     * Six columns; fentryid is kept from the source and fdetailid is new, as laid out in the
     * comment on appendPermForAdminSchemeDetail.
     */
    private static void DBAppendPermForAdminSchemeDetail(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("insert into t_perm_adminschemedetail");
        insertSql.append(" (fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid)");
        insertSql.append(" values(?, ?, ?, ?, ?, ?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * 插入参数：Object[6]{}
     * <p>
     * [0] fentryid long
     * [1] fdetailid long 新生成
     * [2] fseq int
     * [3] fbizappid string
     * [4] fentitynum string
     * [5] fpermitemid string
     */
    private static List<Object[]> appendPermForAdminSchemeDetail(String newAppId, String entNumStr, String authorizedAppId) {
        // Keys are fentryid|seq|newAppId|entity|permission item; the source fdetailid is left out
        // because each copy gets a new one, so a row is skipped when an entry under the new app
        // has the same five values whatever its detail id.
        Set<String> need2AppendAuthSet = new HashSet<String>(8);

        // 查询旧数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid from t_perm_adminschemedetail ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitynum in (?)");
        DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForAdminSchemeDetail_1", DBRoute.basedata, querySql.toString(),
                new Object[] {authorizedAppId, entNumStr});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            need2AppendAuthSet.add(row.get("fentryid") + "|" + row.get("fseq") + "|" + newAppId + "|" + row.get("fentitynum") + "|" + row.get("fpermitemid"));
        }

        // 查询新数据排除掉已经有值的
        querySql.setLength(0);
        querySql.append("select fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid from t_perm_adminschemedetail ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitynum in (?)");
        DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForAdminSchemeDetail_2", DBRoute.basedata, querySql.toString(),
                new Object[] {newAppId, entNumStr});
        while (ds.hasNext()) {
            Row row = ds.next();
            need2AppendAuthSet.remove(row.get("fentryid") + "|" + row.get("fseq") + "|" + row.get("fbizappid") + "|" + row.get("fentitynum") + "|" + row.get("fpermitemid"));
        }

        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<Object[]>(10);
            // Long detail ids drawn in one batch; index advances only for rows that pass the
            // checks below.
            long[] detailIds = DB.genLongIds("t_perm_adminschemedetail", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) {
                    continue;
                }
                String[] split = need2AppendAuth.split("\\|");
                if (null == split || !Objects.equals(5, split.length)) {
                    continue;
                }
                // fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid
                Object[] params = new Object[6];
                // fentryid
                params[0] = Long.valueOf(split[0]);
                // fdetailid
                params[1] = detailIds[index++];
                // fseq
                params[2] = Integer.valueOf(split[1]);
                // fbizappid
                params[3] = split[2];
                // fentitynum
                params[4] = split[3];
                // fpermitemid
                params[5] = split[4];

                insertParams.add(params);
            }
            return insertParams;
        }
        return new ArrayList<Object[]>(1);
    }

    /**
     * 写业务日志
     *
     * @param procInfo
     */
    private static void addOperLog(String procInfo) {
        // Filled from the current request context: the user id text is parsed as Long, and org,
        // client type and login IP come from the same context. upgrade calls this only from its
        // failure path, with the formatted error text as the description.
        AppLogInfo appLogInfo = new AppLogInfo();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(TimeServiceHelper.now());
        // The operation name is a fixed localized label; the varying part of each entry is the
        // description.
        appLogInfo.setOpName(ResManager.loadKDString(
                "【根据应用表单映射关系追加授权】升级", "AppendPermByAppEntNumMapAuthorizeUtil_1", "bos-permission-cache", new Object[0]));
        appLogInfo.setOpDescription(procInfo);
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        LogServiceHelper.addLog(appLogInfo);
    }

}
