/*
 * Reads permission control types (dimension types) from t_perm_ctrltype with their names for a
 * language, and resolves dimension records (id, number, name) for a given dimension entity type.
 * getPermCtrlTypeList, getEntPermCtrlTypeMap and getPermCtrlTypeMap(PermCtrlTypeReq) share
 * getPermCtrlTypeSqlParamsMap, which builds one parameterized query whose first parameter is the
 * current request language; each then shapes the rows differently (a list, a map by business
 * object, a map by id). getDimMap branches on whether ids are given: without ids, organization
 * dimensions are read straight from the entity's table using metadata column aliases and other
 * types are loaded from the business data cache; with ids, the ids are split into batches run on a
 * shared two-thread pool and merged. The remaining helpers classify dimension types, validate them
 * against cached perm_ctrltype lookups, detect duplicate number/name/business object and read the
 * highest sequence value.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 维度类型对应的维度数据等本地化信息;
 */
public class IsoDimHelper {

    private static Log log = LogFactory.getLog(IsoDimHelper.class);

    /**
     * A fixed pool of two threads shared by every call to getDimMapWithIds in the process, so at
     * most two id batches are loaded at once and further batches queue behind them.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_IsoDimHelper_Pool", 2);

    /**
     * 获取维度类型集合
     *
     * @param req
     * @return java.util.List<PermCtrlType>
     */
    public static List<PermCtrlType> getPermCtrlTypeList(PermCtrlTypeReq req) {
        // A null request is accepted here because the builder replaces it with a default one.
        Map<String, Object> sqlParamsMap = getPermCtrlTypeSqlParamsMap(req);
        String sql = (String) sqlParamsMap.get("sql");
        @SuppressWarnings("unchecked")
        List<Object> paramList = (List<Object>) sqlParamsMap.get("paramList");
        // This query runs on the permission route, while the two map variants below send the same
        // SQL to the base route.
        DataSet permCtrlTypeDs = DB.queryDataSet("IsoDimHelper.getPermCtrlType", DBRoute.permission, sql, paramList.toArray());
        // Numbers of all BaseFormModel designs, read from the metadata route so they can be
        // matched against each control type's business object.
        DataSet baseFormDs = DB.queryDataSet("IsoDimHelper.getBaseFormType", DBRoute.meta,
                "select fnumber bfnum from t_meta_entitydesign where fmodeltype = 'BaseFormModel'");
        // Matches each control type's fbizobjectid against the BaseFormModel design numbers and
        // keeps only the listed columns, so bfnum is not carried into the rows read below.
        permCtrlTypeDs = permCtrlTypeDs.join(baseFormDs).on("fbizobjectid", "bfnum")
                .select(new String[]{"fid", "fmasterid", "fmodifytime", "fcreatetime", "fenable", "fmodifierid",
                        "fcreatorid", "fstatus", "fnumber", "fbizobjectid", "aName", "bName", "fsystreefilter",
                        "fmyhasright_dr", "fsystem","fseq"}).finish();
        // Each row becomes its own PermCtrlType object; the list keeps the rows in the order the
        // joined DataSet yields them.
        List<PermCtrlType> list = new ArrayList<>(8);
        PermCtrlType one = null;
        for (Row row : permCtrlTypeDs) {
            one = new PermCtrlType();
            one.setId(row.getString("fid"));
            one.setMasterid(row.getString("fmasterid"));
            one.setModifytime(row.getString("fmodifytime"));
            one.setCreatetime(row.getString("fcreatetime"));
            one.setEnable(row.getString("fenable"));
            one.setModifierid(row.getString("fmodifierid"));
            one.setCreatorid(row.getString("fcreatorid"));
            one.setStatus(row.getString("fstatus"));
            one.setNumber(row.getString("fnumber"));
            one.setBizobjectid(row.getString("fbizobjectid"));
            String bName = row.getString("bName");
            String aName = row.getString("aName");
            // The localized name from t_perm_ctrltype_l wins; the base-table name is used only
            // when the localized one is null or empty.
            one.setName(StringUtils.isEmpty(bName) ? aName : bName);
            one.setSysTreeFilter(row.getString("fsystreefilter"));
            one.setMyhasrightDr(row.getString("fmyhasright_dr"));
            one.setSystem(row.getString("fsystem"));
            // getInteger is used here rather than a primitive read, so the value passed to setSeq
            // comes from the DataSet row as-is.
            one.setSeq(row.getInteger("fseq"));
            list.add(one);
        }
        return list;
    }

