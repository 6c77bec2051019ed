package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.util.StringUtils;

public class PermRoleHelper {

    /**
     * 查询角色数据规则
     * */
    public static Map<String, Object> queryRoleDrMap(Set<String> roleIdSet) {
        // The outer map holds the inner maps by reference and the query handler fills them
        // afterwards. The key names are what callers use with get().
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<String>> dataRule0FidMap = new HashMap<>(8);
        Map<String, Set<String>> dataRuleL0FpkidMap = new HashMap<>(8);
        Map<String, Set<String>> dataRuleEntryFentryIdMap = new HashMap<>(8);
        Map<String, Set<String>> dataRulesFidMap = new HashMap<>(8);
        Map<String, Set<String>> dataRulesLPkidMap = new HashMap<>(8);
        Map<String, Set<String>> dataRulesEntryEntryidMap = new HashMap<>(8);
        Map<String, Set<String>> roleDataRulesFidMap = new HashMap<>(8);
        Map<String, Set<String>> roleAppEntPermItemDrIdMap = new HashMap<>(8);
        map.put("dataRule0FidMap", dataRule0FidMap);
        map.put("dataRuleL0FpkidMap", dataRuleL0FpkidMap);
        map.put("dataRuleEntryFentryIdMap", dataRuleEntryFentryIdMap);
        map.put("dataRulesFidMap", dataRulesFidMap);
        map.put("dataRulesLPkidMap", dataRulesLPkidMap);
        map.put("dataRulesEntryEntryidMap", dataRulesEntryEntryidMap);
        map.put("roleDataRulesFidMap", roleDataRulesFidMap);
        map.put("roleAppEntPermItemDrIdMap", roleAppEntPermItemDrIdMap);

        // All result keys are put in the map before this return, so callers always get an empty
        // inner map rather than null. An empty set would also produce "in ()", which is not valid
        // SQL.
        if (null == roleIdSet || roleIdSet.isEmpty()) return map;
        String langStr = RequestContext.get().getLang().name();
        // one bind parameter per role id
        String roleIdMarks = roleIdSet.stream().map(roleId -> "?").collect(Collectors.joining(","));
        StringBuilder sb = new StringBuilder();

        sb.append( "select a.fid afid, a.fdatarulesid afdatarulesid, a.froleid afroleid, " );
        sb.append( " b.fid bfid, b.fnumber bfnumber, b.fstatus bfstatus, b.fenable bfenable, b.fname bfname, " );
        sb.append( " bL.fid bLfid, bL.flocaleid bLflocaleid, bL.fname bLfname, bL.fpkid bLfpkid, " );
        sb.append( " c.fentryid cfentryid, c.fid cfid, c.fbizappid cfbizappid, c.fentitynum cfentitynum, c.fdataruleid cfdataruleid, " );
        sb.append( " d.fid dfid, d.fnumber dfnumber, d.fbizappid dfbizappid, d.fentitynum dfentitynum, d.fisdetail dfisdetail, d.fstatus dfstatus, d.fenable dfenable, d.fname dfname, ");
        sb.append( " dL.fid dLfid, dL.flocaleid dLflocaleid, dL.fname dLfname, dL.fpkid dLfpkid, " );
        sb.append( " e.fentryid efentryid, e.fid efid, e.fpermitemid efpermitemid, e.fdataruleid efdataruleid, " );
        sb.append( " f.fid ffid " );

        sb.append( " from t_perm_roledatarules a " );
        sb.append( " left join t_perm_datarules b on a.fdatarulesid = b.fid " );
        sb.append( " left join t_perm_datarules_l bL on bL.fid = b.fid and bL.flocaleid = ? " );
        sb.append( " left join t_perm_datarules_entry c on c.fid = b.fid  " );

        // Only non-detail rules (fisdetail '0') fill the d columns, and only detail rules
        // (fisdetail '1') fill f. A rules entry that points at a detail rule leaves the d, dL, e
        // and f columns null.
        sb.append( " left join t_perm_datarule d on d.fid = c.fdataruleid and d.fisdetail = '0' " );
        sb.append( " left join t_perm_datarule_l dL on dL.fid = d.fid and dL.flocaleid = ? " );
        sb.append( " left join t_perm_datarule_entry e on e.fid = d.fid " );
        sb.append( " left join t_perm_datarule f on f.fid =  e.fdataruleid and f.fisdetail ='1' " );

        sb.append( " where a.froleid in (" ).append( roleIdMarks ).append( ") " );
        // Bind values follow the order of the ? marks in the SQL text. The two locale marks in the
        // bL and dL joins come before the role-id marks in the where clause, so both language
        // values must be added first. Reordering the statements would bind role ids to flocaleid.
        List<Object> params = new ArrayList<>(roleIdSet.size() + 2);
        params.add(langStr);
        params.add(langStr);
        params.addAll(roleIdSet);
        DB.query( DBRoute.base, sb.toString(), params.toArray(), new ResultSetHandler<Void>() {
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String afroleid = rs.getString("afroleid");

                    String dfbizappid = rs.getString("dfbizappid");
                    String dfentitynum = rs.getString("dfentitynum");
                    String efpermitemid = rs.getString("efpermitemid");

                    String dfid = rs.getString("dfid");
                    String dLfpkid = rs.getString("dLfpkid");

                    String efentryid = rs.getString("efentryid");
                    String bfid = rs.getString("bfid");
                    String bLfpkid = rs.getString("bLfpkid");

                    String cfdataruleid = rs.getString("cfdataruleid");
                    String cfentryid = rs.getString("cfentryid");

                    String afid = rs.getString("afid");
                    String efdataruleid = rs.getString("efdataruleid");
                    String ffid = rs.getString("ffid");

                    // Every join after a is a left join, so any of these columns can be SQL NULL,
                    // and string concatenation turns a null into the text "null". For example,
                    // role r1 with no matching d row gives the key "r1|null|null", and the locale
                    // key becomes "r1|null|null|zh_CN".
                    String roleAppEntStr = afroleid + "|" + dfbizappid + "|" + dfentitynum;

                    // The value sets can receive null when the joined row is missing. A role with
                    // several entries yields one result row per combination, so the same a/b
                    // values repeat and the sets collapse the duplicates.
                    dataRule0FidMap.computeIfAbsent(roleAppEntStr, k -> new HashSet<>()).add(dfid);
                    dataRuleL0FpkidMap.computeIfAbsent(roleAppEntStr + "|" + langStr, k -> new HashSet<>()).add(dLfpkid);
                    dataRuleEntryFentryIdMap.computeIfAbsent(roleAppEntStr + "|" + efpermitemid + "|" + efdataruleid, k -> new HashSet<>()).add(efentryid);

                    dataRulesFidMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(bfid);
                    dataRulesLPkidMap.computeIfAbsent(afroleid + "|" + langStr, k -> new HashSet<>()).add(bLfpkid);
                    dataRulesEntryEntryidMap.computeIfAbsent(roleAppEntStr + "|" + cfdataruleid, k -> new HashSet<>()).add(cfentryid);
                    roleDataRulesFidMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(afid);
                    // Each element has the form appId|entityNum|permItemId|detailRuleId. A missing
                    // detail rule appears as the trailing text "null".
                    roleAppEntPermItemDrIdMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(dfbizappid + "|" + dfentitynum + "|" + efpermitemid + "|" + ffid);
                }
                return null;
            }
        } );
        return map;
    }

    /**
     * 查询角色数据规则
     * */
    public static Map<String, Object> queryRoleDrPrMap(Set<String> roleIdSet) {
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<String>> dataRule0FidMap = new HashMap<>(8);
        Map<String, Set<String>> dataRuleL0FpkidMap = new HashMap<>(8);
        Map<String, Set<String>> dataRulePropFentryIdMap = new HashMap<>(8);
        Map<String, Set<String>> dataRulesFidMap = new HashMap<>(8);
        Map<String, Set<String>> dataRulesLPkidMap = new HashMap<>(8);
        Map<String, Set<String>> dataRulesEntryEntryidMap = new HashMap<>(8);
        Map<String, Set<String>> roleDataRulesFidMap = new HashMap<>(8);
        Map<String, Set<String>> roleAppEntPropDrIdMap = new HashMap<>(8);
        map.put("dataRule0FidMap", dataRule0FidMap);
        map.put("dataRuleL0FpkidMap", dataRuleL0FpkidMap);
        map.put("dataRulePropFentryIdMap", dataRulePropFentryIdMap);
        map.put("dataRulesFidMap", dataRulesFidMap);
        map.put("dataRulesLPkidMap", dataRulesLPkidMap);
        map.put("dataRulesEntryEntryidMap", dataRulesEntryEntryidMap);
        map.put("roleDataRulesFidMap", roleDataRulesFidMap);
        map.put("roleAppEntPropDrIdMap", roleAppEntPropDrIdMap);

        if (null == roleIdSet || roleIdSet.isEmpty()) return map;
        String langStr = RequestContext.get().getLang().name();
        // one bind parameter per role id
        String roleIdMarks = roleIdSet.stream().map(roleId -> "?").collect(Collectors.joining(","));
        StringBuilder sb = new StringBuilder();

        sb.append( "select a.fid afid, a.fdatarulesid afdatarulesid, a.froleid afroleid, " );
        sb.append( " b.fid bfid, b.fnumber bfnumber, b.fstatus bfstatus, b.fenable bfenable, b.fname bfname, " );
        sb.append( " bL.fid bLfid, bL.flocaleid bLflocaleid, bL.fname bLfname, bL.fpkid bLfpkid, " );
        sb.append( " c.fentryid cfentryid, c.fid cfid, c.fbizappid cfbizappid, c.fentitynum cfentitynum, c.fdataruleid cfdataruleid, " );
        sb.append( " d.fid dfid, d.fnumber dfnumber, d.fbizappid dfbizappid, d.fentitynum dfentitynum, d.fisdetail dfisdetail, d.fstatus dfstatus, d.fenable dfenable, d.fname dfname, ");
        sb.append( " dL.fid dLfid, dL.flocaleid dLflocaleid, dL.fname dLfname, dL.fpkid dLfpkid, " );
        sb.append( " e.fentryid efentryid, e.fid efid, e.fpropkey efpropkey, e.fpropentnum efpropentnum, e.fdataruleid efdataruleid, " );
        sb.append( " f.fid ffid " );

        sb.append( " from t_perm_roledatarules a " );
        sb.append( " left join t_perm_datarules b on a.fdatarulesid = b.fid " );
        sb.append( " left join t_perm_datarules_l bL on bL.fid = b.fid and bL.flocaleid = ? " );
        sb.append( " left join t_perm_datarules_entry c on c.fid = b.fid  " );

        sb.append( " left join t_perm_datarule d on d.fid = c.fdataruleid and d.fisdetail = '0' " );
        sb.append( " left join t_perm_datarule_l dL on dL.fid = d.fid and dL.flocaleid = ? " );
        sb.append( " left join t_perm_datarule_prop e on e.fid = d.fid " );
        sb.append( " left join t_perm_datarule f on f.fid =  e.fdataruleid and f.fisdetail ='1' " );

        sb.append( " where a.froleid in (" ).append( roleIdMarks ).append( ") " );
        // Same bind order as queryRoleDrMap: the two locale values for the bL and dL joins go
        // first, then the role ids for the where clause.
        List<Object> params = new ArrayList<>(roleIdSet.size() + 2);
        params.add(langStr);
        params.add(langStr);
        params.addAll(roleIdSet);
        DB.query( DBRoute.base, sb.toString(), params.toArray(), new ResultSetHandler<Void>() {
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String afroleid = rs.getString("afroleid");

                    String dfbizappid = rs.getString("dfbizappid");
                    String dfentitynum = rs.getString("dfentitynum");
                    String efpropkey = rs.getString("efpropkey");
                    String efpropentnum = rs.getString("efpropentnum");
                    String dfid = rs.getString("dfid");
                    String dLfpkid = rs.getString("dLfpkid");

                    String efentryid = rs.getString("efentryid");
                    String bfid = rs.getString("bfid");
                    String bLfpkid = rs.getString("bLfpkid");

                    String cfdataruleid = rs.getString("cfdataruleid");
                    String cfentryid = rs.getString("cfentryid");

                    String afid = rs.getString("afid");
                    String efdataruleid = rs.getString("efdataruleid");
                    String ffid = rs.getString("ffid");

                    String roleAppEntStr = afroleid + "|" + dfbizappid + "|" + dfentitynum;

                    dataRule0FidMap.computeIfAbsent(roleAppEntStr, k -> new HashSet<>()).add(dfid);
                    dataRuleL0FpkidMap.computeIfAbsent(roleAppEntStr + "|" + langStr, k -> new HashSet<>()).add(dLfpkid);
                    // The key includes both the property key and the property entity number,
                    // because e here comes from t_perm_datarule_prop rather than from the
                    // permission-item entry table.
                    dataRulePropFentryIdMap.computeIfAbsent(roleAppEntStr + "|" + efpropkey + "|" + efpropentnum + "|" + efdataruleid, k -> new HashSet<>()).add(efentryid);

                    dataRulesFidMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(bfid);
                    dataRulesLPkidMap.computeIfAbsent(afroleid + "|" + langStr, k -> new HashSet<>()).add(bLfpkid);
                    dataRulesEntryEntryidMap.computeIfAbsent(roleAppEntStr + "|" + cfdataruleid, k -> new HashSet<>()).add(cfentryid);
                    roleDataRulesFidMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(afid);
                    // Each element has the form appId|entityNum|propKey|propEntNum|detailRuleId,
                    // and missing columns appear as "null".
                    roleAppEntPropDrIdMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(dfbizappid + "|" + dfentitynum + "|" + efpropkey + "|" + efpropentnum + "|" + ffid);
                }
                return null;
            }
        } );
        return map;
    }

    /**
     * 查询角色对应的管理员组 (可传入roleId进行过滤)
     * */
    public static Map<String, Object> queryAdmGrpMap(Set<String> roleIdSet) {
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<String>> roleIdAdminGrpMap = new HashMap<>( 8 );
        Map<String, Set<String>> roleAdminGrpFidMap = new HashMap<>( 8 );
        map.put("roleIdAdminGrpMap", roleIdAdminGrpMap);
        map.put("roleAdminGrpFidMap", roleAdminGrpFidMap);
        if (null == roleIdSet || roleIdSet.isEmpty()) return map;
        // one bind parameter per role id
        String roleIdMarks = roleIdSet.stream().map(roleId -> "?").collect(Collectors.joining(","));
        StringBuilder sb = new StringBuilder();
        sb.append( "select a.fid afid, a.fadmingroupid afadmingroupid, a.froleid afroleid, a.fismodifiable afismodifiable " );
        sb.append( " from t_perm_admingrouprole a " );
        sb.append( " where a.froleid in (" ).append( roleIdMarks ).append( ") " );
        // This query has no locale marks, so the role ids alone are the bind values, in the same
        // iteration order that produced roleIdMarks.
        DB.query( DBRoute.base, sb.toString(), roleIdSet.toArray(), new ResultSetHandler<Void>() {
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String afid = rs.getString("afid");
                    String afadmingroupid = rs.getString("afadmingroupid");
                    String afroleid = rs.getString("afroleid");
                    String afismodifiable = rs.getString("afismodifiable");
                    // Each element has the form adminGroupId|isModifiable. The second map uses the
                    // role id plus that same pair as its key, so a group can be traced back to its
                    // assignment row ids.
                    roleIdAdminGrpMap.computeIfAbsent(afroleid, k -> new HashSet<>()).add(afadmingroupid + "|" + afismodifiable);
                    roleAdminGrpFidMap.computeIfAbsent(afroleid + "|" + afadmingroupid + "|" + afismodifiable, k -> new HashSet<>()).add(afid);
                }
                return null;
            }
        } );
        return map;
    }

    /**
     * RoleId-FuncPerm
     * */
    public static Map<String, Set<kd.bos.permission.model.perm.PermItem>> getFuncPermSetMap(Set<String> roleIdSet, Map<String, Object> rolePermMap) {
        if (null == roleIdSet || roleIdSet.isEmpty()) return new HashMap<>(1);
        if (null == rolePermMap) rolePermMap = queryRolePermMap(roleIdSet);
        Map<String, Set<kd.bos.permission.model.perm.PermItem>> map = new HashMap<>(rolePermMap.size());

        // The map must hold "roleIdFuncPermMap", whose values use the form
        // appId|entityNum|permItemId. Without that key, the entrySet call fails.
        Map<String, Set<String>> roleIdFuncPermMap = (Map<String, Set<String>>) rolePermMap.get("roleIdFuncPermMap");
        Set<Map.Entry<String, Set<String>>> entries = roleIdFuncPermMap.entrySet();
        for (Map.Entry<String, Set<String>> entry : entries) {
            String froleid = entry.getKey();
            Set<String> value = entry.getValue();
            if (null == value || value.isEmpty()) continue;

            kd.bos.permission.model.perm.PermItem item = null;
            for (String str : value) {
                String[] split = str.split("\\|");
                // A value that does not split into exactly three fields is skipped, including one
                // where a field itself contains "|". Because split drops trailing empty strings,
                // "a|b|" yields two fields and is also skipped.
                if (null == split || 0 == split.length || 3 != split.length) continue;
                String dfbizappid = split[0];
                String dfentitynum = split[1];
                String bfpermitemid = split[2];

                // The text "null" comes from concatenating a SQL NULL column. Only the
                // permission-item field is checked for it, and empty fields are rejected by
                // isNotEmpty.
                if (StringUtils.isNotEmpty(dfbizappid)
                        && StringUtils.isNotEmpty(dfentitynum)
                        && StringUtils.isNotEmpty(bfpermitemid)
                        && !"null".equals(bfpermitemid)) {
                    item = new kd.bos.permission.model.perm.PermItem();
                    item.setAppId(dfbizappid);
                    item.setEntityNumber(dfentitynum);
                    item.setPermItemId(bfpermitemid);
                    // A role whose values all fail these checks never gets an entry, so callers
                    // must treat a missing key as no permissions.
                    map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
                }
            }

        }

        return map;
    }

    /**
     * RoleId-FieldPerm
     * */
    public static Map<String, Set<FieldPerm>> getFieldPermSetMap(Set<String> roleIdSet, Map<String, Object> roleFieldPermMap) {
        if (null == roleIdSet || roleIdSet.isEmpty()) return new HashMap<>(1);
        if (null == roleFieldPermMap) roleFieldPermMap = queryRoleFieldPermMap(roleIdSet);
        Map<String, Set<FieldPerm>> map = new HashMap<>(roleFieldPermMap.size());

        // The map must hold "roleIdFieldPermMap", whose values use the form
        // appId|entityNum|fieldName|controlMode.
        Map<String, Set<String>> roleIdFieldPermMap = (Map<String, Set<String>>) roleFieldPermMap.get("roleIdFieldPermMap");
        Set<Map.Entry<String, Set<String>>> entries = roleIdFieldPermMap.entrySet();
        for (Map.Entry<String, Set<String>> entry : entries) {
            String froleid = entry.getKey();
            Set<String> value = entry.getValue();
            if (null == value || value.isEmpty()) continue;

            FieldPerm item = null;
            for (String str : value) {
                String[] split = str.split("\\|");
                // Only exactly four fields are accepted. A trailing empty control mode is dropped
                // by split and leaves three fields, so that value is skipped.
                if (null == split || 0 == split.length || 4 != split.length) continue;
                String dfbizappid = split[0];
                String dfentitynum = split[1];
                String fieldName = split[2];
                String fcontrolmode = split[3];

                // Of the four fields, only the field name is also checked against the text "null".
                if (StringUtils.isNotEmpty(dfbizappid)
                        && StringUtils.isNotEmpty(dfentitynum)
                        && StringUtils.isNotEmpty(fieldName)
                        && StringUtils.isNotEmpty(fcontrolmode)
                        && !"null".equals(fieldName)) {
                    item = new FieldPerm();
                    item.setAppId(dfbizappid);
                    item.setEntityNumber(dfentitynum);
                    item.setFieldName(fieldName);
                    item.setControlMode(fcontrolmode);
                    map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
                }
            }

        }

        return map;
    }

    public static Map<String, Set<FieldPermScheme>> getFpsSetMap(Set<String> roleIdSet) {
        if (null == roleIdSet || roleIdSet.isEmpty()) return new HashMap<>(1);
        // one bind parameter per role id
        String roleIdMarks = roleIdSet.stream().map(roleId -> "?").collect(Collectors.joining(","));
        StringBuilder sb = new StringBuilder();
        sb.append( "select a.froleid, a.ffieldpermschemeid, a.fappid, a.fentnum, b.fsensitive" );
        sb.append( " from t_perm_rolefieldscheme a" );
        sb.append( " left join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid" );
        sb.append( " where a.froleid in (" ).append( roleIdMarks ).append( ") " );

        return (Map<String, Set<FieldPermScheme>>) DB.query( DBRoute.base, sb.toString(), roleIdSet.toArray(), new ResultSetHandler<Map<String, Set<FieldPermScheme>>>() {
            @Override
            public Map<String, Set<FieldPermScheme>> handle(ResultSet rs) throws Exception {
                // Roles with no scheme rows are absent from the result rather than mapped to an
                // empty set.
                Map<String, Set<FieldPermScheme>> map = new HashMap<>(8);
                FieldPermScheme one = null;
                while (rs.next()) {
                    String froleid = rs.getString("froleid");
                    // JDBC getLong returns 0 for SQL NULL, so a missing scheme id becomes 0, never
                    // null.
                    Long ffieldpermschemeid = rs.getLong("ffieldpermschemeid");
                    String fappid = rs.getString("fappid");
                    String fentnum = rs.getString("fentnum");
                    // fsensitive comes from a left join, so it is null when the scheme row is
                    // missing.
                    String fsensitive = rs.getString("fsensitive");

                    // A new object is made for every row. Whether two schemes with the same values
                    // merge in the set depends on FieldPermScheme equality.
                    one = new FieldPermScheme();
                    one.setId(ffieldpermschemeid);
                    one.setAppId(fappid);
                    one.setEntityNumber(fentnum);
                    one.setSensitive(fsensitive);

                    map.computeIfAbsent(froleid, k -> new HashSet<>()).add(one);
                }
                return map;
            }
        } );
    }

}
