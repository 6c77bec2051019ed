/*
 * Turns a compressed JSON payload holding the before and after state of a common role into rows in
 * several log detail tables, then updates the processing status of log record fid. saveLogDiff
 * decompresses and parses the payload and passes the map to saveDiffDetail. saveDiffDetail decodes
 * each section (base info, function permissions, field permissions, field permission schemes, data
 * rules, data rule properties, role and admin group pairs) into model lists and loads the cloud,
 * app, entity and permission item name lookups once, sharing them across the section savers. Each
 * saver except the base-info comparison fills in display names, tags entries as delete, add or
 * update, and batch-inserts them on the log route with ids generated in advance. If no section
 * reports a change, the record is deleted. Otherwise the affected users are saved and the status
 * is set to success, or to the exception message if anything fails.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.LogFieldPerm;
import kd.bos.permission.log.model.LogFuncPerm;
import kd.bos.permission.log.model.LogNewDataRule;
import kd.bos.permission.log.model.LogNewDataRuleProp;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 通用角色 日志 差异处理器
 */
public class CommonRoleLogDiffHandler implements PermLogDiffHandler {

    /**
     * Shared by every method here. Each catch block logs through it before it either rethrows as
     * KDBizException or stores the message as the record's status.
     */
    private static Log log = LogFactory.getLog(CommonRoleLogDiffHandler.class);

    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
    }

    /**
     * Entry point for one log record. diffContent must be a compressed JSON object. This method
     * catches every failure, including the KDBizException thrown by saveDiffDetail, and stores the
     * exception message as the record's generation status instead of letting it propagate to the
     * caller.
     */
    @Override
    public void saveLogDiff(Long fid, String diffContent) {
        try {
            // The payload is stored compressed, so it must be expanded into plain JSON text before
            // the ObjectMapper can read it.
            String uncompress = StrUtil.uncompress(diffContent);
            ObjectMapper objectMapper = new ObjectMapper();
            // Read into an untyped Map, so nested sections come back as generic maps and lists.
            // Later steps convert them to typed models by serialising each value again and reading
            // it back as the target type.
            Map<String, Object> diffMap = objectMapper.readValue(uncompress, Map.class);

            // 无差异时删除该日志
            boolean existsDiff = this.saveDiffDetail(fid, diffMap);
            // With no change in any section the log record is removed, and the method returns
            // before saving affected users or updating the status.
            if (!existsDiff) {
                PermLogService.del(Sets.newHashSet(fid));
                return;
            }

            // The same language key that saveDiffDetail uses for entity names is passed to the
            // user lookup below.
            String langStr = (String) diffMap.get("langStr");

            ObjectMapper influenUserIdSetMapper = new ObjectMapper();
            // Serialising and reading back converts the generic list into List<String>. If the key
            // is absent, get returns null, Jackson writes it as the JSON literal null, and reading
            // that back yields null, which the next step handles.
            List<String> influenUserIdSet = influenUserIdSetMapper.readValue(
                    influenUserIdSetMapper.writeValueAsString(diffMap.get("influenUserIdSet")),
                    influenUserIdSetMapper.getTypeFactory().constructParametricType(List.class, String.class)
            );

            // User ids travel as strings and are parsed to Long. For example, ["101","205"]
            // becomes {101, 205}. A null or empty list gives an empty set. A non-numeric id throws
            // NumberFormatException, which the outer catch turns into the stored status.
            Set<Long> influenUser = null != influenUserIdSet && !influenUserIdSet.isEmpty()
                    ? influenUserIdSet.stream().map(Long::valueOf).collect(Collectors.toSet())
                    : Collections.emptySet();

            // Resolves the affected ids to User objects, which are then recorded against fid.
            List<User> userList = UserHelper.getUserListBySet(influenUser, langStr);
            saveInfluenceUser(fid, userList);

            // Reached only after every section's inserts and the user save have completed without
            // an exception.
            GenDiffService.updateHasGenDiff(fid, "success");
        } catch (Exception e) {
            // The exception message becomes the stored status so the failure is visible on the
            // record. getMessage may return null for some exceptions.
            log.error("CommonRoleAssignOrgUserLogDiffHandler.saveLogDiff error", e);
            // 写入异常信息
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * 保存各项差异明细，存在任一差异时返回true
     *
     * @param fid
     * @param diffMap
     */
    private boolean saveDiffDetail(Long fid, Map<String, Object> diffMap) {

        // Every section saver is called and its result held in a local variable before the final
        // OR, so all sections are written even after an earlier one has already found a change.
        // Any failure in decoding, lookup or insert is logged and rethrown as KDBizException with
        // code "0", and saveLogDiff catches it.
        try {
            // Only fbusi_type is requested. Its value is never read, so the query serves only to
            // check that log record fid exists.
            Map<String, String> selectField = new HashMap<>(8);
            selectField.put("fbusi_type", "fbusi_type");
            Map<String, String> results = PermLogService.selectSingleFromPermLog(selectField, fid);
            // A missing log record counts as no difference, so saveLogDiff goes on to call delete
            // for fid and returns.
            if (null == results || results.isEmpty()) {
                return false;
            }

            // Language key used when resolving entity display names.
            String langStr = (String) diffMap.get("langStr");

            // 获取所有应用id和名称
            Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
            // 获取全实体名称 Key：实体编码(number)
            Map<String, String> entityNameMap = FormHelper.getEntityNameMap(null, langStr);
            // Cloud data keyed by app id, read through the bizcloud.id and bizcloud.name
            // properties. It is loaded once here and shared by every saver that shows cloud names.
            Map<String, DynamicObject> cloudMap = AppHelper.getCloudMap(null);

            // Permission item id-to-name map, shared by the function permission and data rule
            // savers to fill in item names.
            Map<String, String> allPermitemMap = PermItemHelper.getAllPermItemIdNameMap();

            ObjectMapper baseInfoDB_preMapper = new ObjectMapper();
            // Role base info before the change, converted through the same serialise and read-back
            // step. An absent key produces a null ComRole.
            ComRole baseInfoDB_pre = baseInfoDB_preMapper.readValue(
                    baseInfoDB_preMapper.writeValueAsString(diffMap.get("baseInfoDB_pre")),
                    ComRole.class
            );

            ObjectMapper baseInfoDB_afterMapper = new ObjectMapper();
            // Role base info after the change. It is compared against the before state only, and
            // no row is written for it.
            ComRole baseInfoDB_after = baseInfoDB_afterMapper.readValue(
                    baseInfoDB_afterMapper.writeValueAsString(diffMap.get("baseInfoDB_after")),
                    ComRole.class
            );

            // 基础信息比较差异
            boolean baseInfoDiff = this.saveDiffDetail_baseInfo(fid, baseInfoDB_pre, baseInfoDB_after);

            ObjectMapper delPermItemMapper = new ObjectMapper();
            // Function permission items removed from the role.
            List<PermItem> delPermItem = delPermItemMapper.readValue(
                    delPermItemMapper.writeValueAsString(diffMap.get("delPermItem")),
                    delPermItemMapper.getTypeFactory().constructParametricType(List.class, PermItem.class)
            );

            ObjectMapper addPermItemMapper = new ObjectMapper();
            // Function permission items added to the role.
            List<PermItem> addPermItem = addPermItemMapper.readValue(
                    addPermItemMapper.writeValueAsString(diffMap.get("addPermItem")),
                    addPermItemMapper.getTypeFactory().constructParametricType(List.class, PermItem.class)
            );
            // 功能权限比较差异保存
            boolean funcPermDiff = this.saveDiffDetail_funcPerm(fid, delPermItem, addPermItem, cloudMap, appIdNameMap, entityNameMap, allPermitemMap);

            ObjectMapper delFieldPermMapper = new ObjectMapper();
            // Field permission entries removed. They are resolved with the same hasLoadMap cache
            // that the data rule property saver reuses later.
            List<FieldPerm> delFieldPerm = delFieldPermMapper.readValue(
                    delFieldPermMapper.writeValueAsString(diffMap.get("delFieldPerm")),
                    delFieldPermMapper.getTypeFactory().constructParametricType(List.class, FieldPerm.class)
            );

            ObjectMapper addFieldPermMapper = new ObjectMapper();
            // Field permission entries added.
            List<FieldPerm> addFieldPerm = addFieldPermMapper.readValue(
                    addFieldPermMapper.writeValueAsString(diffMap.get("addFieldPerm")),
                    addFieldPermMapper.getTypeFactory().constructParametricType(List.class, FieldPerm.class)
            );
            // 字段权限-内置实体缓存
            Map<String, Map<String, Object>> hasLoadMap = new HashMap<>(8);
            // 字段权限比较差异保存
            boolean fieldPermDiff = this.saveDiffDetail_fieldPerm(fid, delFieldPerm, addFieldPerm, cloudMap, appIdNameMap, entityNameMap, allPermitemMap, hasLoadMap);

            ObjectMapper delFpsMapper = new ObjectMapper();
            // Unlike the other sections, the scheme keys fall back to an empty list when absent,
            // so a payload without them decodes to two empty lists.
            List<FieldPermScheme> delFps = delFpsMapper.readValue(
                    delFpsMapper.writeValueAsString(diffMap.getOrDefault("delFps", Collections.emptyList())),
                    delFpsMapper.getTypeFactory().constructParametricType(List.class, FieldPermScheme.class)
            );

            ObjectMapper addFpsMapper = new ObjectMapper();
            // Field permission schemes added. saveDiffDetail_fps updates these objects and appends
            // them to delFps.
            List<FieldPermScheme> addFps = addFpsMapper.readValue(
                    addFpsMapper.writeValueAsString(diffMap.getOrDefault("addFps", Collections.emptyList())),
                    addFpsMapper.getTypeFactory().constructParametricType(List.class, FieldPermScheme.class)
            );
            // 字段权限方案比较差异保存
            boolean fpsDiff = this.saveDiffDetail_fps(fid, delFps, addFps, cloudMap, appIdNameMap, entityNameMap);

            ObjectMapper delNewDrPermMapper = new ObjectMapper();
            // Data rule assignments removed from the role.
            List<NewDrPerm> delNewDrPerm = delNewDrPermMapper.readValue(
                    delNewDrPermMapper.writeValueAsString(diffMap.get("delNewDrPerm")),
                    delNewDrPermMapper.getTypeFactory().constructParametricType(List.class, NewDrPerm.class)
            );

            ObjectMapper addNewDrPermMapper = new ObjectMapper();
            // Data rule assignments added to the role.
            List<NewDrPerm> addNewDrPerm = addNewDrPermMapper.readValue(
                    addNewDrPermMapper.writeValueAsString(diffMap.get("addNewDrPerm")),
                    addNewDrPermMapper.getTypeFactory().constructParametricType(List.class, NewDrPerm.class)
            );

            ObjectMapper updateNewDrPermMapper = new ObjectMapper();
            // Data rule assignments whose rule changed. Each is logged with its previous and new
            // rule.
            List<NewDrPerm> updateNewDrPerm = updateNewDrPermMapper.readValue(
                    updateNewDrPermMapper.writeValueAsString(diffMap.get("updateNewDrPerm")),
                    updateNewDrPermMapper.getTypeFactory().constructParametricType(List.class, NewDrPerm.class)
            );

            ObjectMapper delNewDrPrPermMapper = new ObjectMapper();
            // Data rule property assignments removed.
            List<NewDrPrPerm> delNewDrPrPerm = delNewDrPrPermMapper.readValue(
                    delNewDrPrPermMapper.writeValueAsString(diffMap.get("delNewDrPrPerm")),
                    delNewDrPrPermMapper.getTypeFactory().constructParametricType(List.class, NewDrPrPerm.class)
            );

            ObjectMapper addNewDrPrPermMapper = new ObjectMapper();
            // Data rule property assignments added.
            List<NewDrPrPerm> addNewDrPrPerm = addNewDrPrPermMapper.readValue(
                    addNewDrPrPermMapper.writeValueAsString(diffMap.get("addNewDrPrPerm")),
                    addNewDrPrPermMapper.getTypeFactory().constructParametricType(List.class, NewDrPrPerm.class)
            );

            ObjectMapper updateNewDrPrPermMapper = new ObjectMapper();
            // Data rule property assignments whose rule changed.
            List<NewDrPrPerm> updateNewDrPrPerm = updateNewDrPrPermMapper.readValue(
                    updateNewDrPrPermMapper.writeValueAsString(diffMap.get("updateNewDrPrPerm")),
                    updateNewDrPrPermMapper.getTypeFactory().constructParametricType(List.class, NewDrPrPerm.class)
            );

            // Both ids of every entry are collected, because the converters read getDataRuleId as
            // the rule after the change and parse getDataRuleName as the rule before it. For
            // example, an entry with rule id 900 and name "850" adds 900 and 850. A non-numeric
            // name throws NumberFormatException.
            Set<Long> drIdSet = new HashSet<>(8);
            for (NewDrPerm newDrPerm : delNewDrPerm) {
                drIdSet.add(newDrPerm.getDataRuleId());
                drIdSet.add(Long.valueOf(newDrPerm.getDataRuleName()));
            }
            for (NewDrPerm newDrPerm : addNewDrPerm) {
                drIdSet.add(newDrPerm.getDataRuleId());
                drIdSet.add(Long.valueOf(newDrPerm.getDataRuleName()));
            }
            for (NewDrPerm newDrPerm : updateNewDrPerm) {
                drIdSet.add(newDrPerm.getDataRuleId());
                drIdSet.add(Long.valueOf(newDrPerm.getDataRuleName()));
            }
            for (NewDrPrPerm newDrPrPerm : delNewDrPrPerm) {
                drIdSet.add(newDrPrPerm.getDataRuleId());
                drIdSet.add(Long.valueOf(newDrPrPerm.getDataRuleName()));
            }
            for (NewDrPrPerm newDrPrPerm : addNewDrPrPerm) {
                drIdSet.add(newDrPrPerm.getDataRuleId());
                drIdSet.add(Long.valueOf(newDrPrPerm.getDataRuleName()));
            }
            for (NewDrPrPerm newDrPrPerm : updateNewDrPrPerm) {
                drIdSet.add(newDrPrPerm.getDataRuleId());
                drIdSet.add(Long.valueOf(newDrPrPerm.getDataRuleName()));
            }
            // A single lookup resolves every collected rule id. The converters read each rule's
            // name from the fname key of its inner map.
            Map<Long, Map<String, Object>> dataRuleMap = DrHelper.getDataRuleMap(new ArrayList<>(drIdSet));

            // 数据规则比较差异保存
            boolean drDiff = this.saveDiffDetail_DR(fid, delNewDrPerm, addNewDrPerm, updateNewDrPerm, cloudMap, appIdNameMap, entityNameMap, allPermitemMap, dataRuleMap);

            // 数据规则属性比较差异保存
            boolean drprDiff = this.saveDiffDetail_DRProp(fid, delNewDrPrPerm, addNewDrPrPerm, updateNewDrPrPerm
                    , cloudMap, appIdNameMap, entityNameMap, allPermitemMap, dataRuleMap, hasLoadMap);

            ObjectMapper delComRoleAdminGrpMapper = new ObjectMapper();
            List<ComRoleAdminGrp> delComRoleAdminGrp = delComRoleAdminGrpMapper.readValue(
                    delComRoleAdminGrpMapper.writeValueAsString(diffMap.get("delComRoleAdminGrp")),
                    delComRoleAdminGrpMapper.getTypeFactory().constructParametricType(List.class, ComRoleAdminGrp.class)
            );

            ObjectMapper addComRoleAdminGrpMapper = new ObjectMapper();
            List<ComRoleAdminGrp> addComRoleAdminGrp = addComRoleAdminGrpMapper.readValue(
                    addComRoleAdminGrpMapper.writeValueAsString(diffMap.get("addComRoleAdminGrp")),
                    addComRoleAdminGrpMapper.getTypeFactory().constructParametricType(List.class, ComRoleAdminGrp.class)
            );

            // Role ids and admin group ids from both pair lists are gathered so each can be
            // resolved in one batch lookup.
            Set<String> roleIdSet = new HashSet<>(8);
            Set<String> admGrpIdSet = new HashSet<>(8);
            for (ComRoleAdminGrp adminGrp : delComRoleAdminGrp) {
                roleIdSet.add(adminGrp.getRoleId());
                admGrpIdSet.add(adminGrp.getAdminGroupId());
            }
            for (ComRoleAdminGrp adminGrp : addComRoleAdminGrp) {
                roleIdSet.add(adminGrp.getRoleId());
                admGrpIdSet.add(adminGrp.getAdminGroupId());
            }

            // String为角色id
            Map<String, ComRole> comRoleBaseMap = PermRoleHelper.getComRoleBaseMap(roleIdSet, null);

            // Admin group ids arrive as strings and are parsed to Long for the lookup. A
            // non-numeric id fails here.
            Set<Long> admGrpIdLongSet = admGrpIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
            // Admin group info keyed by Long id, which fullComRoleAdminGrp later reads with
            // Long.valueOf of each pair's group id.
            Map<Long, AdmGroup> admGroupInfoMap = AdminGroupHelper.getAdmGroupInfoMap(admGrpIdLongSet);
            // 角色管理员组成对比较
            boolean admGrpDiff = this.saveDiffDetail_admGrp(fid, delComRoleAdminGrp, addComRoleAdminGrp, comRoleBaseMap, admGroupInfoMap);

            // 任一项存在差异即返回true
            return baseInfoDiff || funcPermDiff || fieldPermDiff || fpsDiff || drDiff || drprDiff || admGrpDiff;
        } catch (Exception ex) {
            // Wrapping every failure into KDBizException with code "0" hands it to saveLogDiff,
            // which records the message as the status.
            log.error("CommonRoleLogDiffHandler.saveDiffDetail error,", ex);
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }
    }

    /**
     * Only compares and writes nothing. Two nulls are equal, and null against a non-null value
     * counts as a change. Otherwise the result depends on how ComRole defines equals.
     */
    private boolean saveDiffDetail_baseInfo(Long fid, ComRole baseInfoDB_pre, ComRole baseInfoDB_after) {
        if (Objects.equals(baseInfoDB_pre, baseInfoDB_after)) {
            return false;
        }
        return true;
    }

    /**
     * Writes role and admin group pair changes. Entries are filled in place by
     * fullComRoleAdminGrp, deletes come first and adds after, and everything is inserted in
     * batches of 5000.
     */
    private boolean saveDiffDetail_admGrp(Long fid, List<ComRoleAdminGrp> delComRoleAdminGrp, List<ComRoleAdminGrp> addComRoleAdminGrp
            , Map<String, ComRole> comRoleBaseMap, Map<Long, AdmGroup> admGroupInfoMap) {
        try {
            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            // Appended to each change description to form the operation text stored in fop_desc.
            String useScopeRangeDesc = ConstantsHelper.getUseScopeRange();

            // 是否可修改的描述
            String yesDesc = ConstantsHelper.getYesDesc();
            // The yes and no descriptions are fetched once here and reused for every pair's
            // modifiable flag.
            String noDesc = ConstantsHelper.getNoDesc();

            // fullComRoleAdminGrp changes and returns the same input objects, so del holds the
            // deserialized entries with names filled in.
            List<ComRoleAdminGrp> del = delComRoleAdminGrp.stream().map(x -> fullComRoleAdminGrp(comRoleBaseMap, admGroupInfoMap, delDescConst, useScopeRangeDesc, delDCTEnum, yesDesc, noDesc, x)).collect(Collectors.toList());
            List<ComRoleAdminGrp> add = addComRoleAdminGrp.stream().map(x -> fullComRoleAdminGrp(comRoleBaseMap, admGroupInfoMap, addDescConst, useScopeRangeDesc, addDCTEnum, yesDesc, noDesc, x)).collect(Collectors.toList());

            // The combined list keeps deletes before adds. That order decides which generated id
            // each row receives.
            del.addAll(add);
            // With no pairs on either side, nothing is inserted and this section reports no
            // change.
            if (null == del || del.isEmpty()) {
                return false;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_roleadmgr");
            sb.append("(fid, fperm_logid, frole_id, frole_number, frole_name, fadmingroup_id, fadmingroup_num, fadmingroup_name, fmodifiable, fmodifiable_desc, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            int size = del.size();

            // 提前申请ID
            long[] ids = ID.genLongIds(size);

            List<Object[]> paramList = new ArrayList<>(size);
            // A single timestamp is shared by every row in this batch.
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                ComRoleAdminGrp one = del.get(i);
                String roleId = StrUtil.nullAbleStr(one.getRoleId());
                String roleName = StrUtil.nullAbleStr(one.getRoleName());
                String roleNumber = StrUtil.nullAbleStr(one.getRoleNumber());
                String adminGroupId = StrUtil.nullAbleStr(one.getAdminGroupId());
                String adminGroupName = StrUtil.nullAbleStr(one.getAdminGroupName());
                String adminGroupNumber = StrUtil.nullAbleStr(one.getAdminGroupNumber());
                boolean modifiable = one.isModifiable();
                String modifiableDesc = StrUtil.nullAbleStr(one.getModifiableDesc());

                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                // Values must follow the 14-column order of the insert. An empty admin group id is
                // stored as 0 instead of being parsed.
                obj = new Object[]{
                        ids[i], fid, roleId, roleNumber, roleName, StringUtils.isEmpty(adminGroupId) ? 0L : Long.parseLong(adminGroupId), adminGroupNumber, adminGroupName, modifiable, modifiableDesc, opDesc
                        , curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()
                };
                paramList.add(obj);
            }
            // 指定一次性插入条数
            SqlUtil.syncInsert(paramList, sb.toString(), 5000, DBRoute.log, true);

            // Reached only after all rows have been inserted on the log route.
            return true;
        } catch (Exception e) {
            log.error("CommonRoleLogDiffHandler.saveDiffDetail_admGrp error,", e);
            // Rethrown so saveDiffDetail, and finally saveLogDiff, record the failure.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 数据规则属性比较差异保存
     *
     * @param fid
     * @param delList
     * @param addList
     */
    private boolean saveDiffDetail_DRProp(Long fid, List<NewDrPrPerm> delList, List<NewDrPrPerm> addList, List<NewDrPrPerm> updateList
            , Map<String, DynamicObject> cloudMap, Map<String, String> appIdNameMap, Map<String, String> entityNameMap, Map<String, String> allPermitemMap, Map<Long, Map<String, Object>> dataRuleMap, Map<String, Map<String, Object>> hasLoadMap) {
        // Writes data rule property changes. Each entry becomes a LogNewDataRuleProp with the rule
        // ids and names from before and after the change, and the section reports a change only if
        // at least one row exists.
        try {
            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            String updateDescConst = ConstantsHelper.getUpdate();
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            EnumsDataChangeType updateDCTEnum = EnumsDataChangeType.UPDATE;
            // The same data rule description is used for property rows. newDrPrPerm2Prop appends
            // it to the change description for the operation text.
            String dataRuleDesc = ConstantsHelper.getDataRule();

            // All three lists go through the same converter, differing only in the description and
            // change type passed, which become the row's change type code and text.
            List<LogNewDataRuleProp> del = delList.stream().map(x -> newDrPrPerm2Prop(cloudMap, appIdNameMap, entityNameMap, dataRuleMap, hasLoadMap, delDescConst, dataRuleDesc, delDCTEnum, x)).collect(Collectors.toList());
            List<LogNewDataRuleProp> add = addList.stream().map(x -> newDrPrPerm2Prop(cloudMap, appIdNameMap, entityNameMap, dataRuleMap, hasLoadMap, addDescConst, dataRuleDesc, addDCTEnum, x)).collect(Collectors.toList());
            List<LogNewDataRuleProp> update = updateList.stream().map(x -> newDrPrPerm2Prop(cloudMap, appIdNameMap, entityNameMap, dataRuleMap, hasLoadMap, updateDescConst, dataRuleDesc, updateDCTEnum, x)).collect(Collectors.toList());

            // The combined order is delete, add, then update, and each row takes the generated id
            // at its position.
            del.addAll(add);
            del.addAll(update);
            // No property change in any of the three lists means no insert and false.
            if (null == del || del.isEmpty()) {
                return false;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_newdrprop");
            sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fprop_key, fprop_name, fprop_entnum, fprop_entname, fpre_data_ruleid, fpre_data_rulename, fafter_data_ruleid, fafter_data_rulename, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            // Nineteen placeholders, matching the column list above one for one.
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            int size = del.size();

            // 提前申请ID
            long[] ids = ID.genLongIds(size);

            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogNewDataRuleProp one = del.get(i);
                String cloudId = StrUtil.nullAbleStr(one.getCloudId());
                String cloudName = StrUtil.nullAbleStr(one.getCloudName());
                String appId = StrUtil.nullAbleStr(one.getAppId());
                String appName = StrUtil.nullAbleStr(one.getAppName());
                String entityId = StrUtil.nullAbleStr(one.getEntityId());
                String entityName = StrUtil.nullAbleStr(one.getEntityName());
                String propKey = StrUtil.nullAbleStr(one.getPropKey());
                String propName = StrUtil.nullAbleStr(one.getPropName());
                String propEntNum = StrUtil.nullAbleStr(one.getPropEntNum());
                String propEntName = StrUtil.nullAbleStr(one.getPropEntName());

                String preDataRuleName = StrUtil.nullAbleStr(one.getPreDataRuleName());
                String afterDataRuleName = StrUtil.nullAbleStr(one.getAfterDataRuleName());
                // Rule ids are passed as Long without null substitution, while the string columns
                // go through nullAbleStr.
                obj = new Object[]{
                        ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName, propKey, propName, propEntNum, propEntName,
                        one.getPreDataRuleId(), preDataRuleName
                        , one.getAfterDataRuleId(), afterDataRuleName
                        , curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()
                };
                paramList.add(obj);
            }
            // 指定一次性插入条数
            SqlUtil.syncInsert(paramList, sb.toString(), 5000, DBRoute.log, true);

            // Reached only after the batch insert with a chunk size of 5000.
            return true;
        } catch (Exception e) {
            log.error("CommonRoleLogDiffHandler.saveDiffDetail_DRProp error,", e);
            // Rethrown as KDBizException so the whole diff generation records a failure.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Changes the given pair in place and returns it. It fills in role and admin group names, the
     * modifiable text, the change type, and operation text built from the change description
     * followed by the use-scope text.
     */
    private ComRoleAdminGrp fullComRoleAdminGrp(Map<String, ComRole> comRoleBaseMap, Map<Long, AdmGroup> admGroupInfoMap, String descConst, String useScopeRangeDesc, EnumsDataChangeType DCTEnum, String yesDesc, String noDesc, ComRoleAdminGrp one) {
        // Defaults stay empty when a lookup finds nothing, so unmatched ids produce blank name
        // columns rather than nulls.
        String roleName = "";
        String roleNumber = "";
        String adminGroupName = "";
        String adminGroupNumber = "";
        String modifiableDesc = "";

        String roleId = StrUtil.nullAbleStr(one.getRoleId());
        // Role lookup is keyed by the role id string exactly as collected in saveDiffDetail.
        ComRole comRole = comRoleBaseMap.get(roleId);
        if (null != comRole) {
            roleName = comRole.getName();
            roleNumber = comRole.getNumber();
        }
        String adminGroupId = StrUtil.nullAbleStr(one.getAdminGroupId());
        // The group id must parse as a number here. An empty id throws NumberFormatException,
        // which the caller wraps as KDBizException.
        AdmGroup admGroup = admGroupInfoMap.get(Long.valueOf(adminGroupId));
        if (null != admGroup) {
            adminGroupName = admGroup.getName();
            adminGroupNumber = admGroup.getNumber();
        }

        boolean modifiable = one.isModifiable();
        // true maps to the yes description and false to the no description.
        modifiableDesc = modifiable ? yesDesc : noDesc;

        one.setRoleName(roleName);
        one.setRoleNumber(roleNumber);
        one.setAdminGroupName(adminGroupName);
        one.setAdminGroupNumber(adminGroupNumber);
        one.setModifiableDesc(modifiableDesc);
        one.setDataChangeType(DCTEnum);
        one.setDataChangeTypeDesc(descConst);
        // For example, a delete description followed by the use-scope text is stored as the single
        // fop_desc value.
        one.setOpDesc(descConst + useScopeRangeDesc);

        return one;
    }

    /**
     * Builds one property log row. getDataRuleId is read as the rule after the change, and
     * getDataRuleName holds the id of the rule before it as a string. Both names come from
     * dataRuleMap, with an empty string when a rule is missing.
     */
    private static LogNewDataRuleProp newDrPrPerm2Prop(Map<String, DynamicObject> cloudMap, Map<String, String> appIdNameMap, Map<String, String> entityNameMap, Map<Long, Map<String, Object>> dataRuleMap, Map<String, Map<String, Object>> hasLoadMap, String descConst, String dataRuleDesc, EnumsDataChangeType DCTEnum, NewDrPrPerm x) {
        LogNewDataRuleProp lfp = new LogNewDataRuleProp();
        String appId = x.getAppId();
        String entityNumber = x.getEntityNumber();
        String propKey = x.getPropKey();
        String propEntNum = x.getPropEntNum();
        Long afterDataRuleId = x.getDataRuleId();
        String preDataRuleId = x.getDataRuleName();

        // The entry's own cloud id is the fallback. It is replaced, along with the cloud name,
        // when the app is found in cloudMap.
        lfp.setCloudId(x.getCloudId());
        // 从缓存中获取应用所属云
        DynamicObject cloud = cloudMap.get(appId);
        if (null != cloud) {
            lfp.setCloudId(cloud.getString("bizcloud.id"));
            lfp.setCloudName(cloud.getString("bizcloud.name"));
        }
        lfp.setAppId(appId);
        // A missing app or entity simply leaves a null name, which becomes an empty string at
        // insert time.
        lfp.setAppName(appIdNameMap.get(appId));
        lfp.setEntityId(entityNumber);
        lfp.setEntityName(entityNameMap.get(entityNumber));
        lfp.setPropKey(propKey);

        // 字段的描述信息
        String propName = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entityNumber, propKey);
        lfp.setPropName(propName);

        lfp.setPropEntNum(propEntNum);
        // The entity that the property refers to is named from the same entity map as the owning
        // entity.
        lfp.setPropEntName(entityNameMap.get(propEntNum));
        // 补充变更前后的数据规则
        Long preDataRuleIdL = Long.valueOf(preDataRuleId);
        lfp.setPreDataRuleId(preDataRuleIdL);
        Map<String, Object> preDataRuleMap = dataRuleMap.get(preDataRuleIdL);
        // If rule 850 is not in dataRuleMap or its map is empty, the stored name is an empty
        // string instead of null.
        String preDataRuleName = null != preDataRuleMap && !preDataRuleMap.isEmpty() ? (String) preDataRuleMap.get("fname") : "";
        lfp.setPreDataRuleName(preDataRuleName);
        lfp.setAfterDataRuleId(afterDataRuleId);
        Map<String, Object> afterDataRuleMap = dataRuleMap.get(afterDataRuleId);
        // Same lookup for the rule after the change, keyed directly by the Long from
        // getDataRuleId.
        String afterDataRuleName = null != afterDataRuleMap && !afterDataRuleMap.isEmpty() ? (String) afterDataRuleMap.get("fname") : "";
        lfp.setAfterDataRuleName(afterDataRuleName);
        lfp.setDataChangeType(DCTEnum);
        lfp.setDataChangeTypeDesc(descConst);
        // The operation text is set here, although the insert in saveDiffDetail_DRProp has no
        // column for it.
        lfp.setOpDesc(descConst + dataRuleDesc);
        return lfp;
    }

    /**
     * 数据规则比较差异保存
     *
     * @param fid
     * @param delList
     * @param addList
     */
    private boolean saveDiffDetail_DR(Long fid, List<NewDrPerm> delList, List<NewDrPerm> addList, List<NewDrPerm> updateList
            , Map<String, DynamicObject> cloudMap, Map<String, String> appIdNameMap, Map<String, String> entityNameMap, Map<String, String> allPermitemMap, Map<Long, Map<String, Object>> dataRuleMap) {
        // Writes data rule assignment changes for delete, add and update lists into the data rule
        // detail table with the previous and new rule per row, and returns false when all three
        // lists are empty.
        try {
            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            String updateDescConst = ConstantsHelper.getUpdate();
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            EnumsDataChangeType updateDCTEnum = EnumsDataChangeType.UPDATE;
            String dataRuleDesc = ConstantsHelper.getDataRule();

            // The same converter serves all three change kinds. Only the description and change
            // type arguments differ.
            List<LogNewDataRule> del = delList.stream().map(x -> newDrPerm2DR(cloudMap, appIdNameMap, entityNameMap, allPermitemMap, dataRuleMap, delDescConst, dataRuleDesc, delDCTEnum, x)).collect(Collectors.toList());
            List<LogNewDataRule> add = addList.stream().map(x -> newDrPerm2DR(cloudMap, appIdNameMap, entityNameMap, allPermitemMap, dataRuleMap, addDescConst, dataRuleDesc, addDCTEnum, x)).collect(Collectors.toList());
            List<LogNewDataRule> update = updateList.stream().map(x -> newDrPerm2DR(cloudMap, appIdNameMap, entityNameMap, allPermitemMap, dataRuleMap, updateDescConst, dataRuleDesc, updateDCTEnum, x)).collect(Collectors.toList());

            // Rows are ordered delete, then add, then update before ids are assigned.
            del.addAll(add);
            del.addAll(update);
            if (null == del || del.isEmpty()) {
                return false;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_newdr");
            sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, fpre_data_ruleid, fpre_data_rulename, fafter_data_ruleid, fafter_data_rulename, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            // Seventeen placeholders, one per listed column.
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            int size = del.size();

            // 提前申请ID
            long[] ids = ID.genLongIds(size);

            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogNewDataRule one = del.get(i);
                String cloudId = StrUtil.nullAbleStr(one.getCloudId());
                String cloudName = StrUtil.nullAbleStr(one.getCloudName());
                String appId = StrUtil.nullAbleStr(one.getAppId());
                String appName = StrUtil.nullAbleStr(one.getAppName());
                String entityId = StrUtil.nullAbleStr(one.getEntityId());
                String entityName = StrUtil.nullAbleStr(one.getEntityName());
                String permItemId = StrUtil.nullAbleStr(one.getPermItemId());
                String permItemName = StrUtil.nullAbleStr(one.getPermItemName());

                String preDataRuleName = StrUtil.nullAbleStr(one.getPreDataRuleName());
                String afterDataRuleName = StrUtil.nullAbleStr(one.getAfterDataRuleName());
                // Column order matters: the permission item id and name come before the previous
                // and new rule pairs, then the timestamp and change type.
                obj = new Object[]{
                        ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName, permItemId, permItemName,
                        one.getPreDataRuleId(), preDataRuleName
                        , one.getAfterDataRuleId(), afterDataRuleName
                        , curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()
                };
                paramList.add(obj);
            }
            // 使用默认插入条数
            SqlUtil.syncInsert(paramList, sb.toString(), null, DBRoute.log, true);

            // Reached after all rows are inserted using SqlUtil's default chunk size.
            return true;
        } catch (Exception e) {
            log.error("CommonRoleLogDiffHandler.saveDiffDetail_DR error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Builds one data rule log row. Despite their names, the description and change type
     * parameters carry whichever change kind the caller passes. getDataRuleName is parsed as the
     * previous rule id, and getDataRuleId is used as the new one.
     */
    @NotNull
    private static LogNewDataRule newDrPerm2DR(Map<String, DynamicObject> cloudMap, Map<String, String> appIdNameMap, Map<String, String> entityNameMap, Map<String, String> allPermitemMap, Map<Long, Map<String, Object>> dataRuleMap, String delDescConst, String dataRuleDesc, EnumsDataChangeType delDCTEnum, NewDrPerm x) {
        LogNewDataRule lfp = new LogNewDataRule();
        String appId = x.getAppId();
        String entityNumber = x.getEntityNumber();
        String permItemId = x.getPermItemId();
        Long afterDataRuleId = x.getDataRuleId();
        String preDataRuleId = x.getDataRuleName();

        // The entry's cloud id is kept unless the app's cloud is found in cloudMap, which also
        // supplies the cloud name.
        lfp.setCloudId(x.getCloudId());
        // 从缓存中获取应用所属云
        DynamicObject cloud = cloudMap.get(appId);
        if (null != cloud) {
            lfp.setCloudId(cloud.getString("bizcloud.id"));
            lfp.setCloudName(cloud.getString("bizcloud.name"));
        }
        lfp.setAppId(appId);
        lfp.setAppName(appIdNameMap.get(appId));
        lfp.setEntityId(entityNumber);
        lfp.setEntityName(entityNameMap.get(entityNumber));
        lfp.setPermItemId(permItemId);
        // The permission item name comes from the shared id-to-name map and is null when the item
        // is unknown.
        lfp.setPermItemName(allPermitemMap.get(permItemId));
        // 补充变更前后的数据规则
        Long preDataRuleIdL = Long.valueOf(preDataRuleId);
        lfp.setPreDataRuleId(preDataRuleIdL);
        Map<String, Object> preDataRuleMap = dataRuleMap.get(preDataRuleIdL);
        // A missing or empty rule map yields an empty name. Otherwise the fname value is used.
        String preDataRuleName = null != preDataRuleMap && !preDataRuleMap.isEmpty() ? (String) preDataRuleMap.get("fname") : "";
        lfp.setPreDataRuleName(preDataRuleName);
        lfp.setAfterDataRuleId(afterDataRuleId);
        Map<String, Object> afterDataRuleMap = dataRuleMap.get(afterDataRuleId);
        // The after-change name is resolved the same way from the Long rule id.
        String afterDataRuleName = null != afterDataRuleMap && !afterDataRuleMap.isEmpty() ? (String) afterDataRuleMap.get("fname") : "";
        lfp.setAfterDataRuleName(afterDataRuleName);
        lfp.setDataChangeType(delDCTEnum);
        lfp.setDataChangeTypeDesc(delDescConst);
        lfp.setOpDesc(delDescConst + dataRuleDesc);
        return lfp;
    }


    /**
     * 字段权限比较差异保存
     *
     * @param fid
     * @param delList
     * @param addList
     */
    private boolean saveDiffDetail_fieldPerm(Long fid, List<FieldPerm> delList, List<FieldPerm> addList
            , Map<String, DynamicObject> cloudMap, Map<String, String> appIdNameMap, Map<String, String> entityNameMap, Map<String, String> allPermitemMap, Map<String, Map<String, Object>> hasLoadMap) {
        // Converts removed and added field permissions into LogFieldPerm rows, resolving field
        // labels through the shared hasLoadMap cache, and inserts them. It returns false when both
        // lists are empty.
        try {
            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            String fieldPermDesc = ConstantsHelper.getFieldPerm();

            // Each removed entry gets cloud, app, entity, field label and control mode text,
            // tagged as a delete.
            List<LogFieldPerm> del = delList.stream().map(x -> {
                LogFieldPerm lfp = new LogFieldPerm();
                String appId = x.getAppId();
                String entityNumber = x.getEntityNumber();
                String controlMode = x.getControlMode();
                String fieldName = x.getFieldName();

                lfp.setCloudId(x.getCloudId());
                // 从缓存中获取应用所属云
                DynamicObject cloud = cloudMap.get(appId);
                if (null != cloud) {
                    lfp.setCloudId(cloud.getString("bizcloud.id"));
                    lfp.setCloudName(cloud.getString("bizcloud.name"));
                }
                lfp.setAppId(appId);
                lfp.setAppName(appIdNameMap.get(appId));
                lfp.setEntityId(entityNumber);
                lfp.setEntityName(entityNameMap.get(entityNumber));
                lfp.setFieldName(fieldName);

                // 字段的描述信息
                String filedComment = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entityNumber, fieldName);
                // The field label is resolved through hasLoadMap, which the data rule property
                // saver later reuses.
                lfp.setFieldComment(filedComment);

                lfp.setControlMode(controlMode);
                // Control mode text is derived from the raw mode value, which is also stored as
                // is.
                lfp.setControlModeDesc(ConstantsHelper.getControlModelDesc(controlMode));
                lfp.setDataChangeType(delDCTEnum);
                lfp.setDataChangeTypeDesc(delDescConst);
                lfp.setOpDesc(delDescConst + fieldPermDesc);
                return lfp;
            }).collect(Collectors.toList());
            // Added entries go through the same filling as removed ones, tagged as adds.
            List<LogFieldPerm> add = addList.stream().map(x -> {
                LogFieldPerm lfp = new LogFieldPerm();
                String appId = x.getAppId();
                String entityNumber = x.getEntityNumber();
                String controlMode = x.getControlMode();
                String fieldName = x.getFieldName();

                lfp.setCloudId(x.getCloudId());
                // 从缓存中获取应用所属云
                DynamicObject cloud = cloudMap.get(appId);
                if (null != cloud) {
                    lfp.setCloudId(cloud.getString("bizcloud.id"));
                    lfp.setCloudName(cloud.getString("bizcloud.name"));
                }
                lfp.setAppId(appId);
                lfp.setAppName(appIdNameMap.get(appId));
                lfp.setEntityId(entityNumber);
                lfp.setEntityName(entityNameMap.get(entityNumber));
                lfp.setFieldName(fieldName);

                // 字段的描述信息
                String filedComment = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entityNumber, fieldName);
                lfp.setFieldComment(filedComment);

                lfp.setControlMode(controlMode);
                lfp.setControlModeDesc(ConstantsHelper.getControlModelDesc(controlMode));
                lfp.setDataChangeType(addDCTEnum);
                lfp.setDataChangeTypeDesc(addDescConst);
                lfp.setOpDesc(addDescConst + fieldPermDesc);
                return lfp;
            }).collect(Collectors.toList());
            // Deletes come before adds in the combined list and in id assignment.
            del.addAll(add);
            // Returns false without touching the database when both lists are empty.
            if (null == del || del.isEmpty()) {
                return false;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_fieldperm");
            sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, ffield_name, ffield_comment, fcontrol_mode, fcontrol_modedesc, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            // Sixteen placeholders matching the sixteen listed columns.
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            int size = del.size();

            // 提前申请ID
            long[] ids = ID.genLongIds(size);

            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogFieldPerm one = del.get(i);
                String cloudId = StrUtil.nullAbleStr(one.getCloudId());
                String cloudName = StrUtil.nullAbleStr(one.getCloudName());
                String appId = StrUtil.nullAbleStr(one.getAppId());
                String appName = StrUtil.nullAbleStr(one.getAppName());
                String entityId = StrUtil.nullAbleStr(one.getEntityId());
                String entityName = StrUtil.nullAbleStr(one.getEntityName());
                String fieldName = StrUtil.nullAbleStr(one.getFieldName());
                String fieldComment = StrUtil.nullAbleStr(one.getFieldComment());
                String controlMode = StrUtil.nullAbleStr(one.getControlMode());
                String controlModeDesc = StrUtil.nullAbleStr(one.getControlModeDesc());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                // Every string value has passed through nullAbleStr. Only the change type code
                // comes straight from the enum.
                obj = new Object[]{
                        ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName, fieldName, fieldComment, controlMode, controlModeDesc, opDesc
                        , curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()
                };
                paramList.add(obj);
            }
            // 使用默认插入条数
            SqlUtil.syncInsert(paramList, sb.toString(), null, DBRoute.log, true);

            // Reached after the insert with SqlUtil's default chunk size.
            return true;
        } catch (Exception e) {
            log.error("CommonRoleLogDiffHandler.saveDiffDetail_fieldPerm error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 字段权限方案比较差异保存
     *
     * @param fid
     * @param delFps
     * @param addFps
     */
    private boolean saveDiffDetail_fps(Long fid, List<FieldPermScheme> delFps, List<FieldPermScheme> addFps, Map<String, DynamicObject> cloudMap, Map<String, String> appIdNameMap, Map<String, String> entityNameMap) {
        // Writes field permission scheme changes. Scheme names and sensitive flags are looked up
        // by id, and both input lists are changed in place, with addFps appended to delFps before
        // the insert.
        try {
            // Duplicate scheme ids across the two lists collapse into one lookup key.
            Set<Long> fpsIdSet = new HashSet<>(8);
            for (FieldPermScheme delFp : delFps) {
                fpsIdSet.add(delFp.getId());
            }
            for (FieldPermScheme addFp : addFps) {
                fpsIdSet.add(addFp.getId());
            }
            // Returns before any lookup when neither list has a scheme.
            if (null == fpsIdSet || fpsIdSet.isEmpty()) {
                return false;
            }

            // Current scheme data keyed by id, supplying the name and sensitive flag for each
            // logged entry.
            Map<Long, FieldPermScheme> fpsMap = FieldPermSchemeHelper.getFpsMap(fpsIdSet);

            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            String fpsDesc = ConstantsHelper.getFps();
            String sensitiveDesc = ConstantsHelper.getFpsSensitive();
            // Removed schemes are filled in place, so delFps itself becomes the list of rows.
            for (FieldPermScheme x : delFps) {
                String appId = x.getAppId();
                String entityNumber = x.getEntityNumber();
                // 从缓存中获取应用所属云
                DynamicObject cloud = cloudMap.get(appId);
                if (null != cloud) {
                    x.setCloudId(cloud.getString("bizcloud.id"));
                    x.setCloudName(cloud.getString("bizcloud.name"));
                }
                x.setAppName(appIdNameMap.get(appId));
                x.setEntityName(entityNameMap.get(entityNumber));
                FieldPermScheme fieldPermScheme = fpsMap.get(x.getId());
                // A scheme not found by id gets an empty name and an empty sensitive value.
                x.setName(null == fieldPermScheme ? "" : fieldPermScheme.getName());
                String sensitive = null == fieldPermScheme ? "" : fieldPermScheme.getSensitive();
                x.setSensitive(sensitive);
                x.setDataChangeType(delDCTEnum);
                x.setDataChangeTypeDesc(delDescConst);

                // A sensitive value of "1" selects the sensitive-scheme description. Any other
                // value, including empty, selects the plain scheme description.
                String opDesc = StringUtils.isNotEmpty(sensitive) && Objects.equals("1", sensitive) ? sensitiveDesc : fpsDesc;
                x.setOpDesc(delDescConst + opDesc);
            }
            // Added schemes are filled the same way, tagged as adds.
            for (FieldPermScheme x : addFps) {
                String appId = x.getAppId();
                String entityNumber = x.getEntityNumber();
                // 从缓存中获取应用所属云
                DynamicObject cloud = cloudMap.get(appId);
                if (null != cloud) {
                    x.setCloudId(cloud.getString("bizcloud.id"));
                    x.setCloudName(cloud.getString("bizcloud.name"));
                }
                x.setAppName(appIdNameMap.get(appId));
                x.setEntityName(entityNameMap.get(entityNumber));
                FieldPermScheme fieldPermScheme = fpsMap.get(x.getId());
                x.setName(null == fieldPermScheme ? "" : fieldPermScheme.getName());
                String sensitive = null == fieldPermScheme ? "" : fieldPermScheme.getSensitive();
                x.setSensitive(sensitive);
                x.setDataChangeType(addDCTEnum);
                x.setDataChangeTypeDesc(addDescConst);

                String opDesc = StringUtils.isNotEmpty(sensitive) && Objects.equals("1", sensitive) ? sensitiveDesc : fpsDesc;
                x.setOpDesc(addDescConst + opDesc);
            }
            // Appending adds to the removed list gives delete-then-add row order. This changes the
            // list that saveDiffDetail decoded.
            delFps.addAll(addFps);
            if (null == delFps || delFps.isEmpty()) {
                return false;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_fps");
            // This table stores the entity number in fentity_num, whereas the other detail tables
            // use fentity_id.
            sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_num, fentity_name, ffpschemeid, ffpschemename, fsensitive, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            int size = delFps.size();

            // 提前申请ID
            long[] ids = ID.genLongIds(size);

            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                FieldPermScheme one = delFps.get(i);
                String cloudId = StrUtil.nullAbleStr(one.getCloudId());
                String cloudName = StrUtil.nullAbleStr(one.getCloudName());
                String appId = StrUtil.nullAbleStr(one.getAppId());
                String appName = StrUtil.nullAbleStr(one.getAppName());
                String entityNumber = StrUtil.nullAbleStr(one.getEntityNumber());
                String entityName = StrUtil.nullAbleStr(one.getEntityName());
                String ffpschemename = StrUtil.nullAbleStr(one.getName());
                String sensitive = StrUtil.nullAbleStr(one.getSensitive());

                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                // The scheme id is written unchanged as ffpschemeid, followed by the resolved name
                // and sensitive flag.
                obj = new Object[]{
                        ids[i], fid, cloudId, cloudName, appId, appName, entityNumber, entityName
                        , one.getId(), ffpschemename, sensitive, opDesc
                        , curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()
                };
                paramList.add(obj);
            }
            // 使用默认插入条数
            SqlUtil.syncInsert(paramList, sb.toString(), null, DBRoute.log, true);

            // Reached after all scheme rows are inserted.
            return true;
        } catch (Exception e) {
            log.error("CommonRoleLogDiffHandler.saveDiffDetail_fps error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 功能权限比较差异保存
     *
     * @param fid
     * @param delList
     * @param addList
     */
    private boolean saveDiffDetail_funcPerm(Long fid, List<PermItem> delList, List<PermItem> addList, Map<String, DynamicObject> cloudMap, Map<String, String> appIdNameMap, Map<String, String> entityNameMap, Map<String, String> allPermitemMap) {
        // Converts removed and added function permission items into LogFuncPerm entries with
        // cloud, app, entity and item names, and hands them to LogFuncPerm.save2DB. It returns
        // false when both lists are empty.
        try {
            String delDescConst = ConstantsHelper.getDel();
            String addDescConst = ConstantsHelper.getAdd();
            EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
            String funcPermDesc = ConstantsHelper.getFuncPerm();
            // Removed items are tagged as deletes, and their operation text is the delete
            // description followed by the function permission description.
            List<LogFuncPerm> del = delList.stream().map(x -> {
                LogFuncPerm lfp = new LogFuncPerm();
                String appId = x.getAppId();
                String entityNumber = x.getEntityNumber();
                String permItemId = x.getPermItemId();
                lfp.setCloudId(x.getCloudId());
                // 从缓存中获取应用所属云
                DynamicObject cloud = cloudMap.get(appId);
                // The cloud id from the item stays unless the app's cloud is cached, in which case
                // both the cloud id and cloud name come from the cache.
                if (null != cloud) {
                    lfp.setCloudId(cloud.getString("bizcloud.id"));
                    lfp.setCloudName(cloud.getString("bizcloud.name"));
                }
                lfp.setAppId(appId);
                lfp.setAppName(appIdNameMap.get(appId));
                lfp.setEntityId(entityNumber);
                lfp.setEntityName(entityNameMap.get(entityNumber));
                lfp.setPermItemId(permItemId);
                lfp.setPermItemName(allPermitemMap.get(permItemId));
                lfp.setDataChangeType(delDCTEnum);
                lfp.setDataChangeTypeDesc(delDescConst);
                lfp.setOpDesc(delDescConst + funcPermDesc);
                return lfp;
            }).collect(Collectors.toList());
            // Added items are filled the same way, tagged as adds.
            List<LogFuncPerm> add = addList.stream().map(x -> {
                LogFuncPerm lfp = new LogFuncPerm();
                String appId = x.getAppId();
                String entityNumber = x.getEntityNumber();
                String permItemId = x.getPermItemId();
                lfp.setCloudId(x.getCloudId());
                // 从缓存中获取应用所属云
                DynamicObject cloud = cloudMap.get(appId);
                if (null != cloud) {
                    lfp.setCloudId(cloud.getString("bizcloud.id"));
                    lfp.setCloudName(cloud.getString("bizcloud.name"));
                }
                lfp.setAppId(appId);
                lfp.setAppName(appIdNameMap.get(appId));
                lfp.setEntityId(entityNumber);
                lfp.setEntityName(entityNameMap.get(entityNumber));
                lfp.setPermItemId(permItemId);
                lfp.setPermItemName(allPermitemMap.get(permItemId));
                lfp.setDataChangeType(addDCTEnum);
                lfp.setDataChangeTypeDesc(addDescConst);
                lfp.setOpDesc(addDescConst + funcPermDesc);
                return lfp;
            }).collect(Collectors.toList());
            // Deletes precede adds in the list handed to persistence.
            del.addAll(add);
            if (null == del || del.isEmpty()) {
                return false;
            }

            // Persistence for this section goes through LogFuncPerm rather than an insert built
            // here, keyed to the same log record id.
            LogFuncPerm.save2DB(del, fid);
            return true;
        } catch (Exception e) {
            log.error("CommonRoleLogDiffHandler.saveDiffDetail_funcPerm error,", e);
            // Rethrown as KDBizException so saveLogDiff stores the message as the record's status.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }
}