    /**
     * 获取先关权限控制类型集合(Map<String, PermCtrlType>)
     *
     * @param req
     * @return java.util.Map<String, PermCtrlType> key：业务对象
     */
    public static Map<String, PermCtrlType> getEntPermCtrlTypeMap(PermCtrlTypeReq req) {
        Map<String, Object> sqlParamsMap = getPermCtrlTypeSqlParamsMap(req);
        String sql = (String) sqlParamsMap.get("sql");
        @SuppressWarnings("unchecked")
        List<Object> paramList = (List<Object>) sqlParamsMap.get("paramList");
        // Same SQL as getPermCtrlTypeList but without the BaseFormModel join, and the rows are
        // keyed by business object.
        return DB.query(DBRoute.base, sql, paramList.toArray(new Object[paramList.size()]),
                new ResultSetHandler<Map<String, PermCtrlType>>() {
                    @Override
                    public Map<String, PermCtrlType> handle(ResultSet rs) throws Exception {
                        Map<String, PermCtrlType> map = new HashMap<>(8);
                        PermCtrlType one = null;
                        while (rs.next()) {
                            one = new PermCtrlType();
                            one.setId(rs.getString("fid"));
                            one.setMasterid(rs.getString("fmasterid"));
                            one.setModifytime(rs.getString("fmodifytime"));
                            one.setCreatetime(rs.getString("fcreatetime"));
                            one.setEnable(rs.getString("fenable"));
                            one.setModifierid(rs.getString("fmodifierid"));
                            one.setCreatorid(rs.getString("fcreatorid"));
                            one.setStatus(rs.getString("fstatus"));
                            one.setNumber(rs.getString("fnumber"));
                            String fbizobjectid = rs.getString("fbizobjectid");
                            one.setBizobjectid(fbizobjectid);
                            String bName = rs.getString("bName");
                            String aName = rs.getString("aName");
                            one.setName(StringUtils.isEmpty(bName) ? aName : bName);
                            one.setSysTreeFilter(rs.getString("fsystreefilter"));
                            one.setMyhasrightDr(rs.getString("fmyhasright_dr"));
                            one.setSystem(rs.getString("fsystem"));
                            // JDBC getInt returns 0 for a NULL fseq, so a missing sequence is
                            // stored as 0.
                            one.setSeq(rs.getInt("fseq"));
                            // Rows arrive ordered by fseq, so if two control types share a
                            // business object the one with the higher fseq overwrites the earlier
                            // entry.
                            map.put(fbizobjectid, one);
                        }
                        return map;
                    }
                });
    }

    /**
     * 获取先关权限控制类型集合(Map<String, PermCtrlType>)
     *
     * @param req
     * @return java.util.Map<String, PermCtrlType> key：权限控制类型id
     */
    public static Map<String, PermCtrlType> getPermCtrlTypeMap(PermCtrlTypeReq req) {
        Map<String, Object> sqlParamsMap = getPermCtrlTypeSqlParamsMap(req);
        String sql = (String) sqlParamsMap.get("sql");
        @SuppressWarnings("unchecked")
        List<Object> paramList = (List<Object>) sqlParamsMap.get("paramList");
        // Same query as getEntPermCtrlTypeMap, but here the rows are keyed by fid, so each control
        // type id maps to exactly one entry.
        return DB.query(DBRoute.base, sql, paramList.toArray(new Object[paramList.size()]),
                new ResultSetHandler<Map<String, PermCtrlType>>() {
                    @Override
                    public Map<String, PermCtrlType> handle(ResultSet rs) throws Exception {
                        Map<String, PermCtrlType> map = new HashMap<>(8);
                        PermCtrlType one = null;
                        while (rs.next()) {
                            one = new PermCtrlType();
                            String fid = rs.getString("fid");
                            one.setId(fid);
                            one.setMasterid(rs.getString("fmasterid"));
                            one.setModifytime(rs.getString("fmodifytime"));
                            one.setCreatetime(rs.getString("fcreatetime"));
                            one.setEnable(rs.getString("fenable"));
                            one.setModifierid(rs.getString("fmodifierid"));
                            one.setCreatorid(rs.getString("fcreatorid"));
                            one.setStatus(rs.getString("fstatus"));
                            one.setNumber(rs.getString("fnumber"));
                            one.setBizobjectid(rs.getString("fbizobjectid"));
                            String bName = rs.getString("bName");
                            String aName = rs.getString("aName");
                            one.setName(StringUtils.isEmpty(bName) ? aName : bName);
                            one.setSysTreeFilter(rs.getString("fsystreefilter"));
                            one.setMyhasrightDr(rs.getString("fmyhasright_dr"));
                            one.setSystem(rs.getString("fsystem"));
                            one.setSeq(rs.getInt("fseq"));
                            map.put(fid, one);
                        }
                        return map;
                    }
                });
    }

