package kd.bos.permission.cache.helper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.req.field.ComRoleFieldPermSchemeReq;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class PermRoleHelper {

    private static Log logger = LogFactory.getLog(PermRoleHelper.class);

    /**
     * This one static pool is shared by every caller, and at most four of the twelve query tasks
     * run at once. The rest wait in its queue.
     */
    private static ThreadPool fieldPermPool =
            ThreadPools.newFixedThreadPool("Perm_PermRoleHelper_FieldPermPool", 4);

    /**
     * Returns null, not an empty DataSet, when no role id is given, so callers must check for
     * null. All other filters are optional and are left out when null or empty.
     */
    private static DataSet getFieldPermSchemeDataSet(ComRoleFieldPermSchemeReq req) {

        Set<String> roleIdSet = req.getRoleIdSet();
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            // 必须的参数不存在，直接返回空
            return null;
        }

        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.froleid, a.fappid, a.fentnum, ");
        sb.append(" b.fid, b.fnumber, b.fname bName, b.ffieldfrom, b.fsensitive, b.fcontrolfieldtype, b.fcontrolmode, b.fenable, b.fdesc, ");
        sb.append(" b.fcreatorid, b.fcreatetime, b.fmodifierid, b.fmodifytime, ");
        sb.append(" c.fname cName ");
        sb.append(" from t_perm_rolefieldscheme a ");
        sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid  ");
        // This is an inner join on the current language, so schemes with no name row in that
        // language are left out.
        sb.append(" inner join t_perm_fieldscheme_l c on c.fid = b.fid and c.flocaleid = ? ");
        // The language parameter is added first because its placeholder comes before the IN lists.
        // paramList must follow the order of the '?' in the SQL.
        paramList.add(RequestContext.get().getLang().name());
        sb.append(" where a.froleid in (");
        appendInParams(sb, roleIdSet, paramList);
        sb.append(")");

        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.append(" and a.fappid in (");
            appendInParams(sb, appIdSet, paramList);
            sb.append(")");
        }
        Set<String> entNumSet = req.getEntNumSet();
        if (null != entNumSet && !entNumSet.isEmpty()) {
            sb.append(" and a.fentnum in (");
            appendInParams(sb, entNumSet, paramList);
            sb.append(")");
        }

        Set<String> fieldFromSet = req.getFieldFromSet();
        if (null != fieldFromSet && !fieldFromSet.isEmpty()) {
            sb.append(" and b.ffieldfrom in (");
            appendInParams(sb, fieldFromSet, paramList);
            sb.append(")");
        }

        Set<String> enableSet = req.getEnableSet();
        if (null != enableSet && !enableSet.isEmpty()) {
            sb.append(" and b.fenable in (");
            appendInParams(sb, enableSet, paramList);
            sb.append(")");
        }

        Set<String> sensitiveSet = req.getSensitiveSet();
        if (null != sensitiveSet && !sensitiveSet.isEmpty()) {
            sb.append(" and b.fsensitive in (");
            appendInParams(sb, sensitiveSet, paramList);
            sb.append(")");
        }

        return DB.queryDataSet("PermRoleHelper.getFieldPermSchemeDataSet",
                DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]));
    }

    /**
     * Adds one placeholder per value and adds the values in the same set order, so they line up.
     * For example, three values give "?,?,?". An empty set would give "in ()", so every caller
     * checks for empty first.
     */
    private static void appendInParams(StringBuilder sb, Set<String> values, List<Object> paramList) {
        sb.append(String.join(",", Collections.nCopies(values.size(), "?")));
        paramList.addAll(values);
    }

    /**
     * 获取角色关联的字段权限方案ID，按 实体编码@应用ID 分组
     */
    public static Map<String, Set<String>> getEntAppIdFpsIdSetMap(ComRoleFieldPermSchemeReq req) {
        DataSet ds = getFieldPermSchemeDataSet(req);
        if (null == ds) {
            // With no role ids the result is an empty map, never null.
            return new HashMap<>(1);
        }
        Map<String, Set<String>> map = new HashMap<>(8);
        while (ds.hasNext()) {
            Row row = ds.next();
            String fentnum = row.getString("fentnum");
            String fappid = row.getString("fappid");
            Long fpsId = row.getLong("fid");
            // Key format is entity number, "@", app id, for example "E1@A1". Scheme ids keep the
            // order of the query rows and are stored as strings.
            map.computeIfAbsent(fentnum + "@" + fappid, k -> new LinkedHashSet<>(8)).add(String.valueOf(fpsId));
        }
        return map;
    }

    public static Map<Long, Set<ComRoleFieldPermScheme>> getFpsComRoleMap(Set<Long> fpdIdSet) {
        if (null == fpdIdSet || fpdIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<Long, Set<ComRoleFieldPermScheme>> map = new HashMap<>(8);

        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.froleid, a.ffieldpermschemeid, b.fnumber fpsNumber, c.fnumber roleNum, c.fname cName, cL.fname cLName ");
        sb.append(" from t_perm_rolefieldscheme a ");
        sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid ");
        sb.append(" inner join t_perm_role c on c.fid = a.froleid ");
        // Roles with no name row in the current language are dropped by this inner join.
        sb.append(" inner join t_perm_role_l cL on cL.fid = c.fid and cL.flocaleid=? ");
        Set<String> collect = fpdIdSet.stream()
                .map(String::valueOf)
                .collect(Collectors.toSet());
        String fpdIdSetStr = String.join(",", collect);
        // The ids are Longs, so only their decimal digits go into the SQL text. The only bound
        // parameter is the language below.
        sb.append(" where a.ffieldpermschemeid in (").append(fpdIdSetStr).append(")");

        paramList.add(RequestContext.get().getLang().name());

        DataSet dataSet = DB.queryDataSet("PermRoleHelper.getFpsComRoleIdSetMap",
                DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]));
        ComRoleFieldPermScheme one = null;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();

            one = new ComRoleFieldPermScheme();
            one.setRoleId(row.getString("froleid"));
            one.setRoleNumber(row.getString("roleNum"));

            String cName = row.getString("cName");
            String cLName = row.getString("cLName");
            // Uses the name from the localized role row when it is not empty, and falls back to
            // t_perm_role.fname otherwise.
            one.setRoleName(StringUtils.isEmpty(cLName) ? cName : cLName);

            one.setNumber(row.getString("fpsNumber"));

            // Every row makes a new object, and rows are grouped by field permission scheme id.
            map.computeIfAbsent(row.getLong("ffieldpermschemeid"), k -> new HashSet<>(8)).add(one);
        }
        return map;
    }

    public static GetUserDimFieldPermResp getUserDimFieldPermResp(GetUserDimFieldPermReq req,
                                                                  final Map<String, Map<String, Set<String>>> entItemClassFieldMap) {

        String classMethodStr = "PermRoleHelper.getUserDimFieldPermResp";
        try {
            Set<Long> userIdSet = req.getUserIdSet();
            // The single-business-role filter applies only when exactly one user is requested.
            // With no selected role the id becomes 0, and usrGrpBizComRoleMx treats 0 as no
            // filter.
            if (PermCommonUtil.isEnableSingleBizRole() && null != userIdSet && !userIdSet.isEmpty()
                    && Objects.equals(1, userIdSet.size())) {
                // 启用单业务角色，且只有一个用户
                String selBizRoleId = UserBizRoleCache.getSelBizRole(new ArrayList<>(userIdSet).get(0));
                // A selected role id that is not numeric throws here and ends in the outer catch,
                // which returns an empty response. This runs before any task is submitted, because
                // every task reads the same req.
                req.setSingleBizRoleId(StringUtils.isEmpty(selBizRoleId) ? 0L : Long.parseLong(selBizRoleId));
            }
            List<Future<GetUserDimFieldPermResp>> futureList = new ArrayList<>(12);
            // The count must equal the number of tasks submitted below, which is twelve. Each task
            // counts down once, so adding or removing a task without changing this number leaves
            // await() blocked forever or releases it early.
            CountDownLatch countDownLatch = new CountDownLatch(12);
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return getUserDimFieldPermRespCall(userBizComRoleFieldTypeFps(req, entItemClassFieldMap),
                            classMethodStr + ".userBizComRoleFieldTypeFps.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return getUserDimFieldPermRespCall(userComRoleFieldTypeFps(req, entItemClassFieldMap),
                            classMethodStr + ".userComRoleFieldTypeFps.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return getUserDimFieldPermRespCall(usrGrpBizComRoleFieldTypeFps(req, entItemClassFieldMap),
                            classMethodStr + ".usrGrpBizComRoleFieldTypeFps.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return getUserDimFieldPermRespCall(usrGrpComRoleFieldTypeFps(req, entItemClassFieldMap),
                            classMethodStr + ".usrGrpComRoleFieldTypeFps.call error.", countDownLatch);
                }
            }));

            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return getUserDimFieldPermRespCall(userBizComRoleFieldFps(req),
                            classMethodStr + ".userBizComRoleFieldFps.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return getUserDimFieldPermRespCall(userComRoleFieldFps(req),
                            classMethodStr + ".userComRoleFieldFps.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return getUserDimFieldPermRespCall(usrGrpBizComRoleFieldFps(req),
                            classMethodStr + ".usrGrpBizComRoleFieldFps.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return getUserDimFieldPermRespCall(usrGrpComRoleFieldFps(req),
                            classMethodStr + ".usrGrpComRoleFieldFps.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return getUserDimFieldPermRespCall(userBizComRoleMx(req),
                            classMethodStr + ".userBizComRoleMx.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return getUserDimFieldPermRespCall(userComRoleMx(req),
                            classMethodStr + ".userComRoleMx.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return getUserDimFieldPermRespCall(usrGrpBizComRoleMx(req),
                            classMethodStr + ".usrGrpBizComRoleMx.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                @Override
                public GetUserDimFieldPermResp call() throws Exception {
                    return getUserDimFieldPermRespCall(usrGrpComRoleMx(req),
                            classMethodStr + ".usrGrpComRoleMx.call error.", countDownLatch);
                }
            }));

            // When this returns, all tasks have counted down, so the future.get() calls below
            // should not block on them.
            countDownLatch.await();

            Integer returnType = req.getReturnType();

            GetUserDimFieldPermResp resp = new GetUserDimFieldPermResp();

            Set<UserDimFieldPerm> finalUdfpSet = new HashSet<>(8);
            for (int i = 0; i < futureList.size(); i++) {
                try {
                    Future<GetUserDimFieldPermResp> future = futureList.get(i);
                    GetUserDimFieldPermResp part = future.get();
                    if (null != part) {
                        Set<UserDimFieldPerm> partUdfpSet = part.getUdfpSet();
                        // Only returnType 1 collects the parts. Any other value, including null,
                        // gives a response with an empty, non-null set.
                        if (Objects.equals(1, returnType) && null != partUdfpSet && !partUdfpSet.isEmpty()) {
                            // returnType 为 1 时才汇总各部分结果
                            finalUdfpSet.addAll(partUdfpSet);
                        }
                    }
                } catch (Exception e) {
                    logger.error("{}.futureList.for error", classMethodStr, e);
                }
            }
            resp.setUdfpSet(finalUdfpSet);

            return resp;
        } catch (Exception e) {
            logger.error("{} error", classMethodStr, e);
            return new GetUserDimFieldPermResp();
        }
    }

    /**
     * The first argument is already the finished result, computed when the task evaluates it. This
     * wrapper only hands it back and counts the latch down in finally, once per task that reaches
     * it.
     */
    private static GetUserDimFieldPermResp getUserDimFieldPermRespCall(GetUserDimFieldPermResp req,
                                                                       String errorMsg, CountDownLatch countDownLatch) {
        try {
            return req;
        } catch (Exception e) {
            logger.error(errorMsg, e);
            throw e;
        } finally {
            if (null != countDownLatch) {
                countDownLatch.countDown();
            }
        }
    }

    /**
     * User-group common-role field permissions. Only roles with fenable='1' are included. Each
     * null or empty filter leaves that condition out, so an empty user set matches all users.
     */
    private static GetUserDimFieldPermResp usrGrpComRoleMx(GetUserDimFieldPermReq req) {

        List<Object> paramList = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder();
        sb.append("select ugs.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, ugr.fdimtype, ugr.fdimid, ");
        sb.append(" ugr.fincludesub, fpd.ffieldname, fpd.fcontrolmode");
        sb.append(" from t_perm_usrgrprole ugr");
        sb.append(" inner join t_sec_usergroupstaff ugs on ugr.fusrgrpid = ugs.fusergroupid");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = ugr.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        sb.append(" inner join t_perm_role kk on kk.fid = ugr.froleid and kk.fenable='1' ");
        // "1=1" lets every optional filter below start with " and".
        sb.append(" where 1=1 ");

        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                // User ids are Longs and are written into the SQL as digits. The later filters
                // bind '?' parameters in the same order they are appended.
                sb.append(" and ugs.fuserid in (").append(userIdStr).append(")");
            }
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            String appIdSetStr = String.join("','", appIdSet);
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and fpd.fbizappid in (");
                appendInParams(sb, appIdSet, paramList);
                sb.append(")");
            }
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = String.join("','", entityNumSet);
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and fpd.fentitytypeid in (");
                appendInParams(sb, entityNumSet, paramList);
                sb.append(")");
            }
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = String.join("','", dimTypeSet);
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and ugr.fdimtype in (");
                appendInParams(sb, dimTypeSet, paramList);
                sb.append(")");
            }
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and ugr.fdimid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpComRoleMx", sb, paramList);
    }

    /**
     * Business-role variant. Dimensions come from t_perm_bizroleorg, and forgid and
     * fisincludesuborg are aliased to fdimid and fincludesub, so the columns carry the same names
     * as in usrGrpComRoleMx.
     */
    private static GetUserDimFieldPermResp usrGrpBizComRoleMx(GetUserDimFieldPermReq req) {

        List<Object> paramList = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder();
        sb.append("select ugs.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, bo.fdimtype, bo.forgid fdimid, ");
        sb.append("bo.fisincludesuborg fincludesub, fpd.ffieldname , fpd.fcontrolmode");
        sb.append(" from t_perm_usrgrpbizrole ugb");
        sb.append(" inner join t_sec_usergroupstaff ugs on ugb.fusrgrpid = ugs.fusergroupid");
        sb.append(" inner join t_perm_bizroleorg bo on ugb.fbizroleid = bo.fid");
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = ugb.fbizroleid");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        sb.append(" where 1=1 ");

        Long singleBizRoleId = req.getSingleBizRoleId();
        // A positive id limits rows to that one business role. Null or 0 (no selected role) leaves
        // all business roles in. Its parameter is added before the others because its '?' comes
        // first.
        if (null != singleBizRoleId && singleBizRoleId > 0) {
            sb.append(" and ugb.fbizroleid = ? ");
            paramList.add(singleBizRoleId);
        }
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and ugs.fuserid in (").append(userIdStr).append(")");
            }
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            String appIdSetStr = String.join("','", appIdSet);
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and fpd.fbizappid in (");
                appendInParams(sb, appIdSet, paramList);
                sb.append(")");
            }
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = String.join("','", entityNumSet);
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and fpd.fentitytypeid in (");
                appendInParams(sb, entityNumSet, paramList);
                sb.append(")");
            }
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = String.join("','", dimTypeSet);
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and bo.fdimtype in (");
                appendInParams(sb, dimTypeSet, paramList);
                sb.append(")");
            }
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and bo.forgid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpBizComRoleMx", sb, paramList);
    }

}
