package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

public class AdminGroupPermPlugin extends AbstractFormPlugin implements TreeNodeQueryListener,
        TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

    private Set<String> queryAssignableAppRange(String treeView, Long adminGroupId, boolean isTopTree) {
        final String langName = RequestContext.get().getLang().name();
        final String algoPrefixKey = this.getClass().getName() + ".queryAssignableAppRange.";
        // A missing cache entry parses as false, so numbers are hidden by default.
        boolean isShowNum = Boolean.parseBoolean(this.getPageCache().get("appshownum"));

        // 1. 业务云平台应用
        DataSet cloudAppDS = null;
        // 2. 业务云平台应用 JOIN 有权限设置的应用
        DataSet adminAppDS = null;
        DataSet finalDS = null;
        try {


                List<Object> paramList = new ArrayList<>(10);
                StringBuilder sbCloudAppSql = new StringBuilder();

                sbCloudAppSql.append("SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, ");
                sbCloudAppSql.append(" cloud.fseq cloud_seq, cloud.fnumber cloud_num, a.fid app_id, a.fnumber app_num, ");
                sbCloudAppSql.append(" a.fmasterid app_mastserid, a2.fnumber ori_app_num, b.fname app_name, a.fseq app_seq, a.finheritpath ");

                sbCloudAppSql.append(" FROM t_meta_bizapp a ");
                sbCloudAppSql.append(" LEFT JOIN t_meta_bizapp_l b ON (a.fid = b.fid AND b.flocaleid = ?) ");
                paramList.add(langName);

                sbCloudAppSql.append(" LEFT JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid AND cloudl.flocaleid = ?) ");
                paramList.add(langName);

                Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
                if (null != disabledCloudIds && !disabledCloudIds.isEmpty()) {
                    // Joining with "','" and wrapping in quotes turns {x, y} into ('x','y').
                    String disabledCloudIdsStr = String.join("','", disabledCloudIds);
                    // This condition is appended before the next LEFT JOIN, so it becomes part of
                    // the ON clause of the cloud-name join. It must stay in this position for the
                    // SQL to parse.
                    sbCloudAppSql.append(" and cloudl.fid NOT IN ('").append(disabledCloudIdsStr).append("') ");
                }
                sbCloudAppSql.append(" LEFT JOIN t_meta_bizcloud cloud ON cloud.fid = cloudl.fid ")
                             .append(" LEFT join t_meta_bizapp a2 ON a2.fid = a.fmasterid ")
                             .append(" WHERE a.fdeploystatus = '2' ");
                // Both filters start with AND, so they must follow the WHERE clause.
                appendCloudFilter(sbCloudAppSql);
                appendAppFilter(sbCloudAppSql);
                // Top-level trees keep this order as it is, and the first row per app id is the
                // one kept below. Non-top trees are re-sorted by cloud and app sequence after the
                // join.
                sbCloudAppSql.append(" order by cloud.fseq, a.fseq, a.finheritpath desc ");

                cloudAppDS = DB.queryDataSet(algoPrefixKey + ".cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(), paramList.toArray(new Object[paramList.size()]));

            finalDS = null;

            // 非顶级树只保留管理员组已分配的应用
            if (!isTopTree) {

                    // Non-top trees are limited to apps already assigned to this admin group. The
                    // assignments are read from the permission database and joined in memory,
                    // because the app metadata lives on a different route.
                    String adminAppEntrySql = "SELECT paae.fappid paae_appid FROM t_perm_admingroupapp paae where paae.fusergroupid = ? ";
                    adminAppDS = DB.queryDataSet(algoPrefixKey + ".adminAppDS", DBRoute.permission, adminAppEntrySql, new Object[] {adminGroupId});

                    // 有权限设置的应用
                    finalDS = cloudAppDS.join(adminAppDS)
                            .on("app_id", "paae_appid")
                            .select(new String[] {"cloudl_id", "cloudl_name", "cloud_seq", "cloud_num", "app_id", "app_name", "app_seq", "app_num", "app_mastserid", "ori_app_num"}, new String[0])
                            .finish()
                            .orderBy(new String[] {"cloud_seq", "app_seq"});

            } else {
                finalDS = cloudAppDS;
            }


            // Insertion order keeps the query's sort order for the tree built from this set.
            Set<String> appRange = new LinkedHashSet<>(16);
            Set<String> appIds = new HashSet<>(100);
            if ("apptree".equals(treeView)) {
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();
                    String appId = row.getString("app_id");
                    String masterAppId = row.getString("app_mastserid");
                    String appNum = row.getString("app_num");
                    // An extension app is listed under its master's id and number. A row for app X
                    // with master M yields M's id and M's number, so X and M collapse into one
                    // entry.
                    if (StringUtils.isNotEmpty(masterAppId)) {
                        appId = masterAppId;
                        appNum = row.getString("ori_app_num");
                    }
                    // The first row seen for an id wins, and later duplicates are skipped.
                    if (appIds.contains(appId)) {
                        continue;
                    }
                    // If there is no localized name for the current language, the app id is shown
                    // instead.
                    String appName = StringUtils.isNotEmpty(row.getString("app_name")) ? row.getString("app_name") : appId;
                    String cloudName = row.getString("cloudl_name");
                    if (isShowNum) {
                        appName = appName + "(" + appNum + ")";
                        cloudName = cloudName + "(" + row.getString("cloud_num") + ")";
                    }
                    // The format is cloudId|cloudName|appId|appName. With numbers shown it reads,
                    // for example, "C1|Finance(fi)|A1|Ledger(gl)".
                    String info = row.getString("cloudl_id") + "|" + cloudName + "|" + appId + "|" + appName;
                    appRange.add(info);
                    appIds.add(appId);
                }
            } else {
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();
                    String appId = row.getString("app_id");

                    if (appIds.contains(appId)) {
                        continue;
                    }

                    // Outside the app tree the raw app id is kept and extension apps are not
                    // mapped to their master. The format is cloudId|appId.
                    String info = row.getString("cloudl_id") + "|" + appId;
                    appRange.add(info);
                    appIds.add(appId);
                }
            }

            return appRange;

        } finally {
            // All three data sets are closed on every path, including when a query or the join
            // throws.
            PermCommonUtil.closeDataSet(cloudAppDS, adminAppDS, finalDS);
        }

    }

    private Set<String> loadAssignedAppRange(Long adminGroupId) {
        final String langName = RequestContext.get().getLang().name();
        final String algoPrefixKey = this.getClass().getName() + ".queryAssignableAppRange.";

        // 1. 业务云平台应用
        DataSet cloudAppDS = null;
        // 2. 业务云平台应用 JOIN 已分配的应用
        DataSet adminAppDS = null;
        DataSet finalDS = null;
        try {

                List<Object> paramList = new ArrayList<>(10);
                StringBuilder sbCloudAppSql = new StringBuilder();

                sbCloudAppSql.append("SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, ");
                sbCloudAppSql.append(" cloud.fseq cloud_seq, cloud.fnumber cloud_num, a.fid app_id, a.fnumber app_num, ");
                sbCloudAppSql.append(" a.fmasterid app_mastserid, a2.fnumber ori_app_num, b.fname app_name, a.fseq app_seq, a.finheritpath ");

                sbCloudAppSql.append(" FROM t_meta_bizapp a ");
                sbCloudAppSql.append(" LEFT JOIN t_meta_bizapp_l b ON (a.fid = b.fid AND b.flocaleid = ?) ");
                paramList.add(langName);

                sbCloudAppSql.append(" LEFT JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid AND cloudl.flocaleid = ?) ");
                paramList.add(langName);

                sbCloudAppSql.append(" LEFT JOIN t_meta_bizcloud cloud ON cloud.fid = cloudl.fid ");
                sbCloudAppSql.append(" LEFT join t_meta_bizapp a2 ON a2.fid = a.fmasterid ");

                // Unlike the assignable range, this query has no deploy-status, blacklist or
                // disabled filter, so everything already assigned is returned.
                cloudAppDS = DB.queryDataSet(algoPrefixKey + ".cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(), paramList.toArray(new Object[paramList.size()]));

            String adminAppEntrySql = "SELECT paae.fappid app_id FROM t_perm_admingroupapp paae where paae.fusergroupid = ? ";
            adminAppDS = DB.queryDataSet(algoPrefixKey + ".adminAppDS", DBRoute.permission, adminAppEntrySql, new Object[] {adminGroupId});

            // 已分配的应用
            finalDS = cloudAppDS.rightJoin(adminAppDS)
                     .on("app_id", "app_id")
                     .select(new String[] {"cloudl_id", "cloudl_name", "cloud_seq", "cloud_num", "app_name", "app_seq", "app_num", "app_mastserid", "ori_app_num"}, new String[] {"app_id"})
                     .finish()
                     .orderBy(new String[] {"cloud_seq", "app_seq", "app_num"});

            Set<String> appRange = new LinkedHashSet<>(16);
            Set<String> appIds = new HashSet<>(100);
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String appId = row.getString("app_id");
                if (appIds.contains(appId)) {
                    continue;
                }
                String cloudId = row.getString("cloudl_id");
                String info = cloudId + "|" + appId;
                appRange.add(info);
                appIds.add(appId);
            }
            return appRange;

        } finally {
            PermCommonUtil.closeDataSet(cloudAppDS, adminAppDS, finalDS);
        }

    }

    /**
     * Every condition appended here starts with AND and targets alias a, so the caller must
     * already have opened the WHERE clause on t_meta_bizapp a.
     */
    private void appendAppFilter(StringBuilder sb) {
        StringBuilder app = new StringBuilder();
        String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
        if (StringUtils.isNotEmpty(appIdBlackList)) {
            app.append(appIdBlackList);
        }
        List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
            // The list is modified in place: ["a", "b"] becomes "'a','b'" after joining.
            for (int i = 0; i < appIdsBlackListFromStd.size(); i++) {
                appIdsBlackListFromStd.set(i, "'" + appIdsBlackListFromStd.get(i) + "'");
            }
            String appIds = String.join(",", appIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(appIds)) {
                if (StringUtils.isNotEmpty(app.toString())) {
                    app.append(',').append(appIds);
                } else {
                    app.append(appIds);
                }
            }
        }
        // The runtime blacklist is appended as it stands, and the standard list is added after a
        // comma. If both are empty, no NOT IN clause is emitted.
        String appStr = app.toString();
        if (StringUtils.isNotEmpty(appStr)) {
            sb.append(" AND a.fid NOT IN (").append(appStr).append(')');
        }

        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        if (null != disabledAppIds && !disabledAppIds.isEmpty()) {
            String disabledAppIdsStr = String.join("','", disabledAppIds);
            sb.append(" AND a.fid NOT IN ('").append(disabledAppIdsStr).append("')");
        }
    }

    /**
     * This targets alias cloudl, so it is only valid in a query that joins t_meta_bizcloud_l as
     * cloudl.
     */
    private void appendCloudFilter(StringBuilder sb) {
        StringBuilder cloud = new StringBuilder();
        String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
        if (StringUtils.isNotEmpty(cloudIdBlackList)) {
            cloud.append(cloudIdBlackList);
        }
        List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
            for (int i = 0; i < cloudIdsBlackListFromStd.size(); i++) {
                cloudIdsBlackListFromStd.set(i, "'" + cloudIdsBlackListFromStd.get(i) + "'");
            }
            String cloudIds = String.join(",", cloudIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(cloudIds)) {
                if (StringUtils.isNotEmpty(cloud.toString())) {
                    cloud.append(',').append(cloudIds);
                } else {
                    cloud.append(cloudIds);
                }
            }
        }
        String cloudStr = cloud.toString();
        if (StringUtils.isNotEmpty(cloudStr)) {
            sb.append(" and cloudl.fid NOT IN (").append(cloudStr).append(')');
        }
    }

        @Override
        public void beforeClosed(BeforeClosedEvent e) {
                IDataModel model = this.getModel();

                // Any non-empty value under dataChanged counts as unsaved changes.
                boolean ifChanged = StringUtils.isNotEmpty(this.getPageCache().get("dataChanged"));
                if (ifChanged) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("beforeCloseConfirm", this);

                        Map<Integer, String> btnNameMaps = new HashMap<>();
                        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                                        ResManager.loadKDString("返回编辑", "AdminGroupPermPlugin_27", "bos-permission-formplugin"));

                        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                                        ResManager.loadKDString("直接退出", "AdminGroupPermPlugin_28", "bos-permission-formplugin"));

                        MessageBoxOptions options = MessageBoxOptions.OKCancel;

                        String msg = ResManager.loadKDString(
										"检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。",
										"AdminGroupPermPlugin_29", "bos-permission-formplugin");

                        this.getView().showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save,
                                        confirmCallBacks, btnNameMaps);

                        // The close is cancelled here. On Yes, confirmCallBack closes the form and
                        // releases the lock.
                        e.setCancel(true);
                } else {
                        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                        String adminGroupStr = (String) customParams.get("adminGroupId");
                        // The modify lock on this admin group is only taken in edit mode, so it is
                        // only released in edit mode.
                        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                                MutexHelper.release("perm_admingroup", "modify", adminGroupStr);
                        }
                }

        }

        /**
         * 回调处理
         */
        @Override
        public void confirmCallBack(MessageBoxClosedEvent event) {
                String callBackId = event.getCallBackId();
                switch (callBackId) {
                	case "beforeCloseConfirm":
                		if (event.getResult() == MessageBoxResult.Yes) {
							// This repeats the lock release from beforeClosed, because that path
							// was cancelled before it could release.
							PermFormCommonUtil.closeClientForm(this.getView());
							Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
							String adminGroupStr = (String) customParams.get("adminGroupId");
							if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
								MutexHelper.release("perm_admingroup", "modify", adminGroupStr);
							}
						}
                	       break;
                	        default:
                }

        }

        @Override
        public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
                if ("addUser".equals(closedCallBackEvent.getActionId())
                                && closedCallBackEvent.getReturnData() != null) {
                        ListSelectedRowCollection source = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

                        // The entry is cleared and rebuilt from the earlier extra users plus the
                        // new selection.
                        this.getModel().deleteEntryData("entryentity");
                        if (source == null) {
                        	return;
                        }
                    this.getPageCache().put("extraUser_change", "true");

                    String currentExtraUserIds = this.getPageCache().get("Current_ExtraUser");
                    // Current_ExtraUser must already hold a JSON set of numeric id strings,
                    // because each one is parsed as a Long.
                    Set<String> extraUserIdsStr = SerializationUtils.fromJsonString(currentExtraUserIds, Set.class);
                    Set<Long> extraUserIds = extraUserIdsStr.stream().map(Long::parseLong)
                            .collect(Collectors.toSet());
                    Set<String> addUserIds = new HashSet<>(16);

                        // The batch fill runs inside beginInit/endInit, so the new rows are loaded
                        // as initial data rather than as edits.
                        this.getModel().beginInit();

                        TableValueSetter vs = new TableValueSetter();
                        vs.addField("admin_exception_user", new Object[0]);
                        for (ListSelectedRow row : source) {
                                // Selected keys are cast to Long, so the user list must return
                                // Long primary keys.
                                Long userId = (Long) row.getPrimaryKeyValue();
                                addUserIds.add(String.valueOf(userId));
                                extraUserIds.add(userId);
                                extraUserIdsStr.add(String.valueOf(userId));
                        }

                        // Row order follows set iteration order, not selection order. A duplicate
                        // selection adds only one row.
                        extraUserIds.forEach(extraUserId -> vs.addRow(new Object[]{extraUserId}));
                        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", vs);

                        this.getModel().endInit();

                        this.getView().updateView("entryentity");

                        updateAddCache(addUserIds, true, "user_add_ids");
                        updateDelCache(addUserIds, false, "user_del_ids");

                        // The string set is stored back so the next selection builds on the full
                        // list.
                        this.getPageCache().put("Current_ExtraUser", SerializationUtils.toJsonString(extraUserIdsStr));
                }


        }

        /**
         * 树形checked事件监听
         */

        @Override
        public void treeNodeCheck(TreeNodeCheckEvent event) {

                TreeView tv = (TreeView) event.getSource();
                String nodeId = (String) event.getNodeId();

                Boolean checked = event.getChecked();

                String treeViewKey = tv.getKey();

                // "-1" is the root node. Checking it checks the whole tree, and unchecking it
                // clears every checked node before the root-level clean-up runs.
                if ("-1".equals(nodeId)) {
                        if (checked) {
                                checkAtRoot(tv, treeViewKey);
                        } else {
                                tv.uncheckNodes(tv.getTreeState().getCheckedNodeIds());
                                treeNodeUncheckAtRoot(treeViewKey);
                        }
                } else {
                        checkTreeNode(tv, treeViewKey, nodeId, checked);
                }
        }


}
