/*
 * Backs the permission query reports in four ways. It hooks F7 selection dialogs so that each
 * dialog's choices follow what is already picked in other report fields: cloud narrows app, app
 * narrows business object, and business object narrows permission item. It turns selections into
 * SQL "in" lists, using "('')" as the marker for "nothing selected". It reads metadata and
 * permission tables into DataSets, which it joins, unions, sorts and filters. It also rewrites
 * report rows into readable text and writes an operation log.
 */
package kd.bos.permission.formplugin.util;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.exception.AlgoExceedAllowMaxRows4SortException;
import kd.bos.algo.input.DbInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FieldName;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterBuilderParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.user.UserService;

/**
 * @description: 查询报表工具类
 */
public class PermQueryReportUtil {

    /**
     * 前置过滤F7中剔除标准数据中的云类型数据
     *
     * @param cloudF7 对应云的字段
     */
    public static void setCloudFilterForStdBlackList(BasedataEdit cloudF7) {
        // The blacklist is read once, when the listener is registered, and the lambda keeps that
        // list; when it is empty no listener is added at all.
        List<String> filterCloudIds = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(filterCloudIds)) {
            cloudF7.addBeforeF7SelectListener(listener -> {
                ListShowParameter params = (ListShowParameter) listener.getFormShowParameter();
                List<QFilter> filters = params.getListFilterParameter().getQFilters();
                // Adding to the live QFilter list of the dialog's list parameter narrows the rows
                // the F7 shows, on top of any filters already there.
                filters.add(new QFilter("id", "not in", filterCloudIds));
            });
        }
    }

    /**
     * 业务对象过滤
     *
     * @param objectTypeCtrl objectTypeCtrl f7控件
     * @param dataModel     数据模型
     * @param appKey     对应应用数据实体Key
     */
    public static void setBizObjectFilter(BasedataEdit objectTypeCtrl, IDataModel dataModel, String appKey) {
        // The listener reads the app field each time the dialog opens, so the business-object
        // choices always follow the current app selection rather than the one at registration
        // time.
        objectTypeCtrl.addBeforeF7SelectListener(listener -> {
            ListShowParameter params = (ListShowParameter) listener.getFormShowParameter();
            List<QFilter> filters = params.getListFilterParameter().getQFilters();
            DynamicObjectCollection appList = (DynamicObjectCollection) dataModel.getValue(appKey);
            // Returns the ids of business objects bound to the selected apps and to the apps in
            // their inherit paths, or to every app when none is selected; see
            // getAllBizObjByAppListIncludeExt.
            Set<String> allbizObjByApps = PermQueryReportUtil.getAllBizObjByAppListIncludeExt(appList);
            // 前置过滤掉标准数据中的表单类型数据
            List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsFromStdBlackList();
            if (!CollectionUtils.isEmpty(formNumsFromStdBlackList)) {
                // The removal works on the set just returned, so blacklisted form numbers are
                // dropped before the "in" condition is built.
                allbizObjByApps.removeAll(formNumsFromStdBlackList);
            }
            filters.add(new QFilter("id", "in", allbizObjByApps));
            //前置过滤F7中剔除标准数据中的应用类型数据
            List<String> appIdsFromStdBlackList = PermFormCommonUtil.getAppIdsFromStdBlackList();
            if (!CollectionUtils.isEmpty(appIdsFromStdBlackList)) {
                filters.add(new QFilter("bizappid", "not in", appIdsFromStdBlackList));
            }
        });
    }

    /**
     * 权限项过滤
     *
     * @param permItemF7 权限项的F7
     * @param dataModel 数据模型
     * @param entityKey     对应业务对象数据实体key
     */
    public static void setPermItemFilter(BasedataEdit permItemF7, IDataModel dataModel, String entityKey) {
        permItemF7.addBeforeF7SelectListener(listener -> {
            ListShowParameter params = (ListShowParameter) listener.getFormShowParameter();
            List<QFilter> filters = params.getListFilterParameter().getQFilters();
            DynamicObjectCollection entList = (DynamicObjectCollection) dataModel.getValue(entityKey);
            // 业务对象过滤为空时不限制权限项
            if (entList == null || entList.isEmpty()) {
                return;
            }

            List<String> entIds = new ArrayList<>(entList.size());
            for (DynamicObject entity : entList) {
                // Each entry row's base-data id is turned into a string by concatenation; a null
                // id becomes the text "null".
                entIds.add(entity.get("fbasedataid_id") + "");
            }
            // Collects the permission items registered for the chosen business objects in
            // perm_functionperm.
            DynamicObjectCollection permItemObjCol = QueryServiceHelper.query("perm_functionperm", "permitem", new QFilter[]{
                    new QFilter("entitytype", "in", entIds)});
            if (permItemObjCol == null || permItemObjCol.isEmpty()) {
                // If the chosen objects have no registered items, no condition is added, so every
                // permission item stays selectable.
                return;
            }
            // A set removes items shared by several chosen objects before they go into the "in"
            // condition.
            Set<String> permItemIds = new HashSet<>(permItemObjCol.size());

            for (DynamicObject permItemObj : permItemObjCol) {
                permItemIds.add(permItemObj.getString("permitem"));
            }
            filters.add(new QFilter("id", "in", permItemIds));
        });
    }

    /**
     * 应用过滤
     *
     * @param appF7 应用F7
     * @param dataModel 数据模型
     * @param cloudKey     对应云数据实体key
     */
    public static void setAppFilter(BasedataEdit appF7, IDataModel dataModel, String cloudKey) {
        appF7.addBeforeF7SelectListener(listener -> {
            ListShowParameter params = (ListShowParameter) listener.getFormShowParameter();
            List<QFilter> filters = params.getListFilterParameter().getQFilters();
            DynamicObjectCollection cloudList = (DynamicObjectCollection) dataModel.getValue(cloudKey);
            // With no cloud selected, this yields every deployed, visible app, so the app dialog
            // is only narrowed once a cloud is chosen.
            List<Object> allAppsByCloud = PermQueryReportUtil.getAllAppsByCloudList(cloudList);
            filters.add(new QFilter("id", "in", allAppsByCloud));
            //前置过滤F7中剔除标准数据中的云类型数据
            List<String> cloudIdsFromStdBlackLists = PermFormCommonUtil.getCloudIdsFromStdBlackList();
            if (!CollectionUtils.isEmpty(cloudIdsFromStdBlackLists)) {
                filters.add(new QFilter("cloud", "not in", cloudIdsFromStdBlackLists));
            }
            //前置过滤F7中剔除标准数据中的应用类型数据
            List<String> appIdsFromStdBlackList = PermFormCommonUtil.getAppIdsFromStdBlackList();
            if (!CollectionUtils.isEmpty(appIdsFromStdBlackList)) {
                filters.add(new QFilter("id", "not in", appIdsFromStdBlackList));
            }
        });
    }

    /**
     * Returns the ids of the apps in the selected clouds, leaving out any app that another
     * returned app names as its master. Example: app A with an empty masterid and app B with
     * masterid A give appIdList [A, B] and appIdListForDel [A], so the result is [B].
     */
    public static List<Object> getAllAppsByCloudList(DynamicObjectCollection cloudList) {
        List<Object> appIdList = new ArrayList<>();
        List<Object> appIdListForDel = new ArrayList<>();
        List<Object> cloudIdList = new ArrayList<>();
        for (DynamicObject dynamicObject : cloudList) {
            // Reads the property at index 2 of each selected entry row and looks it up as a cloud
            // id; a cloud that is not found adds nothing.
            String number = (String) dynamicObject.get(2);
            QFilter numberFilter = new QFilter("id", "=", number);
            DynamicObject cloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "id", new QFilter[]{numberFilter});
            if (null != cloud) {
                cloudIdList.add(cloud.get("id"));
            }
        }
        QFilter cloudfilter = new QFilter("bizcloud_id", "in", cloudIdList);
        QFilter statusfilter = new QFilter("deploystatus", "=", "2");
        QFilter visiblefilter = new QFilter("visible", "=", '1');
        QFilter[] filters = null;
        // When no selected cloud resolves, the cloud condition is dropped and only the status and
        // visibility conditions apply, so every deployed, visible app is returned.
        if (cloudIdList.size() > 0) {
            filters = new QFilter[]{cloudfilter, statusfilter, visiblefilter};
        } else {
            filters = new QFilter[]{statusfilter, visiblefilter};
        }
        DynamicObjectCollection lst = QueryServiceHelper.query("bos_devportal_bizapp", "id,masterid", filters);
        for (DynamicObject dynamicObject : lst) {
            String id = dynamicObject.getString("id");
            String masterid = dynamicObject.getString("masterid");
            appIdList.add(id);
            if (!StringUtils.isEmpty(masterid)) {
                appIdListForDel.add(masterid);
            }
        }
        // removeAll drops every occurrence of each master id, so a master app is hidden whenever
        // one of its extensions is in the result.
        appIdList.removeAll(appIdListForDel);
        return appIdList;
    }

    /**
     * Collects business-object ids from two places: the permission table t_perm_bizobjapp and the
     * metadata table t_meta_mainentityinfo. Both are filtered by the selected apps plus every app
     * in their inherit paths, and with an empty selection both are read in full. The result is a
     * mutable HashSet that callers may shrink.
     */
    public static Set<String> getAllBizObjByAppListIncludeExt(DynamicObjectCollection appList) {
        Set<Object> appIdList = new HashSet<>(8);
        Set<String> addSet = new HashSet<>(8);
        String param = "";
        if (!appList.isEmpty()) {
            for (DynamicObject dynamicObject : appList) {
                // Reads the app id at index 2 of each entry row; the set removes apps that were
                // chosen more than once.
                appIdList.add(dynamicObject.get(2));
            }
            StringBuilder appParam = new StringBuilder();
            for (Object appId : appIdList) {
                // Builds a quoted, comma-separated list, for example ids x and y give "'x','y',";
                // the trailing comma is then removed, and escapeSql doubles any single quote
                // inside an id.
                appParam.append('\'').append(escapeSql(appId)).append('\'').append(',');
            }
            appParam.deleteCharAt(appParam.length() - 1);
            param = appParam.toString();

            //处理根应用
            StringBuilder extAppId = new StringBuilder();
            extAppId.append("select finheritpath from t_meta_bizapp");
            // Only apps whose finheritpath is not the single-space placeholder have ancestors to
            // add.
            extAppId.append(" where fid in (").append(param).append(')').append(" and finheritpath <> ' ' ");
            DB.query(DBRoute.meta, extAppId.toString(), null, new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    while (rs.next()) {
                        String inheritPath = rs.getString("finheritpath");
                        String[] split = inheritPath.split(",");
                        for (String appId : split) {
                            appIdList.add(appId);
                            // Ancestors are appended to the same builder with a leading comma, so
                            // the list stays valid. Example: 'x' with inherit path "r1,r2" becomes
                            // 'x','r1','r2'.
                            appParam.append(',').append('\'').append(escapeSql(appId)).append('\'');
                        }
                    }
                    return null;
                }
            });
            // The param is read again because the handler above extended appParam after param was
            // first taken.
            param = appParam.toString();
        }

        String sql = "select fbizobjid from t_perm_bizobjapp ";
        if (!appList.isEmpty()) {
            // Without a selection, no where clause is added, so every business-object binding is
            // returned.
            sql = sql + " where fbizappid in ( " + param + ")";
        }
        DB.query(DBRoute.permission, sql, (ResultSet resultSet) -> {
            while (resultSet.next()) {
                addSet.add(resultSet.getString("fbizobjid"));
            }
            return null;
        });
        sql = "select fid from t_meta_mainentityinfo ";
        // The app list is reused for the metadata table, and the same empty-selection rule
        // applies: no where clause means every main entity id is added.
        if (!StringUtils.isEmpty(param)) {
            sql = sql + " where fbizappid in ( " + param + ")";
        }
        DB.query(DBRoute.meta, sql, (ResultSet resultSet) -> {
            while (resultSet.next()) {
                addSet.add(resultSet.getString("fid"));
            }
            return null;
        });
        return addSet;
    }

    /**
     * Wires the cascading F7 filters for a report form. fieldNumMap must already map the keys
     * "cloudfilter", "appfilter" and "entityfilter" to the model's real field keys, as
     * loadFieldNumMap does, because each listener reads the upstream field through that key. A
     * null control simply gets no listener.
     */
    public static void addF7Filter(BasedataEdit cloudF7, BasedataEdit appF7, BasedataEdit entityF7,
                                   BasedataEdit permItemF7, BasedataEdit userF7,
                                   IDataModel model, Map<String, String> fieldNumMap) {
        // 云添加过滤
        if (cloudF7 != null) {
            setCloudFilterForStdBlackList(cloudF7);
        }
        // 应用添加过滤
        if (appF7 != null) {
            setAppFilter(appF7, model, fieldNumMap.get("cloudfilter"));
        }
        // 业务对象添加过滤
        if (entityF7 != null) {
            setBizObjectFilter(entityF7, model, fieldNumMap.get("appfilter"));
        }
        // 权限项添加过滤
        if (permItemF7 != null) {
            setPermItemFilter(permItemF7, model, fieldNumMap.get("entityfilter"));
        }
        if (userF7 != null) {
            userF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                // The custom parameter is set on the same show parameter before the cast, so the
                // user dialog receives it along with the filters.
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("externalUserType", "all");
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> filter = new ArrayList<>(8);
                // 不显示 已禁用的用户
                filter.add(new QFilter("enable", "=", "1"));
                filter.add(new QFilter("isforbidden", "=", "0"));
                // The extra conditions are appended to whatever filters the user F7 already has.
                formShowParameter.getListFilterParameter().getQFilters().addAll(filter);
            });
        }
    }

    /**
     * Turns a selection into an SQL list such as "('1','2')" from each object's "id". A null or
     * empty selection gives the marker "('')", which appendFilters and the other builders read as
     * "no filter". A single object with an empty id gives the same text and is treated the same
     * way.
     */
    public static String idListToStr(DynamicObjectCollection objList) {
        if (objList == null || objList.isEmpty()) {
            return "('')";
        }
        StringBuilder sb = new StringBuilder("(");
        for (DynamicObject obj : objList) {
            sb.append('\'').append(escapeSql(obj.get("id"))).append('\'').append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Appends " and alias.col in (...)" unless the filter is the empty marker. Example: alias
     * "rpd", column "froleid" and filter "('r1')" append " and rpd.froleid in ('r1')". The filter
     * must not be null.
     */
    public static void appendFilters(StringBuilder sql, String filter, String alias, String colName) {
        if (!filter.equals("('')")) {
            sql.append(String.format(" and %s.%s in ", alias, colName)).append(filter);
        }
    }

    /**
     * For bos_org, the selected org list drives an "in" condition. For any other dimension type, a
     * single dimension id drives an "=" condition, and 0 means no dimension was chosen, so nothing
     * is appended.
     */
    public static void appendFilters(StringBuilder sql, String selectDimType, String orgFilter,
                                     Long dim, String alias, String colName) {
        if ("bos_org".equals(selectDimType)) {
            if (!"('')".equals(orgFilter)) {
                sql.append(String.format(" and %s.%s in ", alias, colName)).append(orgFilter);
            }
        } else {
            if (dim != 0L) {
                sql.append(String.format(" and %s.%s = ", alias, colName)).append(dim);
            }
        }
    }

    /**
     * Maps the selected forms, by the "id" of each row, to base form numbers. The first half of
     * the union turns a form that has a master into its master's number. The second half keeps
     * forms whose fmasterid is the single-space placeholder as they are, and the union also
     * removes duplicates. It returns null for a null or empty selection, so callers must check.
     */
    public static List<String> getFilterEntityNums(DynamicObjectCollection col) {
        if (col == null || col.isEmpty()) {
            return null;
        }
        Set<String> entityNumSet = col.stream().map(obj -> obj.getString("id")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(entityNumSet)) {
            return null;
        }
        List<String> entityNums = new ArrayList<>(col.size());
        // Joining with "','" and wrapping in "('" and "')" turns numbers a and b into ('a','b').
        String entityNumStr = entityNumSet.stream().map(PermQueryReportUtil::escapeSql).collect(Collectors.joining("','"));
        StringBuilder sql = new StringBuilder();
        sql.append("select fnumber from t_meta_formdesign  where fid in ");
        sql.append("(select  fmasterid from t_meta_formdesign where fnumber in ('")
                .append(entityNumStr)
                .append("')")
                .append(" and fmasterid != ' ' )");
        sql.append(" union ");
        sql.append("select  fnumber from t_meta_formdesign where fnumber in ('").append(entityNumStr).append("') and fmasterid = ' ' ");
        DB.query(DBRoute.meta, sql.toString(), null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String number = rs.getString("fnumber");
                    entityNums.add(number);
                }
                return null;
            }
        });
        return entityNums;
    }

    /**
     * Same shape as idListToStr, but built from the base form numbers; an empty or null result
     * gives the "('')" marker.
     */
    public static String getFilterEntityNumsStr(DynamicObjectCollection col) {
        List<String> filterEntityNums = PermQueryReportUtil.getFilterEntityNums(col);
        if (CollectionUtils.isEmpty(filterEntityNums)) {
            return "('')";
        }
        StringBuilder sb = new StringBuilder("(");
        for (String entityNum : filterEntityNums) {
            sb.append('\'').append(escapeSql(entityNum)).append('\'').append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Maps each selected app id to its master id when t_meta_bizapp records one, and otherwise
     * keeps the id. Selected ids missing from that table are dropped. An empty list, not null,
     * comes back when nothing is selected.
     */
    public static List<String> getFilterAppIds(DynamicObjectCollection objList) {
        if (CollectionUtils.isEmpty(objList)) {
            return new ArrayList<>(1);
        }
        Set<String> appIdSet = objList.stream().map(obj -> obj.getString("id")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(appIdSet)) {
            return new ArrayList<>(1);
        }
        List<String> appIdList = new ArrayList<>(appIdSet.size());
        String appIdStr = appIdSet.stream().map(PermQueryReportUtil::escapeSql).collect(Collectors.joining("','"));
        StringBuilder sql = new StringBuilder();
        sql.append("select fid, fmasterid from t_meta_bizapp");
        sql.append(" where fid in ('").append(appIdStr).append("')");
        DB.query(DBRoute.meta, sql.toString(), null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String fid = rs.getString("fid");
                    String fmasterid = rs.getString("fmasterid");
                    appIdList.add(kd.bos.util.StringUtils.isEmpty(fmasterid) ? fid : fmasterid);
                }
                return null;
            }
        });
        return appIdList;
    }

    /**
     * Same shape as idListToStr, built from the master-resolved app ids; no ids gives "('')".
     */
    public static String getFilterAppIdsStr(DynamicObjectCollection col) {
        List<String> filterAppIds = PermQueryReportUtil.getFilterAppIds(col);
        if (CollectionUtils.isEmpty(filterAppIds)) {
            return "('')";
        }
        StringBuilder sb = new StringBuilder("(");
        for (String appid : filterAppIds) {
            sb.append('\'').append(escapeSql(appid)).append('\'').append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Returns a DataSet of appid, app name and cloud name in the request's language. The app name
     * comes from the runtime text, matched by app number, and falls back to the design-time text
     * when that is empty or null. The inner joins leave out apps that have no cloud, or no cloud
     * name in this language.
     */
    public static DataSet getCloudAndAppDs(String appFilter, String cloudFilter, String algoKey) {
        String localeName = RequestContext.get().getLang().name();
        StringBuilder sql = new StringBuilder();
        sql.append("select app.fid as appid,case when (apprtl.fname = '' or apprtl.fname is null) then appl.fname else apprtl.fname end as app, cloudl.fname as cloud ")
                .append("from t_meta_bizapp app ")
                .append("left join t_meta_appruntime_l apprtl on (apprtl.fappid = app.fnumber and apprtl.flocaleid = ?) ")
                .append("left join t_meta_bizapp_l appl on (appl.fid = app.fid and appl.flocaleid = ?) ")
                .append("join t_meta_bizcloud cloud on app.fbizcloudid=cloud.fid ")
                .append("join t_meta_bizcloud_l cloudl on (cloudl.fid = cloud.fid and cloudl.flocaleid = ?) ")
                .append("where 1=1 ");
        // "where 1=1" lets each optional filter start with " and" whether or not any filter came
        // before it.
        PermQueryReportUtil.appendFilters(sql, appFilter, "app", "fid");
        PermQueryReportUtil.appendFilters(sql, cloudFilter, "cloud", "fid");
        // Three placeholders, one per localized join, all take the same language name, so their
        // order cannot mismatch.
        Object[] params = new Object[]{localeName, localeName, localeName};
        return DB.queryDataSet(algoKey, DBRoute.meta, sql.toString(), params);
    }

    /**
     * Returns dimid, dimtypenum and dimtypename for the chosen dimension type. bos_org is read by
     * SQL on the basedata route and limited by the org list. Any other type goes through an ORM
     * query, using the number and name properties its entity metadata declares, and is limited by
     * a single id. Both branches use the same aliases so callers can treat them alike.
     */
    public static DataSet getDimInfoDs(String selectDimType, String orgFilter, Long dim, String algoKey) {
        if (selectDimType.equals("bos_org")) {
            StringBuilder sql = new StringBuilder()
                    .append("select org.fid as dimid,org.fnumber as dimtypenum, orgl.fname as dimtypename ")
                    .append("from t_org_org org ")
                    .append("join t_org_org_l orgl on (org.fid = orgl.fid and orgl.flocaleid = ?) ")
                    .append("where 1=1 ");
            PermQueryReportUtil.appendFilters(sql, orgFilter, "org", "fid");
            return DB.queryDataSet(algoKey, DBRoute.basedata, sql.toString(), new Object[]{RequestContext.get().getLang().name()});
        } else {
            BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(selectDimType);
            String numberProperty = dataEntityType.getNumberProperty();
            String nameProperty = dataEntityType.getNameProperty();
            QFilter qFilter = null;
            // When dim is 0, no id condition is built and the filter array holds only null.
            if (!dim.equals(0L)) {
                qFilter = new QFilter("id", "=", dim);
            }
            return QueryServiceHelper.queryDataSet(algoKey,
                    selectDimType, "id as dimid," + numberProperty + " as dimtypenum ," + nameProperty + " as dimtypename",
                    new QFilter[]{qFilter}, null);
        }
    }

    /**
     * Removes duplicate rows first. It then sorts by the user's sort column ahead of the default
     * sort columns, which act as tie-breakers, and applies each head filter in turn, so all of
     * them must hold.
     */
    public static DataSet orderByAndFilterResult(ReportQueryParam reportQueryParam, DataSet result, String[] defaultSort) {
        //去除重复项
        result = result.distinct();
        // 排序条件取得
        String sortInfo = reportQueryParam.getSortInfo();
        if (!StringUtils.isEmpty(sortInfo)) {
            if (defaultSort != null && defaultSort.length != 0) {
                String[] sortInfoArr = new String[defaultSort.length + 1];
                sortInfoArr[0] = sortInfo;
                // Example: sortInfo "app desc" and defaultSort ["roleid","entity"] give ["app
                // desc","roleid","entity"]; the copy length works out to defaultSort.length.
                System.arraycopy(defaultSort, 0, sortInfoArr, 1, (defaultSort.length + 1) - 1);
                result = result.orderBy(sortInfoArr);
            } else {
                result = result.orderBy(new String[]{sortInfo});
            }
        } else {
            // 用户未指定排序时使用默认排序
            if (defaultSort != null && defaultSort.length != 0) {
                result = result.orderBy(defaultSort);
            }
        }

        List<QFilter> filters = reportQueryParam.getFilter().getHeadFilters();
        if (!filters.isEmpty()) {
            for (QFilter qFilter : filters) {
                // Each head QFilter is converted to an algo expression and applied to the
                // in-memory DataSet, not to SQL.
                result = result.filter(qFilter.tryConvertToAlgoExpression());
            }
        }
        return result;
    }

    /**
     * 将控制字段key替换为字段名称
     */
    public static void fieldPermDataHandle(DynamicObject rowData, DynamicObject entity) {
        //ctrlfield为控制字段或字段方案名称key值
        String ctrlField = rowData.getString("ctrlfield");
        // The row is left as it is when there is no control field, no entity, or (below) no entity
        // number.
        if (StringUtils.isEmpty(ctrlField) || entity == null) {
            return;
        }
        String entityNum = entity.getString("number");
        if (StringUtils.isEmpty(entityNum)) {
            return;
        }
        // A fresh cache is made for each call, so nothing is shared across rows.
        Map<String, Map<String, Object>> hasLoadMap = new HashMap<>(8);
        String fieldName = FormHelper.getEntityFieldName(hasLoadMap, entityNum, ctrlField);
        if (!StringUtils.isEmpty(fieldName)) {
            // The resolved name is written only when one is found, so unknown keys keep their raw
            // value.
            rowData.set("ctrlField", fieldName);
        }
    }

    /**
     * Rewrites a report row's data rule into readable text against the entity's metadata.
     * Conditions of the "perm_myhasright_" kind are replaced by the field caption, a prefix and
     * the control-type name. A propkey of the form "entnum,propkey" is also turned into a display
     * name.
     */
    public static void dataRuleHandle(DynamicObject rowData, DynamicObject entity) {
        if (null == entity) {
            return;
        }
        String entityNum = entity.getString("number");
        String propkey = rowData.getString("propkey");
        if (!"-".equals(propkey)) {
            // Property-rule rows carry "entnum,propkey", built by the SQL in getRolePermDS. The
            // display name is looked up under the row entity's number before entityNum switches to
            // the first part, which is then used to parse the rule.
            String[] split = propkey.split(",");
            if (split.length == 2) {
                String propKeyName = getPropKeyName(entityNum, split[1]);
                entityNum = split[0];
                rowData.set("propkey", propKeyName);
            }
        }
        String dataRuleJson = rowData.getString("datarule");
        if (kd.bos.util.StringUtils.isNotEmpty(dataRuleJson)
                && kd.bos.util.StringUtils.isNotEmpty(entityNum)
                && dataRuleJson.contains("filterRow")) {
            // Only rules whose JSON mentions "filterRow" are parsed as a FilterCondition; any
            // other non-empty text is left untouched.
            FilterCondition condition = (FilterCondition) SerializationUtils.fromJsonString(dataRuleJson, FilterCondition.class);
            List<SimpleFilterRow> beforeFilterRow = condition.getFilterRow();
            if (null == beforeFilterRow || beforeFilterRow.isEmpty()) {
                return;
            }
            Map<Integer, kd.bos.entity.filter.SimpleFilterRow> map = new HashMap<>(8);
            int size = beforeFilterRow.size();
            for (int i = 0; i < size; i++) {
                kd.bos.entity.filter.SimpleFilterRow filterRow = beforeFilterRow.get(i);
                String compareType = filterRow.getCompareType();
                if (compareType.contains("perm_myhasright_")) {
                    // Clones of the "my has right" rows are kept by their position, because
                    // replaceMyHasRight below rewrites the condition and their original compare
                    // types would be lost.
                    map.put(i, filterRow.clone());
                }
            }
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
            condition = PermCommonUtil.replaceMyHasRight("", entityType,
                    condition, false);
            FilterBuilderParameter fbp = new FilterBuilderParameter(entityType, condition);
            // needParse is false, so the builder works from the condition as given and produces
            // the display text that filterObjectToString reads.
            fbp.setNeedParse(false);
            FilterBuilder builder = new FilterBuilder(fbp);
            builder.setTimeService(new TimeService());
            builder.setUserService(new UserService());
            builder.buildFilter();
            FilterObject filterObject = builder.getFilterObject();
            String dataRule = PermCommonUtil.filterObjectToString(filterObject);
            if (kd.bos.util.StringUtils.isEmpty(dataRule)) {
                return;
            }
            if (null == map || map.isEmpty()) {
                // With no "my has right" rows, the built text is final and is stored as it is.
                rowData.set("datarule", dataRule);
                return;
            }
            PermCtrlTypeReq req = new PermCtrlTypeReq(null, Sets.newHashSet("1"), null, null, null);
            Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(req);
            List<LogicOperate> logics = filterObject.getFilterMetaData().getLogics();
            // The first two logic operators of the filter metadata are read as the "and" and "or"
            // names. Both are replaced by "@@" so the text can be split into one segment per
            // filter row, and the remembered positions are then used as indexes into those
            // segments.
            String andLogicName = logics.get(0).getName();
            String orLogicName = logics.get(1).getName();
            String dataRuleOri = dataRule;
            dataRule = dataRule.replaceAll(andLogicName, "@@");
            dataRule = dataRule.replaceAll(orLogicName, "@@");

            String[] split = dataRule.split("@@");
            String myHasRightPrefixDesc = DrHelper.getMyHasRightPrefixDesc();
            for (Map.Entry<Integer, kd.bos.entity.filter.SimpleFilterRow> kk : map.entrySet()) {
                Integer key = kk.getKey();
                String splitIdxStr = split[key];
                if (null == splitIdxStr || kd.bos.util.StringUtils.isEmpty(splitIdxStr)) {
                    continue;
                }
                kd.bos.entity.filter.SimpleFilterRow value = kk.getValue();
                String compareType = value.getCompareType();
                if (!compareType.contains("perm_myhasright_")) {
                    continue;
                }
                String dimType = compareType.replace("perm_myhasright_", "");
                // The dimension type is the compare type minus its prefix. Types with no matching
                // control type are skipped, and their segment stays as built.
                PermCtrlType permCtrlType = permCtrlTypeMap.get(dimType);
                if (null == permCtrlType) {
                    continue;
                }
                String fieldCaption = getFieldCaption(value.getFieldName(), filterObject);
                String replacement = fieldCaption + " " + myHasRightPrefixDesc + permCtrlType.getName();
                // The bracket and space wrappers are stripped so the segment matches the text it
                // came from inside dataRuleOri, where it is then swapped for the readable
                // replacement.
                splitIdxStr = splitIdxStr.trim();
                splitIdxStr = splitIdxStr.replace("( ", "");
                splitIdxStr = splitIdxStr.replace("(( ", "");
                splitIdxStr = splitIdxStr.replace("((( ", "");
                splitIdxStr = splitIdxStr.replace(" )", "");
                splitIdxStr = splitIdxStr.replace(" ))", "");
                splitIdxStr = splitIdxStr.replace(" )))", "");
                dataRuleOri = dataRuleOri.replace(splitIdxStr, replacement);
            }
            // The rewritten text is based on dataRuleOri, the copy taken before the "@@"
            // substitution, so the logic words in the row stay as they were.
            rowData.set("datarule", dataRuleOri);
        }
    }

    /**
     * Gives "" for a blank name. Otherwise it returns the ORM caption resolved against the
     * filter's entity type, and falls back to the raw field name when there is no caption.
     */
    private static String getFieldCaption(String fieldName, FilterObject filterObject) {
        String fieldCaption = "";
        if (kd.bos.dataentity.utils.StringUtils.isBlank(fieldName)) {
            return fieldCaption;
        }
        FieldName fieldNameObj = EntityTypeUtil.getORMFieldName(fieldName, filterObject.getDataType());
        if (fieldNameObj != null && fieldNameObj.getFieldCaption() != null) {
            fieldCaption = fieldNameObj.getFieldCaption().toString();
        } else {
            fieldCaption = fieldName;
        }
        return fieldCaption;
    }

    /**
     * Resolves a property key to a display name in three steps: the entity's own property, then
     * the choice-field list parsed from the entity, then the key itself when neither matches or
     * the entity is unknown.
     */
    private static String getPropKeyName(String entNum, String propKey) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
        if (dataEntityType == null) {
            return propKey;
        }
        IDataEntityProperty property = dataEntityType.findProperty(propKey);
        if (property != null) {
            LocaleString displayName = property.getDisplayName();
            if (displayName != null) {
                return displayName.toString();
            }
        }

        List<Map<String, String>> maps = new ChoiceFieldPageCustomQuery().parseProperty(dataEntityType);
        for (Map<String, String> map : maps) {
            String key = map.get("field_id");
            if (propKey.equals(key)) {
                return map.get("field_name");
            }
        }
        return propKey;
    }

    /**
     * Unions three inputs that share one 12-column string RowMeta: per-field role permissions,
     * field schemes that control by field type (ffieldfrom '1'), and schemes that list fields
     * (ffieldfrom '2'). Each select must give its columns in the RowMeta order. A controlMode of 1
     * means every mode except '0'; any other value matches that mode exactly, for example 10 adds
     * " and fpd.fcontrolmode = '10'".
     */
    public static DataSet getRoleFieldPermDs(String roleFilter, String appFilter, String entityFilter, int controlMode) {
        String localeName = RequestContext.get().getLang().name();
        // The localized text includes its own single quotes, so it can be placed straight into the
        // CASE expression as an SQL string.
        String cantRead = ResManager.loadKDString("'禁止查看'", "PermQueryReportUtil_0", "bos-permission-formplugin", new Object[0]);
        String cantWrite = ResManager.loadKDString("'禁止编辑'", "PermQueryReportUtil_1", "bos-permission-formplugin", new Object[0]);
        Object[] params = new Object[]{localeName};
        Algo algo = Algo.create("PermQueryReportUtil.getRolePermDS");
        List<Field> permFields = new ArrayList<>(8);
        permFields.add(new Field("roleid", DataType.StringType));
        permFields.add(new Field("funcpermitem", DataType.StringType));
        permFields.add(new Field("appid", DataType.StringType));
        permFields.add(new Field("entity", DataType.StringType));
        permFields.add(new Field("datarulepermitem", DataType.StringType));
        permFields.add(new Field("datarulename", DataType.StringType));
        permFields.add(new Field("datarule", DataType.StringType));
        permFields.add(new Field("propkey", DataType.StringType));
        permFields.add(new Field("ctrlfield", DataType.StringType));
        permFields.add(new Field("ctrlmode", DataType.StringType));
        permFields.add(new Field("ctrlfieldtype", DataType.StringType));
        permFields.add(new Field("fieldscheme", DataType.StringType));
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        //全局或字段类型字段权限
        StringBuilder sql = new StringBuilder();
        sql.append("select rfp.froleid as roleid,'' as funcpermitem,fpd.fbizappid as appid,fpd.fentitytypeid as entity,")
                .append("'' as datarulepermitem,'' as datarulename,'' as datarule,'' as propkey,fpd.ffieldname as ctrlfield,")
                .append("case when fpd.fcontrolmode = '10' then ").append(cantRead).append(" else ").append(cantWrite).append(" end as ctrlmode, ")
                .append("'' as ctrlfieldtype,'' as fieldscheme ")
                .append("from t_perm_rolefieldperm rfp ")
                .append("join t_perm_fieldpermdetail fpd on (rfp.ffieldpermid = fpd.fid) ")
                .append("where 1=1 ");
        appendFilters(sql, roleFilter, "rfp", "froleid");
        appendFilters(sql, entityFilter, "fpd", "fentitytypeid");
        appendFilters(sql, appFilter, "fpd", "fbizappid");
        if (controlMode != 1) {
            sql.append(" and fpd.fcontrolmode = '").append(controlMode).append("'");
        } else {
            sql.append(" and fpd.fcontrolmode <> ").append("'0'");
        }
        // This query has no placeholder, so it gets null parameters; the two scheme queries below
        // each bind the language once.
        DbInput roleFieldPermInput = new DbInput("PermQueryReportUtil.roleFieldPermInput", DBRoute.permission.getRouteKey(), sql.toString(), null, rowMeta);

        //字段方案控制字段类型
        sql.setLength(0);
        sql.append("select rfs.froleid as roleid,'' as funcpermitem,rfs.fappid as appid,rfs.fentnum as entity,")
                .append("'' as datarulepermitem,'' as datarulename,'' as datarule,'' as propkey,'' as ctrlfield,")
                .append("case when fs.fcontrolmode = '10' then ").append(cantRead).append(" else ").append(cantWrite).append(" end as ctrlmode, ")
                .append("fs.fcontrolfieldtype as ctrlfieldtype,fsl.fname as fieldscheme ")
                .append("from t_perm_rolefieldscheme rfs ")
                .append("join t_perm_fieldscheme fs on rfs.ffieldpermschemeid = fs.fid ")
                .append("join t_perm_fieldscheme_l fsl on (fs.fid = fsl.fid and fsl.flocaleid = ?) ")
                .append("where fs.fenable = '1' and fs.ffieldfrom = '1' ");
        PermQueryReportUtil.appendFilters(sql, roleFilter, "rfs", "froleid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "rfs", "fentnum");
        PermQueryReportUtil.appendFilters(sql, appFilter, "rfs", "fappid");
        if (controlMode != 1) {
            sql.append(" and fs.fcontrolmode = '").append(controlMode).append("'");
        } else {
            sql.append(" and fs.fcontrolmode <> ").append("'0'");
        }
        DbInput roleFieldSchemeTypeInput = new DbInput("PermQueryReportUtil.roleFieldSchemeTypeInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

        //字段方案控制字段
        sql.setLength(0);
        sql.append("select rfs.froleid as roleid,'' as funcpermitem,rfs.fappid as appid,rfs.fentnum as entity,")
                .append("'' as datarulepermitem,'' as datarulename,'' as datarule,'' as propkey,fsd.ffieldname as ctrlfield,")
                .append("case when fsd.fcontrolmode = '10' then ").append(cantRead).append(" else ").append(cantWrite).append(" end as ctrlmode, ")
                .append("'' as ctrlfieldtype,fsl.fname as fieldscheme ")
                .append("from t_perm_rolefieldscheme rfs ")
                .append("join t_perm_fieldscheme fs on rfs.ffieldpermschemeid = fs.fid ")
                .append("join t_perm_fieldscheme_l fsl on (fs.fid = fsl.fid and fsl.flocaleid = ?) ")
                .append("join t_perm_fieldschemed fsd on fs.fid = fsd.fid ")
                .append("where fs.fenable = '1' and fs.ffieldfrom = '2' ");
        PermQueryReportUtil.appendFilters(sql, roleFilter, "rfs", "froleid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "rfs", "fentnum");
        PermQueryReportUtil.appendFilters(sql, appFilter, "rfs", "fappid");
        if (controlMode != 1) {
            sql.append(" and fs.fcontrolmode = '").append(controlMode).append("'");
        } else {
            sql.append(" and fs.fcontrolmode <> ").append("'0'");
        }
        DbInput roleFieldSchemeDetailInput = new DbInput("PermQueryReportUtil.roleFieldSchemeDetailInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

        return algo.createDataSet(new Input[]{roleFieldPermInput, roleFieldSchemeTypeInput, roleFieldSchemeDetailInput});
    }

    /**
     * Builds the role permission rows. Function permissions are full-joined with data-rule
     * permissions on app, entity, permission item and role, so a row only on one side still shows.
     * The joined rows are copied into a 7-column set with a row limit, then padded to 12 columns
     * so they can be unioned with property-rule rows and with field permissions of every non-zero
     * mode.
     */
    public static DataSet getRolePermDS(String roleFilter, String appFilter, String entityFilter, String permFilter) {
        StringBuilder sql = new StringBuilder();
        String localeName = RequestContext.get().getLang().name();
        // Caps the copy loop at 1,000,000 rows; the next row throws the sort-limit exception
        // instead of growing the builder without bound.
        final int MAX_ROWS_4SORT = 1000000;
        // 功能权限的过滤
        sql.append("select rpd.froleid as roleid,rpd.fbizappid as appid,rpd.fentitytypeid as entity, rpd.fpermitemid as funcpermitem ")
                .append("from t_perm_rolepermdetial rpd where 1=1 ");
        PermQueryReportUtil.appendFilters(sql, roleFilter, "rpd", "froleid");
        PermQueryReportUtil.appendFilters(sql, permFilter, "rpd", "fpermitemid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
        PermQueryReportUtil.appendFilters(sql, appFilter, "rpd", "fbizappid");

        DataSet roleFuncPermDS = DB.queryDataSet("PermQueryReportUtil.roleFuncPermDS", DBRoute.permission, sql.toString());
        // 数据规则权限
        sql.setLength(0);
        sql.append("select rdrs.froleid as roleid2,drse.fbizappid as appid2,drse.fentitynum as entity2,dre.fpermitemid as datarulepermitem,")
                .append("drl.fname as datarulename,dr.frule as datarule ")
                .append("from t_perm_roledatarules rdrs ")
                .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                .append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                .append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                .append("join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                .append("where 1=1 ");
        PermQueryReportUtil.appendFilters(sql, roleFilter, "rdrs", "froleid");
        PermQueryReportUtil.appendFilters(sql, permFilter, "dre", "fpermitemid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
        PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");

        Object[] params = new Object[]{localeName};
        DataSet roleDataRuleDS = DB.queryDataSet("PermQueryReportUtil.roleDataRuleDS", DBRoute.permission, sql.toString(), params);

        DataSet funcAndDataRuleDs = roleFuncPermDS.fullJoin(roleDataRuleDS)
                .on("appid", "appid2").on("entity", "entity2").on("funcpermitem", "datarulepermitem").on("roleid", "roleid2")
                .select("roleid", "funcpermitem", "appid", "entity", "roleid2", "appid2", "entity2", "datarulepermitem", "datarulename", "datarule").finish();

        Algo algo = Algo.create("PermQueryReportUtil.getRolePermDS");
        List<Field> permFields = new ArrayList<>(8);
        permFields.add(new Field("roleid", DataType.StringType));
        permFields.add(new Field("funcpermitem", DataType.StringType));
        permFields.add(new Field("appid", DataType.StringType));
        permFields.add(new Field("entity", DataType.StringType));
        permFields.add(new Field("datarulepermitem", DataType.StringType));
        permFields.add(new Field("datarulename", DataType.StringType));
        permFields.add(new Field("datarule", DataType.StringType));
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(rowMeta);
        int count = 0;
        for (Row row : funcAndDataRuleDs) {
            if (++count > MAX_ROWS_4SORT) {
                throw new AlgoExceedAllowMaxRows4SortException();
            }
            Object[] rowData = new Object[7];
            // After the full join, either side may be empty, so role, app and entity come from the
            // function side when present and from the data-rule side otherwise.
            rowData[0] = kd.bos.util.StringUtils.isNotEmpty(row.getString("roleid")) ? row.getString("roleid") : row.getString("roleid2");
            rowData[1] = row.getString("funcpermitem");
            rowData[2] = kd.bos.util.StringUtils.isNotEmpty(row.getString("appid")) ? row.getString("appid") : row.getString("appid2");
            rowData[3] = kd.bos.util.StringUtils.isNotEmpty(row.getString("entity")) ? row.getString("entity") : row.getString("entity2");
            rowData[4] = row.getString("datarulepermitem");
            rowData[5] = row.getString("datarulename");
            rowData[6] = row.getString("datarule");
            dataSetBuilder.append(rowData);
        }
        funcAndDataRuleDs = dataSetBuilder.build();
        // Adds propkey, ctrlfield, ctrlmode, ctrlfieldtype and fieldscheme as empty strings, so
        // the columns match the other DataSets in order and union accepts them.
        funcAndDataRuleDs = funcAndDataRuleDs.addFields(VALUE, FIELD_NAME);
        // 查询属性新增或编辑权限时需添加新增编辑权限控制的业务规则权限控制效果数据，无操作权限时也需添加
        boolean containNewOrEditPermOrNull = permFilter.contains("47156aff000000ac") || permFilter.contains("4715a0df000000ac") || permFilter.equals("('')");
        DataSet rolePropRuleDs = null;
        if (containNewOrEditPermOrNull) {
            sql.setLength(0);
            // propkey is joined as "entnum,propkey", which dataRuleHandle later splits; the column
            // order matches the padded 12-column layout.
            sql.append("select rdrs.froleid as roleid,'' as funcpermitem,drse.fbizappid as appid,drse.fentitynum as entity,'39S84S7P7DKO' as datarulepermitem,")
                    .append("drl.fname as datarulename,dr.frule as datarule,drp.fpropentnum || ',' || drp.fpropkey as propkey,")
                    .append("'' as ctrlfield,'' as ctrlmode ,'' as ctrlfieldtype,'' as fieldscheme ")
                    .append("from t_perm_roledatarules rdrs ")
                    .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                    .append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid) ")
                    .append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                    .append("join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                    .append("where 1=1 ");

            PermQueryReportUtil.appendFilters(sql, roleFilter, "rdrs", "froleid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
            PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");
            rolePropRuleDs = DB.queryDataSet("PermQueryReportUtil.rolePropRuleDs", DBRoute.permission, sql.toString(), params);
            funcAndDataRuleDs = funcAndDataRuleDs.union(rolePropRuleDs);
        }
        // 字段权限的查询
        DataSet roleFieldPermDs = PermQueryReportUtil.getRoleFieldPermDs(roleFilter, appFilter, entityFilter, 1);
        return funcAndDataRuleDs.union(roleFieldPermDs);
    }

    //选择云未选择应用时对应的应用过滤
    public static String updateAppFilterIfOnlyCloud(String cloudFilter, String appFilter) {
        // Only when clouds are selected and apps are not does the app filter become the list of
        // apps in those clouds. Example: apps a1 and a2 give "('a1','a2')".
        if (!cloudFilter.equals("('')") && appFilter.equals("('')")) {
            StringBuilder sql = new StringBuilder();
            sql.append("select app.fid as appid ")
                    .append("from t_meta_bizapp app ")
                    .append("join t_meta_bizcloud cloud on app.fbizcloudid=cloud.fid ")
                    .append("where cloud.fid in ").append(cloudFilter);
            String appIdsFilter = DB.query(DBRoute.meta, sql.toString(), new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet resultSet) throws Exception {
                    StringBuilder appIdFilter = new StringBuilder("(");
                    while (resultSet.next()) {
                        String appId = resultSet.getString("appid");
                        appIdFilter.append('\'').append(escapeSql(appId)).append('\'').append(',');
                    }
                    // With no rows, deleting the last character removes the opening bracket, so
                    // the result is ")". The check below then keeps the original empty marker.
                    appIdFilter.deleteCharAt(appIdFilter.length() - 1);
                    appIdFilter.append(')');
                    return appIdFilter.toString();
                }
            });
            if (!")".equals(appIdsFilter)) {
                appFilter = appIdsFilter;
            }
        }
        return appFilter;
    }

    /**
     * Returns the numbers of entities whose permission-control-type metadata mentions DIM_NULL or
     * the upper-case form of the chosen dimension type, limited to entityFilter unless it is the
     * empty marker.
     */
    public static DataSet getSelDimTypeEntity(String selectDimType, String entityFilter) {
        String upperCaseDimType = PermCommonUtil.getSuitableDimType(selectDimType)[0];
        StringBuilder sql = new StringBuilder();
        sql.append("select fnumber as entity from t_meta_entity where fkey = 'CtrlType'")
                .append(" and ftype = ").append(RuntimeMetaType.PermissionControlType.getValue())
                .append(" and (fdata like '%DIM_NULL%' or fdata like '%").append(escapeSql(upperCaseDimType)).append("%') ");
        if (!"('')".equals(entityFilter)) {
            sql.append(" and fnumber in ").append(entityFilter);
        }
        DataSet entityDS = DB.queryDataSet("PermQueryReportUtil_getSelDimTypeEntity", DBRoute.meta, sql.toString());
        return entityDS;
    }

    /**
     * Fills the caller's map only when it is empty, so later calls reuse the first result.
     * Defaults map each key to itself; four report forms rename the org, dim, user, app, entity
     * and permission-item keys, and role_perm_report renames the cloud, app, entity and
     * permission-item keys.
     */
    public static void loadFieldNumMap(Map<String, String> fieldNumMap, String entityId) {
        if (!fieldNumMap.isEmpty()) {
            return;
        }
        String USER_PERM_REPORT = "userspermreport";
        String PERM_FIELDPERM_REPORT = "perm_fieldperm_report";
        String PERM_DATARULE_REPORT = "perm_datarule_report";
        String ROLE_PERM_REPORT = "role_perm_report";
        String BIZROLE_PERM_REPORT = "bizrole_perm_report";

        // 默认字段key，部分报表的字段key不同需覆盖
        fieldNumMap.put("selectdimtype", "selectdimtype");
        fieldNumMap.put("orgfilter", "orgfilter");
        fieldNumMap.put("dimfilter", "dimfilter");
        fieldNumMap.put("userfilter", "userfilter");
        fieldNumMap.put("cloudfilter", "cloudfilter");
        fieldNumMap.put("appfilter", "appfilter");
        fieldNumMap.put("entityfilter", "entityfilter");
        fieldNumMap.put("permitemfilter", "permitemfilter");
        fieldNumMap.put("selectpermstatus", "selectpermstatus");
        if (USER_PERM_REPORT.equals(entityId)
                || PERM_FIELDPERM_REPORT.equals(entityId)
                || PERM_DATARULE_REPORT.equals(entityId)
                || BIZROLE_PERM_REPORT.equals(entityId)) {
            fieldNumMap.put("orgfilter", "orgs");
            fieldNumMap.put("dimfilter", "dims");
            fieldNumMap.put("userfilter", "users");
            fieldNumMap.put("appfilter", "apps");
            fieldNumMap.put("entityfilter", "objecttypes");
            fieldNumMap.put("permitemfilter", "permfilter");
        } else if (ROLE_PERM_REPORT.equals(entityId)) {
            fieldNumMap.put("cloudfilter", "selectcloud");
            fieldNumMap.put("appfilter", "selectapp");
            fieldNumMap.put("entityfilter", "selectentitytype");
            fieldNumMap.put("permitemfilter", "selectperm");
        }
    }

    /**
     * Writes one application log entry for the current request's user, org, client type and IP at
     * the service time. The user id must parse as a long, or parseLong throws.
     */
    public static void writeLog(String bizAppId, String entityId, String opName, String opDesc) {
        AppLogInfo appLogInfo = new AppLogInfo();
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setBizAppID(bizAppId);
        appLogInfo.setBizObjID(entityId);
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(opDesc);
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        LogServiceHelper.addLog(appLogInfo);
    }

    /**
     * String.valueOf turns null into "null"; doubling each single quote, as in a'b to a''b, keeps
     * the value inside its SQL string.
     */
    private static String escapeSql(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Five empty-string expressions paired by position with FIELD_NAME, used by addFields to pad
     * the permission rows.
     */
    private static final String[] VALUE = new String[]{"''", "''", "''", "''", "''"};
    private static final String[] FIELD_NAME = new String[]{"propkey", "ctrlfield", "ctrlmode", "ctrlfieldtype", "fieldscheme"};
}
