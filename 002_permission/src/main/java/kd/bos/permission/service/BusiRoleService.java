/*
 * Manages business roles in the permission database: it creates, updates and deletes them with
 * their child rows, and reads back what they grant. add and update first validate each role
 * through addOrUpdateBusiroleCheck, which also drops unknown common role ids from the role. They
 * then collect one parameter array per row for six tables and run these as batches inside one new
 * transaction. update clears the four child tables through deleteBusiRoles before inserting them
 * again. The read methods get the role's common role ids from t_perm_bizrolecomrole, load those
 * common roles through PermRoleHelper limited to one content type, and merge their permission
 * sets. Function and disabled permissions are also read from the role's own tables.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.groups.Default;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.group.Add;
import kd.bos.permission.api.group.PermLog;
import kd.bos.permission.api.group.Update;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.enums.ComRoleContentEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.BusiRoleAddOrUpdateReq;
import kd.bos.permission.model.perm.req.BusiRoleDelReq;
import kd.bos.permission.model.perm.req.BusiRoleSearchReq;
import kd.bos.permission.model.perm.req.GetComRoleListReq;
import kd.bos.permission.model.perm.resp.GetBusiRoleAllPermResp;
import kd.bos.permission.model.perm.resp.GetBusiRoleAssignedUserResp;
import kd.bos.permission.model.perm.resp.GetBusiRoleDataRuleResp;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Inherits checkPerm and commonValidate from CommonService. Each write method calls both before it
 * touches any data.
 */
public class BusiRoleService extends CommonService {

    /**
     * Resource project key passed to every ResManager.loadKDString call, so all localized messages
     * of this service are looked up under the same project.
     */
    private static final String SYSTERM_TYPE = "bos-mservice-permission";
    private static final Log log = LogFactory.getLog(BusiRoleService.class);

