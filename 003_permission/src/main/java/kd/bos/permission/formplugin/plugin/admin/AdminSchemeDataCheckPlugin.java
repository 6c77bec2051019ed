/*
 * Lists the runtime menu items of system-level apps whose form entity is not listed for that app
 * in the three-admin scheme, and shows them in a grid when the button is clicked. The scheme's
 * detail rows are first collected into a map from app id to entity numbers. A metadata query then
 * joins each menu item to its form's entity, its app and cloud, and up to two parent menu levels,
 * with names in the zh_CN locale. Each menu row whose app is absent from the map, or whose entity
 * is not under that app, becomes a six-value array. Each array is written to one grid row.
 */
package kd.bos.permission.formplugin.plugin.admin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.cache.constant.PermIdConst;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 权限方案-功能权限明细-业务数据检查
 * 检查三员方案，明细中含有的应用或实体，与表单中数据是否一致
 */
public class AdminSchemeDataCheckPlugin extends AbstractFormPlugin {

    /**
     * Key of the entry grid that receives the check results; it is emptied at the start of every
     * check.
     */
    private static final String ENTRY_THREEADMIN_UNASSIGN = "entry_threeadmin_unassign";
    private static final String ENTRYFIELD_CLOUD = "cloud";
    private static final String ENTRYFIELD_APP = "app";
    private static final String ENTRYFIELD_MENUPATH = "menupath";
    private static final String ENTRYFIELD_ENTITYNUM = "entitynum";
    private static final String ENTRYFIELD_ENTITYNAME = "entityname";
    private static final String ENTRYFIELD_ENTITYOFAPP = "entityofapp";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click below runs the check without looking at the control key, so any further click
        // listener added here would also start it.
        this.addClickListeners("btn_threeadmin_unassigned");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        //三员与应用实体关系检查，分录赋值
        setEntryData_ThreeAdminUnassigned();
    }


    /**
     * Rebuilds the grid from scratch: clear, query, create one row per result, then fill the rows
     * by index.
     */
    private void setEntryData_ThreeAdminUnassigned() {
        //表单行清空
        getModel().deleteEntryData(ENTRY_THREEADMIN_UNASSIGN);

        //查找检查结果
        List<Object[]> result = findThreeAdminSchemeUnassignedData();
        // With no results the grid is simply left empty after the clear above.
        if (result == null || result.isEmpty()) {
            return;
        }
        int resultCount = result.size();
        if (resultCount == 0) {
            return;
        }
        //创建数据行
        getModel().batchCreateNewEntryRow(ENTRY_THREEADMIN_UNASSIGN, resultCount);
        //赋值
        for (int i = 0; i < resultCount; i++) {
            // Array positions follow the query javadoc: cloud, app, menu path, entity number,
            // entity name, entity's app.
            Object[] objArr = result.get(i);
            getModel().setValue(ENTRYFIELD_CLOUD, objArr[0], i);
            getModel().setValue(ENTRYFIELD_APP, objArr[1], i);
            getModel().setValue(ENTRYFIELD_MENUPATH, objArr[2], i);
            getModel().setValue(ENTRYFIELD_ENTITYNUM, objArr[3], i);
            getModel().setValue(ENTRYFIELD_ENTITYNAME, objArr[4], i);
            getModel().setValue(ENTRYFIELD_ENTITYOFAPP, objArr[5], i);
        }
    }


    /**
     * 查询未在三员方案明细中的功能：查询所有系统级应用，运行时功能，找到对应的功能标识
     *
     * @return 未在三员方案明细中的功能的相关数据，List<Object[]>数组的顺序：
     * 云, 应用, 完整的菜单路径, 实体标识, 实体名称, 实体所属的应用
     */
    private List<Object[]> findThreeAdminSchemeUnassignedData() {
        // Filled from inside the result-set handler below, which captures this list.
        List<Object[]> result = new ArrayList<>(8);

        //查询三员方案
        DynamicObject adminScheme = BusinessDataServiceHelper.loadSingle(PermIdConst.ADMIN_STRTGYID_THREEADMIN,
            "perm_adminscheme");
        // Keys are app ids from the scheme's detail rows; values are the entity numbers listed
        // under that app across every admin-type row, with duplicates collapsed by the set.
        Map<String, Set<String>> appEntMap = new HashMap<>(8);
        DynamicObjectCollection adminTypeEntry = adminScheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryRow : adminTypeEntry) {
            DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subEntryRow : subEntry) {
                String appId = subEntryRow.getString("bizapp_id");
                String entityNum = subEntryRow.getString("entity.number");
                // Example: detail rows (appA, ent1), (appA, ent2), (appB, ent1) give {appA=[ent1,
                // ent2], appB=[ent1]}.
                appEntMap.computeIfAbsent(appId, k -> new HashSet<>(8)).add(entityNum);
            }
        }

        //查找所有系统级应用id
        List<String> allSysAppId = AdminSchemeHelper.queryAllSysApp(false, false);


        //查找云，应用，第一层功能，第二层功能，第三层功能，实体，实体所在应用
        StringBuilder sb = new StringBuilder("select bc.fid cloudid, bc.fnumber cloudnum, bcl.fname cloudname, app.fid appid, appl.fname appname, ")
            .append(" m3l.fname menuname1, m2l.fname menuname2, mrtl.fname menuname3, ")
            .append(" ed.fnumber entnum, meil.fname entname ,ed.fbizappid entofappid, appl2.fname entappname ")
            .append(" from t_meta_menuruntime mrt ")
            .append(" inner join t_meta_menuruntime_l mrtl on(mrtl.fid = mrt.fid and mrtl.flocaleid = 'zh_CN') ")
            .append(" inner join t_meta_formdesign fd  on(mrt.fformid = fd.fnumber) ") //表单-实体
            .append(" inner join t_meta_entitydesign ed  on(fd.fentityid = ed.fid) ")
            .append(" inner join t_meta_mainentityinfo_l meil  on(meil.fid = ed.fnumber and meil.flocaleid = 'zh_CN') ")
            .append(" inner join t_meta_bizapp app on(app.fnumber = mrt.fappid) ") //菜单-应用
            .append(" inner join t_meta_bizapp_l appl on(app.fid = appl.fid and appl.flocaleid = 'zh_CN') ")
            //实体所在应用
            .append(" inner join t_meta_bizunitrelform burf on (burf.fformid = ed.fid) ")
            .append(" inner join t_meta_bizapp_l appl2 on(appl2.fid = burf.fbizappid and appl2.flocaleid = 'zh_CN') ")
            .append(" inner join t_meta_bizcloud bc on(app.fbizcloudid = bc.fid) ") //应用-云
            .append(" inner join t_meta_bizcloud_l bcl on(bc.fid = bcl.fid and bcl.flocaleid = 'zh_CN') ")
            //第二层功能
            .append(" left join t_meta_menuruntime m2 on mrt.fparentid = m2.fid ")
            .append(" left join t_meta_menuruntime_l m2l on(m2l.fid = m2.fid and m2l.flocaleid = 'zh_CN') ")
            //第一层功能
            .append(" left join t_meta_menuruntime m3 on m2.fparentid = m3.fid ")
            .append(" left join t_meta_menuruntime_l m3l on(m3l.fid = m3.fid and m3l.flocaleid = 'zh_CN') ")

            .append(" where (mrt.fformid <> ' ' and mrt.fformid <> '' and mrt.fformid is not null) ");

        //过滤应用id名单
        String appIdSqlStr = String.join("','", allSysAppId);
        // The ids are wrapped as a quoted SQL list, for example ids a and b give in('a','b').
        sb.append(" and app.fid in('").append(appIdSqlStr).append("') ");

        //执行查询
        DB.query(DBRoute.meta, sb.toString(), null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                // One row per joined menu item; the inner joins drop items whose form, entity,
                // app, cloud or zh_CN names cannot be matched.
                while (rs.next()) {
                    String cloudname = rs.getString("cloudname");
                    String appname = rs.getString("appname");
                    String menuname1 = rs.getString("menuname1");
                    // The parent levels come from left joins, so they are null for items near the
                    // top of the menu; blanking them lets the path skip missing levels.
                    menuname1 = (menuname1 == null) ? "" : menuname1;
                    String menuname2 = rs.getString("menuname2");
                    menuname2 = (menuname2 == null) ? "" : menuname2;
                    String menuname3 = rs.getString("menuname3");
                    menuname3 = (menuname3 == null) ? "" : menuname3;
                    // The path is built from the item upward; example names A, B, C give
                    // "A--B--C", and with no grandparent "B--C".
                    String menuPath = menuname3;
                    if (menuname2.length() > 0) {
                        menuPath = menuname2 + "--" + menuPath;
                    }
                    if (menuname1.length() > 0) {
                        menuPath = menuname1 + "--" + menuPath;
                    }
                    // This is the menu's app id, which is compared against the scheme's bizapp_id
                    // keys.
                    String appId = rs.getString("appid");
                    String entnum = rs.getString("entnum");
                    String entname = rs.getString("entname");
                    String entappname = rs.getString("entappname");
                    Object[] objArr = {cloudname,
                        appname, menuPath,
                        entnum, entname,
                        entappname};

                    //判断实体，是否在应用对象下
                    Set<String> entNums = appEntMap.get(appId);
                    // An app not present in the scheme at all has every one of its menu items
                    // reported.
                    if (entNums == null) {
                        result.add(objArr);
                        continue;
                    }

                    // A form reached through several menu items yields several rows, so the same
                    // entity can be reported more than once.
                    if (!entNums.contains(entnum)) {
                        result.add(objArr);
                    }


                }
                // Nothing is returned; the results travel through the captured list.
                return null;
            }

        });

        return result;

    }

}