    /**
     * 获取权限控制查询SQL及参数
     *
     * @param req
     * @return java.util.Map<java.lang.String, java.lang.Object> key：sql、paramList
     */
    private static Map<String, Object> getPermCtrlTypeSqlParamsMap(PermCtrlTypeReq req) {
        // A default request stands in for null so that the getters below can be called without
        // further null checks on req.
        if (null == req) {
            req = new PermCtrlTypeReq();
        }
        Set<String> idSet = req.getIdSet();
        Set<String> sysTreeFilterSet = req.getSysTreeFilterSet();
        Set<String> myhasrightDrSet = req.getMyhasrightDrSet();
        Set<String> numberSet = req.getNumberSet();
        Set<String> excludeBizEntNumSet = req.getExcludeBizEntNumSet();
        Set<String> bizEntNumRangeSet = req.getBizEntNumRangeSet();
        // Parameters are appended in the same order as their placeholders; each filter block adds
        // its clause and its values together, so moving one block without its addAll would shift
        // every later binding.
        List<Object> paramList = new ArrayList<>(10);
        // Binds the b.flocaleid placeholder, which is always the first "?" in the statement.
        paramList.add(RequestContext.get().getLang().name());
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fmasterid, a.fmodifytime, a.fcreatetime, a.fenable, a.fmodifierid, a.fcreatorid, ");
        sb.append("a.fstatus, a.fnumber, a.fbizobjectid, a.fname aName, b.fname bName, a.fsystreefilter, ");
        sb.append("a.fmyhasright_dr, a.fsystem, a.fseq ");
        sb.append(" from t_perm_ctrltype a");
        sb.append(" left join t_perm_ctrltype_l b on a.fid = b.fid");
        // Only enabled rows with status 'C' that have a locale row for the current language are
        // selected.
        sb.append(" where a.fenable = '1' and a.fstatus = 'C' and b.flocaleid = ?");
        // A null or empty set adds no clause at all, so it means "no restriction" rather than
        // "match nothing".
        if (null != idSet && !idSet.isEmpty()) {
            // One placeholder per element; for example a set of three ids yields "?,?,?" and the
            // three ids are appended to paramList right after.
            String idSetStr = String.join(",", Collections.nCopies(idSet.size(), "?"));
            sb.append(" and a.fid in (").append(idSetStr).append(") ");
            paramList.addAll(idSet);
        }
        if (null != sysTreeFilterSet && !sysTreeFilterSet.isEmpty()) {
            String sysTreeFilterSetStr = String.join(",", Collections.nCopies(sysTreeFilterSet.size(), "?"));
            sb.append(" and a.fsystreefilter in (").append(sysTreeFilterSetStr).append(") ");
            paramList.addAll(sysTreeFilterSet);
        }
        if (null != myhasrightDrSet && !myhasrightDrSet.isEmpty()) {
            String myhasrightDrSetStr = String.join(",", Collections.nCopies(myhasrightDrSet.size(), "?"));
            sb.append(" and a.fmyhasright_dr in (").append(myhasrightDrSetStr).append(") ");
            paramList.addAll(myhasrightDrSet);
        }
        if (null != numberSet && !numberSet.isEmpty()) {
            String numberSetStr = String.join(",", Collections.nCopies(numberSet.size(), "?"));
            sb.append(" and a.fnumber in (").append(numberSetStr).append(") ");
            paramList.addAll(numberSet);
        }
        // This is the only exclusion filter: business objects in this set are removed with "not
        // in".
        if (null != excludeBizEntNumSet && !excludeBizEntNumSet.isEmpty()) {
            String excludeBizEntNumSetStr = String.join(",", Collections.nCopies(excludeBizEntNumSet.size(), "?"));
            sb.append(" and a.fbizobjectid not in (").append(excludeBizEntNumSetStr).append(") ");
            paramList.addAll(excludeBizEntNumSet);
        }
        if (null != bizEntNumRangeSet && !bizEntNumRangeSet.isEmpty()) {
            String bizEntNumRangeSetStr = String.join(",", Collections.nCopies(bizEntNumRangeSet.size(), "?"));
            sb.append(" and a.fbizobjectid in (").append(bizEntNumRangeSetStr).append(") ");
            paramList.addAll(bizEntNumRangeSet);
        }
        // Ordering by fseq is what lets the keyed maps above keep the highest-sequence row on
        // duplicate keys.
        sb.append(" order by a.fseq");
        Map<String, Object> map = new HashMap<>();
        map.put("sql", sb.toString());
        map.put("paramList", paramList);
        return map;
    }

