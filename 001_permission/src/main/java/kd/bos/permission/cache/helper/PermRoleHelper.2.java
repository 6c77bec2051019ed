package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermLevelHash;

public class PermRoleHelper {

  /**
   * Builds the role info for the given query type and merges the user and user-group results.
   */
  public static Map<String, Object> getCommRoleInfoMap(Map<String, Object> param) {

    // Each query type puts its empty containers here first and keeps local references to them, so
    // the merge below fills the map that is returned.
    Map<String, Object> resultMap = new HashMap<>(8);
    Set<String> roleIdSet = null;
    Set<Long> allDimIdSet = null;
    Set<Long> includesubDimIdSet = null;
    Map<Long, Boolean> dimIdIncludesubMap = null;
    Map<Long, String> dimIdIncludesubStrMap = null;
    Set<Long> userIdSet = null;
    Set<String> permItemIdSet = null;
    // This starts non-null, unlike the others, but it reaches the result only for
    // getRoleDimIncludeSubMap.
    Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = new HashMap<>(1);
    PermLevelHash permLevelHash = null;

    // For a null or unknown queryType the sub-queries still run, but nothing is merged and an
    // empty map is returned.
    String queryType = (String)param.get("queryType");
    if("getRoleIdSet".equals(queryType)) {
      resultMap.put("roleIdSet", new HashSet<>(8));
      roleIdSet = (Set<String>) resultMap.get("roleIdSet");
    } else if("getDimIncludeSubInfo".equals(queryType)) {
      resultMap.put("allDimIdSet", new HashSet<>(8));
      resultMap.put("includesubDimIdSet", new HashSet<>(8));
      resultMap.put("dimIdIncludesubMap", new HashMap<>(8));
      resultMap.put("dimIdIncludesubStrMap", new HashMap<>(8));
      allDimIdSet = (Set<Long>) resultMap.get("allDimIdSet");
      includesubDimIdSet = (Set<Long>) resultMap.get("includesubDimIdSet");
      dimIdIncludesubMap = (Map<Long, Boolean>) resultMap.get("dimIdIncludesubMap");
      dimIdIncludesubStrMap = (Map<Long, String>) resultMap.get("dimIdIncludesubStrMap");
    } else if("getUserIdSet".equals(queryType)) {
      resultMap.put("userIdSet", new HashSet<>(8));
      userIdSet = (Set<Long>) resultMap.get("userIdSet");
    } else if("getPermItemIdSet".equals(queryType)) {
      resultMap.put("permItemIdSet", new HashSet<>(8));
      permItemIdSet = (Set<String>) resultMap.get("permItemIdSet");
    } else if ("getRoleDimIncludeSubMap".equals(queryType)) {
      resultMap.put("roleDimIncludeSubMap", new HashMap<>(8));
      roleDimIncludeSubMap = (Map<String, Map<Long, Boolean>>) resultMap.get("roleDimIncludeSubMap");
    } else if ("getPermLevelHash".equals(queryType)) {
      permLevelHash = new PermLevelHash();
    }
    boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
    // This writes into the caller's map so both sub-queries see the same validate-time switch.
    param.put("enableValidateTime", enableValidateTime);
    Map<String, Object> userCommRoleInfoMap = new HashMap<>(8);
    Map<String, Object> usrGrpCommRoleInfoMap = new HashMap<>(8);
    Object type = param.get("type");
    // A null type merges the user and user-group results. Integer 1 queries only the user, and
    // Integer 2 queries only the user group. Any other value, including a Long, queries neither,
    // so the result holds only empty collections.
    if(null == type) {
      userCommRoleInfoMap = getUserCommRoleInfoMap(param);
      usrGrpCommRoleInfoMap = getUsrGrpCommRoleInfoMap(param);
    } else if (Objects.equals(Integer.valueOf(1), type)) {
      userCommRoleInfoMap = getUserCommRoleInfoMap(param);
    } else if (Objects.equals(Integer.valueOf(2), type)) {
      usrGrpCommRoleInfoMap = getUsrGrpCommRoleInfoMap(param);
    }

    //汇总信息
    if("getRoleIdSet".equals(queryType)) {
      // A missing sub-result counts as empty, so addAll never receives null. The set union drops
      // duplicate ids found through both sources.
      Set<String> userRoleIdSet = null==userCommRoleInfoMap.get("roleIdSet") ? new HashSet<>(1) : (Set<String>) userCommRoleInfoMap.get("roleIdSet");
      Set<String> usrgrpRoleIdSet = null==usrGrpCommRoleInfoMap.get("roleIdSet") ? new HashSet<>(1) : (Set<String>) usrGrpCommRoleInfoMap.get("roleIdSet");
      roleIdSet.addAll(userRoleIdSet);
      roleIdSet.addAll(usrgrpRoleIdSet);
    }else if("getDimIncludeSubInfo".equals(queryType)) {
      Set<Long> userAllDimIdSet = null==userCommRoleInfoMap.get("allDimIdSet") ? new HashSet<>(1) : (Set<Long>) userCommRoleInfoMap.get("allDimIdSet");
      Set<Long> userIncludesubDimIdSet = null==userCommRoleInfoMap.get("includesubDimIdSet") ? new HashSet<>(1) : (Set<Long>) userCommRoleInfoMap.get("includesubDimIdSet");
      Map<Long, Boolean> userDimIdIncludesubMap = null==userCommRoleInfoMap.get("dimIdIncludesubMap") ? new HashMap<>(1) : (Map<Long, Boolean>) userCommRoleInfoMap.get("dimIdIncludesubMap");
      Set<Long> usrgrpAllDimIdSet = null==usrGrpCommRoleInfoMap.get("allDimIdSet") ? new HashSet<>(1) : (Set<Long>) usrGrpCommRoleInfoMap.get("allDimIdSet");
      Set<Long> usrgrpIncludesubDimIdSet = null==usrGrpCommRoleInfoMap.get("includesubDimIdSet") ? new HashSet<>(1) : (Set<Long>) usrGrpCommRoleInfoMap.get("includesubDimIdSet");
      Map<Long, Boolean> usrgrpDimIdIncludesubMap = null==usrGrpCommRoleInfoMap.get("dimIdIncludesubMap") ? new HashMap<>(1) : (Map<Long, Boolean>) usrGrpCommRoleInfoMap.get("dimIdIncludesubMap");

      allDimIdSet.addAll(userAllDimIdSet);
      allDimIdSet.addAll(usrgrpAllDimIdSet);
      includesubDimIdSet.addAll(userIncludesubDimIdSet);
      includesubDimIdSet.addAll(usrgrpIncludesubDimIdSet);
      for (Map.Entry<Long, Boolean> dimIdIncludesub : userDimIdIncludesubMap.entrySet()) {
        Long dimId = dimIdIncludesub.getKey();
        Boolean includeSub = dimIdIncludesub.getValue();

        // A dimension already marked true is never overwritten, so include-sub wins whichever
        // source grants it. For example, if dim 100 is false for the user and true for the group,
        // it ends as true and "1". If it is true for the user and false for the group, it stays
        // true and "1".
        if (null == dimIdIncludesubMap.get(dimId) || !Boolean.TRUE.equals(dimIdIncludesubMap.get(dimId))) {
          dimIdIncludesubMap.put(dimId, includeSub);
          // The string map mirrors the boolean map entry by entry, using "1" for true and "0" for
          // false.
          dimIdIncludesubStrMap.put(dimId, includeSub ? "1" : "0");
        }
      }
      for (Map.Entry<Long, Boolean> dimIdIncludesub : usrgrpDimIdIncludesubMap.entrySet()) {
        Long dimId = dimIdIncludesub.getKey();
        Boolean includeSub = dimIdIncludesub.getValue();

        if (null == dimIdIncludesubMap.get(dimId) || !Boolean.TRUE.equals(dimIdIncludesubMap.get(dimId))) {
          dimIdIncludesubMap.put(dimId, includeSub);
          dimIdIncludesubStrMap.put(dimId, includeSub ? "1" : "0");
        }
      }
    } else if ("getUserIdSet".equals(queryType)) {
      Set<Long> userUserIdSet = null==userCommRoleInfoMap.get("userIdSet") ? new HashSet<>(1) : (Set<Long>) userCommRoleInfoMap.get("userIdSet");
      Set<Long> usrgrpUserIdSet = null==usrGrpCommRoleInfoMap.get("userIdSet") ? new HashSet<>(1) : (Set<Long>) usrGrpCommRoleInfoMap.get("userIdSet");
      userIdSet.addAll(userUserIdSet);
      userIdSet.addAll(usrgrpUserIdSet);
    } else if("getPermItemIdSet".equals(queryType)) {
      Set<String> userPermItemIdSet = null==userCommRoleInfoMap.get("permItemIdSet") ? new HashSet<>(1) : (Set<String>) userCommRoleInfoMap.get("permItemIdSet");
      Set<String> usrgrpPermItemIdSet = null==usrGrpCommRoleInfoMap.get("permItemIdSet") ? new HashSet<>(1) : (Set<String>) usrGrpCommRoleInfoMap.get("permItemIdSet");
      permItemIdSet.addAll(userPermItemIdSet);
      permItemIdSet.addAll(usrgrpPermItemIdSet);
    } else if ("getRoleDimIncludeSubMap".equals(queryType)){
      Map<String, Map<Long, Boolean>> userRoleDimIncludeSubMap = null==userCommRoleInfoMap.get("roleDimIncludeSubMap") ? new HashMap<>(1) : (Map<String, Map<Long, Boolean>>)userCommRoleInfoMap.get("roleDimIncludeSubMap");
      Map<String, Map<Long, Boolean>> usrgrpRoleDimIncludeSubMap = null==usrGrpCommRoleInfoMap.get("roleDimIncludeSubMap") ? new HashMap<>(1) : (Map<String, Map<Long, Boolean>>)usrGrpCommRoleInfoMap.get("roleDimIncludeSubMap");
      // The lambdas need an effectively final variable, and roleDimIncludeSubMap is reassigned for
      // this query type.
      final Map<String, Map<Long, Boolean>> finalRoleDimIncludeSubMap = roleDimIncludeSubMap;
      for (Map.Entry<String, Map<Long, Boolean>> dimIdIncludesub : userRoleDimIncludeSubMap.entrySet()) {
        String roleId = dimIdIncludesub.getKey();
        Map<Long, Boolean> dimIncludeSubMap = dimIdIncludesub.getValue();

        // True overwrites any earlier value and false is stored only when the dimension is absent,
        // so within a role an include-sub grant from either source wins.
        dimIncludeSubMap.forEach((k, v) -> {
          if (v) {
            finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>()).put(k, v);
          } else {
            finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>()).putIfAbsent(k, v);
          }
        });
      }
      for (Map.Entry<String, Map<Long, Boolean>> dimIdIncludesub : usrgrpRoleDimIncludeSubMap.entrySet()) {
        String roleId = dimIdIncludesub.getKey();
        Map<Long, Boolean> dimIncludeSubMap = dimIdIncludesub.getValue();

        dimIncludeSubMap.forEach((k, v) -> {
          if (v) {
            finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>()).put(k, v);
          } else {
            finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>()).putIfAbsent(k, v);
          }
        });
      }
    } else if ("getPermLevelHash".equals(queryType)) {
      // A missing hash is replaced by an empty PermLevelHash. Its func-dim map is still
      // null-checked before merging.
      PermLevelHash userRolePermLevelHash = null==userCommRoleInfoMap.get("permLevelHash") ? new PermLevelHash() : (PermLevelHash)userCommRoleInfoMap.get("permLevelHash");
      boolean userRoleHasIncludeSub = userRolePermLevelHash.isHasIncludeSub();
      Map<String, Set<String>> userRoleFuncDimMap = userRolePermLevelHash.getFuncDimMap();

      PermLevelHash usrgrpRolePermLevelHash = null==usrGrpCommRoleInfoMap.get("permLevelHash") ? new PermLevelHash() : (PermLevelHash)usrGrpCommRoleInfoMap.get("permLevelHash");
      boolean usrgrpRoleHasIncludeSub = usrgrpRolePermLevelHash.isHasIncludeSub();
      Map<String, Set<String>> usrgrpRoleFuncDimMap = usrgrpRolePermLevelHash.getFuncDimMap();

      // Each key's dimension set is the union of the user and user-group sets.
      Map<String, Set<String>> finalIncludeSubMap = new HashMap<>(8);
      if (null != userRoleFuncDimMap && !userRoleFuncDimMap.isEmpty()) {
        for (Map.Entry<String, Set<String>> userRoleFuncDim : userRoleFuncDimMap.entrySet()) {
          String key = userRoleFuncDim.getKey();
          Set<String> value = userRoleFuncDim.getValue();

          finalIncludeSubMap.computeIfAbsent(key, k -> new HashSet<>(8)).addAll(value);
        }
      }
      if (null != usrgrpRoleFuncDimMap && !usrgrpRoleFuncDimMap.isEmpty()) {
        for (Map.Entry<String, Set<String>> usrgrpRoleFuncDim : usrgrpRoleFuncDimMap.entrySet()) {
          String key = usrgrpRoleFuncDim.getKey();
          Set<String> value = usrgrpRoleFuncDim.getValue();

          finalIncludeSubMap.computeIfAbsent(key, k -> new HashSet<>(8)).addAll(value);
        }
      }
      if (permLevelHash != null) {
        // Include-sub is true when either source reports it.
        permLevelHash.setHasIncludeSub(userRoleHasIncludeSub || usrgrpRoleHasIncludeSub);
        permLevelHash.setFuncDimMap(finalIncludeSubMap);
      }
      // The key is present only for this query type, and the merged hash is built just above.
      resultMap.put("permLevelHash", permLevelHash);
    }
    return resultMap;
  }

}