    /**
     * @return PermResult
     * @Description 新增业务角色
     * @parmas BusiRoleAddOrUpdateReq [busiRoleList
     * [id(须为空),number,name,type,comRoleSet,remark]];
     */
    public PermResult add(BusiRoleAddOrUpdateReq req) {
        // The permission check and bean validation run before anything else. Validation uses the
        // Add and PermLog groups.
        super.checkPerm("perm_busirole", "47156aff000000ac", req);
        super.commonValidate(req, Add.class, PermLog.class);
        //1.校验(编码、名称重复，通用角色存在性，隔离维度)
        List<BusiRole> busiRoleList = req.getBusiRoleList();
        // There is one list of JDBC parameter rows per target table. Rows for all roles in the
        // request are collected here and written in a single batch per table at the end.
        List<Object[]> t_perm_bizrole_params = new ArrayList<>(busiRoleList.size());
        List<Object[]> t_perm_bizrole_l_params = new ArrayList<>(busiRoleList.size());
        List<Object[]> t_perm_bizrolecomrole_params = new ArrayList<>(busiRoleList.size());
        List<Object[]> t_perm_bizroleperm_params = new ArrayList<>(busiRoleList.size());
        List<Object[]> t_perm_bizroledisperm_params = new ArrayList<>(busiRoleList.size());
        List<Object[]> t_perm_bizroleorg_params = new ArrayList<>(busiRoleList.size());
        // Ids for the main and localized rows are allocated once for the whole request. Index i of
        // each array belongs to busiRoleList.get(i).
        long[] bizroleIds = DB.genLongIds("t_perm_bizrole", busiRoleList.size());
        String[] bizrole_l_Ids = DB.genStringIds("t_perm_bizrole_l", busiRoleList.size());
        for (int i = 0; i < busiRoleList.size(); i++) {
            BusiRole busiRole = busiRoleList.get(i);
            Long id = busiRole.getId();
            // A new role must not carry an id. The error message starts with the role's position
            // in the request list, e.g. busiRole[2].
            if (id != null) {
                throw new RuntimeException("busiRole[" + i + "]: " + ResManager
                        .loadKDString("新增业务角色不需要传入id，请确认传入参数。", "BusiRoleService_0", SYSTERM_TYPE, new Object[0]));
            }
            // This must run before getComRoleSet below. The check replaces the role's common role
            // set with only the ids found in perm_role, so unknown ids are never inserted. It
            // throws on the first failed rule, which stops the whole request before any write.
            addOrUpdateBusiroleCheck(busiRole, i);
            String number = busiRole.getNumber();
            String name = busiRole.getName();
            String remark = busiRole.getRemark();
            String type = busiRole.getType();
            long currUserId = RequestContext.get().getCurrUserId();
            String localeName = RequestContext.get().getLang().name();
            // fid and fmasterid both take the new id, and the status and enable columns get the
            // fixed values shown. Creation and modification time and user are set to the same
            // current values.
            t_perm_bizrole_params.add(new Object[]{bizroleIds[i], bizroleIds[i], number, type, 'C', '1',
                    new Date(), currUserId, new Date(), currUserId, name, remark});
            // Only the localized row for the caller's current language is created.
            t_perm_bizrole_l_params.add(new Object[]{bizrole_l_Ids[i], bizroleIds[i], localeName, name, remark});
            Set<String> comRoleSet = busiRole.getComRoleSet();
            // Child ids are allocated per role and per set, sized to the set, so an empty set
            // gives a zero-length array and adds no rows. Every child row stores fseq 0.
            long[] bizrolecomrole_Ids = DB.genLongIds("t_perm_bizrolecomrole", comRoleSet.size());
            int index = 0;
            for (String comRoleId : comRoleSet) {
                t_perm_bizrolecomrole_params.add(
                        new Object[]{bizrolecomrole_Ids[index++], bizroleIds[i], 0, comRoleId, '1'});
            }

            index = 0;
            // bizrolePermSet and disPermSet are iterated directly, so they must be non-null. An
            // empty set just adds no rows.
            Set<PermItem> bizrolePermSet = busiRole.getBizrolePermSet();
            long[] bizroleperm_Ids = DB.genLongIds("t_perm_bizroleperm", bizrolePermSet.size());
            for (PermItem permItem : bizrolePermSet) {
                t_perm_bizroleperm_params.add(new Object[]{bizroleperm_Ids[index++], bizroleIds[i], 0,
                        permItem.getPermItemId(), permItem.getEntityNumber(), permItem.getAppId()});
            }

            index = 0;
            Set<PermItem> disPermSet = busiRole.getDisPermSet();
            long[] bizroledisperm_Ids = DB.genLongIds("t_perm_bizroledisperm", disPermSet.size());
            for (PermItem permItem : disPermSet) {
                t_perm_bizroledisperm_params.add(new Object[]{bizroledisperm_Ids[index++], bizroleIds[i], 0,
                        permItem.getPermItemId(), permItem.getEntityNumber(), permItem.getAppId()});
            }

            index = 0;
            // The dim set is non-empty here because addOrUpdateBusiroleCheck throws on an empty
            // one. Each dim becomes one t_perm_bizroleorg row holding its id, include-sub flag and
            // type.
            Set<Dim> dimSet = busiRole.getDimSet();
            long[] bizroleorg_Ids = DB.genLongIds("t_perm_bizroleorg", dimSet.size());
            for (Dim dim : dimSet) {
                t_perm_bizroleorg_params.add(
                        new Object[]{bizroleorg_Ids[index++], bizroleIds[i], 0, dim.getDimId(), dim.getIncludeSub(),
                                dim.getDimType()});
            }
        }
        // The column order of each statement matches the Object[] layout built for that table
        // above, so change both together.
        String t_perm_bizrole_sql =
                "insert into t_perm_bizrole (fid, fmasterid, fnumber, fusertype, fstatus, fenable, fcreatetime,"
                        + " fcreatorid, fmodifytime, fmodifierid, fname, fdescription) values "
                        + "(?,?,?,?,?,?,?,?,?,?,?,?)";
        String t_perm_bizrole_l_sql =
                "insert into t_perm_bizrole_l (fpkid,fid,flocaleid,fname,fdescription) values (?,?,?,?,?)";
        String t_perm_bizrolecomrole_sql =
                "insert into t_perm_bizrolecomrole (fentryid, fid, fseq, froleid, fenable) values (?,?,?,?,?)";
        String t_perm_bizroleperm_sql =
                "insert into t_perm_bizroleperm (fentryid, fid, fseq, fpermitemid,fentitytypeid, fbizappid) values (?,"
                        + "?,?,?,?,?)";
        String t_perm_bizroledisperm_sql =
                "insert into t_perm_bizroledisperm (fentryid, fid, fseq, fpermitemid,fentitytypeid, fbizappid) values "
                        + "(?,?,?,?,?,?)";
        String t_perm_bizroleorg_sql =
                "insert into t_perm_bizroleorg (fentryid, fid, fseq, forgid, fisincludesuborg, fdimtype) values "
                        + "(?,?,?,?,?,?)";
        // All six batches run in a fresh transaction, and a failure in any one marks it for
        // rollback so no partly written role remains. That error is returned as a failed
        // PermResult, while validation errors above are thrown instead.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DB.executeBatch(DBRoute.permission, t_perm_bizrole_sql, t_perm_bizrole_params);
                DB.executeBatch(DBRoute.permission, t_perm_bizrole_l_sql, t_perm_bizrole_l_params);
                DB.executeBatch(DBRoute.permission, t_perm_bizrolecomrole_sql, t_perm_bizrolecomrole_params);
                DB.executeBatch(DBRoute.permission, t_perm_bizroleperm_sql, t_perm_bizroleperm_params);
                DB.executeBatch(DBRoute.permission, t_perm_bizroledisperm_sql, t_perm_bizroledisperm_params);
                DB.executeBatch(DBRoute.permission, t_perm_bizroleorg_sql, t_perm_bizroleorg_params);
            } catch (Exception e) {
                h.markRollback();
                log.info(e.getMessage());
                return PermResult.fail(e.getMessage());
            }
        }
        return PermResult.ok();
    }

    /**
     * @return PermResult
     * @Description 更新业务角色
     * @parmas BusiRoleAddOrUpdateReq [busiRoleList
     * [id(不能为空),number,name,type,comRoleSet,remark]];
     */
    public PermResult update(BusiRoleAddOrUpdateReq req) {
        // Same checks as add, but validation uses the Update group.
        super.checkPerm("perm_busirole", "4715a0df000000ac", req);
        super.commonValidate(req, Update.class, PermLog.class);
        //1.校验 编码、名称重复，通用角色存在性，隔离维度
        List<BusiRole> busiRoleList = req.getBusiRoleList();
        List<Object[]> t_perm_bizrole_params = new ArrayList<>(busiRoleList.size());
        List<Object[]> t_perm_bizrole_l_params = new ArrayList<>(busiRoleList.size());
        List<Object[]> t_perm_bizrolecomrole_params = new ArrayList<>(busiRoleList.size());
        List<Object[]> t_perm_bizroleperm_params = new ArrayList<>(busiRoleList.size());
        List<Object[]> t_perm_bizroledisperm_params = new ArrayList<>(busiRoleList.size());
        List<Object[]> t_perm_bizroleorg_params = new ArrayList<>(busiRoleList.size());
        // Collects the ids whose child rows are cleared before they are written again.
        Set<Long> busiRoleIds = new HashSet<>(busiRoleList.size());
        for (int i = 0; i < busiRoleList.size(); i++) {
            BusiRole busiRole = busiRoleList.get(i);
            Long id = busiRole.getId();
            // Zero is rejected as well as null, so an id of 0 counts as missing.
            if (id == null || id == 0) {
                throw new RuntimeException("busiRole[" + i + "]: " + ResManager
                        .loadKDString("更新业务角色需要传入id，请确认传入参数。", "BusiRoleService_1", SYSTERM_TYPE,
                                new Object[0]));
            }
            // With a non-null id, the duplicate check lets the role keep its own number and name
            // and rejects only values held by another role.
            addOrUpdateBusiroleCheck(busiRole, i);
            busiRoleIds.add(id);
            String number = busiRole.getNumber();
            String name = busiRole.getName();
            String remark = busiRole.getRemark();
            String type = busiRole.getType();
            long currUserId = RequestContext.get().getCurrUserId();
            String localeName = RequestContext.get().getLang().name();
            // Values follow the update statement's order: number, type, modify time, modifier,
            // name and description, then the id for the where clause.
            t_perm_bizrole_params.add(new Object[]{number, type, new Date(), currUserId, name, remark, id});
            // Only the row for the current language is updated, and rows in other languages keep
            // their old name and description. If no row exists for this language, nothing is
            // written for it.
            t_perm_bizrole_l_params.add(new Object[]{name, remark, id, localeName});
            Set<String> comRoleSet = busiRole.getComRoleSet();
            // Child rows get fresh ids because the old child rows are deleted first and every set
            // is written again in full, not compared with what was stored.
            long[] bizrolecomrole_Ids = DB.genLongIds("t_perm_bizrolecomrole", comRoleSet.size());
            int index = 0;
            for (String comRoleId : comRoleSet) {
                t_perm_bizrolecomrole_params
                        .add(new Object[]{bizrolecomrole_Ids[index++], id, 0, comRoleId, '1'});
            }

            index = 0;
            Set<PermItem> bizrolePermSet = busiRole.getBizrolePermSet();
            long[] bizroleperm_Ids = DB.genLongIds("t_perm_bizroleperm", bizrolePermSet.size());
            for (PermItem permItem : bizrolePermSet) {
                t_perm_bizroleperm_params.add(new Object[]{bizroleperm_Ids[index++], id, 0,
                        permItem.getPermItemId(), permItem.getEntityNumber(), permItem.getAppId()});
            }

            index = 0;
            Set<PermItem> disPermSet = busiRole.getDisPermSet();
            long[] bizroledisperm_Ids = DB.genLongIds("t_perm_bizroledisperm", disPermSet.size());
            for (PermItem permItem : disPermSet) {
                t_perm_bizroledisperm_params.add(new Object[]{bizroledisperm_Ids[index++], id, 0,
                        permItem.getPermItemId(), permItem.getEntityNumber(), permItem.getAppId()});
            }

            index = 0;
            Set<Dim> dimSet = busiRole.getDimSet();
            long[] bizroleorg_Ids = DB.genLongIds("t_perm_bizroleorg", dimSet.size());
            for (Dim dim : dimSet) {
                t_perm_bizroleorg_params
                        .add(new Object[]{bizroleorg_Ids[index++], id, 0, dim.getDimId(), dim.getIncludeSub(),
                                dim.getDimType()});
            }
        }
        String t_perm_bizrole_sql =
                "update t_perm_bizrole set fnumber = ?, fusertype = ? , fmodifytime = ?, fmodifierid = ?, fname = ?, "
                        + "fdescription = ? where fid = ? ";
        String t_perm_bizrole_l_sql =
                "update t_perm_bizrole_l set fname = ? ,fdescription = ? where fid = ? and flocaleid = ? ";
        String t_perm_bizrolecomrole_sql =
                "insert into t_perm_bizrolecomrole (fentryid, fid, fseq, froleid, fenable) values (?,?,?,?,?)";
        String t_perm_bizroleperm_sql =
                "insert into t_perm_bizroleperm (fentryid, fid, fseq, fpermitemid,fentitytypeid, fbizappid) values (?,"
                        + "?,?,?,?,?)";
        String t_perm_bizroledisperm_sql =
                "insert into t_perm_bizroledisperm (fentryid, fid, fseq, fpermitemid,fentitytypeid, fbizappid) values "
                        + "(?,?,?,?,?,?)";
        String t_perm_bizroleorg_sql =
                "insert into t_perm_bizroleorg (fentryid, fid, fseq, forgid, fisincludesuborg, fdimtype) values "
                        + "(?,?,?,?,?,?)";
        // deleteBusiRoles runs inside this transaction with containBaseInfo false, so only the
        // four child tables are cleared while the main and localized rows are updated in place. If
        // any later statement fails, the deletes roll back with the rest.
        try (TXHandle h = TX.requiresNew()) {
            try {
                //先删除原有的相关数据
                deleteBusiRoles(busiRoleIds, false);
                DB.executeBatch(DBRoute.permission, t_perm_bizrole_sql, t_perm_bizrole_params);
                DB.executeBatch(DBRoute.permission, t_perm_bizrole_l_sql, t_perm_bizrole_l_params);
                DB.executeBatch(DBRoute.permission, t_perm_bizrolecomrole_sql, t_perm_bizrolecomrole_params);
                DB.executeBatch(DBRoute.permission, t_perm_bizroleperm_sql, t_perm_bizroleperm_params);
                DB.executeBatch(DBRoute.permission, t_perm_bizroledisperm_sql, t_perm_bizroledisperm_params);
                DB.executeBatch(DBRoute.permission, t_perm_bizroleorg_sql, t_perm_bizroleorg_params);
            } catch (Exception e) {
                h.markRollback();
                log.info(e.getMessage());
                return PermResult.fail(e.getMessage());
            }
        }
        return PermResult.ok();
    }

    /**
     * @return PermResult
     * @Description 删除业务角色(被用户或用户组引用的业务角色不能删除)
     * @parmas BusiRoleDelReq [busiRoleIdSet[]];
     */
    public PermResult del(BusiRoleDelReq req) {
        // Unlike add and update, validation here uses only the Default group.
        super.checkPerm("perm_busirole", "4715e1f1000000ac", req);
        super.commonValidate(req, Default.class);
        Set<Long> busiRoleIdSet = req.getBusiRoleIdSet();
        // Every id is checked for user and user group references before anything is deleted. A
        // single referenced role makes the whole request fail, and it fails with a thrown
        // exception rather than a failed result.
        for (Long busiRoleId : busiRoleIdSet) {
            delBusiRoleCheck(busiRoleId);
        }
        try {
            // containBaseInfo true also removes the main and localized rows. Errors thrown by
            // deleteBusiRoles, such as an empty set or an unknown id, come back as a failed
            // PermResult.
            deleteBusiRoles(busiRoleIdSet, true);
        } catch (Exception e) {
            log.info(e.getMessage());
            return PermResult.fail(e.getMessage());
        }
        return PermResult.ok();
    }

    /**
     * 获取已分配用户列表
     */
    public GetBusiRoleAssignedUserResp getAssignedUser(BusiRoleSearchReq req) {
        // Unlike the PermResult methods below, this one lets the not-found exception reach the
        // caller.
        Long busiRoleId = req.getBusiRoleId();
        // 1、检查业务角色是否存在
        if (!QueryServiceHelper.exists("perm_busirole", busiRoleId)) {
            throw new RuntimeException(ResManager.loadKDString("传入的“业务角色”不存在，请确认传入参数。", "BusiRoleService_2", SYSTERM_TYPE,
                    new Object[0]));
        }

        // 2、查询直接分配该业务角色的用户ID
        Set<Long> directAssignedUsers = new HashSet<Long>();
        // Direct assignments come from the perm_userbizrole entity, one user per matching row.
        DynamicObjectCollection assignedUsersCol = QueryServiceHelper
                .query("perm_userbizrole", "user",
                        new QFilter[]{new QFilter("bizrole", "=", busiRoleId)});

        for (DynamicObject assignedUser : assignedUsersCol) {
            directAssignedUsers.add(assignedUser.getLong("user"));
        }

        // 3、查询通过用户组分配该业务角色的用户ID
        StringBuilder sql =
                new StringBuilder("select ugs.fuserid userid from t_perm_usrgrpbizrole ugb ").append(
                        "join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugb.fusrgrpid ")
                        .append("where ugb.fbizroleid = ? ");
        // Group assignments are read with plain SQL on the basedata route and cover every member
        // of every user group linked to the role in t_perm_usrgrpbizrole. The two sets are
        // returned separately, so a user may appear in both.
        Set<Long> assignedByUserGroupUsers =
                DB.query(DBRoute.basedata, sql.toString(), new Object[]{busiRoleId}, rs -> {
                    Set<Long> result = new HashSet<>(10);
                    while (rs.next()) {
                        result.add(rs.getLong("userid"));
                    }
                    return result;
                });
        GetBusiRoleAssignedUserResp getBusiRoleAssignedUserResp = new GetBusiRoleAssignedUserResp();
        getBusiRoleAssignedUserResp.setDirectAssignedUsers(directAssignedUsers);
        getBusiRoleAssignedUserResp.setAssignedByUserGroupUsers(assignedByUserGroupUsers);
        return getBusiRoleAssignedUserResp;
    }

    /**
     * @return PermResult
     * @Description 查询业务角色的功能权限
     * @parmas BusiRoleSearchReq [busiRoleId];
     */
    public PermResult getFuncPerm(BusiRoleSearchReq req) {
        // Every RuntimeException, including not-found, becomes a failed PermResult that carries
        // the message.
        try {
            Long busiRoleId = req.getBusiRoleId();
            if (!QueryServiceHelper.exists("perm_busirole", busiRoleId)) {
                throw new RuntimeException(ResManager
                        .loadKDString("传入的“业务角色”不存在，请确认传入参数。", "BusiRoleService_2", SYSTERM_TYPE,
                                new Object[0]));
            }
            // 1、获取业务角色拥有的通用角色id
            Set<String> busiRoleHasComRoleIdSet = getBusiRoleHasComRoleIdSet(busiRoleId);
            // 2、通过通用角色id获取批量通用角色对象，构建查询通用参数,仅获取类型ComRoleContentEnum.FUNC
            GetComRoleListReq comRoleListReq = new GetComRoleListReq();
            // Only enabled common roles are loaded, and only their function permission content,
            // selected by the single FUNC query range.
            comRoleListReq.setEnable(true);
            comRoleListReq.setComRoleIdSet(busiRoleHasComRoleIdSet);
            Set<String> queryRangeSet = new HashSet<>(1);
            queryRangeSet.add(ComRoleContentEnum.FUNC.getType());
            comRoleListReq.setQueryRangeSet(queryRangeSet);

            List<ComRole> comRoleList = PermRoleHelper.getList(comRoleListReq);
            Set<PermItem> funcPerms = new HashSet<>(10);
            // Function permissions of all matched common roles are merged into one HashSet, and a
            // null set is skipped.
            for (ComRole comRole : comRoleList) {
                Set<PermItem> funcPermSet = comRole.getFuncPermSet();
                if (funcPermSet != null) {
                    funcPerms.addAll(funcPermSet);
                }
            }
            // 3、从t_perm_bizroleperm中的批量获取，再跟上面组合得到最终的结果
            Set<PermItem> busiRolePerm = getBusiRolePermOrDisPerm(busiRoleId, false);
            funcPerms.addAll(busiRolePerm);
            return PermResult.ok(funcPerms);
        } catch (RuntimeException e) {
            return PermResult.fail(e.getMessage());
        }

    }

    /**
     * @return PermResult
     * @Description 查询业务角色的禁用权限
     * @parmas BusiRoleSearchReq [busiRoleId];
     */
    public PermResult getDisPerm(BusiRoleSearchReq req) {
        try {
            Long busiRoleId = req.getBusiRoleId();
            if (!QueryServiceHelper.exists("perm_busirole", busiRoleId)) {
                throw new RuntimeException(ResManager
                        .loadKDString("传入的“业务角色”不存在，请确认传入参数。", "BusiRoleService_2", SYSTERM_TYPE,
                                new Object[0]));
            }
            // 不需要去查通用角色权限的禁用，只从t_perm_bizroledisperm中获取
            return PermResult.ok(getBusiRolePermOrDisPerm(busiRoleId, true));
        } catch (RuntimeException e) {
            return PermResult.fail(e.getMessage());
        }

    }

    /**
     * @return PermResult
     * @Description 查询业务角色的字段权限
     * @parmas BusiRoleSearchReq [busiRoleId];
     */
    public PermResult getFieldPerm(BusiRoleSearchReq req) {
        try {
            Long busiRoleId = req.getBusiRoleId();
            if (!QueryServiceHelper.exists("perm_busirole", busiRoleId)) {
                throw new RuntimeException(ResManager
                        .loadKDString("传入的“业务角色”不存在，请确认传入参数。", "BusiRoleService_2", SYSTERM_TYPE,
                                new Object[0]));
            }
            // 1、获取业务角色拥有的通用角色id
            Set<String> busiRoleHasComRoleIdSet = getBusiRoleHasComRoleIdSet(busiRoleId);
            // 2、通过通用角色id获取批量通用角色对象，构建查询通用参数,仅获取类型ComRoleContentEnum.FIELD
            GetComRoleListReq comRoleListReq = new GetComRoleListReq();
            // Field permissions come only from enabled common roles with the FIELD range, and
            // nothing is read from the role's own tables. The result is the union of those sets.
            comRoleListReq.setComRoleIdSet(busiRoleHasComRoleIdSet);
            comRoleListReq.setEnable(true);
            Set<String> queryRangeSet = new HashSet<>(1);
            queryRangeSet.add(ComRoleContentEnum.FIELD.getType());
            comRoleListReq.setQueryRangeSet(queryRangeSet);
            List<ComRole> comRoleList = PermRoleHelper.getList(comRoleListReq);
            Set<FieldPerm> fieldPerms = new HashSet<>(10);
            for (ComRole comRole : comRoleList) {
                Set<FieldPerm> fieldPermSet = comRole.getFieldPermSet();
                if (fieldPermSet != null)
                    fieldPerms.addAll(fieldPermSet);
            }
            return PermResult.ok(fieldPerms);
        } catch (RuntimeException e) {
            return PermResult.fail(e.getMessage());
        }
    }

    /**
     * @return GetBusiRoleDataRuleResp
     * @Description 查询业务角色的数据规则
     * @parmas BusiRoleSearchReq [busiRoleId];
     */
    public GetBusiRoleDataRuleResp getDataRule(BusiRoleSearchReq req) {
        // This method has no failure result to return, so a missing role surfaces as a
        // RuntimeException.
        Long busiRoleId = req.getBusiRoleId();
        if (!QueryServiceHelper.exists("perm_busirole", busiRoleId)) {
            throw new RuntimeException(ResManager
                    .loadKDString("传入的“业务角色”不存在，请确认传入参数。", "BusiRoleService_2", SYSTERM_TYPE,
                            new Object[0]));
        }
        // 1、获取业务角色拥有的通用角色id
        Set<String> busiRoleHasComRoleIdSet = getBusiRoleHasComRoleIdSet(busiRoleId);
        // 2、通过通用角色id获取批量通用角色对象，构建查询通用参数,仅获取类型ComRoleContentEnum.NEWDR
        GetComRoleListReq comRoleListReq = new GetComRoleListReq();
        comRoleListReq.setComRoleIdSet(busiRoleHasComRoleIdSet);
        comRoleListReq.setEnable(true);
        Set<String> queryRangeSet = new HashSet<>(1);
        queryRangeSet.add(ComRoleContentEnum.NEWDR.getType());
        comRoleListReq.setQueryRangeSet(queryRangeSet);
        List<ComRole> comRoleList = PermRoleHelper.getList(comRoleListReq);

        GetBusiRoleDataRuleResp busiRoleDataRuleResp = new GetBusiRoleDataRuleResp();
        Set<NewDrPerm> newDrPermSet = new HashSet<>(10);
        Set<NewDrPrPerm> newDrPrPermSet = new HashSet<>(10);
        // Both data rule sets, NewDrPerm and NewDrPrPerm, come from the same NEWDR-filtered common
        // roles and are merged separately. A null set on any role is skipped.
        for (ComRole comRole : comRoleList) {
            Set<NewDrPerm> comRoleNewDrPermSet = comRole.getNewDrPermSet();
            if (comRoleNewDrPermSet != null) {
                newDrPermSet.addAll(comRoleNewDrPermSet);
            }

            Set<NewDrPrPerm> comRoleNewDrPrPermSet = comRole.getNewDrPrPermSet();
            if (comRoleNewDrPrPermSet != null) {
                newDrPrPermSet.addAll(comRoleNewDrPrPermSet);
            }
        }
        busiRoleDataRuleResp.setNewDrPermSet(newDrPermSet);
        busiRoleDataRuleResp.setNewDrPrPermSet(newDrPrPermSet);
        return busiRoleDataRuleResp;
    }

    /**
     * Rejects an empty value first, then checks it against existPropMap, which maps each stored
     * number or name to its role id. For a new role (id null), any existing entry fails. For an
     * update, only an entry owned by a different non-zero id fails. Example: with the map
     * {R01=100}, adding R01 throws, updating role 100 to R01 passes, and updating role 200 to R01
     * throws. isNum only picks the message wording.
     */
    private void checkNumOrNameRepeated(Long id, String prop, Map<String, Long> existPropMap, int index,
            boolean isNum) {
        if (StringUtils.isEmpty(prop)) {
            String mes = isNum ? ResManager
                    .loadKDString("存在“编码”为空的数据。", "BusiRoleService_3", SYSTERM_TYPE, new Object[0])
                    : ResManager.loadKDString("存在“名称”为空的数据。", "BusiRoleService_4", SYSTERM_TYPE, new Object[0]);
            throw new RuntimeException("busiRole[" + index + "]: " + mes);
        }
        Set<String> existPropSet = existPropMap.keySet();
        if (id == null) {
            if (existPropSet.contains(prop)) {
                String mes = isNum ? ResManager
                        .loadKDString("“编码”[%s]已存在。", "BusiRoleService_5", SYSTERM_TYPE, new Object[]{prop})
                        : ResManager
                                .loadKDString("“名称”[%s]已存在。", "BusiRoleService_6", SYSTERM_TYPE,
                                        new Object[]{prop});
                throw new RuntimeException("busiRole[" + index + "]: " + mes);
            }
        } else {
            Long existId = existPropMap.get(prop);
            if (existId != null && existId != 0 && !existId.equals(id)) {
                String mes = isNum ? ResManager
                        .loadKDString("“编码”[%s]已存在。", "BusiRoleService_5", SYSTERM_TYPE, new Object[]{prop})
                        : ResManager
                                .loadKDString("“名称”[%s]已存在。", "BusiRoleService_6", SYSTERM_TYPE,
                                        new Object[]{prop});
                throw new RuntimeException("busiRole[" + index + "]: " + mes);
            }
        }
        existPropMap.put(prop, id);
    }

    /**
     * Validates one role and adjusts its common role set, throwing a RuntimeException at the first
     * failed rule. The rules run in this order: user types, number and name uniqueness, common
     * role existence, then isolation dimensions.
     */
    private void addOrUpdateBusiroleCheck(BusiRole busiRole, int index) {
        // 1、检查“适用用户类型”是否合法
        String userType = busiRole.getType();
        if (StringUtils.isEmpty(userType)) {
            throw new RuntimeException(ResManager
                    .loadKDString("“适用用户类型”请至少设置一种。", "BusiRoleService_7", SYSTERM_TYPE, new Object[0]));
        }
        // The type is a comma-separated list of user type ids, with at most five entries. Each
        // entry must equal, as a string, one of the ids returned by
        // UserServiceHelper.getAllUserType(false). Example: "1,3" passes only if both 1 and 3 are
        // returned.
        String[] userTypeSplit = userType.split(",");
        if (userTypeSplit.length > 5) {
            throw new RuntimeException(ResManager.loadKDString("“适用用户类型”长度过长，建议勾选不超过5项。", "BusiRoleService_8",
                    SYSTERM_TYPE, new Object[0]));
        }
        List<Long> allUserTypeList = UserServiceHelper.getAllUserType(false);
        Set<String> allUserTypeSet = allUserTypeList.stream().map(String::valueOf).collect(Collectors.toSet());
        for (String userTypeOne : userTypeSplit) {
            if (!allUserTypeSet.contains(userTypeOne)) {
                throw new RuntimeException("type[" + userTypeOne + "]invalid;");
            }
        }

        // 2、查询已存在的业务角色进行比对，完成重复性校验
        DynamicObjectCollection busiRoleCol =
                QueryServiceHelper.query("perm_busirole", "id,number,name", null);
        // Every existing role is loaded with no filter on each call, so for an n-role request this
        // query runs n times. Numbers are always mapped, but rows with a null name are left out of
        // the name map.
        Map<String, Long> existNumMap = new HashMap<>(busiRoleCol.size());
        Map<String, Long> existNameMap = new HashMap<>(busiRoleCol.size());
        for (DynamicObject busiRoleObj : busiRoleCol) {
            long id = busiRoleObj.getLong("id");
            existNumMap.put(busiRoleObj.getString("number"), id);
            String name = busiRoleObj.getString("name");
            if (name != null) {
                existNameMap.put(name, id);
            }
        }

        Long id = busiRole.getId();

        String number = busiRole.getNumber();
        checkNumOrNameRepeated(id, number, existNumMap, index, true);

        String name = busiRole.getName();
        checkNumOrNameRepeated(id, name, existNameMap, index, false);

        // 3、校验通用角色是否存在
        Set<String> comRoleSet = busiRole.getComRoleSet();
        // A non-empty common role set is required. If none of the ids exist in perm_role, the role
        // is rejected; if only some exist, the missing ones are logged and dropped.
        if (comRoleSet != null && !comRoleSet.isEmpty()) {
            DynamicObjectCollection existComRoleCol = QueryServiceHelper.query("perm_role", "id",
                    new QFilter[]{new QFilter("id", "in", comRoleSet)});
            if (existComRoleCol.isEmpty()) {
                throw new RuntimeException("busiRole[" + index + "]: " + ResManager
                        .loadKDString("传入的“通用角色”不存在，请确认传入参数。", "BusiRoleService_10", SYSTERM_TYPE,
                                new Object[0]));
            }
            Set<String> existComRoleSet = new HashSet<>(comRoleSet.size());
            for (DynamicObject existComRole : existComRoleCol) {
                existComRoleSet.add(existComRole.getString("id"));
            }
            // removeAll changes the passed set in place so it keeps only the unknown ids, which
            // are logged, and the role then gets the found ids as its new set. Example: given {a,
            // b} where only a exists, b is logged and the role keeps {a}.
            comRoleSet.removeAll(existComRoleSet);
            if (!comRoleSet.isEmpty()) {
                log.info("busiRole[" + index + "]: " + "传入的通用角色有一些不存在：" + comRoleSet.toString());
            }
            busiRole.setComRoleSet(existComRoleSet);
            // 4、校验隔离维度
            Set<Dim> dimSet = busiRole.getDimSet();
            // Dimensions are checked only on this branch, but the other branch throws. So every
            // role that passes has at least one common role and at least one dimension.
            if (dimSet == null || dimSet.isEmpty()) {
                throw new RuntimeException("busiRole[" + index + "]: " + ResManager
                        .loadKDString("“隔离维度”不能为空。", "BusiRoleService_11", SYSTERM_TYPE, new Object[0]));
            }
        } else {
            throw new RuntimeException("busiRole[" + index + "]: " + ResManager
                    .loadKDString("“通用角色”不能为空。", "BusiRoleService_9", SYSTERM_TYPE, new Object[0]));
        }
    }

    /**
     * Deletes the rows of the given roles from the four child tables, and with containBaseInfo
     * also the main and localized rows. A null or empty set, or any id not found in perm_busirole,
     * throws before any SQL runs.
     */
    private void deleteBusiRoles(Set<Long> busiRoleIds, boolean containBaseInfo) {
        if (busiRoleIds == null || busiRoleIds.isEmpty()) {
            throw new RuntimeException(ResManager
                    .loadKDString("传入的“业务角色”不存在，请确认传入参数。", "BusiRoleService_2", SYSTERM_TYPE,
                            new Object[0]));
        } else {
            for (Long busiRoleId : busiRoleIds) {
                // 1、检查业务角色是否存在
                if (!QueryServiceHelper.exists("perm_busirole", busiRoleId)) {
                    throw new RuntimeException(ResManager
                            .loadKDString("传入的“业务角色”——[%s]不存在，请确认传入参数。", "BusiRoleService_12", SYSTERM_TYPE,
                                    new Object[]{busiRoleId}));
                }
            }

            // The main and localized statements stay null unless containBaseInfo is set, and every
            // later use of them is guarded by the same flag.
            StringBuilder t_perm_bizrole_delsql = null;
            StringBuilder t_perm_bizrole_l_delsql = null;
            StringBuilder t_perm_bizrolecomrole_delsql =
                    new StringBuilder("delete from t_perm_bizrolecomrole where fid in (");
            StringBuilder t_perm_bizroleperm_delsql =
                    new StringBuilder("delete from t_perm_bizroleperm where fid in (");
            StringBuilder t_perm_bizroledisperm_delsql =
                    new StringBuilder("delete from t_perm_bizroledisperm where fid in (");
            StringBuilder t_perm_bizroleorg_delsql = new StringBuilder("delete from t_perm_bizroleorg where fid in (");
            if (containBaseInfo) {
                t_perm_bizrole_delsql = new StringBuilder("delete from t_perm_bizrole where fid in (");
                t_perm_bizrole_l_delsql = new StringBuilder("delete from t_perm_bizrole_l where fid in (");
            }

            for (Long busiRoleId : busiRoleIds) {
                // Each id is written as a quoted literal followed by a comma, and the trailing
                // comma is cut before the closing parenthesis. Example: ids 7 and 9 give "...
                // where fid in ('7','9')". The set is non-empty here, so the list is never empty.
                String idStr = "'" + busiRoleId + "',";
                t_perm_bizrolecomrole_delsql.append(idStr);
                t_perm_bizroleperm_delsql.append(idStr);
                t_perm_bizroledisperm_delsql.append(idStr);
                t_perm_bizroleorg_delsql.append(idStr);
                if (containBaseInfo) {
                    t_perm_bizrole_delsql.append(idStr);
                    t_perm_bizrole_l_delsql.append(idStr);
                }
            }
            t_perm_bizrolecomrole_delsql.deleteCharAt(t_perm_bizrolecomrole_delsql.length() - 1).append(")");
            t_perm_bizroleperm_delsql.deleteCharAt(t_perm_bizroleperm_delsql.length() - 1).append(")");
            t_perm_bizroledisperm_delsql.deleteCharAt(t_perm_bizroledisperm_delsql.length() - 1).append(")");
            t_perm_bizroleorg_delsql.deleteCharAt(t_perm_bizroleorg_delsql.length() - 1).append(")");
            if (containBaseInfo) {
                t_perm_bizrole_delsql.deleteCharAt(t_perm_bizrole_delsql.length() - 1).append(")");
                t_perm_bizrole_l_delsql.deleteCharAt(t_perm_bizrole_l_delsql.length() - 1).append(")");
            }

            // This uses TX.required, not requiresNew. When update calls this inside its own
            // transaction, the deletes take part in it and roll back with it; when called from
            // del, this is the transaction.
            try (TXHandle h = TX.required()) {
                try {
                    DB.execute(DBRoute.permission, t_perm_bizrolecomrole_delsql.toString());
                    DB.execute(DBRoute.permission, t_perm_bizroleperm_delsql.toString());
                    DB.execute(DBRoute.permission, t_perm_bizroledisperm_delsql.toString());
                    DB.execute(DBRoute.permission, t_perm_bizroleorg_delsql.toString());
                    if (containBaseInfo) {
                        DB.execute(DBRoute.permission, t_perm_bizrole_delsql.toString());
                        DB.execute(DBRoute.permission, t_perm_bizrole_l_delsql.toString());
                    }
                } catch (Exception e) {
                    // The exception is logged, the transaction marked for rollback and the failure
                    // passed on to the caller.
                    log.info(e.getMessage());
                    h.markRollback();
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Refuses deletion while any user (perm_userbizrole) or user group (perm_usrgrpbusirole) still
     * refers to the role, and the message starts with the role id. It does not check that the role
     * exists; deleteBusiRoles does that later.
     */
    private void delBusiRoleCheck(Long busiRoleId) {
        // 1、逆向查询业务角色是否被用户引用
        QFilter[] qFilter = new QFilter[]{new QFilter("bizrole", "=", busiRoleId)};
        if (QueryServiceHelper.exists("perm_userbizrole", qFilter)) {
            throw new RuntimeException("busiRole[" + busiRoleId + "]: " + ResManager
                    .loadKDString("业务角色与用户存在引用，无法删除。", "BusiRoleService_13", SYSTERM_TYPE, new Object[0]));
        }
        // 2、逆向查询业务角色是否被用户组引用
        if (QueryServiceHelper.exists("perm_usrgrpbusirole", qFilter)) {
            throw new RuntimeException("busiRole[" + busiRoleId + "]: " + ResManager
                    .loadKDString("业务角色与用户组存在引用，无法删除。", "BusiRoleService_14", SYSTERM_TYPE,
                            new Object[0]));
        }

    }

    /**
     * Returns the common role ids linked to the role as strings, one per t_perm_bizrolecomrole
     * row. The set is empty when there are none.
     */
    private Set<String> getBusiRoleHasComRoleIdSet(Long busiRoleId) {
        String sql = "select froleid from t_perm_bizrolecomrole where fid = ? ";
        return DB.query(DBRoute.permission, sql, new Object[]{busiRoleId}, rs -> {
            Set<String> result = new HashSet<>(10);
            while (rs.next()) {
                result.add(rs.getString("froleid"));
            }
            return result;
        });
    }

    /**
     * isDisPerm picks the source table, and the rest of the query and mapping is shared. The
     * permission item name comes from the localized table for the current language.
     */
    private Set<PermItem> getBusiRolePermOrDisPerm(Long busiRoleId, boolean isDisPerm) {
        Set<PermItem> result = new HashSet<>();
        /*
         * 本方法（查询业务角色的功能权限/禁用权限）的逻辑： 1、从业务角色表t_perm_bizroleperm/t_perm_bizroledisperm及权限项表获得对应的权限项id、权限项编码、权限项名称、实体编码、应用id；
         * 2、从t_meta_bizapp（a2）获得应用id、应用编码、应用名称，从t_meta_bizcloud（a3）获得对应的云，从t_meta_mainentityinfo（a1）获得对应的实体id、实体名称
         * 最后让这两部分的数据通过应用id和实体编码进行组合得到最终的权限项集结果
         */

        String localeName = RequestContext.get().getLang().name();
        // a0：来源于业务角色表a0
        String tableName = isDisPerm ? "t_perm_bizroledisperm" : "t_perm_bizroleperm";
        StringBuilder sql =
                new StringBuilder("select a.fpermitemid permitemid,p.fnumber permitemnum,pl.fname permitemname,")
                        .append("a.fentitytypeid entnum,a.fbizappid appid ").append("from ").append(tableName)
                        .append(" a ")
                        .append("join t_perm_permitem p on p.fid = a.fpermitemid ")
                        .append("join t_perm_permitem_l pl on (p.fid = pl.fid and pl.flocaleid = ?) ")
                        .append("where a.fid = ? ");
        // Reads the role's items with their localized names from the permission route. Because
        // this is an inner join, items without a localized row for the current language are left
        // out.
        DataSet busiRolePermSet = DB.queryDataSet("BusiRoleService.getBusiRolePermOrDisPerm.busiRolePermSet",
                DBRoute.permission, sql.toString(), new Object[]{localeName, busiRoleId});

        // a1+a2+a3的sql
        sql = new StringBuilder("select ")
                .append("apprtl.fname as appname,app.fid as appid,app.fnumber as appnum, ")
                .append("cloudl.fname as cloudname,cloud.fnumber as cloudnum,cloud.fid as cloudid, ")
                .append("ml.fname as entname,m.fdentityid as entid,m.fid as entnum ")
                .append("from t_meta_bizapp app ")
                .append("left join t_meta_appruntime_l apprtl on (apprtl.fappid = app.fnumber and apprtl.flocaleid = ?) ")
                .append("left join t_meta_bizcloud cloud on app.fbizcloudid=cloud.fid ")
                .append("left join t_meta_bizcloud_l cloudl on (cloudl.fid = cloud.fid and cloudl.flocaleid = ?) ")
                .append("left join t_meta_mainentityinfo m on m.fbizappid = app.fid ")
                .append("left join t_meta_mainentityinfo_l ml on (m.fid = ml.fid and ml.flocaleid = ? ) ");
        // This reads all applications with their cloud and entities, not only those in use, and is
        // joined in memory on appid and entity number.
        DataSet cloudAppEntSet = DB.queryDataSet("BusiRoleService.getBusiRolePermOrDisPerm.cloudAppEntSet",
                DBRoute.meta, sql.toString(), new Object[]{localeName, localeName, localeName});

        // join得到最终的字段
        DataSet resultSet = busiRolePermSet.join(cloudAppEntSet).on("appid", "appid").on("entnum", "entnum")
                .select(new String[]{"permitemid", "permitemnum", "permitemname", "entnum", "appid"},
                        new String[]{"appname", "appnum", "cloudname", "cloudnum", "cloudid", "entname", "entid"})
                .finish();

        // Each joined row pairs an item's id, number, name, entity number and app id with the app,
        // cloud and entity names and ids matched on appid and entnum. Its values are read as
        // strings into a new PermItem.
        for (Row row : resultSet) {
            PermItem permItem = new PermItem();
            permItem.setPermItemId(row.getString("permitemid"));
            permItem.setPermItemName(row.getString("permitemname"));
            permItem.setPermItemNumber(row.getString("permitemnum"));
            permItem.setAppId(row.getString("appid"));
            permItem.setAppName(row.getString("appname"));
            permItem.setAppNumber(row.getString("appnum"));
            permItem.setEntityId(row.getString("entid"));
            permItem.setEntityName(row.getString("entname"));
            permItem.setEntityNumber(row.getString("entnum"));
            permItem.setCloudId(row.getString("cloudid"));
            permItem.setCloudName(row.getString("cloudname"));
            permItem.setCloudNumber(row.getString("cloudnum"));
            result.add(permItem);
        }
        return result;
    }

    /**
     * @return PermResult
     * @Description 查询业务角色的隔离维度
     * @parmas BusiRoleSearchReq [busiRoleId];
     */
    public PermResult getDimObjs(BusiRoleSearchReq req) {
        // Only dims of type bos_org are read. Each org id goes into the result, and ids whose
        // include-sub flag is "1" are also queued for expansion.
        try {
            Long busiRoleId = req.getBusiRoleId();
            if (!QueryServiceHelper.exists("perm_busirole", busiRoleId)) {
                throw new RuntimeException(ResManager
                        .loadKDString("传入的“业务角色”不存在，请确认传入参数。", "BusiRoleService_2", SYSTERM_TYPE,
                                new Object[0]));
            }
            // 1、获取业务角色的隔离组织维度
            Set<Long> result = new HashSet<Long>(10);
            List<Long> dimIncludeSub = new ArrayList<>(10);
            String sql =
                    "select forgid,fisincludesuborg from t_perm_bizroleorg where fid = ? and fdimtype = 'bos_org' ";
            // The callback fills result and dimIncludeSub as side effects and returns null, and
            // the return value of DB.query is not used.
            DB.query(DBRoute.permission, sql, new Object[]{busiRoleId}, rs -> {
                while (rs.next()) {
                    long orgId = rs.getLong("forgid");
                    String isIncludeSubOrg = rs.getString("fisincludesuborg");
                    if ("1".equals(isIncludeSubOrg)) {
                        dimIncludeSub.add(orgId);
                    }
                    result.add(orgId);
                }
                return null;
            });
            //2、从上面获取的组织维度中获取包含下级部门的组织
            List<Long> allSubordinateOrgs =
                    OrgUnitServiceHelper.getAllSubordinateOrgs(15L, dimIncludeSub, false, true);
            // Subordinate orgs of every include-sub org, as returned by
            // OrgUnitServiceHelper.getAllSubordinateOrgs with the arguments shown, go into the
            // same set, so repeats collapse. Example: rows {10 with sub, 20 without} give {10, 20}
            // plus all orgs below 10.
            result.addAll(allSubordinateOrgs);
            return PermResult.ok(result);
        } catch (RuntimeException e) {
            return PermResult.fail(e.getMessage());
        }

    }

    /**
     * @return GetBusiRoleAllPermResp
     * @Description 查询业务角色的五大权限（实际调用以上四个接口即可，此处只为查询时方便）
     * @parmas BusiRoleSearchReq [busiRoleId];
     */
    public GetBusiRoleAllPermResp getAllPerm(BusiRoleSearchReq req) {
        // Combines the four queries. Each PermResult's data is cast to a raw Set without checking
        // whether the call succeeded. getDataRule throws instead, so an unknown role id ends in an
        // exception from that call.
        GetBusiRoleAllPermResp resp = new GetBusiRoleAllPermResp();

        PermResult funcPerm = getFuncPerm(req);
        resp.setFuncPermSet((Set) funcPerm.getData());

        PermResult disPerm = getDisPerm(req);
        resp.setDisPermSet((Set) disPerm.getData());

        PermResult fieldPerm = getFieldPerm(req);
        resp.setFieldPermSet((Set) fieldPerm.getData());

        GetBusiRoleDataRuleResp dataRule = getDataRule(req);
        resp.setNewDrPermSet(dataRule.getNewDrPermSet());
        resp.setNewDrPrPermSet(dataRule.getNewDrPrPermSet());
        return resp;
    }

}
