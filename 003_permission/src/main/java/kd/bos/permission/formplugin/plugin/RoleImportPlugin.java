/*
 * Imports roles in batches; save passes the rows and the logger to BatchImportPlugin.save and
 * returns its result unchanged.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/***
 * @Description: 角色导入插件实现类
 */
public class RoleImportPlugin extends BatchImportPlugin {
    /**
     * 保存导入的数据
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult save = super.save(rowdatas, logger);
        return save;
    }
}
