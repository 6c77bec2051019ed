/*
 * Backs the permission item list. The generate-SQL button builds a script for each selected item:
 * a DELETE and an INSERT for its T_PERM_PERMITEM row, then a DELETE and an INSERT for a zh_CN name
 * row in T_PERM_PERMITEM_L. The script is stored as a temporary file whose URL the view opens. The
 * delete button is cancelled when any selected item is still referenced.
 */
package kd.bos.permission.formplugin.plugin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @see 功能说明:权限项列表插件
 */
public class PermitemListPlugin extends AbstractListPlugin {
    private static final String BTN_GENSQL = "baritem_generatesql";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_GENSQL.equals(itemKey)) {
            // Both button handlers read the selection from the list control keyed "billlistap".
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With nothing selected no script is built and no file is produced.
            if (selectedRows.isEmpty()) {
                return;
            }
            Object[] pkids = selectedRows.getPrimaryKeyValues();
            // Items are loaded from the cache by primary key, and the script follows the order of
            // the returned map's values.
            Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(pkids, "perm_permitem");
            StringBuilder sb = new StringBuilder();
            // The script opens with a block comment that carries the localized usage note, so the
            // file can still run as SQL.
            sb.append("/*\r\n");
            sb.append(
                "*********************************************************************************************************** \r\n");
            sb.append(ResManager.loadKDString(
                "请将脚本放到相应模块的预插数据目录中,非“通用操作”类型的权限项，编码请不要以QXX开头。注意脚本dbkey要正确。\r\n",
                "PermitemListPlugin_0", "bos-permission-formplugin", new Object[0]));
            sb.append(
                "*********************************************************************************************************** \r\n");
            sb.append("*/ \r\n");
            for (DynamicObject obj : objs.values()) {
                String itemSql = generateSql(obj);
                if (StringUtils.isNotEmpty(itemSql)) {
                    sb.append(itemSql);
                }
            }
            // The script is encoded as UTF-8 so that the Chinese names and notes keep their
            // characters.
            exportSql(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * 导出sql
     *
     * @param sql
     */
    private void exportSql(byte[] sql) {
        // The bytes go into the temporary file cache under a fixed file name, and the returned URL
        // is opened in the view so that the browser fetches the file.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("kd_X.X.X_bos_permitem.sql", sql, 5000);
        this.getView().openUrl(url);
        String exportPath = "C:\\Users\\用户名\\Downloads";
        this.getView().showSuccessNotification(
            ResManager.loadKDString("导出成功，默认导出路径为" + exportPath + "。", "PermitemListPlugin_1", "bos-permission-formplugin", new Object[0]),
            5000);
    }

    /**
     * 转义sql字符串常量中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so that a value stays inside its SQL literal; for example
        // O'Neil becomes O''Neil. A null value stays null, and StringBuilder then appends it as
        // the text "null".
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 生成sql
     *
     * @param obj
     * @return
     */
    private String generateSql(DynamicObject obj) {
        String description = obj.getString("description");
        String bizAppId = obj.getString("bizapp_id");
        // Empty description or app id values are written as a single space, so the literal becomes
        // ' ' rather than ''.
        if (StringUtils.isEmpty(description)) {
            description = " ";
        }
        if (StringUtils.isEmpty(bizAppId)) {
            bizAppId = " ";
        }

        StringBuilder sql = new StringBuilder();
        // 删除记录
        sql.append("DELETE FROM T_PERM_PERMITEM ");
        // Each item is deleted before it is inserted, so the script can be run again without
        // duplicate-key errors; the primary key is appended without escaping.
        sql.append("WHERE FID = '").append(obj.getPkValue()).append("';\r\n");
        // 插入记录
        sql.append("INSERT INTO T_PERM_PERMITEM (FID, FNUMBER, FINHERITMODE, FGROUP, FPREPERMITEMID, FDESCRIPTION, FBIZAPPID) VALUES (");
        sql.append("'").append(obj.getPkValue()).append("', ");
        sql.append("'").append(escapeSql(obj.getString("number"))).append("', ");
        sql.append("'").append(escapeSql(obj.getString("inheritmode"))).append("', ");
        sql.append("'").append(escapeSql(obj.getString("group"))).append("', ");
        sql.append("'").append(escapeSql(obj.getString("prepermitem_id"))).append("', ");
        sql.append("'").append(escapeSql(description)).append("', ");
        sql.append("'").append(escapeSql(bizAppId)).append("'");
        sql.append(");\r\n");
        // 删除多语言记录
        sql.append("DELETE FROM T_PERM_PERMITEM_L ");
        sql.append("WHERE FID = '").append(obj.getPkValue()).append("';\r\n");
        // 插入多语言记录
        sql.append("INSERT INTO T_PERM_PERMITEM_L (FPKID, FID, FLOCALEID, FNAME) VALUES (");
        // A new id is generated for the name row on every export, so two exports of the same item
        // give different FPKID values.
        sql.append("'").append(DBServiceHelper.genStringId()).append("', ");
        sql.append("'").append(obj.getPkValue()).append("', ");
        // Only the zh_CN name row is written; names in other locales are not part of the script.
        sql.append("'").append("zh_CN").append("', ");
        sql.append("'").append(escapeSql(obj.getString("name"))).append("'");
        sql.append(");");
        sql.append("\r\n\r\n");
        return sql.toString();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the "tbldel" toolbar item is checked; other items pass through unchanged.
        if (Objects.equals("tbldel", itemKey)) {
            evt.getSource();
            BillList billList = this.getView().getControl("billlistap");
            Object[] primaryKeyValues = billList.getSelectedRows().getPrimaryKeyValues();
            // All selected keys are checked in one call, and a single referenced item cancels the
            // whole delete and shows a tip.
            boolean permItemUsed = PermItemHelper.checkPermItemUsed(Arrays.stream(primaryKeyValues).collect(Collectors.toSet()));
            if (permItemUsed) {
                this.getView().showTipNotification(ResManager.loadKDString("存在被引用的权限项，请核实后再操作。", "PermitemListPlugin_2",
                    "bos-permission-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }
}
