package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * Static helpers that read entity permission control types from runtime metadata and turn them
 * into per-entity control and display flags. The shared pool below has two threads, so batches
 * from concurrent callers queue behind each other.
 */
public class PermCommonUtil {
    private static Log logger = LogFactory.getLog(PermCommonUtil.class);
    /**
     * 异步处理的线程池
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_PermCommonUtil_Pool", 2);

    /**
     * 获得业务实体的权限控制类型、权限控制维度。
     *
     * @param entNumSet 实体编码集合，为空时查询所有实体
     * @return key实体编码，value权限控制类型
     */
    public static Map<String, PermissionControlType> getPermControlType(Set<String> entNumSet) {
        // Never returns null: a failed query or a failed parse is only logged, and the caller gets
        // an empty or partly filled map.
        long start = System.currentTimeMillis();

        Map<String, PermissionControlType> map;
        map = new ConcurrentHashMap(8);
        List<Map<String, String>> list = null;
        DataSet queryDs = null;
        try {
            //查询实体的权限控制类型元数据
            StringBuilder sql = new StringBuilder();
            sql.append("select fnumber, fdata from t_meta_entity");
            sql.append(" where fkey = 'CtrlType' and FTYPE = ").append(RuntimeMetaType.PermissionControlType.getValue());
            if (null != entNumSet && !entNumSet.isEmpty()) {
                // Doubling single quotes lets each number sit inside a quoted IN list, e.g.
                // {"a","b'c"} gives " and fnumber in ('a','b''c') ". An empty or null set adds no
                // filter, so every entity's control type is read.
                String entNumSetStr = entNumSet.stream().map(num -> num == null ? null : num.replace("'", "''"))
                        .collect(Collectors.joining("','"));
                sql.append(" and fnumber in ('").append(entNumSetStr).append("') ");
            }
            queryDs = DB.queryDataSet("kd.bos.permission.cache.util.PermCommonUtil.getPermControlType", DBRoute.meta, sql.toString());
            Map<String, String> oneMap = null;
            if (queryDs.hasNext()) {
                // The list stays null when the query returns no rows, and the null check before
                // batching relies on that.
                list = new ArrayList(2560);
                while (queryDs.hasNext()) {
                    Row row = queryDs.next();
                    oneMap = new HashMap(2);
                    String entityNum = row.getString("FNUMBER");
                    String fdata = row.getString("FDATA");

                    oneMap.put("entityNum", entityNum);
                    oneMap.put("fdata", fdata);

                    list.add(oneMap);
                }
            }
        } catch (Exception e) {
            // A query failure leaves the list as it was, so only rows read before the error are
            // parsed.
            logger.error("PermCommonUtil-getPermControlType ds error", e);
        } finally {
            closeDataSet(queryDs);
        }

        try {
            //分批并行反序列化，结果放入map
            if (!CollectionUtils.isEmpty(list)) {
                // Fills the map in place; the map is returned even if batching throws.
                getFinalMapAndRebuildEntNumSet(list, map);
            }
        } catch (Exception e) {
            logger.error("PermCommonUtil-getPermControlType error", e);
        }
        logger.info("\n{}-耗时，{}ms", "getPermControlType", System.currentTimeMillis() - start);
        return map;
    }