    /**
     * 获取维度类型编码集合
     *
     * @param sysTreeFilterSet
     * @param numberSet
     */
    public static Set<String> getPermCtrlTypeNumberSet(Set<String> sysTreeFilterSet, Set<String> numberSet) {
        // Unlike getPermCtrlTypeSqlParamsMap there is no locale join and no language parameter;
        // with both sets null or empty, every enabled type with status 'C' is returned.
        List<Object> paramList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fnumber ");
        sb.append(" from t_perm_ctrltype a");
        sb.append(" where a.fenable = '1' and a.fstatus = 'C'");
        if (null != sysTreeFilterSet && !sysTreeFilterSet.isEmpty()) {
            String sysTreeFilterSetStr = String.join(",", Collections.nCopies(sysTreeFilterSet.size(), "?"));
            sb.append(" and a.fsystreefilter in (").append(sysTreeFilterSetStr).append(") ");
            paramList.addAll(sysTreeFilterSet);
        }
        if (null != numberSet && !numberSet.isEmpty()) {
            String numberSetStr = String.join(",", Collections.nCopies(numberSet.size(), "?"));
            sb.append(" and a.fnumber in (").append(numberSetStr).append(") ");
            paramList.addAll(numberSet);
        }
        return DB.query(DBRoute.base, sb.toString(), paramList.toArray(), new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                // Collecting into a set collapses duplicate numbers.
                Set<String> result = new HashSet<>(8);
                while (rs.next()) {
                    result.add(rs.getString("fnumber"));
                }
                return result;
            }
        });
    }

    /**
     * 获取权限控制类型数据集合
     *
     * @param langStr
     * @return java.util.Map<java.lang.String, java.util.Map < java.lang.String, java.lang.Object>>
     * key：业务对象，value[Map] --> key：fnumber、fname、fid
     */
    public static Map<String, Map<String, Object>> getPermCtrlTypeMap(String langStr) {
        // Builds a lookup keyed by business object whose values hold fnumber, fname and fid for
        // the language passed in langStr.
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fbizobjectid, a.fnumber, b.fname bName, a.fname aName, a.fid");
        sb.append(" from t_perm_ctrltype a");
        sb.append(" left join t_perm_ctrltype_l b on a.fid = b.fid");
        sb.append(" where a.fenable = '1' and a.fstatus = 'C' and b.flocaleid = ?");
        // langStr binds b.flocaleid; getCtrlTypeName passes the current request language name
        // here.
        Object[] params = new Object[]{langStr};
        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Map<String, Map<String, Object>>>() {
            @Override
            public Map<String, Map<String, Object>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, Object>> map = new HashMap<>(8);
                Map<String, Object> one = null;
                while (rs.next()) {
                    one = new HashMap<>(3);
                    String fbizobjectid = rs.getString("fbizobjectid");
                    String fnumber = rs.getString("fnumber");
                    String bName = rs.getString("bName");
                    String aName = rs.getString("aName");
                    String fid = rs.getString("fid");
                    one.put("fnumber", fnumber);
                    // The localized name is preferred; the base-table name is the fallback when
                    // the localized one is null or empty.
                    one.put("fname", StringUtils.isEmpty(bName) ? aName : bName);
                    one.put("fid", fid);
                    // There is no order by in this query, so when two types share a business
                    // object, which one ends up in the map depends on the order the database
                    // returns them.
                    map.put(fbizobjectid, one);
                }
                return map;
            }
        });
    }

    /**
     * 获取维度基本信息
     *
     * @param ids
     * @param dimType
     * @return java.util.Map<java.lang.Long, kd.bos.permission.cache.model.Dim> key: 维度id, value: 维度信息
     */
    public static Map<Long, Dim> getDimMap(List<Long> ids, String dimType) {
        // An empty dimType yields an empty map before any metadata lookup.
        if (StringUtils.isEmpty(dimType)) {
            return new HashMap<>(1);
        }
        String dimSelectProps = getDimSelectProps(dimType);
        // Null or empty ids means "load every record of this dimension type" rather than "load
        // none".
        if (CollectionUtils.isEmpty(ids)) {
            return getDimMapWithoutIds(dimType, dimSelectProps);
        }
        return getDimMapWithIds(ids, dimType, dimSelectProps);
    }

    /**
     * 获取维度基本信息
     *
     * @param dimType        维度类型
     * @param dimSelectProps 维度实体查询字段
     * @return java.util.Map<Long, kd.bos.permission.cache.model.Dim>
     */
    private static Map<Long, Dim> getDimMapWithoutIds(String dimType, String dimSelectProps) {
        if (StringUtils.isEmpty(dimType)) {
            return new HashMap<>(1);
        }
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(dimType);

            // dimType is non-empty at this point, so this branch is taken only for "DIM_ORG" or
            // "bos_org".
            if (checkOrgDim(dimType)) {
                // 组织维度直接查表
                String tableName = met.getAlias();
                String dbRouteKey = met.getDBRouteKey();
                // The cast assumes the organization entity is basedata; if it is not, the
                // ClassCastException is caught below and rethrown as KDBizException.
                BasedataEntityType bdet = (BasedataEntityType) met;
                String numberProperty = bdet.getNumberProperty();
                String numberField = bdet.findProperty(numberProperty).getAlias();
                String nameProperty = bdet.getNameProperty();
                String nameField = bdet.findProperty(nameProperty).getAlias();
                StringBuilder sql = new StringBuilder();
                // The id column is always read as fid regardless of metadata; numberField and
                // nameField come from the aliases above.
                sql.append("select fid");
                sql.append(',').append(numberField);
                sql.append(',').append(nameField);
                sql.append(" from ").append(tableName);
                return DB.query(DBRoute.of(dbRouteKey), sql.toString(), new ResultSetHandler<Map<Long, Dim>>() {
                    @Override
                    public Map<Long, Dim> handle(ResultSet rs) throws Exception {
                        // getRow is read before the first next(), where JDBC reports 0, so the map
                        // starts small and grows as rows are added.
                        Map<Long, Dim> map = new HashMap<>(rs.getRow());
                        Dim dim = null;
                        while (rs.next()) {
                            Long dimId = rs.getLong("fid");
                            // Each row becomes a Dim tagged with the requested dimType;
                            // numberField and nameField are captured from the enclosing method to
                            // read the columns.
                            dim = new Dim(dimId, rs.getString(numberField), rs.getString(nameField), dimType);
                            map.put(dimId, dim);
                        }
                        return map;
                    }
                });
            }
            // Passing null ids adds no filter, so the whole entity is loaded from the cache with
            // only the number and name properties selected.
            Map<Object, DynamicObject> dObjFromMap = getDimDynMap(null, dimType, dimSelectProps);
            DynamicObject[] dObjFromArr = dObjFromMap.values().stream().toArray(DynamicObject[]::new);
            return getDimMapResult(dObjFromArr, dimType);
        } catch (Exception e) {
            log.error("IsoDimHelper.getDimMapWithoutIds error.", e);
            // Every failure, including metadata lookup and SQL errors, is logged and rethrown as
            // KDBizException with code "0" and the original message.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 获取维度基本信息
     *
     * @param ids            维度id值
     * @param dimType        维度类型
     * @param dimSelectProps 维度实体查询字段
     * @return java.util.Map<Long, kd.bos.permission.cache.model.Dim>
     */
    private static Map<Long, Dim> getDimMapWithIds(List<Long> ids, String dimType, String dimSelectProps) {
        if (StringUtils.isEmpty(dimType) || CollectionUtils.isEmpty(ids)) {
            return new HashMap<>(1);
        }
        int size = ids.size();
        // The number of batches comes from SqlUtil.getBatchCount using the list size and
        // PermHelperConst.CONST_200, and averageAssign then spreads the ids over that many
        // sublists.
        int batchCount = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
        List<List<Long>> listAvg = ListUtil.averageAssign(ids, batchCount);
        int avgSize = listAvg.size();
        List<Future> futureList = new ArrayList<>(avgSize);
        for (int i = 0; i < avgSize; i++) {
            // The loop index is copied to a final local so the anonymous Callable can read its own
            // batch from listAvg.
            final int finalI = i;
            futureList.add(pool.submit(new Callable<Map<Long, Dim>>() {
                @Override
                public Map<Long, Dim> call() throws Exception {
                    try {
                        // Each task loads only its batch from the cache and converts it with
                        // getDimMapResult, so the tasks share no mutable state.
                        Map<Object, DynamicObject> dObjFromMap = getDimDynMap(listAvg.get(finalI), dimType, dimSelectProps);
                        DynamicObject[] dObjFromArr = dObjFromMap.values().stream().toArray(DynamicObject[]::new);
                        return getDimMapResult(dObjFromArr, dimType);
                    } catch (Exception e) {
                        log.error("IsoDimHelper.getDimMapWithIds.call error.", e);
                        throw new KDBizException(new ErrorCode("0", e.getMessage()));
                    }
                }
            }));
        }
        Map<Long, Dim> resultMap = new HashMap<>(size);
        // Futures are awaited in submission order; the first failing batch stops the merge and
        // throws, and the batches not yet read are not awaited.
        for (Future future : futureList) {
            try {
                // future.get wraps a task's KDBizException in an ExecutionException, so the
                // message rethrown below is that of the wrapper.
                Map<Long, Dim> partMap = (Map<Long, Dim>) future.get();
                // Batches are merged by id; if the same id appears in more than one batch, the
                // later batch's Dim replaces the earlier one.
                resultMap.putAll(partMap);
            } catch (Exception e) {
                log.error("IsoDimHelper.getDimMapWithIds, for futureList error.", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
        return resultMap;
    }

    /**
     * 获取维度基本信息
     *
     * @param dObjFromArr 动态对象实体数组
     * @param dimType     维度类型
     * @return java.util.Map<java.lang.Long, kd.bos.permission.cache.model.Dim>
     */
    private static Map<Long, Dim> getDimMapResult(DynamicObject[] dObjFromArr, String dimType) {
        // Null or empty input yields an empty map rather than null, which callers merge with
        // putAll.
        if (null == dObjFromArr || 0 == dObjFromArr.length) {
            return new HashMap<>(1);
        }
        Map<Long, Dim> map = new HashMap<>(dObjFromArr.length);
        Dim dim = null;
        for (DynamicObject dynamicObject : dObjFromArr) {
            // Null array slots are skipped rather than failing the whole conversion.
            if (null == dynamicObject) {
                continue;
            }
            long id = dynamicObject.getLong("id");
            IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
            // Records whose entity type is not basedata are left out silently, so the result can
            // have fewer entries than the input array.
            if (dataEntityType instanceof BasedataEntityType) {
                BasedataEntityType bet = (BasedataEntityType) dataEntityType;
                // The name and number are read through the property names declared by the entity
                // type, the same ones getDimSelectProps selects.
                String dimObjName = dynamicObject.getString(bet.getNameProperty());
                String dimObjNumber = dynamicObject.getString(bet.getNumberProperty());
                dim = new Dim(id, dimObjNumber, dimObjName, dimType);
                map.put(id, dim);
            }
        }
        return map;
    }

    /**
     * 校验是否 “组织” 类维度（维度类型为空时视为组织维度）
     *
     * @param dimType 维度类型
     * @return boolean false-不是组织维度；true-是组织维度
     */
    public static boolean checkOrgDim(String dimType) {
        // An empty type counts as an organization dimension here, which is the opposite of
        // checkOrgDimMulti; both otherwise accept only "DIM_ORG" and "bos_org".
        if (StringUtils.isEmpty(dimType)) {
            return true;
        }
        if ("DIM_ORG".equals(dimType) || "bos_org".equals(dimType)) {
            return true;
        }
        return false;
    }

    /**
     * 校验是否 “组织” 类维度（维度类型为空时视为非组织维度）
     *
     * @param dimType 维度类型
     * @return boolean false-不是组织维度；true-是组织维度
     */
    public static boolean checkOrgDimMulti(String dimType) {
        // An empty type is not an organization dimension here, unlike checkOrgDim.
        if (StringUtils.isEmpty(dimType)) {
            return false;
        }
        if ("DIM_ORG".equals(dimType) || "bos_org".equals(dimType)) {
            return true;
        }
        return false;
    }

    /**
     * 给特定的维度类型进行过滤
     * @param dimType 维度类型
     * @return boolean
     */
    public static boolean addDimTypeFilter(String dimType) {
        // Returns true only for a non-empty type other than "bos_objecttype"; an empty type and
        // "bos_objecttype" both return false.
        if (!StringUtils.isEmpty(dimType)
               && !Objects.equals("bos_objecttype", dimType)) {
            return true;
        }
        return false;
    }

    /**
     * 校验维度类型在【系统树】中是否有权使用
     *
     * @param dimType 维度类型
     * @return boolean false：无权使用；true：有权使用
     */
    public static boolean checkAuthInSysTree(String dimType) {
        // An empty type is treated as usable without querying anything.
        if (StringUtils.isEmpty(dimType)) {
            return true;
        }
        // 维度类型构造权限控制类型对应的请求参数，查询权限控制类型集合
        PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(Sets.newHashSet("1"),
                null, null, null,
                Sets.newHashSet(dimType));
        // The answer depends on getPermCtrlTypeList, so a type whose business object has no
        // BaseFormModel design also counts as not usable.
        List<PermCtrlType> permCtrlTypeList = getPermCtrlTypeList(permCtrlTypeReq);
        // No matching enabled control type means the dimension type is not usable in the system
        // tree.
        if (null == permCtrlTypeList || permCtrlTypeList.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * 获取维度实体查询所需的字段（编码、名称）
     *
     * @param dimType 维度类型
     * @return java.lang.String 维度实体查询字段
     */
    public static String getDimSelectProps(String dimType) {
        // An empty type yields "", which getDimDynMap treats as "compute the properties again".
        if (StringUtils.isEmpty(dimType)) {
            return "";
        }
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(dimType);
            // The cast assumes every dimension type is basedata; a non-basedata entity makes it
            // throw, and that is logged and rethrown as KDBizException.
            BasedataEntityType bdet = (BasedataEntityType) met;
            String numberProperty = bdet.getNumberProperty();
            String nameProperty = bdet.getNameProperty();
            StringBuilder selectProperties = new StringBuilder();
            // The result is the number property name, a comma, then the name property name; for
            // example "number,name" when the entity declares those names.
            selectProperties.append(numberProperty);
            selectProperties.append(',').append(nameProperty);
            return selectProperties.toString();
        } catch (Exception e) {
            log.error("IsoDimHelper.getDimSelectProps error.", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 获取维度对应的缓存数据
     *
     * @param dimIdList 维度id集合
     * @param dimType   维度类型
     * @return java.util.Map<java.lang.Object, kd.bos.dataentity.entity.DynamicObject> key：维度id、value：维度实体
     */
    public static Map<Object, DynamicObject> getDimDynMap(List<Long> dimIdList, String dimType, String dimSelectProps) {
        List<QFilter> filterList = new ArrayList<>(1);
        QFilter filter = null;
        // With no ids there is no filter, so loadFromCache gets an empty filter array and returns
        // every record of dimType.
        if (!CollectionUtils.isEmpty(dimIdList)) {
            filter = new QFilter("id", "in", dimIdList);
            filterList.add(filter);
        }
        // A caller may pass null or an empty string to have the selected properties derived from
        // dimType.
        if (StringUtils.isEmpty(dimSelectProps)) {
            dimSelectProps = getDimSelectProps(dimType);
        }
        return BusinessDataServiceHelper.loadFromCache(dimType, dimSelectProps, filterList.stream()
                .toArray(QFilter[]::new));
    }

    /**
     * Builds a lookup that resolves either a control type number or a business object id to the
     * business object id; a row with number "A" and business object "B" yields A→B and B→B.
     */
    public static Map<String, String> permCtrlTypeMap() {
        Map<Object, DynamicObject> map = BusinessDataServiceHelper
                .loadFromCache("perm_ctrltype",
                        "bizobjectid.id,number", null);
        if (CollectionUtils.isEmpty(map)) {
            return new HashMap<>(1);
        }
        // Twice the row count because each control type adds two keys.
        Map<String, String> resultMap = new HashMap<>(map.size() * 2);
        for (Map.Entry<Object, DynamicObject> entry : map.entrySet()) {
            DynamicObject value = entry.getValue();
            String number = value.getString("number");
            String bizObjId = value.getString("bizobjectid.id");
            resultMap.put(number, bizObjId);
            resultMap.put(bizObjId, bizObjId);
        }
        return resultMap;
    }

    /**
     * Same source as permCtrlTypeMap, but both the number and the business object id resolve to
     * the control type number; a row with number "A" and business object "B" yields A→A and B→A.
     */
    public static Map<String, String> permCtrlTypeBigMap() {
        Map<Object, DynamicObject> map = BusinessDataServiceHelper
                .loadFromCache("perm_ctrltype",
                        "bizobjectid.id,number", null);
        if (CollectionUtils.isEmpty(map)) {
            return new HashMap<>(1);
        }
        Map<String, String> resultMap = new HashMap<>(map.size() * 2);
        for (Map.Entry<Object, DynamicObject> entry : map.entrySet()) {
            DynamicObject value = entry.getValue();
            String number = value.getString("number");
            String bizObjId = value.getString("bizobjectid.id");
            resultMap.put(number, number);
            resultMap.put(bizObjId, number);
        }
        return resultMap;
    }

    /**
     * 判断权限控制类型是否合法
     *
     * @param dimType           维度类型
     * @param permCtrlTypeMap   权限控制类型数据集合; 为空时自动加载
     * @return boolean  false: 不合法; true: 合法
     */
    public static boolean validateDimType(String dimType,
                                          Map<String, String> permCtrlTypeMap) {
        if (StringUtils.isEmpty(dimType)) {
            return false;
        }
        // A null or empty map is replaced by permCtrlTypeMap(), whose values are business object
        // ids; a map passed in by the caller is used as given.
        if (CollectionUtils.isEmpty(permCtrlTypeMap)) {
            permCtrlTypeMap = permCtrlTypeMap();
        }
        // The type is rejected when it is not a key, maps to an empty value, or maps to
        // "bos_objecttype"; for example with the default map, a number whose business object is
        // "bos_objecttype" fails.
        if (!permCtrlTypeMap.containsKey(dimType)
                || StringUtils.isEmpty(permCtrlTypeMap.get(dimType))
                || "bos_objecttype".equals(permCtrlTypeMap.get(dimType))) {
            return false;
        }
        return true;
    }

    /**
     * 校验 编码、名称、业务对象是否已经设置过
     *
     * @param dyn
     * @return kd.bos.permission.model.PermResult
     */
    public static PermResult checkPropRepeat(DynamicObject dyn) {
        // A new record has no id, so it is compared against every row; an existing record excludes
        // itself through the fid != ? clause below.
        String id = dyn.getString("id");
        String number = dyn.getString("number");
        String name = dyn.getString("name");
        String bizobjectid_id = dyn.getString("bizobjectid_id");
        List<Object> paramList = new ArrayList<>(10);
        paramList.add(number);
        paramList.add(name);
        paramList.add(bizobjectid_id);
        StringBuilder sb = new StringBuilder();
        // Counts rows that share any one of number, name or business object; enabled and status
        // are not filtered, so disabled types also count as duplicates.
        sb.append("select count(fid) num from t_perm_ctrltype ");
        sb.append(" where (fnumber = ? or fname = ? or fbizobjectid = ? ) ");
        if (StringUtils.isNotEmpty(id)) {
            sb.append(" and fid != ? ");
            paramList.add(id);
        }
        return DB.query(DBRoute.base, sb.toString(), paramList.toArray(new Object[paramList.size()]),
                new ResultSetHandler<PermResult>() {
                    @Override
                    public PermResult handle(ResultSet rs) throws Exception {
                        if (rs.next()) {
                            int num = rs.getInt("num");
                            // Any positive count fails with one combined message, without saying
                            // which of the three fields collided.
                            if (num > 0) {
                                return PermResult.fail(ResManager.loadKDString("“编码”、“名称”，或“业务对象”不能重复。", "IsoDimHelper_0",
                                        "bos-permission-cache"));
                            }
                        }
                        return PermResult.ok();
                    }
                });
    }

    /**
     * 获取排序值  最大值
     *
     * @return java.lang.Integer
     */
    public static Integer getMaxSeq() {
        StringBuilder sb = new StringBuilder();
        sb.append("select max(fseq) maxSeq from t_perm_ctrltype ");
        // No parameters are bound; on an empty table max returns a NULL row and getInt turns it
        // into 0.
        return DB.query(DBRoute.base, sb.toString(), null,
                new ResultSetHandler<Integer>() {
                    @Override
                    public Integer handle(ResultSet rs) throws Exception {
                        if (rs.next()) {
                            return rs.getInt("maxSeq");
                        }
                        // Returned only if the driver yields no row at all, which keeps the result
                        // non-null.
                        return 0;
                    }
                });
    }

    /**
     * 获取业务实体对应的权限控制类型名称
     *
     * @param bizObjEntNum
     * @return java.lang.String
     */
    public static String getCtrlTypeName(String bizObjEntNum) {
        if (StringUtils.isEmpty(bizObjEntNum)) {
            return "";
        }
        // Each call runs getPermCtrlTypeMap for the current request language, so the lookup is
        // rebuilt every time rather than kept.
        Map<String, Map<String, Object>> permCtrlTypeMap = getPermCtrlTypeMap(RequestContext.get().getLang().name());
        Map<String, Object> permCtrlType = permCtrlTypeMap.get(bizObjEntNum);
        // An unknown business object, or one without a type in this language, yields "" rather
        // than null.
        if (null == permCtrlType || permCtrlType.isEmpty()) {
            return "";
        }
        Object fname = permCtrlType.get("fname");
        // fname can be null when both the localized and base names are null, and that case also
        // yields "".
        if (null == fname) {
            return "";
        }
        return String.valueOf(fname);
    }

}