    /**
     * Splits the rows into batches, parses each batch on the pool and merges the parts into the
     * given map. Every failure is logged and swallowed, so the map may hold only the batches
     * merged before the failing one.
     */
    private static void getFinalMapAndRebuildEntNumSet(List<Map<String, String>> list, Map<String, PermissionControlType> map) throws Exception {
        try {
            final int m = SqlUtil.getBatchCount(2000, list.size());
            // The latch count must equal the number of tasks submitted below. Otherwise await
            // either returns too early or never returns.
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<String, Object>>> futureList = new LinkedList<>();
            List<List<Map<String, String>>> listAvg = ListUtil.averageAssign(list, m);
            for (int i = 0; i < listAvg.size(); i++) {
                final List<Map<String, String>> schemeList = listAvg.get(i);
                futureList.add(pool.submit(new Callable<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> call() throws Exception {
                        try {
                            Map<String, Object> schemeResultMap = new HashMap(2);
                            int schemeSize = schemeList.size();
                            // ConcurrentHashMap rejects null keys and values. A row with a null
                            // FNUMBER, or fdata that parses to null, throws here and fails the
                            // whole batch.
                            Map<String, PermissionControlType> scheme_map = new ConcurrentHashMap(schemeSize);
                            PermissionControlType pct = null;
                            for (Map<String, String> schemeMap : schemeList) {
                                String entityNum = schemeMap.get("entityNum");
                                String fdata = schemeMap.get("fdata");
                                // Rows with empty fdata are skipped, so those entities are missing
                                // from the result.
                                if (StringUtils.isNotEmpty(fdata)) {
                                    pct = SerializationUtils.fromJsonString(fdata, PermissionControlType.class);
                                    scheme_map.put(entityNum, pct);
                                }
                            }
                            schemeResultMap.put("scheme_map", scheme_map);
                            return schemeResultMap;
                        } catch (Exception e) {
                            logger.error("PermCommonUtil.getFinalMapAndRebuildEntNumSet.call error.", e);
                            throw new Exception("PermCommonUtil.getFinalMapAndRebuildEntNumSet.call error.");
                        } finally {
                            if (null != countDownLatch) {
                                // Counting down in finally releases the waiting thread even when a
                                // batch throws.
                                countDownLatch.countDown();
                            }
                        }
                    }
                }));
            }
            countDownLatch.await();
            for (Future<Map<String, Object>> listFuture : futureList) {
                // get rethrows a failed batch as an ExecutionException, which ends the merge loop
                // at that batch.
                Map<String, Object> part = listFuture.get();
                Map<String, PermissionControlType> scheme_map = (Map<String, PermissionControlType>) part.get("scheme_map");
                map.putAll(scheme_map);
            }
        } catch (Exception e) {
            logger.error("PermCommonUtil.getFinalMapAndRebuildEntNumSet error", e);
        }
    }

    /**
     * 获得业务实体的权限控制类型的描述信息。
     *
     * @param entNumSet 实体编码集合，为空时查询所有实体
     * @return key实体编码
     * value 权限类型
     */
    public static Map<String, String> getPermControlTypeStrMap(Set<String> entNumSet) {
        // Same query as getPermControlType, but the result holds a dimension string per entity
        // instead of the parsed object.
        List<Map<String, String>> list = null;
        DataSet queryDs = null;
        try {
            //查询实体的权限控制类型元数据
            StringBuilder sql = new StringBuilder();
            sql.append("select fnumber, fdata from t_meta_entity");
            sql.append(" where fkey = 'CtrlType' and FTYPE = ").append(RuntimeMetaType.PermissionControlType.getValue());
            if (null != entNumSet && !entNumSet.isEmpty()) {
                String entNumSetStr = entNumSet.stream().map(num -> num == null ? null : num.replace("'", "''"))
                        .collect(Collectors.joining("','"));
                sql.append(" and fnumber in ('").append(entNumSetStr).append("') ");
            }
            queryDs = DB.queryDataSet("kd.bos.permission.cache.util.PermCommonUtil.getPermControlTypeStrMap", DBRoute.meta, sql.toString());
            Map<String, String> oneMap = null;
            if (queryDs.hasNext()) {
                list = new ArrayList(2560);
                while (queryDs.hasNext()) {
                    Row row = queryDs.next();
                    oneMap = new HashMap(2);
                    String entityNum = row.getString("FNUMBER");
                    String fdata = row.getString("FDATA");
                    oneMap.put("entityNum", entityNum);
                    oneMap.put("fdata", fdata);
                    list.add(oneMap);
                }
            }
        } catch (Exception e) {
            logger.error("PermCommonUtil-getPermControlTypeStrMap ds error", e);
        } finally {
            closeDataSet(queryDs);
        }
        try {
            //分批并行解析，汇总为实体编码与权限类型的映射
            if (!CollectionUtils.isEmpty(list)) {
                // When batching fails, the error is logged and control falls through to the empty
                // map below.
                return getPermControlTypeStrMapReduce(list);
            }
        } catch (Exception e) {
            logger.error("PermCommonUtil-getPermControlTypeStrMap ds error", e);
        }
        return new HashMap(1);
    }

    /**
     * Unlike getFinalMapAndRebuildEntNumSet, this method rethrows any batch failure, so the caller
     * gets either every batch or nothing.
     */
    private static Map<String, String> getPermControlTypeStrMapReduce(List<Map<String, String>> list) throws Exception {
        try {
            Map<String, String> permCtrlTypeMap = IsoDimHelper.permCtrlTypeMap();
            final int m = SqlUtil.getBatchCount(2000, list.size());
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<String, String>>> futureList = new LinkedList<>();
            List<List<Map<String, String>>> listAvg = ListUtil.averageAssign(list, m);
            for (int i = 0; i < listAvg.size(); i++) {
                final List<Map<String, String>> schemeList = listAvg.get(i);
                futureList.add(pool.submit(new Callable<Map<String, String>>() {
                    @Override
                    public Map<String, String> call() throws Exception {
                        try {
                            int schemeSize = schemeList.size();
                            Map<String, String> scheme_map = new HashMap(schemeSize);
                            PermissionControlType pct = null;
                            for (Map<String, String> schemeMap : schemeList) {
                                String entityNum = schemeMap.get("entityNum");
                                String fdata = schemeMap.get("fdata");
                                if (StringUtils.isNotEmpty(fdata)) {
                                    pct = SerializationUtils.fromJsonString(fdata, PermissionControlType.class);
                                    // Entities whose control type is null or empty are left out
                                    // rather than mapped to a value.
                                    if (null == pct || pct.isEmptyObject()) {
                                        continue;
                                    }
                                    String curDim = pct.getDimension();
                                    if (StringUtils.isEmpty(curDim)) {
                                        // An entity with no dimension maps to "bos_objecttype".
                                        // Any other dimension is looked up in permCtrlTypeMap, and
                                        // an unmapped one is stored as null.
                                        curDim = "bos_objecttype";
                                    } else {
                                        curDim = permCtrlTypeMap.get(curDim);
                                    }
                                    scheme_map.put(entityNum, curDim);
                                }
                            }
                            return scheme_map;
                        } catch (Exception e) {
                            logger.error("PermCommonUtil.getPermControlTypeStrMapReduce.call error.", e);
                            throw new Exception("PermCommonUtil.getPermControlTypeStrMapReduce.call error.");
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                }));
            }
            countDownLatch.await();
            Map<String, String> map = new HashMap(2560);
            for (Future<Map<String, String>> listFuture : futureList) {
                Map<String, String> part = listFuture.get();
                map.putAll(part);
            }
            return map;
        } catch (Exception e) {
            logger.error("PermCommonUtil.getPermControlTypeStrMapReduce error", e);
            throw e;
        }
    }

    /**
     * 用于判断当前维度，是否匹配，与是否控制权限
     *
     * @param dimension
     * @param ifControlMap
     */
    public static void ifCtrlAndMatchDim(String dimension, Map<String, String> ifControlMap) {
        // A non-empty flag means the map was already filled, and it is then returned untouched.
        if (StringUtils.isNotEmpty(ifControlMap.get("flag_hasLoadedFromCache"))) {
            return;
        }
        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();
            PermissionControlType permControl = entry.getValue();
            // An empty control type always overwrites the entity with "false", even when the
            // caller already set a value.
            if (permControl.isEmptyObject()) {
                ifControlMap.put(entityNum, "false");
                continue;
            }
            String ifControl = ifControlMap.get(entityNum);
            // Entities the caller already set are left as they are. Only unset ones are computed.
            if (StringUtils.isEmpty(ifControl)) {
                ifControlMap.put(entityNum, "true");
                boolean isCtrlFunction = permControl.isControlFunction();
                String curDim = permControl.getDimension();
                // A missing or DIM_NULL dimension is treated as DIM_ORG. After this, only an exact
                // match with the requested dimension keeps "true". For example, dimension
                // "DIM_ORG" plus a function-controlled entity with no dimension gives "true".
                if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
                    curDim = "DIM_ORG";
                }
                // An empty requested dimension marks every unset entity "false".
                if (StringUtils.isEmpty(dimension)) {
                    ifControlMap.put(entityNum, "false");
                    continue;
                }
                if (isCtrlFunction && ("DIM_NULL".equals(curDim) || curDim.equals(dimension))) {
                } else {
                    ifControlMap.put(entityNum, "false");
                }
            }
        }
    }

    /**
     * 返回权限控制地图
     * 实体编码，true/false，不控制则false
     *
     * @param dimension
     * @return
     */
    public static Map<String, Boolean> getEntityCtrlMap(String dimension) {
        // Same rules as ifCtrlAndMatchDim, but every entity is recomputed and the result is a new
        // map. It is empty, never null, when no control types exist.
        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();
        if (CollectionUtils.isEmpty(permControlTypeMap)) {
            return new HashMap(1);
        }
        Map<String, Boolean> map = new HashMap(permControlTypeMap.size());
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();
            map.put(entityNum, Boolean.TRUE);
            PermissionControlType permControl = entry.getValue();
            if (permControl.isEmptyObject()) {
                map.put(entityNum, Boolean.FALSE);
                continue;
            }
            String curDim = permControl.getDimension();
            if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
                curDim = "DIM_ORG";
            }
            if (StringUtils.isEmpty(dimension)) {
                map.put(entityNum, Boolean.FALSE);
                continue;
            }
            boolean isCtrlFunction = permControl.isControlFunction();
            if (isCtrlFunction && ("DIM_NULL".equals(curDim) || curDim.equals(dimension))) {
            } else {
                map.put(entityNum, Boolean.FALSE);
            }
        }
        return map;
    }

    /**
     * 判断该界面有没有配置权限控制
     *
     * @param ifControlMap
     */
    public static void isControlPerm(Map<String, String> ifControlMap) {
        // Only the function-control switch is checked here; the dimension is ignored.
        if (StringUtils.isNotEmpty(ifControlMap.get("flag_hasLoadedFromCache"))) {
            //已经从缓存加载过了
            return;
        }
        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();
            PermissionControlType permControl = entry.getValue();
            if (permControl.isEmptyObject()) {
                ifControlMap.put(entityNum, "false");
                continue;
            }
            String ifControl = ifControlMap.get(entityNum);
            if (StringUtils.isEmpty(ifControl)) {
                ifControlMap.put(entityNum, "true");
                boolean isCtrlFunction = permControl.isControlFunction();
                if (!isCtrlFunction) {
                    ifControlMap.put(entityNum, "false");
                }
            }
        }
    }

    /**
     * 参数map中包含3个参数：
     * 1：dimension，数据维度
     * 2：dimDiffHide，不同维度的业务实体是否隐藏：1隐藏，0显示，默认为0
     * 3：curDimNullShow，维度为空的业务实体是否在权限域中显示：1显示，0隐藏，默认为1
     *
     * @param formShowOnTreeStatusParaMap
     * @param formShowOnTreeStatusMap
     */
    public static void getFormShowOnTreeStatusMap(Map<String, Object> formShowOnTreeStatusParaMap, Map<String, String> formShowOnTreeStatusMap) {
        // The order of the checks below decides the result. Empty requested dimension, then empty
        // control type, then no function control each force "false" before any dimension rule is
        // applied.
        if (StringUtils.isNotEmpty(formShowOnTreeStatusMap.get("flag_hasLoadedFromCache"))) {
            //已经从缓存加载过了
            return;
        }
        String dimension = (String) formShowOnTreeStatusParaMap.get("dimension");
        // The parameter values are cast to String, so a value of another type throws
        // ClassCastException. Missing values default to "0" for dimDiffHide and "1" for
        // curDimNullShow.
        String dimDiffHide = null == formShowOnTreeStatusParaMap.get("dimDiffHide") ? "0" : (String) formShowOnTreeStatusParaMap.get("dimDiffHide");
        String curDimNullShow = null == formShowOnTreeStatusParaMap.get("curDimNullShow") ? "1" : (String) formShowOnTreeStatusParaMap.get("curDimNullShow");
        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();
        Set<String> permCtrlTypeNumberSet = IsoDimHelper.getPermCtrlTypeNumberSet(Sets.newHashSet("1"), null);
        logger.info("PermCommonUtil.getFormShowOnTreeStatusMap, permCtrlTypeNumberSet:{}", null != permCtrlTypeNumberSet && !permCtrlTypeNumberSet.isEmpty() ? JSON.toJSONString(permCtrlTypeNumberSet) : "");
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();
            formShowOnTreeStatusMap.put(entityNum, "true");
            if (StringUtils.isEmpty(dimension)) {
                formShowOnTreeStatusMap.put(entityNum, "false");
                continue;
            }
            PermissionControlType permControl = entry.getValue();
            if (permControl.isEmptyObject()) {
                formShowOnTreeStatusMap.put(entityNum, "false");
                continue;
            }
            //授权功能
            boolean isCtrlFunction = permControl.isControlFunction();
            //授权功能，false，不显示
            if (!isCtrlFunction) {
                formShowOnTreeStatusMap.put(entityNum, "false");
                continue;
            }
            String curDim = permControl.getDimension();
            // An entity with function control but no dimension keeps "true".
            if (StringUtils.isEmpty(curDim)) {
                continue;
            }
            //维度在已配置的权限控制类型集合中，按参数决定是否显示
            if (permCtrlTypeNumberSet != null && permCtrlTypeNumberSet.contains(curDim)) {
                //显示空维度的对象
                if (Objects.equals("1", curDimNullShow) && "DIM_NULL".equals(curDim)) {
                    // With curDimNullShow "1", a DIM_NULL entity stays shown even when dimDiffHide
                    // is "1", because the different-dimension rule below is never reached.
                    continue;
                } else if (Objects.equals("0", curDimNullShow) && "DIM_NULL".equals(curDim)) {
                    //隐藏空维度的对象
                    formShowOnTreeStatusMap.put(entityNum, "false");
                    continue;
                }
                //不同维度隐藏
                if (Objects.equals("1", dimDiffHide) && !curDim.equals(dimension)) {
                    formShowOnTreeStatusMap.put(entityNum, "false");
                    continue;
                }
            } else {
                //维度不在集合中：空维度及与当前维度不同的对象均不显示
                if ("DIM_NULL".equals(curDim)) {
                    formShowOnTreeStatusMap.put(entityNum, "false");
                    continue;
                } else if (!curDim.equals(dimension)) {
                    formShowOnTreeStatusMap.put(entityNum, "false");
                    continue;
                }
            }
        }
    }

    /**
     * 只有管理员可以使用的功能。
     * 如果使用者既不是管理员也不是cosmic用户，则取消打开界面。
     *
     * @param e
     */
    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        long userId = RequestContext.get().getCurrUserId();
        boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
        boolean isCosmic = isCosmicUser(userId);
        // Opening is cancelled only when the user is neither an admin nor a cosmic user.
        if (!isAdmin & !isCosmic) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "PermCommonUtil_1", "bos-permission-cache"));
        }
    }

    /**
     * true，交由用户权限体系控制
     *
     * @param entityNum
     * @return
     */
    public static boolean checkPermInAllUserApp(String appId, String entityNum) {
        // Returns true only when the app is an all-user app and the entity is not listed for that
        // app in the all-user-app entity config. Listed entities and ordinary apps return false.
        boolean isAllUserApp = false;
        if (StringUtils.isEmpty(appId)) {
            appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
        }
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            isAllUserApp = appInfo.isAllUserApp();
        } catch (Exception e) {
            // When the app info cannot be read from the metadata cache, the flag is read through
            // BizAppServiceHelp instead.
            isAllUserApp = BizAppServiceHelp.isAllUserApp(appId);
        }
        if (isAllUserApp) {
            Map<String, List<String>> checkPermAllUserAppEntMap = getCheckPermAllUserAppEntMap();
            List<String> checkPermEntNums = checkPermAllUserAppEntMap.get(appId);
            //存在，并且在配置内，则走权限控制
            if (checkPermEntNums != null && !checkPermEntNums.isEmpty() && checkPermEntNums.contains(entityNum)) {
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Any lookup exception counts as invalid and is logged; a missing item is also logged and
     * returns false.
     */
    public static boolean isValidPermItemId(String permItemId) {
        DynamicObject permItemObj = null;
        boolean result;
        try {
            permItemObj = BusinessDataServiceHelper.loadSingleFromCache(permItemId, "perm_permitem");
            result = (permItemObj != null);
        } catch (Exception e) {
            logger.error("PermCommonUtil.isValidPermItemId() occur Exception!", e);
            return false;
        }
        if (!result) {
            logger.error("PermCommonUtil.isValidPermItemId(): permItemId is not valid !");
        }
        return result;
    }

    /**
     * Returns null when no custom service is registered, when the call fails, or when the result
     * is not a Map.
     */
    public static Map<String, Map<String, List<String>>> getImplCfgCtrlAppList() {
        Map<String, Map<String, List<String>>> result = null;
        CustomPermServInfo custPermServInfo = CustomPermServInfo.getCustPermServInfo(Long.valueOf(1));
        if (custPermServInfo == null) {
            return null;
        }
        String servAppNum = custPermServInfo.getServAppNum();
        String servFactory = custPermServInfo.getServiceFactory();
        String servName = custPermServInfo.getServiceName();
        String methodName = custPermServInfo.getMethodName();
        Object customResult = null;
        try {// 调用注册的自定义服务
            DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
            customResult = service.invoke(servFactory, servName, methodName);
            result = (Map<String, Map<String, List<String>>>) customResult;
        } catch (Exception e) {
            String errMsg = ResManager.loadKDString("获取实施配置中心黑名单的裁剪元数据信息的接口失败，请检查注册的服务是否正确。", "PermCommonUtil_2", "bos-permission-cache");
            logger.error(errMsg);
            logger.error(e);
        }
        return result;
    }

    /**
     * 获取实施配置配置裁剪黑名单，始终返回空map
     *
     * @return
     */
    @Deprecated
    public static Map<String, Object> getImpleConfigBlack() {
        Map<String, Object> blackMap = new HashMap<>();
        return blackMap;
    }

    //转换为In的sql中Param
    public static String getInSqlExprByStrParam(List<String> params) {
        // For example, ["a","b'c"] gives "'a','b''c'". Null or empty input gives "". A null
        // element becomes the unquoted text null inside the quotes.
        if (!CollectionUtils.isEmpty(params)) {
            StringBuilder sb = new StringBuilder();
            for (String param : params) {
                sb.append('\'').append(param == null ? null : param.replace("'", "''")).append('\'').append(',');
            }
            // Drops the trailing comma. A non-empty list always leaves more than one character
            // here.
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * 获取所有全局授权统一配置应用信息
     *
     * @return
     */
    public static List<String> getCheckPermAllUserAppIdList() {
        // A query failure is logged and returns the empty list, never null.
        List<String> result = new ArrayList(8);
        try {
            String sql = "select distinct fappid from t_perm_alluserappent";
            result = DB.query(DBRoute.permission, sql, rs -> {
                List<String> resultList = new ArrayList(16);
                while (rs.next()) {
                    resultList.add(rs.getString("fappid"));
                }
                return resultList;
            });
        } catch (Exception e) {
            logger.error(e);
        }
        return result;
    }
}
